/*
 * Static helpers with no instance state build and read the "Key:Value;" messages exchanged over
 * Bluetooth. Each builder appends an SCP header, a Status code and any extra fields to a
 * StringBuilder. An incoming buffer may hold several messages run together. checkResponseDataInfo
 * or checkDataForWifiHotspot first picks one message out of it, and a getter then splits that
 * message into fields, returning a status code, a single value or a whitelisted map. getAuthInfo
 * derives an auth token by hashing the server address together with this device's Bluetooth
 * address.
 */
package com.galdador.android.smartcontrol.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.GlobalApp;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds outgoing messages and parses incoming ones in a "Key:Value;" text format, where each
 * message starts with an SCP field and carries a Status code. Parsers split on ';' and then on
 * the first ':', so a value may itself contain ':', as a password or MAC address can. An empty
 * value is dropped.
 */
public class BluetoothParse{

    private static final String TAG = "BluetoothParse";

    /**
     * Field names as they appear on the wire. The whitelist lookups compare them case-sensitively,
     * while the single-field getters use equalsIgnoreCase.
     */
    public static final String KEY_SCP = "SCP";
    public static final String KEY_STATUS = "Status";
    public static final String KEY_DEVICE = "Device";
    public static final String KEY_AUTH = "Auth";
    public static final String KEY_PIN = "Pin";
    public static final String KEY_SSID = "SSID";
    public static final String KEY_PW = "PW";
    public static final String KEY_ENCRYPTION = "Encryption";
    public static final String KEY_LAN_IP = "LANIP";
    public static final String KEY_LAN_PORT = "LANPort";
    public static final String KEY_WIFI_IP = "WiFiIP";
    public static final String KEY_WIFI_PORT = "WiFiPort";
    public static final String KEY_HOTSPOT_IP = "HotspotIP";
    public static final String KEY_HOTSPOT_PORT = "HotspotPort";
    public static final String KEY_KEY = "Key";
    public static final String KEY_VNC_PW = "VNCPW";
    public static final String KEY_LAN_MAC = "LANMAC";
    public static final String KEY_WIFI_MAC = "WiFiMAC";
    public static final String KEY_NETWORK_HIDDEN_ATTRIBUTE = "IsHidden";
    public static final String KEY_THEME = "Theme";
    public static final String KEY_DEVICE_MODE = "ModelName";
    public static final String KEY_OS_VERSION = "OS";

    public static final String KEY_OCCUPIED_DEVICE = "Occupier";
    public static final String KEY_HOTSPOT_NAME = "HotSpotName";

    /**
     * This field is not final, and every builder reads it at call time, so changing it changes the
     * SCP header of every later outgoing message.
     */
    public static String VALUE_VERSION = "1.0";
    /**
     * Codes carried in the Status field. The hotspot filters below match 3200, 3201 and 3202 as
     * string literals, so those three literals must stay equal to VALUE_HOTSPOT_OPEN,
     * VALUE_HOTSPOT_CLOSE and VALUE_HOTSPOT_NOT_SUPPORT.
     */
    public static final int VALUE_RECONNECT_CODE = 2101;
    public static final int VALUE_RESUME_CODE = 4101;
    public static final int VALUE_PIN_REQ = 1101;
    public static final int VALUE_PAIR_REQ = 1102;
    public static final int VALUE_VALID_RESPONSE = 9100;
    public static final int VALUE_INVALID_RESPONSE = 9101;
    public static final int VALUE_VALID_REQ = 9200;
    public static final int VALUE_INVALID_REQ = 9201;
    public static final int VALUE_AUTHENTICATED_USER = 2200;
    public static final int VALUE_UNAUTHENTICATED_USER = 2201;
    public static final int VALUE_PAIR_SUCCESSFULLY = 1200;
    public static final int VALUE_PAIR_FAILED = 1201;
    public static final int VALUE_CONNECT_VNC_SUCCESSFULLY = 9110;
    public static final int VALUE_CONNECT_VNC_FAILED = 9111;
    public static final int VALUE_HOTSPOT_OPEN_REQ = 3100;
    public static final int VALUE_HOTSPOT_CLOSE_REQ = 3101;
    public static final int VALUE_HOTSPOT_OPEN = 3200;
    public static final int VALUE_HOTSPOT_CLOSE = 3201;
    public static final int VALUE_HOTSPOT_NOT_SUPPORT = 3202;
    public static final int VALUE_OCCUPIED = 9202;
    public static final int VALUE_RESUME_SUCCESS = 4200;
    public static final int VALUE_RESUME_FAIL = 4201;

    public static final int VALUE_PIN_CODE_CLOSE = 9203;
    public static final int VALUE_SERVER_NOT_LOGIN = 9204;
    public static final int VALUE_SERVER_SW_NOT_READY = 9205;

