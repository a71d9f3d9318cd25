/*
 * A bound service that keeps one RFCOMM link to a PC and is driven through its AIDL binder.
 * setConnect stops any earlier link, opens a socket and starts a thread that connects and then
 * reads until the link breaks. The socket in mSocket marks the current link: each thread compares
 * its own socket with it before reporting, so the thread of a stopped or replaced link stays
 * silent. State changes, messages, failures and losses all go to the single listener in mListener.
 * setRequirementInfo writes only while the state is connected.
 */
package com.galdador.android.smartcontrol.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Holds the Bluetooth (RFCOMM serial port) link to one PC. Status: 0 none, 2 connecting, 3
 * connected; every change goes to the listener added last.
 */
public class BluetoothManagerService extends Service {
	private static final String TAG = "BluetoothManagerService";
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/**
	 * Only one listener at a time: addListener replaces it, and every callback is skipped while it
	 * is null.
	 */
	private IBluetoothManagerListener mListener;
	private int mState = STATE_NONE;
	private String mDeviceName;
	/**
	 * The current link. A thread whose socket is no longer this one was stopped and reports
	 * nothing.
	 */
	private BluetoothSocket mSocket;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Records the state and reports it at once under the service lock, so state changes reach the
	 * listener one at a time and in the order they were made. A RemoteException from a listener
	 * whose process has gone is only printed.
	 */
	private synchronized void setState(int state) {
		mState = state;
		if (mListener != null) {
			try {
				mListener.onConnectStatusChange(state);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/** Closing the socket ends its thread's connect or read. */
	private synchronized void stopLink() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Clearing the field as well as closing the socket marks it as no longer current, so
			// its thread's isCurrent and linkEnded checks fail and it reports nothing.
			mSocket = null;
		}
	}

	/**
	 * Ends the link for good: the name given by setConnectDevName goes with it.
	 */
	private synchronized void endLink() {
		stopLink();
		mDeviceName = null;
		setState(STATE_NONE);
	}

	private synchronized void connect(String address) {
		// Any earlier link is stopped first, so its thread goes quiet before the new socket
		// becomes current.
		stopLink();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		final BluetoothSocket socket;
		try {
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
		} catch (IOException e) {
			Log.e(TAG, "no socket for " + address, e);
			// With null, linkEnded goes on only if no link is current. That holds here because
			// stopLink has just cleared mSocket, so the listener is told the connect failed.
			linkEnded(null, true);
			return;
		}
		// The socket becomes current before the thread starts, so a setStop or a new setConnect
		// that arrives during the connect closes it and silences this thread.
		mSocket = socket;
		setState(STATE_CONNECTING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Discovery is cancelled first because a running scan slows an RFCOMM connect.
				adapter.cancelDiscovery();
				try {
					socket.connect();
				} catch (IOException e) {
					Log.e(TAG, "connect failed", e);
					// A connect aborted by stopLink closing the socket also lands here, but
					// linkEnded then finds the socket no longer current and stays silent.
					linkEnded(socket, true);
					return;
				}
				// The link may have been stopped just as connect returned. Only a socket that is
				// still current reports connected and goes on to read, on this same thread.
				if (isCurrent(socket)) {
					setState(STATE_CONNECTED);
					read(socket);
				}
			}
		}).start();
	}

	private synchronized boolean isCurrent(BluetoothSocket socket) {
		return socket == mSocket;
	}

	/**
	 * Ends the link of socket, unless it was stopped or replaced already, and tells the listener
	 * whether it failed to connect or was lost.
	 */
	private void linkEnded(BluetoothSocket socket, boolean failed) {
		// The check and endLink happen under one hold of the lock, so only one of two racing
		// endings of the same socket gets through. The listener call is made outside the lock.
		synchronized (this) {
			if (socket != mSocket) {
				return;
			}
			endLink();
		}
		if (mListener != null) {
			try {
				if (failed) {
					mListener.onConnectFailed();
				} else {
					mListener.onConnectLost();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hands each read to the listener until the link breaks. A hotspot status in it is also
	 * stored for the linked device, for the settings screen.
	 */
	private void read(BluetoothSocket socket) {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			int count;
			// read blocks until data arrives, returns -1 at end of stream (which ends the loop)
			// and throws once the socket is closed. Each read is decoded and handed on as one
			// message, however the stream split the bytes.
			while ((count = in.read(buffer)) > 0) {
				String message = new String(buffer, 0, count, StandardCharsets.UTF_8);
				Log.d(TAG, "received:" + message);
				saveHotspotStatus(message, socket);
				if (mListener != null && isCurrent(socket)) {
					mListener.onResponseMessage(message);
				}
			}
		} catch (IOException | RemoteException e) {
			Log.d(TAG, "link closed: " + e);
		}
		// Reached on end of stream or on any failure. With failed false, the listener is told the
		// link was lost, unless the socket was already stopped or replaced.
		linkEnded(socket, false);
	}

	private void saveHotspotStatus(String message, BluetoothSocket socket) {
		int status;
		// getWifiHotspotType gives -1 when the message carries no hotspot status. Open maps to on
		// and close to off, and any other value is stored as not supported.
		switch (BluetoothParse.getWifiHotspotType(message)) {
		case -1: // no hotspot status in the message
			return;
		case BluetoothParse.VALUE_HOTSPOT_OPEN:
			status = RemoteHotspotInfo.REVO_STATUS_ON;
			break;
		case BluetoothParse.VALUE_HOTSPOT_CLOSE:
			status = RemoteHotspotInfo.REVO_STATUS_OFF;
			break;
		default:
			status = RemoteHotspotInfo.REVO_STATUS_NOT_SUPPORT;
			break;
		}
		// Stored under the remote device's address, together with the hotspot name parsed from the
		// same message.
		BluetoothPairDataManager.saveRevoStatus(getApplicationContext(),
				BluetoothParse.getHotspotName(message), socket.getRemoteDevice().getAddress(), status);
	}

	private final IBluetoothManagerService.Stub mBinder = new IBluetoothManagerService.Stub() {
		@Override
		public void addListener(IBluetoothManagerListener listener) {
			mListener = listener;
		}

		/** Clears the listener only if it is still this one, so a later screen's listener stays. */
		@Override
		public void removeListener(IBluetoothManagerListener listener) {
			// Binder identities are compared rather than the proxy objects, because calls across
			// processes can hand over different proxies for the same listener.
			if (mListener != null && mListener.asBinder() == listener.asBinder()) {
				mListener = null;
			}
		}

		@Override
		public void setConnect(String address) {
			connect(address);
		}

		@Override
		public void setConnectDevName(String name) {
			// Read only by getConnectedBluetoothDevName, and cleared by endLink when the link
			// ends.
			mDeviceName = name;
		}

		@Override
		public void setRequirementInfo(String message) {
			BluetoothSocket socket;
			synchronized (BluetoothManagerService.this) {
				// The socket is taken under the lock but written outside it, so a slow write does
				// not hold up state changes. If the link closes meanwhile, the write fails with an
				// IOException, which is only logged.
				socket = mState == STATE_CONNECTED ? mSocket : null;
			}
			if (socket == null) {
				Log.w(TAG, "no link, not sent:" + message);
				return;
			}
			try {
				socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
				socket.getOutputStream().flush();
			} catch (IOException e) {
				Log.e(TAG, "send failed", e);
			}
		}

		@Override
		public void setStop() {
			endLink();
		}

		@Override
		public int getConnectStatus() {
			return mState;
		}

		private BluetoothDevice linkedDevice() {
			// Read once into a local, so a concurrent stopLink cannot null the field between the
			// check and the call.
			BluetoothSocket socket = mSocket;
			return socket == null ? null : socket.getRemoteDevice();
		}

		@Override
		public String getConnectedBluetoothDevAddress() {
			BluetoothDevice device = linkedDevice();
			return device == null ? null : device.getAddress();
		}

		@Override
		public String getConnectedBluetoothDevName() {
			BluetoothDevice device = linkedDevice();
			if (device == null) {
				return null;
			}
			// A non-empty name from setConnectDevName wins over the device's own Bluetooth name.
			return (mDeviceName != null && mDeviceName.length() > 0) ? mDeviceName : device.getName();
		}
	};
}
