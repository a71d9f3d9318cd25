/*
 * Pins down rules in the utils package. These cover ErrorCode titles and bodies, device type by
 * model, barcode text parsing, font lookup, SSID quote removal, key code and character mapping to
 * RFB keysyms, and the Wi-Fi subnet's broadcast address. Each test feeds fixed inputs and compares
 * the results with string resources or literal values.
 */
package com.galdador.android.smartcontrol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.net.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** ErrorCode, ThemeUtils.getDeviceType, the parsers of utils, the keysym mapping and the subnet's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void errorTitlesFollowCodeAndRequestType() {
		// The title depends on the request type as well as the code: 1001 with type 2 is a PIN
		// error, and 1008 with type 1003 is a setup failure.
		assertEquals(mContext.getString(R.string.error_title_pairing_pin_code_error), ErrorCode.getFailTitle(mContext, 1001, 2));
		assertEquals(mContext.getString(R.string.error_title_pairing_timeout_fail), ErrorCode.getFailTitle(mContext, 1005, 1));
		assertEquals(mContext.getString(R.string.error_title_setup_failed), ErrorCode.getFailTitle(mContext, 1008, 1003));
		assertEquals(mContext.getString(R.string.error_title_connection), ErrorCode.getFailTitle(mContext, 2004, 2));
	}

	@Test
	public void errorBodiesFillTheNameOrTheSsid() {
		// The unknown-user body takes the name twice. The 2003 body takes the SSID and uses
		// "Wi-Fi" when the SSID is empty.
		assertEquals(mContext.getString(R.string.error_1002_1007_unknown_user_or_info, "PC", "PC"),
				ErrorCode.getFailBody(mContext, 1007, "PC", null));
		assertEquals(mContext.getString(R.string.error_1006_1009_bt_conn_fail_or_timeout, "PC"),
				ErrorCode.getFailBody(mContext, 1009, "PC", null));
		assertEquals(mContext.getString(R.string.error_2002_wifi_encryption_fail), ErrorCode.getFailBody(mContext, 2002, "PC", null));
		assertEquals(mContext.getString(R.string.error_2003_wifi_conn_timeout, "Wi-Fi"), ErrorCode.getFailBody(mContext, 2003, "PC", ""));
		assertEquals(mContext.getString(R.string.error_2003_wifi_conn_timeout, "Net"), ErrorCode.getFailBody(mContext, 2003, "PC", "Net"));
		// An unknown code such as 1010 gets the network connection failure body with the name.
		assertEquals("unknown codes fall back", mContext.getString(R.string.error_2004_2005_network_conn_fail, "PC"),
				ErrorCode.getFailBody(mContext, 1010, "PC", null));
	}

	@Test
	public void deviceTypeIsTheIndexOfTheModelIgnoringCase() {
		assertEquals(ThemeUtils.DEVICE_BATMAN, ThemeUtils.getDeviceType("M1-601"));
		// Matching ignores case, so "m2-601" gives DEVICE_SUPERMAN; an unmatched model such as "x"
		// gives DEVICE_REVO_ONE.
		assertEquals(ThemeUtils.DEVICE_SUPERMAN, ThemeUtils.getDeviceType("m2-601"));
		assertEquals(ThemeUtils.DEVICE_REVO_ONE, ThemeUtils.getDeviceType("Revo One RL85"));
		assertEquals("unknown models count as Revo One", ThemeUtils.DEVICE_REVO_ONE, ThemeUtils.getDeviceType("x"));
	}

	@Test
	public void barcodeGivesLinkAddressAndPin() {
		// The barcode text holds a store link, then BTMAC and Pin after a space. The parser
		// rewrites the market link into the store's web form.
		BarcodeScannerParser parser = new BarcodeScannerParser(
				"market://details?id=com.galdador.android.smartcontrol BTMAC:00:11:22:33:44:55;Pin:1234");
		assertTrue(parser.mParseRes);
		assertEquals("https://play.google.com/store/apps/details?id=com.galdador.android.smartcontrol",
				parser.getSmartControlDownloadLink());
		assertEquals("00:11:22:33:44:55", parser.getRemoteBTMacAddress());
		assertEquals("1234", parser.getPairPin());
		// Text that does not start with the market scheme fails to parse, and a missing Pin gives
		// a null PIN.
		assertFalse(new BarcodeScannerParser("http://x BTMAC:1;Pin:2").mParseRes);
		assertNull(new BarcodeScannerParser("market://x BTMAC:1").getPairPin());
	}

	@Test
	public void fontsAndSsidQuotes() {
		// Lookup ignores case and matches "roboto light" to Roboto-Light.ttf; an unknown font
		// gives null.
		assertEquals("/system/fonts/Roboto-Light.ttf", FontManager.getFontFile("roboto light"));
		assertNull(FontManager.getFontFile("Comic"));
		assertEquals(FontManager.getFontNameList().size(), FontManager.getFontFileList().size());
		// Quotes are removed only when present; an empty quoted SSID and null both give the empty
		// string.
		assertEquals("Net", WifiUtils.removeDoubleQuotes("\"Net\""));
		assertEquals("Net", WifiUtils.removeDoubleQuotes("Net"));
		assertEquals("", WifiUtils.removeDoubleQuotes("\"\""));
		assertEquals("", WifiUtils.removeDoubleQuotes(null));
	}

	@Test
	public void keysymsOfKeysAndCharacters() {
		// Enter and Delete map to the X11 keysyms for Return and BackSpace, while a letter key
		// gives 0 and is left to char2keysym.
		assertEquals(0xff0d, key2RfbKeysym.keycode2keysym(KeyEvent.KEYCODE_ENTER));
		assertEquals(0xff08, key2RfbKeysym.keycode2keysym(KeyEvent.KEYCODE_DEL));
		assertEquals(0, key2RfbKeysym.keycode2keysym(KeyEvent.KEYCODE_A));
		assertEquals('a', key2RfbKeysym.char2keysym('a'));
		// Latin-1 characters keep their code point, as 'é' gives 0xe9. Other characters get
		// 0x01000000 plus the code point, so '€', U+20AC, gives 0x010020ac.
		assertEquals(0xe9, key2RfbKeysym.char2keysym('é'));
		assertEquals(0x010020ac, key2RfbKeysym.char2keysym('€'));
	}

	@Test
	public void broadcastAddressOfThePhonesSubnet() {
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// Before any DHCP info is set there is no address, so loadLocalNetInfo reports false.
		assertFalse("no DHCP address", ConnectionManager.loadLocalNetInfo(mContext));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x1401a8c0; // 192.168.1.20, first octet in the lowest byte
		dhcp.netmask = 0x00ffffff; // 255.255.255.0
		shadowOf(wifi).setDhcpInfo(dhcp);
		assertTrue(ConnectionManager.loadLocalNetInfo(mContext));
		assertEquals("192.168.1.255", ConnectionManager.getBroadcast());
	}
}
