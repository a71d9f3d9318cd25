/*
 * Turns pairing data into a device record. The data arrives either as a raw string run through
 * BluetoothParse.getPairResponseData or as a ready map passed to fillData. The VNC password and
 * key are stored in the inherited RemoteDevice fields, while the model, OS version and theme are
 * stored here. A LAN or Wi-Fi config object is built for each network whose address fields are
 * present, and the matching bit is set in mNetworkFlag. The record is marked invalid when the VNC
 * password or the key is missing.
 */
package com.galdador.android.smartcontrol.bluetooth;

import android.util.Log;

import com.galdador.android.smartcontrol.net.LanConfigInfo;
import com.galdador.android.smartcontrol.net.WifiConfigInfo;

import java.util.HashMap;

public class RemoteDeviceConfiguration extends RemoteDevice{
	private static final String TAG = "RemoteDeviceConfiguration";

	/* Network type bits combined in mNetworkFlag */
	public final static int FLAG_NETWORK_NONE = 0x00000000;
	public final static int FLAG_NETWORK_LAN = 0x00000001;
	public final static int FLAG_NETWORK_WIFI = 0x00000010;
	public final static int FLAG_NETWORK_HOTSPOT = 0x00000100;

    private LanConfigInfo mLanConfiguration=null;
    private WifiConfigInfo mWifiConfiguration=null;
    private WifiConfigInfo mHotspotConfiguration=null;
    /**
     * Starts true, and only fillData can set it to false. Nothing sets it back, so a second
     * fillData call cannot clear an earlier failure.
     */
    private boolean mValidatedData=true;
    private String mKey;
    private String mDeviceModel;
    private String mDeviceOSVersion;
    private int mSupportTheme;
    
    /**
     * Indicate each network type, for example, HOTSPOT type means that support 
     * Hotspot function in network. 
     */
    public int mNetworkFlag = FLAG_NETWORK_NONE;//bitwise operator

	/**
	 * Constructor of RemoteDeviceConfiguration 
	 */
    public RemoteDeviceConfiguration(){
    	
    }

	/**
	 * Constructor of RemoteDeviceConfiguration 
	 * @param rawData the data received from a server or barcode scanning.
	 * 
	 */	
    public RemoteDeviceConfiguration(String rawData){
    		// Logs only the length of the data, because it can hold passwords.
    		Log.i(TAG,"Barcode scan result received, length:" + (rawData != null ? rawData.length() : 0));
    		HashMap<String, String> data = BluetoothParse.getPairResponseData(rawData);
    		
			fillData(data);
    }

