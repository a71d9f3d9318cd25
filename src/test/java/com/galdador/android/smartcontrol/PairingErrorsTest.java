/*
 * Each test sets fields on run.pc, the PcStandIn the app finds, and expects a matching screen or
 * error message; some fields are set before the scan, some after the tap but before the PIN.
 * scanAndTap launches to the device list and taps the first scanned PC, which leads to the PIN
 * screen used by enterPin. The network cases combine lanReachable, hasWifi, hotspotOn and
 * wifiInRange with the phone's own Wi-Fi, set through Host, to steer which network pairing ends
 * on. Some tests reuse one run for a second attempt after dismissing the first error.
 */
package com.galdador.android.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.galdador.android.smartcontrol.host.Host;
import com.galdador.android.smartcontrol.presentation.ApplyThemeActivity;
import com.galdador.android.smartcontrol.presentation.ConnectionActivity;
import com.galdador.android.smartcontrol.presentation.DeviceListActivity;
import com.galdador.android.smartcontrol.presentation.PinCodeActivity;
import com.galdador.android.smartcontrol.presentation.PortalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5: what pairing leads to, and each way it fails. */
@RunWith(RobolectricTestRunner.class)
public class PairingErrorsTest {
	/**
	 * Returns run so calls can chain, as in scanAndTap(run).enterPin.
	 */
	private static AppRun scanAndTap(AppRun run) {
		run.launchToDeviceList();
		run.tapRow(R.id.scan_list, 0);
		return run;
	}

	private static String string(AppRun run, int id, Object... args) {
		return run.app.getString(id, args);
	}

	@Test
	public void revoOneWithANewThemeAsksToApplyIt() {
		AppRun run = new AppRun().withServicesApp();
		run.pc.model = "Revo One RL85";
		// theme is set after the tap but before the PIN, so it is the value in effect when pairing
		// completes; with this model it leads to the apply-theme screen instead of the portal.
		scanAndTap(run).pc.theme = 1;
		run.enterPin("1234");
		run.waitForScreen(ApplyThemeActivity.class);
	}

	@Test
	public void pairsOnTheWifiNetworkWhenTheLanIsUnreachable() {
		AppRun run = new AppRun().withServicesApp();
		run.pc.lanReachable = false;
		// The phone starts on another network, so reaching the PC over Wi-Fi means switching; the
		// SSID check below proves the switch happened.
		Host.connectWifi("Home-Net");
		scanAndTap(run);
		run.enterPin("1234");
		run.waitForScreen(PortalActivity.class);
		assertTrue("LAN tried first", run.vnc.events(1).isEmpty());
		assertEquals("PC-Net", com.galdador.android.smartcontrol.net.ConnectionManager.getCurrentSSID(run.app));
	}

	@Test
	public void pairsOnTheHotspotWhenTheLanFailsAndTheresNoWifi() {
		AppRun run = new AppRun().withServicesApp();
		run.pc.lanReachable = false;
		// No PC Wi-Fi but the hotspot on, so the hotspot is the network left to join.
		run.pc.hasWifi = false;
		run.pc.hotspotOn = true;
		Host.connectWifi("Home-Net");
		scanAndTap(run).enterPin("1234");
		run.waitForScreen(PortalActivity.class);
		assertEquals("PC-Hotspot", com.galdador.android.smartcontrol.net.ConnectionManager.getCurrentSSID(run.app));
	}

	@Test
	public void wrongPinShowsErrorAndClearsThePinBoxes() {
		AppRun run = scanAndTap(new AppRun().withServicesApp());
		run.enterPin("9999");
		Dialog dialog = run.waitForMessage(string(run, R.string.error_1001_pin_code_error, AppRun.PC_NAME));
		assertEquals(string(run, R.string.error_title_pairing_pin_code_error), AppRun.dialogTitle(dialog));
		run.host.tap(dialog.findViewById(R.id.dialog_body_button_ok));
		PinCodeActivity pin = run.waitForScreen(PinCodeActivity.class);
		// Checking the first and last boxes shows the entered PIN was cleared after the error.
		assertEquals("", ((TextView) pin.findViewById(R.id.pinBox0)).getText().toString());
		assertEquals("", ((TextView) pin.findViewById(R.id.pinBox3)).getText().toString());
	}

	@Test
	public void occupiedPcNamesItsOccupier() {
		AppRun run = new AppRun().withServicesApp();
		run.pc.occupier = "Alice-Phone";
		scanAndTap(run);
		// The occupier's name is the message's second argument, after the PC name.
		run.waitForMessage(string(run, R.string.error_1008_bt_occupied, AppRun.PC_NAME, "Alice-Phone"));
	}

	@Test
	public void pcSoftwareNotLoggedInOrNotReadySaysSo() {
		AppRun run = new AppRun().withServicesApp();
		run.pc.loggedIn = false;
		scanAndTap(run);
		run.waitForMessage(string(run, R.string.error_not_login_or_launched_yet, AppRun.PC_NAME));
	}

