/*
 * Bundles a network's SSID, password and encryption type with the PC's address, port and MAC on
 * that network as public fields. WifiConfigManager reads the first three and mAPHidden to build
 * the phone's network entry.
 */
package com.galdador.android.smartcontrol.net;

/**
 * A Wi-Fi network the PC is reachable on (its Wi-Fi or its hotspot), with what the phone needs to
 * join it.
 */
public class WifiConfigInfo {
	public String mSSID;
	public String mPassword;
	public String mEncryptionType;
	public String mWifiIp;
	public String mWifiPort;
	public String mWifiMac;
	public boolean mAPHidden = false;

	public WifiConfigInfo(String ssid, String password, String encryptionType, String wifiIp,
			String wifiPort, String wifiMac) {
		mSSID = ssid;
		mPassword = password;
		mEncryptionType = encryptionType;
		mWifiIp = wifiIp;
		mWifiPort = wifiPort;
		mWifiMac = wifiMac;
	}

	public void setAPHidden(boolean hidden) {
		mAPHidden = hidden;
	}
}
