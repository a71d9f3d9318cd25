/*
 * Stand-in for the phone's Bluetooth stack (the adapter). Robolectric's adapter changes state but
 * broadcasts nothing and discovers nothing; a phone announces each state change and each device
 * it finds. This one does the same for the PCs of Host that are in range.
 */
package com.galdador.android.smartcontrol.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class StubBluetoothAdapter extends ShadowBluetoothAdapter {
	private static final long STATE_STEP_MS = 200;
	private static final long FOUND_AFTER_MS = 500;
	private static final long DISCOVERY_MS = 1500;

	@RealObject
	private BluetoothAdapter mAdapter;
	private int mDiscovery = 0;

	private static void broadcast(Intent intent, long delayMs) {
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			Host.log("   [bluetooth] " + describe(intent));
			Host.sApp.sendBroadcast(intent);
		}, delayMs);
	}

	private static String describe(Intent intent) {
		switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
		case BluetoothAdapter.STATE_TURNING_ON: return "turning on";
		case BluetoothAdapter.STATE_ON: return "on";
		case BluetoothAdapter.STATE_TURNING_OFF: return "turning off";
		case BluetoothAdapter.STATE_OFF: return "off";
		default: return "discovery finished";
		}
	}

	private static Intent stateChange(int state, int previous) {
		return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, state)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
	}

	/** Announces the way from one steady state through its transition to the other. */
	private static void announce(int from, int transition, int to) {
		broadcast(stateChange(transition, from), STATE_STEP_MS);
		broadcast(stateChange(to, transition), 2 * STATE_STEP_MS);
	}

	@Implementation
	@Override
	protected boolean enable() {
		boolean result = super.enable();
		// Announces off, turning on, on even when the adapter was already on; Android's enable on
		// an adapter that is already on returns true and broadcasts nothing.
		announce(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
		return result;
	}

	@Implementation
	@Override
	protected boolean disable() {
		boolean result = super.disable();
		announce(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
		return result;
	}

	@Implementation
	@Override
	protected boolean startDiscovery() {
		if (!isEnabled()) {
			return false;
		}
		// No ACTION_DISCOVERY_STARTED is sent here, unlike Android, whose startDiscovery
		// broadcasts it when the scan begins.
		super.startDiscovery();
		final int discovery = ++mDiscovery;
		Handler main = new Handler(Looper.getMainLooper());
		main.postDelayed(() -> {
			if (discovery != mDiscovery) {
				return;
			}
			for (PcStandIn pc : Host.PCS) {
				Host.log("   [bluetooth] found " + pc.name + " " + pc.address);
				BluetoothDevice device = mAdapter.getRemoteDevice(pc.address);
				Host.sApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
						.putExtra(BluetoothDevice.EXTRA_NAME, pc.name)
						.putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass()));
			}
		}, FOUND_AFTER_MS);
		main.postDelayed(() -> {
			if (discovery == mDiscovery) {
				cancelDiscovery();
			}
		}, DISCOVERY_MS);
		return true;
	}

	@Implementation
	@Override
	protected boolean cancelDiscovery() {
		if (isDiscovering()) {
			mDiscovery++;
			super.cancelDiscovery();
			broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED), 0);
		}
		// Returns true even when Bluetooth is off, where Android's cancelDiscovery returns false.
		return true;
	}
}