	@Test
	public void invalidRequestAndNoAnswerFail() {
		AppRun run = new AppRun().withServicesApp();
		// An unsupported protocol version gives the invalid-request error. The second half
		// restores the version but makes the PC stay silent to 1101, so the same message must come
		// from the wait running out.
		run.pc.protocolVersion = "2.0";
		scanAndTap(run);
		String text = string(run, R.string.error_1003_1004_1005_invalid_request_or_response, AppRun.PC_NAME);
		run.host.tap(run.waitForMessage(text).findViewById(R.id.dialog_body_button_ok));

		run.pc.protocolVersion = "1.0";
		run.pc.silentTo.add(1101);
		run.tapRow(R.id.scan_list, 0);
		// After 9000 ms the message is not showing yet, so the wait is longer than that;
		// waitForMessage then waits for it.
		run.host.pass(9000);
		assertFalse(AppRun.dialogText(run.host.dialog()).equals(text));
		run.waitForMessage(text);
	}

	@Test
	public void bluetoothConnectFailureAfterRetries() {
		AppRun run = new AppRun().withServicesApp();
		run.launchToDeviceList();
		// Taken out of range after the scan listed it, so the row is still there but the
		// connection fails and the app stays on the device list.
		Host.outOfRange(run.pc);
		run.tapRow(R.id.scan_list, 0);
		run.waitForMessage(string(run, R.string.error_1006_1009_bt_conn_fail_or_timeout, AppRun.PC_NAME));
		assertTrue(run.host.top() instanceof DeviceListActivity);
	}

	@Test
	public void wifiOffAsksToTurnItOnThenGoesOn() {
		AppRun run = scanAndTap(new AppRun().withServicesApp());
		// Wi-Fi is turned off after the tap but before the PIN, so the failure comes when the
		// network step starts.
		Host.setWifiEnabled(false);
		run.enterPin("1234");
		Dialog dialog = run.waitForMessage(string(run, R.string.error_wifi_off));
		TextView turnOn = dialog.findViewById(R.id.dialog_body_button_ok);
		assertEquals(string(run, R.string.turn_on), turnOn.getText().toString());
		run.host.tap(turnOn);
		// Turn on opens the system Wi-Fi settings outside the app; once Wi-Fi is enabled the
		// pairing goes on to the portal.
		assertEquals("com.android.settings.wifi.WifiSettings",
				run.host.outside().get(0).getComponent().getClassName());
		Host.setWifiEnabled(true);
		run.waitForScreen(PortalActivity.class);
	}

	@Test
	public void networkSettingsTheAppCannotUseFail() {
		AppRun run = new AppRun().withServicesApp();
		// No LAN plus a Wi-Fi encryption the app rejects gives the encryption error; turning Wi-Fi
		// off as well then leaves no network info at all.
		run.pc.hasLan = false;
		run.pc.wifiEncryption = "WPA-TKIP";
		scanAndTap(run).enterPin("1234");
		run.host.tap(run.waitForMessage(string(run, R.string.error_2002_wifi_encryption_fail))
				.findViewById(R.id.dialog_body_button_ok));

		run.pc.hasWifi = false;
		// Waits for a fresh scan before tapping the row again.
		run.waitForScan();
		run.tapRow(R.id.scan_list, 0);
		run.enterPin("1234");
		run.waitForMessage(string(run, R.string.error_2001_no_network_info, AppRun.PC_NAME));
	}

	@Test
	public void unreachableVncOnEveryNetworkFails() {
		AppRun run = new AppRun().withServicesApp();
		run.pc.lanReachable = false;
		run.pc.hasWifi = false;
		scanAndTap(run).enterPin("1234");
		run.waitForMessage(string(run, R.string.error_2004_2005_network_conn_fail, AppRun.PC_NAME));
	}

	@Test
	public void wifiJoinTimesOut() {
		AppRun run = new AppRun().withServicesApp();
		run.pc.lanReachable = false;
		// The PC's Wi-Fi is out of range, so joining it runs out of time; the message names that
		// SSID.
		run.pc.wifiInRange = false;
		Host.connectWifi("Home-Net");
		scanAndTap(run).enterPin("1234");
		run.waitForMessage(string(run, R.string.error_2003_wifi_conn_timeout, "PC-Net"));
	}

	@Test
	public void pcClosingThePinScreenClosesIt() {
		AppRun run = scanAndTap(new AppRun().withServicesApp());
		run.waitForScreen(PinCodeActivity.class);
		// The PC closing its PIN screen closes the app's PIN screen with a toast, and no
		// connection screen is left running.
		run.pc.closePinScreen();
		run.waitFor("the PIN screen closed", () -> !run.host.isRunning(PinCodeActivity.class));
		assertTrue(ShadowToast.showedToast(string(run, R.string.bt_pic_code_close)));
		assertFalse(run.host.isRunning(ConnectionActivity.class));
	}
}