	/**
	 * Fill device data into class member attribute, the replacement of class constructor 
	 * @param data the data received from a server.
	 * 
	 */	
    public void fillData(HashMap<String, String> data){ 		   
    		//1.Define all config data field
    		String theme;
    		String ssid;
    		String pw;
    		String vncPw;
    		String encryptionType;
    		String isHidden;
    		String lanIp;
    		String lanPort;
    		String wifiIp;
    		String wifiPort;
    		String hotspotIp;
    		String hotspotPort;
    		String lanMac;
    		String wifiMac;
    		
    		//2.Get barcode scan data
    		theme = data.get(BluetoothParse.KEY_THEME);
    		// The theme defaults to 0 and stays 0 when missing or negative, so "3" gives 3 and
    		// "-1" gives 0. Integer.valueOf throws NumberFormatException on non-numeric text, and
    		// that exception is not caught here.
    		mSupportTheme = 0;
    		if(theme!=null && theme.length()>0){
    			int themeVal = Integer.valueOf(theme);
    			if(themeVal >=0) mSupportTheme = themeVal;
    		}
    		
    		mDeviceModel = data.get(BluetoothParse.KEY_DEVICE_MODE);
    		if(mDeviceModel==null) mDeviceModel = "";
    		
    		mDeviceOSVersion = data.get(BluetoothParse.KEY_OS_VERSION);
    		if(mDeviceOSVersion==null) mDeviceOSVersion ="";
    		
    		vncPw = data.get(BluetoothParse.KEY_VNC_PW);
    		// The VNC password is set only when present, so an earlier value survives. The key is
    		// passed even when null, which overwrites any earlier auth with null.
    		if(vncPw !=null) super.setVncPassword(vncPw);
    		mKey = data.get(BluetoothParse.KEY_KEY);
    		super.setAuth(mKey);
    		

    		Log.d(TAG,"VNC pwd present:"+(vncPw != null));
    		Log.d(TAG,"key present:"+(mKey != null));
    		
    		if( vncPw==null || mKey==null) mValidatedData=false;
    		  		    		
    		//3. Get network data
    		lanIp = data.get(BluetoothParse.KEY_LAN_IP);
    		
    		// A LAN config needs only the IP address; its port and MAC may be null.
    		if (lanIp != null) {
				lanPort = data.get(BluetoothParse.KEY_LAN_PORT);
				lanMac = data.get(BluetoothParse.KEY_LAN_MAC);
				Log.d(TAG,"LAN IP:"+lanIp+",LAN Port:"+lanPort+", Lan MAC:"+lanMac);
				mLanConfiguration = new LanConfigInfo(lanIp, lanPort,lanMac);
				// The flag bits are only ever ORed in and never cleared, so repeated fillData
				// calls accumulate networks.
				mNetworkFlag |= FLAG_NETWORK_LAN;
			}else{
				lanPort = null;
				lanMac = null;
			}
    		
    		ssid = data.get(BluetoothParse.KEY_SSID);
    		isHidden = data.get(BluetoothParse.KEY_NETWORK_HIDDEN_ATTRIBUTE);
    		pw = data.get(BluetoothParse.KEY_PW);
    		encryptionType = data.get(BluetoothParse.KEY_ENCRYPTION);
    		
    		wifiIp = data.get(BluetoothParse.KEY_WIFI_IP);
    		if (wifiIp != null)
    			wifiPort = data.get(BluetoothParse.KEY_WIFI_PORT);
    		else
    			wifiPort = null;
    		
    		hotspotIp = data.get(BluetoothParse.KEY_HOTSPOT_IP);
    		if (hotspotIp != null)
    			hotspotPort = data.get(BluetoothParse.KEY_HOTSPOT_PORT);
    		else
    			hotspotPort = null;
    		
    		// A Wi-Fi config needs both the IP and the port. The SSID, password and encryption
    		// values are shared between the Wi-Fi and hotspot configs.
    		if(wifiIp != null && wifiPort != null) {
    			wifiMac = data.get(BluetoothParse.KEY_WIFI_MAC);
    			Log.d(TAG,"ssid:"+ssid
    					+",Encryption:"+encryptionType+",WifiIP:"
    					+wifiIp+",WifiPort:"+wifiPort+", WifiMac:"+wifiMac);
    			mWifiConfiguration = new WifiConfigInfo(ssid, pw, encryptionType,wifiIp, wifiPort,wifiMac);
    			// Only a case-insensitive "true" marks the network as hidden; any other value
    			// leaves the config's default.
    			if(isHidden!=null && isHidden.equalsIgnoreCase("true")){
    				mWifiConfiguration.setAPHidden(true);
    			}
    			mNetworkFlag |= FLAG_NETWORK_WIFI ;
    		}
    		
    		if(hotspotIp != null && hotspotPort != null) {
    			Log.d(TAG,"ssid:"+ssid
    					+",Encryption:"+encryptionType+",HotspotIP:"
    					+hotspotIp+",HotspotPort:"+hotspotPort);
    			// The hotspot config is built with a null MAC, because the data carries no hotspot
    			// MAC field.
    			mHotspotConfiguration = new WifiConfigInfo(ssid, pw, encryptionType,
    					hotspotIp, hotspotPort,null);   		
    			if(isHidden!=null && isHidden.equalsIgnoreCase("true")){
    				mHotspotConfiguration.setAPHidden(true);
    			}
    			mNetworkFlag |= FLAG_NETWORK_HOTSPOT;
    		}
    }
    
	/**
	 * Check if data information is correct.
	 * 
	 * @return if the data has been verified.
	 */	
    public boolean isValidated(){
    	return mValidatedData;
    }
    
	/**
	 * Get LAN network information.
	 * 
	 * @return LAN network information.
	 */	
	public LanConfigInfo getLANConfig(){
		// Null unless a LANIP field was received.
		return mLanConfiguration;
	}
	
	/**
	 * Get WIFI network information.
	 * 
	 * @return WIFI network information.
	 */
	public WifiConfigInfo getWifiConfig(){
		// Null unless both WiFiIP and WiFiPort were received.
		return mWifiConfiguration;
	}
	
	/**
	 * Get Hotspot network information.
	 * 
	 * @return Hotspot network information.
	 */
	public WifiConfigInfo getHotspotConfig(){
		// Null unless both HotspotIP and HotspotPort were received.
		return mHotspotConfiguration;
	}
	
	public int getSupportTheme(){
		return mSupportTheme;
	}
	
	/**
	 * Returns "" rather than null once fillData has run without a ModelName field.
	 */
	public String getDeviceModel(){
		return mDeviceModel;
	}
	
	public String getDeviceOSVersion(){
		return mDeviceOSVersion;
	}

}
