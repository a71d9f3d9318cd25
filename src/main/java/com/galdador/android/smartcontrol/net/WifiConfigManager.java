/*
 * Runs one network join off the main thread. Call execute with a WifiConfigInfo, and
 * doInBackground turns it into a WifiConfiguration, adds it and enables it. The Boolean result
 * only says whether the system accepted the request, not whether the phone has joined.
 */
package com.galdador.android.smartcontrol.net;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Adds the given network to the phone's Wi-Fi configuration and enables it, so that the phone
 * joins it. The caller watches NETWORK_STATE_CHANGED_ACTION for the result.
 */
public class WifiConfigManager extends AsyncTask<WifiConfigInfo, Void, Boolean> {
	private static final String TAG = "WifiConfigManager";
	private WifiManager mWifiManager;

	public WifiConfigManager(WifiManager wifiManager) {
		mWifiManager = wifiManager;
	}

	@Override
	protected Boolean doInBackground(WifiConfigInfo... params) {
		WifiConfigInfo info = params[0];
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID and text passphrases wrapped in double quotes.
		config.SSID = "\"" + info.mSSID + "\"";
		config.hiddenSSID = info.mAPHidden;
		// The type is matched by substring after upper-casing, so WPA2 or wpa-psk also take the
		// WPA branch. A null or unknown type gives an open network.
		String type = info.mEncryptionType == null ? "" : info.mEncryptionType.toUpperCase();
		if (type.contains("WPA")) {
			config.preSharedKey = "\"" + info.mPassword + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else if (type.contains("WEP")) {
			config.wepKeys[0] = "\"" + info.mPassword + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		int netId = mWifiManager.addNetwork(config);
		Log.d(TAG, "join " + info.mSSID + " netId:" + netId);
		// addNetwork gives -1 on failure. enableNetwork with true also disables the other networks
		// so that the phone moves to this one.
		return netId != -1 && mWifiManager.enableNetwork(netId, true);
	}
}
