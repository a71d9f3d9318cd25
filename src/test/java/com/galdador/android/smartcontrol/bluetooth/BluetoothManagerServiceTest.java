/*
 * Exercises the app's Bluetooth manager service against a PC added to the host. The connect status
 * reads 2 while connecting, 3 when connected, and 0 after a loss, a stop or a failed connect. PC
 * messages reach the listener, and hotspot answers are stored per address. Listener callbacks are
 * recorded as strings, and waitFor polls for them while moving the main looper forward.
 */
package com.galdador.android.smartcontrol.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.host.Host;
import com.galdador.android.smartcontrol.host.PcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The link states of the app's Bluetooth service, its hotspot storing and its listener rule. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerServiceTest {
	private final List<String> mEvents = new CopyOnWriteArrayList<String>();
	/**
	 * The PC is added in a field initializer, so it exists before the constructor idles the looper
	 * and fetches the service.
	 */
	private final PcStandIn mPc = Host.addPc(new PcStandIn("PC", "00:11:22:33:44:55", "1", "M"));
	private final IBluetoothManagerService mService;

	public BluetoothManagerServiceTest() {
		shadowOf(Looper.getMainLooper()).idle();
		mService = GlobalApp.getBluetoothManagerService();
	}

	/**
	 * Each listener prefixes its events with its name, so a test can tell which listener was
	 * called.
	 */
	private IBluetoothManagerListener.Stub listener(final String name) {
		return new IBluetoothManagerListener.Stub() {
			public void onResponseMessage(String message) { mEvents.add(name + " message " + message); }
			public void onConnectStatusChange(int status) { mEvents.add(name + " status " + status); }
			public void onConnectLost() { mEvents.add(name + " lost"); }
			public void onConnectFailed() { mEvents.add(name + " failed"); }
		};
	}

	private void waitFor(String event) throws InterruptedException {
		// Each round moves the main looper 50 ms and sleeps 5 ms. At most 200 rounds gives 10 s of
		// looper time and about 1 s of wall time.
		for (int i = 0; i < 200 && !mEvents.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		assertTrue(event + " in " + mEvents, mEvents.contains(event));
	}

	@Test
	public void linkConnectsCarriesMessagesAndReportsItsLoss() throws Exception {
		mService.addListener(listener("old"));
		// Two listeners are registered, but the last assertion shows that only the one added last
		// receives events.
		mService.addListener(listener("new"));
		assertNull(mService.getConnectedBluetoothDevAddress());
		mService.setConnect(mPc.address);
		// Status 2 is set as soon as setConnect returns, before the link is up.
		assertEquals(2, mService.getConnectStatus());
		waitFor("new status 3");
		assertEquals(3, mService.getConnectStatus());
		// The name starts as the device's Bluetooth name and is replaced by setConnectDevName.
		assertEquals("the device's own name", "PC", mService.getConnectedBluetoothDevName());
		mService.setConnectDevName("Office");
		assertEquals("Office", mService.getConnectedBluetoothDevName());

		// The hotspot-open request is answered with 3200 and a name, which the service stores
		// under the PC's address as REVO_STATUS_ON.
		mService.setRequirementInfo("SCP:1.0;Status:3100;");
		waitFor("new message SCP:1.0;Status:3200;HotSpotName:PC-Hotspot;");
		RemoteHotspotInfo stored = BluetoothPairDataManager.getRevoHotspotStatus(RuntimeEnvironment.getApplication(), mPc.address);
		assertEquals(RemoteHotspotInfo.REVO_STATUS_ON, stored.getStatus());
		assertEquals("PC-Hotspot", stored.getName());

		// A link dropped from the PC's side gives onConnectLost, status 0 and a null address.
		mPc.dropLink();
		waitFor("new lost");
		assertEquals(0, mService.getConnectStatus());
		assertNull(mService.getConnectedBluetoothDevAddress());
		assertTrue("events go to the listener added last", mEvents.stream().noneMatch(e -> e.startsWith("old")));
	}

	@Test
	public void stopEndsTheLinkQuietlyAndAFailedConnectIsReported() throws Exception {
		mService.addListener(listener("l"));
		mService.setConnect(mPc.address);
		waitFor("l status 3");
		mService.setStop();
		assertEquals(0, mService.getConnectStatus());
		// After setStop, 500 ms of looper time pass without a lost event, so an ended link is not
		// reported as a loss.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Thread.sleep(100);
		assertTrue(mEvents.toString(), !mEvents.contains("l lost"));

		// With the PC out of range, the connect ends in onConnectFailed and status 0.
		Host.outOfRange(mPc);
		mService.setConnect(mPc.address);
		waitFor("l failed");
		assertEquals(0, mService.getConnectStatus());
	}
}
