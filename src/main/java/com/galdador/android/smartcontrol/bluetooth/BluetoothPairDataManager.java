/*
 * Stores Bluetooth pairing records, per-device hotspot status, auto-login credentials, and theme
 * and device-model settings in four private SharedPreferences files. Pairing, hotspot and login
 * data are keyed by Bluetooth address. Pairing and hotspot records are flattened into "&"-joined
 * strings by the getCombine methods and split back by the getParse methods, so the field order
 * written must match the indexes read. Login data is saved as a string set whose entries carry
 * prefixes. Every method is static, and each write commits before it returns, so the preference
 * files are the only shared state.
 */
package com.galdador.android.smartcontrol.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.galdador.android.smartcontrol.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class BluetoothPairDataManager {
	/**
	 * Names of the preference files. Renaming one leaves data saved under the old name unreadable.
	 */
	private static String BT_SP_TABLE = "BluetoothPairDeviceInfo";
	private static String BT_REMOTE_DEVICE_HOTSPOT_STATUS = "RemoteDeviceHotspotStatus";
	private static String AUTO_LOGIN_TABLE = "AutoLoginInfo";
	private static String ARS_THEME_INFO = "ARSThemeInfo";
	/**
	 * String.split treats this as a regex, but "&" has no special meaning there and splits
	 * literally. Any field value that contains "&" adds parts, and the record then fails to parse.
	 */
	private static String COMBINE_KEY = "&";
	/**
	 * A string set has no order, so getAutoLoginInfo tells the entries apart by these prefixes.
	 */
	private static String AUTO_LOGIN_ACCOUNT = "AutoLoginAccount:";
	private static String AUTO_LOGIN_PW = "AutoLoginPassword:";
	private static String AUTO_LOGIN = "AutoLogin:";
	/**
	 * Written after the AUTO_LOGIN prefix. On reading, any value other than "1" counts as
	 * disabled.
	 */
	private static String AUTO_LOGIN_ENABLE = "1";
	private static String AUTO_LOGIN_DISABLE = "2";
	
	/**
	 * Keys inside the ARS_THEME_INFO file.
	 */
	private static String ARS_SUPPORT_THEME ="ARS_Support_Theme";
	private static String ARS_APPLY_THEME ="ARS_Apply_Theme";
	private static String ARS_DEVICE_TYPE ="ARS_Device_Type";
	

	private static final String TAG = "BluetoothPairDataManager";

	/**
	 * Returns a map keyed by stored address. Entries that do not split into five or six parts
	 * parse to null and are left out.
	 */
	public static Map<String, RemoteDevice> getPairDeviceInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences(BT_SP_TABLE,
				Context.MODE_PRIVATE);
		Map<String, ?> dataMap = sp.getAll();
		RemoteDevice pairDeviceInfo;
		Map<String, RemoteDevice> pairedDevice = new HashMap<String, RemoteDevice>();
		for (Entry<String, ?> entry : dataMap.entrySet()) {
			pairDeviceInfo = getParsePairData(entry.getKey(), entry.getValue()
					.toString());
			if (pairDeviceInfo != null) {
				pairedDevice.put(entry.getKey(), pairDeviceInfo);
			}
		}
		return pairedDevice;
	}

	/**
	 * The key must match the stored address exactly, case included. The method returns null when
	 * the key is absent or the record is malformed.
	 */
	public static RemoteDevice getSavedBluetoothInfo(Context context, String key) {
		RemoteDevice pairDeviceInfo = null;
		SharedPreferences sp = context.getSharedPreferences(BT_SP_TABLE,
				Context.MODE_PRIVATE);
		Map<String, ?> dataMap = sp.getAll();

		if (!dataMap.isEmpty()) {
			if (dataMap.get(key) != null) {
				Log.i(TAG,"getSavedBluetoothInfo = "+key );
				pairDeviceInfo = getParsePairData(key, dataMap.get(key)
						.toString());
			}
		}
		return pairDeviceInfo;
	}

	/**
	 * Writes the six-field form and overwrites any earlier record for the same address. A null
	 * device name is concatenated as the text "null".
	 */
	public static void savePairDeviceInfo(Context context,
			BluetoothDevice bluetoothDevice, String auth,
			String vncPwd, String LanMac,
			String WifiMac,int deviceType) {
		Editor editor = context.getSharedPreferences(BT_SP_TABLE,
				Context.MODE_PRIVATE).edit();
		editor.putString(
				bluetoothDevice.getAddress(),
				getCombinePairData(bluetoothDevice.getName(), auth, vncPwd,
						LanMac, WifiMac,deviceType));
		// commit writes synchronously, so the record is on disk before this method returns.
		editor.commit();
	}

	public static void removePairDeviceInfo(Context context,
			BluetoothDevice bluetoothDevice) {
		Editor editor = context.getSharedPreferences(BT_SP_TABLE,
				Context.MODE_PRIVATE).edit();
		editor.remove(bluetoothDevice.getAddress());
		editor.commit();
	}
	
	/**
	 * Same as the overload above, but for callers that hold only the address string.
	 */
	public static void removePairDeviceInfo(Context context,
			String bluetoothDeviceAddress) {
		Editor editor = context.getSharedPreferences(BT_SP_TABLE,
				Context.MODE_PRIVATE).edit();
		editor.remove(bluetoothDeviceAddress);
		editor.commit();
	}

	/**
	 * Five-field form, which getParsePairData reads with device type 0. The placeholders for null
	 * MACs keep the field count, while any other null argument becomes the text "null".
	 */
	public static String getCombinePairData(String name, String auth,
			String pin, String lanMac, String wifiMac) {

		String combineData;
		if (lanMac == null) {
			lanMac = "LANMAC";
		}
		if (wifiMac == null) {
			wifiMac = "WIFIMAC";
		}
		combineData = name + COMBINE_KEY + auth + COMBINE_KEY + pin
				+ COMBINE_KEY + lanMac + COMBINE_KEY + wifiMac;

		Log.d(TAG, "Remote dev data:" + name);
		return combineData;
	}
	
	public static String getCombinePairData(String name, String auth,
			String pin, String lanMac, String wifiMac,int deviceTpye) {

		String combineData;
		if (lanMac == null) {
			lanMac = "LANMAC";
		}
		if (wifiMac == null) {
			wifiMac = "WIFIMAC";
		}
		// Example: ("TV","a","p",null,"w",2) gives "TV&a&p&LANMAC&w&2".
		combineData = name + COMBINE_KEY + auth + COMBINE_KEY + pin
				+ COMBINE_KEY + lanMac + COMBINE_KEY + wifiMac+ COMBINE_KEY +
				String.valueOf(deviceTpye);

		Log.d(TAG, "Remote dev data:" + name);
		return combineData;
	}

	public static RemoteDevice getParsePairData(String btAddress,
			String combineData) {
		Log.i(TAG,"aaa getParsePairData = "+btAddress);
		RemoteDevice pairDevice = null;
		// split drops trailing empty strings. So "n&a&p&l&" yields four parts and the method
		// returns null.
		String[] data = combineData.split(COMBINE_KEY);
		if (data.length == 5) {
			pairDevice = new RemoteDevice(data[0], btAddress, data[1], data[2],
					data[3], data[4], 0);
		}else if(data.length == 6){
			// Integer.valueOf throws NumberFormatException if the sixth part is not an integer.
			// The exception propagates through getPairDeviceInfo.
			pairDevice = new RemoteDevice(data[0], btAddress, data[1], data[2],
					data[3], data[4],Integer.valueOf(data[5]));
		}
		return pairDevice;
	}

	/**
	 * Example: ("Hot",1) gives "Hot&1".
	 */
	public static String getCombineRevoData(String name,
			int revoHotspotStatus) {

		return name + COMBINE_KEY + revoHotspotStatus;
	}

	public static RemoteHotspotInfo getParseRevoData(String btAddress,
			String combineData) {
		RemoteHotspotInfo revoStatus = null;
		String[] data = combineData.split(COMBINE_KEY);
		// Only an exact two-part split is accepted. A name containing "&" gives more parts and the
		// result is null.
		if (data.length == 2) {
			revoStatus = new RemoteHotspotInfo(data[0], btAddress,
					Integer.valueOf(data[1]));
		}
		return revoStatus;
	}

	public static void saveRevoStatus(Context context,
			BluetoothDevice bluetoothDevice, String hotspotName, int status) {
		Editor editor = context.getSharedPreferences(
				BT_REMOTE_DEVICE_HOTSPOT_STATUS, Context.MODE_PRIVATE).edit();
		editor.putString(bluetoothDevice.getAddress(),
				getCombineRevoData(hotspotName, status));
		editor.commit();
	}

	public static void saveRevoStatus(Context context, String hotspotName,
			String address, int status) {
		Editor editor = context.getSharedPreferences(
				BT_REMOTE_DEVICE_HOTSPOT_STATUS, Context.MODE_PRIVATE).edit();
		editor.putString(address, getCombineRevoData(hotspotName, status));
		editor.commit();
	}

	/**
	 * Compares the given address with every stored key, ignoring case. If several keys differ only
	 * in case, the last one iterated wins. The result carries macAddress as passed, not the stored
	 * key.
	 */
	public static RemoteHotspotInfo getRevoHotspotStatus(Context context, String macAddress) {
		SharedPreferences sp = context.getSharedPreferences(
				BT_REMOTE_DEVICE_HOTSPOT_STATUS, Context.MODE_PRIVATE);
		Map<String, ?> dataMap = sp.getAll();

		RemoteHotspotInfo revoHotspotStatus = null;
		for (Entry<String, ?> entry : dataMap.entrySet()) {
			if(macAddress.equalsIgnoreCase(entry.getKey()))
				revoHotspotStatus = getParseRevoData(macAddress, entry.getValue().toString());

		}
		return revoHotspotStatus;
	}
	
	/**
	 * Gives callers the hotspot file itself, for reads or listeners beyond the parsed lookup.
	 */
	public static SharedPreferences getRevoHotspotPref(Context context) {
		return context.getSharedPreferences(BT_REMOTE_DEVICE_HOTSPOT_STATUS, Context.MODE_PRIVATE);
	}
	
	/**
	 * Saves a two-entry set with no flag. On reading, the enable setter is then never called.
	 */
	public static void saveAutoLoginAccount(Context context, BluetoothDevice bluetoothDevice,
			String account, String password) {
		Editor editor = context.getSharedPreferences(AUTO_LOGIN_TABLE,
				Context.MODE_PRIVATE).edit();
		HashSet<String> hs = new HashSet<String>();
		hs.add(AUTO_LOGIN_ACCOUNT + account);
		hs.add(AUTO_LOGIN_PW + password);
		// putStringSet replaces the whole set for the address, so a flag saved earlier by the
		// five-argument overload is lost.
		editor.putStringSet(bluetoothDevice.getAddress(), hs);
		editor.commit();
	}
	
	public static void saveAutoLoginAccount(Context context, String btAddress,
			String account, String password) {
		Editor editor = context.getSharedPreferences(AUTO_LOGIN_TABLE,
				Context.MODE_PRIVATE).edit();
		HashSet<String> hs = new HashSet<String>();
		hs.add(AUTO_LOGIN_ACCOUNT + account);
		hs.add(AUTO_LOGIN_PW + password);
		editor.putStringSet(btAddress, hs);
		editor.commit();
	}
	
	/**
	 * Adds a third entry, "AutoLogin:1" or "AutoLogin:2", so the set read back has size three.
	 */
	public static void saveAutoLoginAccount(Context context, String btMacAddress,
			String account, String password, boolean isAutoLogin) {
		Editor editor = context.getSharedPreferences(AUTO_LOGIN_TABLE,
				Context.MODE_PRIVATE).edit();
		HashSet<String> hs = new HashSet<String>();
		hs.add(AUTO_LOGIN_ACCOUNT + account);
		hs.add(AUTO_LOGIN_PW + password);
		if (isAutoLogin){
			hs.add(AUTO_LOGIN + AUTO_LOGIN_ENABLE);
		}else{
			hs.add(AUTO_LOGIN + AUTO_LOGIN_DISABLE);
		}
		editor.putStringSet(btMacAddress, hs);
		editor.commit();
	}
	
	public static AutoLoginInfo getAutoLoginInfo(Context context, String key) {
		AutoLoginInfo autoLoginInfo = null;
		SharedPreferences sp = context.getSharedPreferences(
				AUTO_LOGIN_TABLE, Context.MODE_PRIVATE);
		HashSet<String> dataSet = (HashSet<String>) sp.getStringSet(key, null);
		if (dataSet!=null){
			// A set of two entries, or three with the auto-login flag, is parsed. Any other size,
			// or a missing key, returns null.
			if (dataSet.size()==2 || dataSet.size()==3){
				autoLoginInfo = new AutoLoginInfo();
				Iterator<String> dataIterator = dataSet.iterator();
				while(dataIterator.hasNext()){
					String dataString = dataIterator.next();
					// The three prefixes differ by the character after "AutoLogin", so each entry
					// matches exactly one branch whatever the iteration order.
					if(dataString.startsWith(AUTO_LOGIN_ACCOUNT)){
						autoLoginInfo.setAutoLoginAccount(dataString.replace(AUTO_LOGIN_ACCOUNT, ""));
					}else if(dataString.startsWith(AUTO_LOGIN_PW)){
						autoLoginInfo.setAutoLoginPassword(dataString.replace(AUTO_LOGIN_PW, ""));
					}else if(dataString.startsWith(AUTO_LOGIN)){
						dataString = dataString.replace(AUTO_LOGIN, "");
						if(dataString.equalsIgnoreCase(AUTO_LOGIN_ENABLE)){
							autoLoginInfo.setAutoLoginEnable(true);
						}else{
							autoLoginInfo.setAutoLoginEnable(false);
						}
					}
				}
			}
	
		}

		return autoLoginInfo;
	}
	
	public static void removeAutoLoginInfo(Context context,
			String bluetoothDeviceAddress) {
		Editor editor = context.getSharedPreferences(AUTO_LOGIN_TABLE,
				Context.MODE_PRIVATE).edit();
		editor.remove(bluetoothDeviceAddress);
		editor.commit();
	}
	
	/*ARS info*/
	public static List<Integer> getSupportThemeData(Context context) {
		List<Integer> list = null;
		SharedPreferences sp = context.getSharedPreferences(ARS_THEME_INFO,
				Context.MODE_PRIVATE);
		HashSet<String> dataSet = (HashSet<String>) sp.getStringSet(ARS_SUPPORT_THEME, null);
		if (dataSet!=null&&dataSet.size()>1){
			list = new ArrayList<Integer>(dataSet.size());
			Iterator<String> it = dataSet.iterator();
			while (it.hasNext()) {
				String item = it.next();
				list.add(Integer.valueOf(item));
			}
			
		}
		return list;
	}
	
	/**
	 * Returns true only when the theme was absent and has just been added. Trace: empty file,
	 * theme 3 stores {"3","0"} and returns true; calling with 3 again finds it and returns false.
	 * Theme 0 on an empty file stores {"0"} and returns false.
	 */
	public static boolean isNewSupportTheme(Context context,int theme) {
		boolean isNewTheme = false;
		String themeString = Integer.toString(theme);
		SharedPreferences sp = context.getSharedPreferences(ARS_THEME_INFO,
				Context.MODE_PRIVATE);
		Editor editor = context.getSharedPreferences(
				ARS_THEME_INFO, Context.MODE_PRIVATE).edit();
		HashSet<String> dataSet = (HashSet<String>) sp.getStringSet(ARS_SUPPORT_THEME, null);
		if (dataSet!=null&&dataSet.size()>1){
			if(dataSet.contains(themeString)){
				return isNewTheme;
			}
			else {
				isNewTheme = true;
				// A copy is stored, because the editor sees no change in the set that preferences
				// handed out and would not write it.
				dataSet = new HashSet<String>(dataSet);
				dataSet.add(themeString);
				editor.putStringSet(ARS_SUPPORT_THEME, dataSet);
				editor.commit();
			}
		}else{
			HashSet<String> hashSet = new HashSet<String>();
			// Theme 0 is never reported as new, since "0" is the baseline entry.
			if(theme!=0){
				hashSet.add(String.valueOf(theme));
				isNewTheme = true;
			}
			// A single {"0"} set fails the size check on the next call, so that call takes this
			// branch again and rewrites the set.
			hashSet.add(String.valueOf(0));
			
			editor.putStringSet(ARS_SUPPORT_THEME, hashSet);
			editor.commit();
		}
		return isNewTheme;
	}
	
	/**
	 * Adds the theme only when the set already holds at least two entries. Otherwise it writes
	 * just {"0"}, and the passed theme is not stored.
	 */
	public static void saveSupportThemeData(Context context,int theme) {
		String themeString = Integer.toString(theme);
		SharedPreferences sp = context.getSharedPreferences(ARS_THEME_INFO,
				Context.MODE_PRIVATE);
		Editor editor = context.getSharedPreferences(
				ARS_THEME_INFO, Context.MODE_PRIVATE).edit();
		HashSet<String> dataSet = (HashSet<String>) sp.getStringSet(ARS_SUPPORT_THEME, null);
		if (dataSet!=null&&dataSet.size()>1){
			if(dataSet.contains(themeString))
				return;
			else {
				dataSet = new HashSet<String>(dataSet);
				dataSet.add(themeString);
				editor.putStringSet(ARS_SUPPORT_THEME, dataSet);
				editor.commit();
			}
		}else{
			HashSet<String> hashSet = new HashSet<String>();
			hashSet.add(String.valueOf(0));
			
			editor.putStringSet(ARS_SUPPORT_THEME, hashSet);
			editor.commit();
		}
		editor.commit();
	}
	
	/**
	 * Returns 0 when no theme has been saved.
	 */
	public static int getApplyTheme(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				ARS_THEME_INFO, Context.MODE_PRIVATE);
		return sp.getInt(ARS_APPLY_THEME,0);
	}
	
	public static void saveApplyTheme(Context context,int applyTheme) {

		Editor editor = context.getSharedPreferences(ARS_THEME_INFO,
				Context.MODE_PRIVATE).edit();
		editor.putInt(ARS_APPLY_THEME, applyTheme);
		editor.commit();
	}
	
	/**
	 * Returns "" when no model name has been saved.
	 */
	public static String getDeviceModelName(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				ARS_THEME_INFO, Context.MODE_PRIVATE);
		return sp.getString(ARS_DEVICE_TYPE,"");
	}
	
	public static void saveDeviceModelName(Context context,String deviceTypeName) {

		Editor editor = context.getSharedPreferences(ARS_THEME_INFO,
				Context.MODE_PRIVATE).edit();
		editor.putString(ARS_DEVICE_TYPE, deviceTypeName);
		editor.commit();
	}
	
	/**
	 * Reads the same stored name as getDeviceModelName, passing "" when none is saved, and maps it
	 * to a type through ThemeUtils.getDeviceType.
	 */
	public static int getDeviceModelType(Context context){
		SharedPreferences sp = context.getSharedPreferences(
				ARS_THEME_INFO, Context.MODE_PRIVATE);
		String deviceTypeName = sp.getString(ARS_DEVICE_TYPE,"");
		return ThemeUtils.getDeviceType(deviceTypeName);
	}
}
