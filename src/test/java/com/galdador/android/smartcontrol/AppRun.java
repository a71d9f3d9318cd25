/*
 * Gives the tests one scripted user. The constructor turns Bluetooth on, joins Wi-Fi and puts one
 * PC in range, and the helpers launch the app, wait, tap and read screens through ActivityHost.
 * Every wait goes through waitFor, which advances app time in 200 ms steps and fails the test with
 * a note of what it waited for. pair chains the helpers into the whole first pairing, and most
 * tests start from it.
 */
package com.galdador.android.smartcontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.smartcontrol.host.ActivityHost;
import com.galdador.android.smartcontrol.host.Host;
import com.galdador.android.smartcontrol.host.HostApp;
import com.galdador.android.smartcontrol.host.PcStandIn;
import com.galdador.android.smartcontrol.host.VncServiceStandIn;
import com.galdador.android.smartcontrol.presentation.DeviceListActivity;
import com.galdador.android.smartcontrol.presentation.PinCodeActivity;
import com.galdador.android.smartcontrol.presentation.PortalActivity;
import com.galdador.android.smartcontrol.presentation.SplashActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

/** A user's run of the app: the host set up with one PC in range, and the screens it shows. */
class AppRun {
	static final String PC_ADDRESS = "00:11:22:AA:BB:CC";
	static final String PC_NAME = "Office-PC";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Host output is printed only when HOST_PRINT is set in the environment; the constructor does
	 * the same for Robolectric's log.
	 */
	final ActivityHost host = new ActivityHost(app, System.getenv("HOST_PRINT") != null ? System.out : null);
	final VncServiceStandIn vnc = new VncServiceStandIn(1920, 1080);
	/**
	 * The PIN 1234 is what enterPin types during pair.
	 */
	final PcStandIn pc = new PcStandIn(PC_NAME, PC_ADDRESS, "1234", "M1-601");

	AppRun() {
		if (System.getenv("HOST_PRINT") != null) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		Host.bluetoothOn();
		Host.connectWifi("PC-Net");
		Host.addPc(pc);
	}

	/**
	 * Without this call the services app is not installed, so a test can check how the app behaves
	 * without it.
	 */
	AppRun withServicesApp() {
		Host.installServicesApp(vnc);
		return this;
	}

	/** Waits until the condition holds, as a user would, for at most 40 s of app time. */
	void waitFor(String what, BooleanSupplier condition) {
		// 200 rounds of 200 ms make at most 40 s. The condition is checked before each step, so
		// one that already holds costs no time.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			host.pass(200);
		}
		// Checked once more after the loop, so the assertion fails only if time ran out with the
		// condition still false.
		assertTrue("waited for " + what, condition.getAsBoolean());
	}

	<T extends Activity> T waitForScreen(Class<T> cls) {
		waitFor(cls.getSimpleName(), () -> cls.isInstance(host.top()));
		return cls.cast(host.top());
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(int id) {
		View view = host.top().findViewById(id);
		assertNotNull("view " + id, view);
		return (T) view;
	}

	void tap(int id) {
		host.tap(view(id));
	}

	/** Taps the row at position of a list on the top screen. */
	void tapRow(int listId, int position) {
		ListView list = view(listId);
		// A row view is built from the adapter so the click carries a view, as a real tap on a row
		// would.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		host.pass(0);
	}

	List<String> screenTexts() {
		return ActivityHost.texts(host.top().getWindow().getDecorView());
	}

	Dialog waitForDialog() {
		waitFor("a dialog", () -> host.dialog() != null);
		return host.dialog();
	}

	static String dialogTitle(Dialog dialog) {
		return text(dialog, R.id.dialog_title);
	}

	/** The message of a dialog of the library, or "" for another dialog. */
	static String dialogText(Dialog dialog) {
		return text(dialog, R.id.dialog_body_content);
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
		// A missing dialog, or a dialog without that view, gives "", so waitForMessage can poll
		// while no dialog is up.
		return view == null ? "" : view.getText().toString();
	}

	/** Waits for a dialog of the library with this message. */
	Dialog waitForMessage(String message) {
		waitFor("the message " + message, () -> dialogText(host.dialog()).equals(message));
		return host.dialog();
	}

	/** Launches the app and waits for the device list with the PC found. */
	DeviceListActivity launchToDeviceList() {
		host.launch();
		// The launcher activity is checked at once, before any time passes.
		assertTrue(host.top() instanceof SplashActivity);
		waitForScan();
		return (DeviceListActivity) host.top();
	}

	/** Waits for the device list in front to find the PC. */
	void waitForScan() {
		waitForScreen(DeviceListActivity.class);
		ListView scan = view(R.id.scan_list);
		// Exactly one row, since only one PC was added.
		waitFor("the PC in the scan list", () -> scan.getAdapter().getCount() == 1);
	}

	/** Enters pin on the PIN screen. */
	void enterPin(String pin) {
		waitForScreen(PinCodeActivity.class);
		for (char digit : pin.toCharArray()) {
			// digit - '0' indexes the button ids, so "1234" taps button1 through button4. The pin
			// must hold digits only, or the index falls outside the array.
			int id = new int[] { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
					R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 }[digit - '0'];
			tap(id);
		}
	}

	/** The whole first pairing, ending on the portal. */
	PortalActivity pair() {
		launchToDeviceList();
		tapRow(R.id.scan_list, 0);
		enterPin(pc.pin);
		PortalActivity portal = waitForScreen(PortalActivity.class);
		// Waiting for the third message gives later counts of pc.received, as in ControlTest, a
		// known starting point.
		waitFor("the PC told of the session (9110)", () -> pc.received.size() == 3);
		return portal;
	}

	static HostApp hostApp() {
		// The cast holds only when the test runs with HostApp as the application class.
		return (HostApp) RuntimeEnvironment.getApplication();
	}
}
