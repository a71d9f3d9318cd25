/*
 * Sets up the host and launches the app, then lets 6000 ms of app time pass so the startup screens
 * come up in turn and are printed; it asserts nothing.
 */
package com.galdador.android.smartcontrol;

import android.app.Application;

import com.galdador.android.smartcontrol.host.ActivityHost;
import com.galdador.android.smartcontrol.host.Host;
import com.galdador.android.smartcontrol.host.PcStandIn;
import com.galdador.android.smartcontrol.host.VncServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher in Robolectric, with one PC in Bluetooth range, the phone on
 * Wi-Fi and the companion services app installed, and prints each screen as it comes up:
 * mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Host output goes to the console, so each step of the run shows.
		Host.sLog = System.out;
		Host.bluetoothOn();
		Host.connectWifi("Home-Net");
		Host.installServicesApp(new VncServiceStandIn(1920, 1080));
		// The same PC name, address and PIN 1234 that AppRun uses in the tests.
		Host.addPc(new PcStandIn("Office-PC", "00:11:22:AA:BB:CC", "1234", "M1-601"));

		ActivityHost host = new ActivityHost(app, System.out);
		System.out.println("Starting " + app.getPackageName() + " from its launcher");
		host.launch();
		host.pass(6000);
	}
}