	/**
	 * Whitelist for getReconnectResponseData, matched exactly through contains. It includes SCP
	 * and Status, so the map returned for a reconnect still carries both header fields.
	 */
	public final static ArrayList<String> mReconnectResponse = new ArrayList<String>(){private static final long serialVersionUID = 1L;{
		add(KEY_SCP); add(KEY_STATUS); add(KEY_SSID); add(KEY_PW); add(KEY_ENCRYPTION); 
		add(KEY_LAN_IP); add(KEY_LAN_PORT);add(KEY_WIFI_IP); add(KEY_WIFI_PORT);add(KEY_HOTSPOT_IP); 
		add(KEY_HOTSPOT_PORT);add(KEY_LAN_MAC);add(KEY_WIFI_MAC);add(KEY_NETWORK_HIDDEN_ATTRIBUTE);        
		add(KEY_DEVICE_MODE);add(KEY_OS_VERSION);
	}};

	/**
	 * Whitelist for getPairResponseData. Unlike the reconnect list it admits Key, VNCPW and Theme
	 * but not SCP or Status, so the returned map never holds the header fields.
	 */
	public final static  ArrayList<String> mPairResponse = new ArrayList<String>(){private static final long serialVersionUID = 1L;{
		add(KEY_SSID); add(KEY_PW); add(KEY_ENCRYPTION); 
		add(KEY_LAN_IP);add(KEY_LAN_PORT);add(KEY_WIFI_IP); add(KEY_WIFI_PORT);add(KEY_HOTSPOT_IP); 
		add(KEY_HOTSPOT_PORT); add(KEY_KEY);add(KEY_VNC_PW);add(KEY_LAN_MAC); add(KEY_WIFI_MAC);        
		add(KEY_NETWORK_HIDDEN_ATTRIBUTE);add(KEY_THEME);add(KEY_DEVICE_MODE);add(KEY_OS_VERSION);
	}};

	/**
	 * With version 1.0 this yields "SCP:1.0;Status:1101;Device:" followed by Build.MODEL and a
	 * closing ';'. The other builders follow the same order: header first, then their own fields.
	 */
	public static String getPinReqInfo(){
		StringBuilder pinReqInfo = new StringBuilder();
		pinReqInfo.append("SCP:").append(VALUE_VERSION).append(";");
		pinReqInfo.append("Status:").append(VALUE_PIN_REQ).append(";");  
		pinReqInfo.append("Device:").append(Build.MODEL).append(";");

		return pinReqInfo.toString();
	}

	/**
	 * The PIN goes into the message exactly as passed in, between Status and Device.
	 */
	public static String getPairReqInfo(String strPIN){
		StringBuilder pairReqInfo = new StringBuilder();
		pairReqInfo.append("SCP:").append(VALUE_VERSION).append(";");
		pairReqInfo.append("Status:").append(VALUE_PAIR_REQ).append(";");
		pairReqInfo.append("Pin:").append(strPIN).append(";");
		pairReqInfo.append("Device:").append(Build.MODEL).append(";");

		return pairReqInfo.toString();
	}


	/**
	 * Uses the same layout as getResumeInfo, differing only in the status code (2101 here, 4101
	 * there).
	 */
	public static String getReconnectInfo(String auth){
		StringBuilder reconnectInfo = new StringBuilder();
		reconnectInfo.append("SCP:").append(VALUE_VERSION).append(";");
		reconnectInfo.append("Status:").append(VALUE_RECONNECT_CODE).append(";");
		reconnectInfo.append("Auth:").append(auth).append(";");
		reconnectInfo.append("Device:").append(Build.MODEL).append(";");

		return reconnectInfo.toString();
	}

	/**
	 * A header-only message with no Device field.
	 */
	public static String getValidReqInfo(){
		StringBuilder responseOk = new StringBuilder();
		responseOk.append("SCP:").append(VALUE_VERSION).append(";");
		responseOk.append("Status:").append(VALUE_VALID_REQ).append(";");

		return responseOk.toString();
	}

	/* android send to pc */
	public static String getVNCSuccessfullyReqInfo(){
		StringBuilder responseSuccessfully = new StringBuilder();
		responseSuccessfully.append("SCP:").append(VALUE_VERSION).append(";");
		responseSuccessfully.append("Status:").append(VALUE_CONNECT_VNC_SUCCESSFULLY).append(";");
		responseSuccessfully.append("Device:").append(Build.MODEL).append(";");

		return responseSuccessfully.toString();
	}

	public static String getVNCFailedReqInfo(){
		StringBuilder responseFailed = new StringBuilder();
		responseFailed.append("SCP:").append(VALUE_VERSION).append(";");
		responseFailed.append("Status:").append(VALUE_CONNECT_VNC_FAILED).append(";");

		return responseFailed.toString();
	}

