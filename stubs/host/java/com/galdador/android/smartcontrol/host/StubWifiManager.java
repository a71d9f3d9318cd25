/*
 * Stand-in for the phone's Wi-Fi. Robolectric keeps the configured networks but joins none; a
 * phone that enables a configured network in range connects to it and announces the new network
 * state, and announces Wi-Fi being turned on or off.
 */
package com.galdador.android.smartcontrol.host;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import android.content.Intent;

@Implements(WifiManager.class)
public class StubWifiManager extends ShadowWifiManager {
	private static final long JOIN_MS = 1000;

	@RealObject
	private WifiManager mWifiManager;

	@Implementation
	@Override
	protected boolean setWifiEnabled(boolean enabled) {
		int previous = isWifiEnabled() ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
		boolean result = super.setWifiEnabled(enabled);
		if (Host.sApp != null) {
			// Jumps straight to enabled or disabled; Android first announces WIFI_STATE_ENABLING
			// or WIFI_STATE_DISABLING.
			Host.sApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_WIFI_STATE,
							enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED)
					.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
		}
		return result;
	}

	@Implementation
	@Override
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		boolean result = super.enableNetwork(netId, attemptConnect);
		for (WifiConfiguration config : getConfiguredNetworks()) {
			final String ssid = config.SSID.replace("\"", "");
			if (config.networkId == netId && Host.wifiInRange(ssid)) {
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					Host.setConnectedSsid(mWifiManager, ssid);
					// Announces only CONNECTED; Android also announces the connecting steps before
					// it.
					NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
							ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
					Host.sApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
							.putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
				}, JOIN_MS);
			}
		}
		return result;
	}
}
