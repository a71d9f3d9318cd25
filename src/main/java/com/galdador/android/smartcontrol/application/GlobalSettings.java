/*
 * Static access to the default SharedPreferences for the tutorial flag, the auto-connect switch
 * and the last connected device address. init must run before any other method, since each reads
 * mSettings; every write is committed synchronously.
 */
package com.galdador.android.smartcontrol.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GlobalSettings {
	private static final String PREF_TUTORIAL_SHOWED = "key_showed_tutorial";
	private static final String PREF_AUTO_CONNECT = "auto_connect";
	private static final String PREF_LAST_CONNECTED_DEVICE = "last_connected_device";
	
	private static SharedPreferences mSettings;
	
	public static void init(Context context) {
		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		
		initValues();
	}
	
	/**
	 * Writes auto_connect as true only when absent, so a saved user choice survives restarts;
	 * getAutoConnect's default of true matches it.
	 */
	private static void initValues() {
		SharedPreferences.Editor editor = mSettings.edit();
		
		if(!mSettings.contains(PREF_AUTO_CONNECT)) {
			editor.putBoolean(PREF_AUTO_CONNECT, true);
		}
		
		editor.commit();
	}
	
	public static void setTutorialShowFlag(boolean flag) {
		mSettings.edit().putBoolean(PREF_TUTORIAL_SHOWED, flag).commit();
	}
	
	public static boolean getTutorialShowFlag() {
		return mSettings.getBoolean(PREF_TUTORIAL_SHOWED, false);
	}
	
	public static void setAutoConnect(boolean enable) {
		mSettings.edit().putBoolean(PREF_AUTO_CONNECT, enable).commit();
	}
	
	public static boolean getAutoConnect() {
		return mSettings.getBoolean(PREF_AUTO_CONNECT, true);
	}
	
	public static void setLastConnectedDevice(String address) {
		mSettings.edit().putString(PREF_LAST_CONNECTED_DEVICE, address).commit();
	}
	
	/**
	 * Returns null when no device has been stored or after removeLastConnectedDevice.
	 */
	public static String getLastConnectedDevice() {
		return mSettings.getString(PREF_LAST_CONNECTED_DEVICE, null);
	}
	
	public static void removeLastConnectedDevice(Context context){
		SharedPreferences.Editor editor = mSettings.edit();
		editor.remove(PREF_LAST_CONNECTED_DEVICE);
		editor.commit();
	}
}