	/* android request pc to open hotspot */
	public static String getHotspotOpenReqInfo(){
		StringBuilder responseFailed = new StringBuilder();
		responseFailed.append("SCP:").append(VALUE_VERSION).append(";");
		responseFailed.append("Status:").append(VALUE_HOTSPOT_OPEN_REQ).append(";");

		return responseFailed.toString();
	}
	
	/* android request pc to close hotspot */
	public static String getHotspotCloseReqInfo(){
		StringBuilder responseFailed = new StringBuilder();
		responseFailed.append("SCP:").append(VALUE_VERSION).append(";");
		responseFailed.append("Status:").append(VALUE_HOTSPOT_CLOSE_REQ).append(";");

		return responseFailed.toString();
	}

	/**
	 * First narrows the buffer to one non-hotspot message, then returns the integer value of the
	 * first Status field. For example, "SCP:1.0;Status:9100;" yields 9100. The result is -1 when
	 * no Status field is found or its value is not numeric.
	 */
	public static int getResponseType(String dataInfo){
		int resultType = -1;
		String strData = checkResponseDataInfo(dataInfo);

		String[] InfoData = strData.split(";"); //Data to array
		for (String itemData : InfoData) {
			// This split has no limit, so a field matches only if it contains exactly one ':'.
			String[] result = itemData.split(":");
			if (result.length == 2 && result[0].equalsIgnoreCase(KEY_STATUS)) {
				try
				{
					resultType = Integer.valueOf(result[1]).intValue();
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
				// Stops at the first Status field, whether or not its value parsed.
				break;
			}
		}
		Log.i(TAG, "### ResultType = "+ resultType);
		return resultType;
	}
	
	/**
	 * Reads the raw buffer directly, without checkResponseDataInfo, and returns the first
	 * non-empty ModelName value. When no such value exists, it falls back to the app's
	 * portal_default_device string.
	 */
	public static String getModelName(String dataInfo){
		String modelName = GlobalApp.mAppContext.getResources().getString(
				R.string.portal_default_device);

		String[] InfoData = dataInfo.split(";"); //Data to array
		for (String itemData : InfoData) {
			String[] result = itemData.split(":", 2);
			if (result.length == 2 && result[1].length() > 0 && result[0].equalsIgnoreCase(KEY_DEVICE_MODE)) {
				try
				{
					modelName = result[1];
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
				break;
			}
		}
		Log.i(TAG, "### Result modelName = "+ modelName);
		return modelName;
	}

	/**
	 * The input is trimmed before a message is selected. When a whitelisted key repeats, the later
	 * value overwrites the earlier one in the map.
	 */
	public static HashMap<String, String> getReconnectResponseData(String dataInfo){
		String strData = dataInfo.trim();
		HashMap<String, String> dataMap = new HashMap<String, String>();

		String checkedData = checkResponseDataInfo(strData);

		String[] InfoData = checkedData.split(";"); //Data to array
		for (String itemData : InfoData) {
			String[] result = itemData.split(":", 2);
			if (result.length == 2 && result[1].length() > 0 && mReconnectResponse.contains(result[0])) {
				dataMap.put(result[0], result[1]);
			}
		}
		if (dataMap.containsKey(KEY_NETWORK_HIDDEN_ATTRIBUTE)) {
			if (dataMap.get(KEY_NETWORK_HIDDEN_ATTRIBUTE).length() == 0) {
				dataMap.put(KEY_NETWORK_HIDDEN_ATTRIBUTE, "false");
			}
		}
		return dataMap;
	}

	/**
	 * Unlike the reconnect variant, this method does not trim its input.
	 */
	public static HashMap<String, String> getPairResponseData(String dataInfo){
		HashMap<String, String> dataMap = new HashMap<String, String>();

		String strData = checkResponseDataInfo(dataInfo);

		String[] InfoData = strData.split(";"); //Data to array
		for (String itemData : InfoData) {
			String[] result = itemData.split(":", 2);
			if (result.length == 2 && result[1].length() > 0 && mPairResponse.contains(result[0])) {
				dataMap.put(result[0], result[1]);
			}
		}

		if (dataMap.containsKey(KEY_NETWORK_HIDDEN_ATTRIBUTE)) {
			if (dataMap.get(KEY_NETWORK_HIDDEN_ATTRIBUTE).length() == 0) {
				dataMap.put(KEY_NETWORK_HIDDEN_ATTRIBUTE, "false");
			}
		}

		return dataMap;
	}


	/**
	 * The key is matched ignoring case but stored exactly as received, so the map's key may differ
	 * in case from KEY_OCCUPIED_DEVICE.
	 */
	public static HashMap<String, String> getOccupiedDeviceData(String dataInfo){
		HashMap<String, String> dataMap = new HashMap<String, String>();

		String strData = checkResponseDataInfo(dataInfo);
		String[] InfoData = strData.split(";"); //Data to array
		for (String itemData : InfoData) {
			String[] result = itemData.split(":", 2);
			if (result.length == 2 && result[1].length() > 0 && KEY_OCCUPIED_DEVICE.equalsIgnoreCase(result[0])) {
				dataMap.put(result[0], result[1]);
			}
		}

		return dataMap;
	}

	/**
	 * Scans the whole raw buffer without a break, so the last non-empty HotSpotName wins. Returns
	 * "" if there is none.
	 */
	public static String getHotspotName(String dataInfo){
		String devicesNmae = "";
		String[] InfoData = dataInfo.split(";"); //Data to array
		for (String itemData : InfoData) {
			String[] result = itemData.split(":", 2);
			if (result.length == 2 && result[1].length() > 0 && KEY_HOTSPOT_NAME.equalsIgnoreCase(result[0])) {
				devicesNmae = result[1];
			}
		}
		return devicesNmae;
	}

	public static String getResumeInfo(String auth){
		StringBuilder resumeInfo = new StringBuilder();
		resumeInfo.append("SCP:").append(VALUE_VERSION).append(";");
		resumeInfo.append("Status:").append(VALUE_RESUME_CODE).append(";");
		resumeInfo.append("Auth:").append(auth).append(";");
		resumeInfo.append("Device:").append(Build.MODEL).append(";");

		return resumeInfo.toString();
	}

	/**
	 * The server address is used exactly as given, while the local adapter address has its colons
	 * removed. For example, "AABBCC" plus "11:22:33" becomes "AABBCC112233" before hashing.
	 */
	public static String getAuthInfo(String serverMacAddr){
		String serverAuth = "";

		String mixMACAddress = serverMacAddr.concat(BluetoothAdapter.getDefaultAdapter().getAddress().replace(":", ""));

		byte[] result = null;
		try {
			MessageDigest mdEnc = MessageDigest.getInstance("SHA-256");

			// The token depends on the exact characters, including their case, so both sides must
			// build the same string.
			mdEnc.update(mixMACAddress.getBytes("UTF-8"));
			result = mdEnc.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// A SHA-256 digest is 32 bytes, which encodes to 44 Base64 characters. Base64.DEFAULT also
		// appends a trailing newline to the encoded string.
		serverAuth = Base64.encodeToString(result, Base64.DEFAULT);

		return serverAuth;
	}
	
	/**
	 * Works like getResponseType, but over the message chosen by checkDataForWifiHotspot, so it
	 * returns 3200, 3201, 3202 or -1.
	 */
	public static int getWifiHotspotType(String dataInfo){
		int resultType = -1;
		String strData = checkDataForWifiHotspot(dataInfo);

		String[] InfoData = strData.split(";"); //Data to array
		for (String itemData : InfoData) {
			String[] result = itemData.split(":");
			if (result.length == 2 && result[0].equalsIgnoreCase(KEY_STATUS)) {
				try
				{
					resultType = Integer.valueOf(result[1]).intValue();
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
				break;
			}
		}
		Log.i(TAG, "### ResultType = "+ resultType);
		return resultType;
	}
	
	/**
	 * For example, ":1.0;Status:9100;SCP:1.0;Status:3200;" splits into ":1.0;Status:9100;" and
	 * ":1.0;Status:3200;". Only the second contains a hotspot status, so the method returns
	 * "SCP:1.0;Status:3200;". It returns "" when no hotspot status is found.
	 */
	public static String checkDataForWifiHotspot(String dataString) {
		String requestValue = "";

		String[] InfoData = dataString.split("SCP"); //Data to array
		for (String data : InfoData) {
			if (data.length() != 0
					&& (data.contains("Status:3200")
							|| data.contains("Status:3201") || data
								.contains("Status:3202"))) {
				requestValue = "SCP" + data;
				break;
			}
		}
		return requestValue;
	}
	
	/**
	 * Returns the first non-empty message that is not a hotspot open or close reply. For example,
	 * "SCP:1.0;Status:3200;SCP:1.0;Status:9100;" splits into "", ":1.0;Status:3200;" and
	 * ":1.0;Status:9100;". The empty piece and the 3200 piece are skipped, so the result is
	 * "SCP:1.0;Status:9100;".
	 */
	public static String checkResponseDataInfo(String dataString) {
		String requestValue = "";

		String[] InfoData = dataString.split("SCP"); //Data to array
		for (String data : InfoData) {
			// Status 3202 is not excluded here, so a hotspot-not-supported reply can be chosen by
			// both this filter and the hotspot filter.
			if (data.length() != 0
					&& !(data.contains("Status:3200")
							|| data.contains("Status:3201"))) {
				requestValue = "SCP" + data;
				break;
			}
		}
		return requestValue;
	} 

}
