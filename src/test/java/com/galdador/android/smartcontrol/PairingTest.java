/*
 * Pairs with the scanned PC through the PIN screen, then checks the three messages the PC
 * received, in order, and the PIN carried in the second one. It also checks that the PC's key is
 * saved as the pairing's auth and that its address becomes the last connected device.
 */
package com.galdador.android.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galdador.android.smartcontrol.application.GlobalSettings;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.bluetooth.RemoteDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	@Test
	public void pairsWithScannedPcThroughPinScreen() {
		AppRun run = new AppRun().withServicesApp();
		run.pc.theme = 0;
		run.pair();
		assertEquals("1101", run.pc.received.get(0).get("Status"));
		assertEquals("1102", run.pc.received.get(1).get("Status"));
		assertEquals("1234", run.pc.received.get(1).get("Pin"));
		assertEquals("9110", run.pc.received.get(2).get("Status"));
		RemoteDevice saved = BluetoothPairDataManager.getSavedBluetoothInfo(run.app, AppRun.PC_ADDRESS);
		assertNotNull(saved);
		assertEquals(run.pc.key, saved.getAuth());
		assertEquals(AppRun.PC_ADDRESS, GlobalSettings.getLastConnectedDevice());
	}
}
