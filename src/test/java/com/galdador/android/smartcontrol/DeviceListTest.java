/*
 * Drives the device-list screen through AppRun and checks its two lists: the scan list of
 * computers found nearby and the save list of paired devices. The save helper registers a
 * PcStandIn with Host, stores pairing data for its address and then calls Host.outOfRange on it.
 * The result is a device that is saved but does not answer a scan, unless a test adds it back with
 * Host.addPc. The row helper builds list items straight from the adapter, so tests can read a
 * row's views without scrolling. The last test captures Host.sLog to watch Bluetooth being turned
 * off and on.
 */
package com.galdador.android.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.smartcontrol.application.GlobalSettings;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.host.Host;
import com.galdador.android.smartcontrol.host.PcStandIn;
import com.galdador.android.smartcontrol.presentation.ConnectionActivity;
import com.galdador.android.smartcontrol.presentation.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Job 3: scanning for PCs and the saved devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	/**
	 * Address of a second saved device, distinct from AppRun.PC_ADDRESS so the two save-list rows
	 * can be told apart.
	 */
	private static final String HOME_ADDRESS = "00:11:22:AA:BB:DD";

	/**
	 * The device must be known to Host before getRemoteDevice and the save. outOfRange comes last,
	 * so the saved entry stays while later scans no longer find it.
	 */
	private static void save(AppRun run, String address, String name) {
		PcStandIn known = Host.addPc(new PcStandIn(name, address, "1111", "M1-601"));
		BluetoothPairDataManager.savePairDeviceInfo(run.app,
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), "k", "pw", null, null, 1);
		Host.outOfRange(known);
	}

	/**
	 * Passes no convert view, so the adapter builds a fresh row on every call; a position past the
	 * list's end fails inside the adapter, not here.
	 */
	private static View row(AppRun run, int listId, int position) {
		ListView list = run.view(listId);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void listsNamedComputersOnceAndRescansOnRefresh() {
		AppRun run = new AppRun().withServicesApp();
		// A second device whose class is a smartphone; the count of 1 below shows the scan list
		// keeps only the computer.
		Host.addPc(new PcStandIn("Phone", "00:11:22:AA:BB:EE", "1", "x")).deviceClass =
				BluetoothClass.Device.PHONE_SMART;
		run.launchToDeviceList();
		// Gives the scan time to finish before the list is read.
		run.host.pass(2000);
		ListView scan = run.view(R.id.scan_list);
		assertEquals(1, scan.getAdapter().getCount());
		assertEquals(AppRun.PC_NAME, ((TextView) row(run, R.id.scan_list, 0).findViewById(R.id.bt_name)).getText());

		run.tap(R.id.refresh_button);
		// Checked right after the tap, before any time passes, to catch the cleared list before
		// the rescan refills it.
		assertEquals("refresh drops the last scan", 0, scan.getAdapter().getCount());
		run.waitFor("the rescan", () -> scan.getAdapter().getCount() == 1);
	}

	@Test
	public void showsNoDeviceFoundWhenNoneAnswers() {
		AppRun run = new AppRun().withServicesApp();
		// With the only PC out of range the scan finds nothing, so the screen must show the
		// no-device string.
		Host.outOfRange(run.pc);
		run.host.launch();
		run.waitForScreen(DeviceListActivity.class);
		run.waitFor("no device found", () -> run.screenTexts().contains(run.app.getString(R.string.bt_no_found)));
	}

	@Test
	public void listsSavedDevicesLastConnectedFirstAndMarksThoseInRange() {
		AppRun run = new AppRun().withServicesApp();
		save(run, AppRun.PC_ADDRESS, AppRun.PC_NAME);
		// Adding run.pc back puts the first saved PC in range again while Home-PC stays out; that
		// difference is what the scan-status marks check.
		Host.addPc(run.pc);
		save(run, HOME_ADDRESS, "Home-PC");
		// Marking Home-PC as last connected is what moves it ahead of the PC that was saved first.
		GlobalSettings.setLastConnectedDevice(HOME_ADDRESS);
		run.host.start(Intents.getDeviceListIntent(run.app));
		run.host.pass(2000);

		View first = row(run, R.id.save_list, 0);
		View second = row(run, R.id.save_list, 1);
		assertEquals("Home-PC", ((TextView) first.findViewById(R.id.bt_name)).getText());
		assertFalse(first.findViewById(R.id.bt_scan_status).isEnabled());
		assertEquals(AppRun.PC_NAME, ((TextView) second.findViewById(R.id.bt_name)).getText());
		assertTrue("seen in the scan", second.findViewById(R.id.bt_scan_status).isEnabled());
		// The saved PC was found by the scan, yet it is not repeated in the scan list.
		assertEquals("a saved PC is not listed again", 0,
				((ListView) run.view(R.id.scan_list)).getAdapter().getCount());
	}

	@Test
	public void twoCountedConnectFailuresRestartBluetooth() {
		AppRun run = new AppRun().withServicesApp();
		save(run, HOME_ADDRESS, "Home-PC");
		run.host.launch();
		run.waitForScreen(DeviceListActivity.class);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Two rounds of tap, failure message and OK. The log is checked after each message, so a
		// restart after only the first failure would fail the assertion.
		for (int failure = 1; failure <= 2; failure++) {
			run.waitFor("the device list", () -> run.host.top() instanceof DeviceListActivity);
			run.host.pass(2000);
			// A new PrintStream over the same buffer each round, so output from both rounds
			// accumulates in log.
			Host.sLog = new PrintStream(log, true);
			run.tapRow(R.id.save_list, 0);
			assertTrue(run.host.top() instanceof ConnectionActivity);
			run.waitForMessage(run.app.getString(R.string.error_1006_1009_bt_conn_fail_or_timeout, "Home-PC"));
			assertFalse("no restart before the second failure", log.toString().contains("turning off"));
			run.host.tap(run.host.dialog().findViewById(R.id.dialog_body_button_ok));
		}
		// A restart shows as turning off, off, turning on, on in that order; (?s) lets .* cross
		// line breaks.
		run.waitFor("Bluetooth restarted", () -> log.toString().matches("(?s).*turning off.*off.*turning on.*on.*"));
	}
}
