/*
 * Exercises the records that BluetoothPairDataManager keeps in shared preferences. These are pair
 * records joined with '&', the set of supported themes, the applied theme, auto-login entries and
 * the hotspot status per address. Each test writes through the manager and reads back through its
 * getters, and one test opens the preferences XML file to see that writes reach disk.
 */
package com.galdador.android.smartcontrol.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPairDataManagerTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void pairRecordsRoundTripWithFiveOrSixFields() {
		// A null LAN MAC is replaced by the placeholder LANMAC when the record is saved.
		BluetoothPairDataManager.savePairDeviceInfo(mContext,
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), "auth", "pw", null, "W", 3);
		RemoteDevice saved = BluetoothPairDataManager.getSavedBluetoothInfo(mContext, "00:11:22:33:44:55");
		assertEquals("auth", saved.getAuth());
		assertEquals("pw", saved.getVncPwd());
		assertEquals("a null MAC is stored as its placeholder", "LANMAC", saved.getLANMac());
		assertEquals("W", saved.getWifiMac());
		assertEquals(3, saved.getDeviceType());
		assertEquals(1, BluetoothPairDataManager.getPairDeviceInfo(mContext).size());

		// Name, auth, password, LAN MAC and Wi-Fi MAC are joined with '&', and null MACs become
		// LANMAC and WIFIMAC.
		assertEquals("Tab&a&p&LANMAC&WIFIMAC", BluetoothPairDataManager.getCombinePairData("Tab", "a", "p", null, null));
		// A five-field record parses with device type 0. Records with four fields or with seven
		// fields give null.
		assertEquals(0, BluetoothPairDataManager.getParsePairData("x", "Tab&a&p&L&W").getDeviceType());
		assertNull(BluetoothPairDataManager.getParsePairData("x", "Tab&a&p&L"));
		assertNull(BluetoothPairDataManager.getParsePairData("x", "T&ab&a&p&L&W&1"));

		BluetoothPairDataManager.removePairDeviceInfo(mContext, "00:11:22:33:44:55");
		assertNull(BluetoothPairDataManager.getSavedBluetoothInfo(mContext, "00:11:22:33:44:55"));
	}

	@Test
	public void themeSetHoldsZeroAndReportsEachNewThemeOnce() throws Exception {
		// The set starts absent. Adding theme 0 reports nothing new and still leaves it absent, so
		// 0 is stored only alongside another theme.
		assertNull(BluetoothPairDataManager.getSupportThemeData(mContext));
		assertFalse(BluetoothPairDataManager.isNewSupportTheme(mContext, 0));
		assertNull("only theme 0", BluetoothPairDataManager.getSupportThemeData(mContext));
		// A theme counts as new only the first time; after theme 1 the set holds both 0 and 1.
		assertTrue(BluetoothPairDataManager.isNewSupportTheme(mContext, 1));
		assertFalse(BluetoothPairDataManager.isNewSupportTheme(mContext, 1));
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)),
				new HashSet<Integer>(BluetoothPairDataManager.getSupportThemeData(mContext)));
		assertTrue(BluetoothPairDataManager.isNewSupportTheme(mContext, 2));
		// saveSupportThemeData adds theme 3 without the new-theme check.
		BluetoothPairDataManager.saveSupportThemeData(mContext, 3);
		// Reading the XML file shows that themes 2 and 3 reached disk, not only memory; they are
		// found as element text.
		String stored = new String(Files.readAllBytes(
				new File(mContext.getDataDir(), "shared_prefs/ARSThemeInfo.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue("added themes reach the file: " + stored, stored.contains(">2<") && stored.contains(">3<"));
		// The applied theme is kept apart from the supported set.
		BluetoothPairDataManager.saveApplyTheme(mContext, 1);
		assertEquals(1, BluetoothPairDataManager.getApplyTheme(mContext));
	}

	@Test
	public void autoLoginEntriesAndHotspotStatus() {
		BluetoothPairDataManager.saveAutoLoginAccount(mContext, "A", "me", "pw");
		assertEquals("me", BluetoothPairDataManager.getAutoLoginInfo(mContext, "A").getAutoLoginAccount());
		// The overload with the auto-login flag stores the same account as the plain one.
		BluetoothPairDataManager.saveAutoLoginAccount(mContext, "B", "me", "pw", true);
		assertEquals("with the auto-login flag", "me", BluetoothPairDataManager.getAutoLoginInfo(mContext, "B").getAutoLoginAccount());
		BluetoothPairDataManager.removeAutoLoginInfo(mContext, "A");
		assertNull(BluetoothPairDataManager.getAutoLoginInfo(mContext, "A"));

		// The status is saved under "aa:bb" and read back under "AA:BB", so the address lookup
		// ignores case.
		BluetoothPairDataManager.saveRevoStatus(mContext, "Net", "aa:bb", RemoteHotspotInfo.REVO_STATUS_ON);
		RemoteHotspotInfo status = BluetoothPairDataManager.getRevoHotspotStatus(mContext, "AA:BB");
		assertEquals("Net", status.getName());
		assertEquals(RemoteHotspotInfo.REVO_STATUS_ON, status.getStatus());
		// Three '&' fields are too few for a hotspot record, so parsing gives null.
		assertNull(BluetoothPairDataManager.getParseRevoData("x", "Net&1&2"));
	}
}
