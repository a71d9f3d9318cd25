/*
 * Checks the app's start-up through the splash screen. Without the companion services app, the
 * splash offers an install after a delay and closes on either answer. With it, the splash restarts
 * Bluetooth, watched through the captured Host.sLog, and after about two seconds opens the device
 * list. If a last connected device is stored, it opens the portal instead and reconnects. Back on
 * the splash must cancel all of this and unregister the splash's receiver.
 */
package com.galdador.android.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import com.galdador.android.smartcontrol.application.GlobalSettings;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.host.Host;
import com.galdador.android.smartcontrol.presentation.DeviceListActivity;
import com.galdador.android.smartcontrol.presentation.PortalActivity;
import com.galdador.android.smartcontrol.presentation.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Jobs 1 and 2: the launch, without and with the companion services app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void withoutServicesAppOffersInstallAfterHalfASecond() {
		AppRun run = new AppRun();
		run.host.launch();
		// 400 ms is under the half second, so no dialog shows yet; waitForDialog then waits for
		// it.
		run.host.pass(400);
		assertNull(run.host.dialog());
		Dialog dialog = run.waitForDialog();
		assertEquals(run.app.getString(R.string.install_service_title), AppRun.dialogTitle(dialog));

		run.host.tap(dialog.findViewById(R.id.dialog_body_button_ok));
		// OK leaves the app through one outside VIEW intent for the services package's store page,
		// and the splash finishes.
		Intent market = run.host.outside().get(0);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.galdador.android.smartcontrol.services", market.getDataString());
		assertNull("the splash closed", run.host.top());
	}

	@Test
	public void backOnTheInstallDialogClosesDialogAndSplash() {
		AppRun run = new AppRun();
		run.host.launch();
		Dialog dialog = run.waitForDialog();
		// Back dismisses the dialog and the splash together, without sending any intent outside.
		run.host.back();
		assertFalse(dialog.isShowing());
		assertNull(run.host.top());
		assertTrue(run.host.outside().isEmpty());
	}

	@Test
	public void withServicesAppRestartsBluetoothThenOpensDeviceListAfterTwoSeconds() {
		AppRun run = new AppRun().withServicesApp();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		Host.sLog = new PrintStream(log, true);
		run.host.launch();
		// At 1500 ms the restart log is complete but the splash still shows; another 600 ms passes
		// two seconds and the device list is on top.
		run.host.pass(1500);
		assertTrue("Bluetooth is back on, the splash still shows", run.host.top() instanceof SplashActivity);
		assertTrue(log.toString().matches("(?s).*turning off.*off.*turning on.*on.*"));
		run.host.pass(600);
		assertTrue(run.host.top() instanceof DeviceListActivity);
	}

	@Test
	public void backOnTheSplashStopsTheLaunch() {
		AppRun run = new AppRun().withServicesApp();
		run.host.launch();
		// Back at 200 ms, before both the restart and the hand-off.
		run.host.pass(200);
		run.host.back();
		// The splash's receivers are inner classes of SplashActivity, so getEnclosingClass
		// identifies them among all registered receivers.
		assertTrue("the splash's receiver went with it", shadowOf(run.app).getRegisteredReceivers().stream()
				.noneMatch(receiver -> receiver.broadcastReceiver.getClass().getEnclosingClass() == SplashActivity.class));
		// Waiting 3000 ms shows no delayed step outlives the back press, and Bluetooth is left
		// enabled.
		run.host.pass(3000);
		assertNull("nothing opens after the splash closed", run.host.top());
		assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void withLastConnectedDeviceOpensPortalWhichReconnects() {
		AppRun run = new AppRun().withServicesApp();
		// The PC's key matches the saved auth "k1", so the reconnect is accepted.
		run.pc.key = "k1";
		BluetoothPairDataManager.savePairDeviceInfo(run.app,
				android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppRun.PC_ADDRESS),
				"k1", "pw", run.pc.lanMac, run.pc.wifiMac, 1);
		GlobalSettings.setLastConnectedDevice(AppRun.PC_ADDRESS);

		run.host.launch();
		run.waitFor("the portal", () -> run.host.isRunning(PortalActivity.class));
		// Waits until all four hold at once: portal on top, a message received by the PC, no
		// dialog, and the connected toast shown.
		run.waitFor("the session", () -> run.host.top() instanceof PortalActivity
				&& run.pc.received.size() > 0 && run.host.dialog() == null
				&& ShadowToast.showedToast(run.app.getString(R.string.connected_to, AppRun.PC_NAME)));
		// The first message the PC gets carries status "2101" and the saved key as Auth.
		assertEquals("2101", run.pc.received.get(0).get("Status"));
		assertEquals("k1", run.pc.received.get(0).get("Auth"));
	}
}
