/*
 * Stand-in for the phone's Bluetooth stack (remote devices). A phone knows a device's name and
 * class by its address and connects RFCOMM sockets only to devices in range: here the PCs of Host.
 */
package com.galdador.android.smartcontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class StubBluetoothDevice extends ShadowBluetoothDevice {
	private static final long CONNECT_MS = 500;

	@RealObject
	private BluetoothDevice mDevice;

	@Implementation
	@Override
	protected String getName() {
		PcStandIn pc = Host.knownAt(mDevice.getAddress());
		return pc != null ? pc.name : super.getName();
	}

	@Implementation
	@Override
	public BluetoothClass getBluetoothClass() {
		PcStandIn pc = Host.knownAt(mDevice.getAddress());
		if (pc == null) {
			return super.getBluetoothClass();
		}
		return ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, pc.deviceClass));
	}

	/**
	 * The UUID is ignored, so any PC in range accepts the connection, whereas on Android connect
	 * looks up that service record on the device and fails if it has none.
	 */
	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// Robolectric hands out one socket for every call; a phone makes a new one each time.
		BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
				ClassParameter.from(BluetoothDevice.class, mDevice));
		PcStandIn pc = Host.pcAt(mDevice.getAddress());
		if (pc == null) {
			// Robolectric's socket throws the given exception on connect once it is closed.
			shadowOf(socket).setConnectException(new IOException("No device in range at " + mDevice.getAddress()));
			socket.close();
		} else {
			// An RFCOMM connect takes a while on a phone.
			shadowOf(socket).blockConnect();
			new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(socket).unblockConnect(), CONNECT_MS);
			pc.attach(socket);
		}
		return socket;
	}
}
