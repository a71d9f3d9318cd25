/*
 * Builds RemoteDeviceConfiguration from a pairing response and checks validation, the theme and
 * the network flag. The flag is 0x11 with LAN and Wi-Fi settings, 0x100 with hotspot settings
 * only, and 0 with no network settings.
 */
package com.galdador.android.smartcontrol.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceConfigurationTest {
	@Test
	public void networkFlagsFollowTheSettingsGiven() {
		RemoteDeviceConfiguration lanAndWifi = new RemoteDeviceConfiguration("SCP:1.0;Status:1200;Key:k;VNCPW:p;"
				+ "LANIP:10.0.0.2;LANPort:5900;SSID:Net;WiFiIP:10.0.1.2;WiFiPort:5901;IsHidden:TRUE;Theme:-3;");
		assertTrue(lanAndWifi.isValidated());
		assertEquals(0x11, lanAndWifi.mNetworkFlag);
		assertEquals("5900", lanAndWifi.getLANConfig().mLanPort);
		assertEquals("Net", lanAndWifi.getWifiConfig().mSSID);
		assertTrue(lanAndWifi.getWifiConfig().mAPHidden);
		assertNull(lanAndWifi.getHotspotConfig());
		// A negative Theme value such as -3 is stored as 0.
		assertEquals("a negative theme is none", 0, lanAndWifi.getSupportTheme());

		RemoteDeviceConfiguration hotspotOnly = new RemoteDeviceConfiguration(
				"SCP:1.0;Status:1200;Key:k;VNCPW:p;WiFiIP:10.0.1.2;HotspotIP:10.0.2.1;HotspotPort:5902;Theme:1;");
		// A Wi-Fi address without WiFiPort sets no Wi-Fi bit, so only the hotspot bit remains.
		assertEquals("Wi-Fi needs a port too", 0x100, hotspotOnly.mNetworkFlag);
		assertEquals(1, hotspotOnly.getSupportTheme());
		// With no model field, the model is the empty string.
		assertEquals("", hotspotOnly.getDeviceModel());
	}

	@Test
	public void dataWithoutKeyOrVncPasswordIsNotValid() {
		// A response is valid only when it carries both Key and VNCPW; either one alone fails.
		assertFalse(new RemoteDeviceConfiguration("SCP:1.0;Status:1200;Key:k;LANIP:1.2.3.4;").isValidated());
		assertFalse(new RemoteDeviceConfiguration("SCP:1.0;Status:1200;VNCPW:p;LANIP:1.2.3.4;").isValidated());
		assertEquals(0, new RemoteDeviceConfiguration("SCP:1.0;Status:1200;Key:k;VNCPW:p;").mNetworkFlag);
	}
}
