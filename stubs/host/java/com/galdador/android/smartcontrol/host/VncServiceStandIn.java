/*
 * Stand-in for the companion services app's VNC client (IVncClientService of
 * com.galdador.android.smartcontrol.services). It opens a TCP connection to the address set for an
 * instance and reports the outcome; the key and pointer events it is sent are kept in order per
 * instance instead of going out in the RFB protocol.
 */
package com.galdador.android.smartcontrol.host;

import android.os.RemoteException;

import com.galdador.android.smartcontrol.services.IVncClientService;
import com.galdador.android.smartcontrol.services.IVncEventListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class VncServiceStandIn extends IVncClientService.Stub {
	private static final int CONNECT_TIMEOUT_MS = 2000;

	private final int mWidth;
	private final int mHeight;
	private final AtomicInteger mNextInstance = new AtomicInteger(1);
	private final Map<Integer, InetSocketAddress> mTargets = new ConcurrentHashMap<Integer, InetSocketAddress>();
	private final Map<Integer, Socket> mSockets = new ConcurrentHashMap<Integer, Socket>();
	private final Map<Integer, List<String>> mEvents = new ConcurrentHashMap<Integer, List<String>>();
	private volatile IVncEventListener mListener;

	public VncServiceStandIn(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/** The events sent to an instance, in order: "key <keysym> down|up", "pointer <x> <y> <mask>", "multi ...". */
	public List<String> events(int instance) {
		return mEvents.computeIfAbsent(instance, i -> new CopyOnWriteArrayList<String>());
	}

	/** The PC closes the VNC session of an instance, as when its network goes down. */
	public void drop(int instance) {
		closeSocket(instance);
		notify(instance, Event.DISCONNECTED);
	}

	private enum Event { SUCCESS, FAILURE, TIMEOUT, DISCONNECTED }

	private void notify(int instance, Event event) {
		IVncEventListener listener = mListener;
		if (listener == null) {
			return;
		}
		try {
			switch (event) {
			case SUCCESS: listener.OnConnectionSuccess(instance); break;
			case FAILURE: listener.OnConnectionFailure(instance); break;
			case TIMEOUT: listener.OnConnectionTimeout(instance); break;
			default: listener.OnDisconnected(instance); break;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void closeSocket(int instance) {
		Socket socket = mSockets.remove(instance);
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	public void setEventListener(IVncEventListener listener) {
		mListener = listener;
	}

	@Override
	public void removeEventListener() {
		mListener = null;
	}

	@Override
	public int newClientInstance() {
		return mNextInstance.getAndIncrement();
	}

	@Override
	public void setConnectionInfo(int instance, String ip, int port, String password) {
		mTargets.put(instance, new InetSocketAddress(ip, port));
	}

	@Override
	public void establishConnection(final int instance) {
		final InetSocketAddress target = mTargets.get(instance);
		new Thread(() -> {
			Socket socket = new Socket();
			try {
				socket.connect(target, CONNECT_TIMEOUT_MS);
				mSockets.put(instance, socket);
				notify(instance, Event.SUCCESS);
			} catch (SocketTimeoutException e) {
				notify(instance, Event.TIMEOUT);
			} catch (IOException | IllegalArgumentException e) {
				notify(instance, Event.FAILURE);
			}
		}, "vnc-connect-" + instance).start();
	}

	@Override
	public boolean isConnected(int instance) {
		Socket socket = mSockets.get(instance);
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	@Override
	public void stopConnection(int instance) {
		closeSocket(instance);
		notify(instance, Event.DISCONNECTED);
	}

	@Override
	public void sendKey(int instance, int keysym, boolean down) {
		events(instance).add("key " + keysym + (down ? " down" : " up"));
	}

	@Override
	public void sendDeltaPointer(int instance, int x, int y, int buttonMask) {
		events(instance).add("pointer " + x + " " + y + " " + buttonMask);
	}

	@Override
	public void sendMultiPointer(int instance, int count, int[] x, int[] y, int meta) {
		events(instance).add("multi " + count + " " + Arrays.toString(x) + " " + Arrays.toString(y) + " " + meta);
	}

	@Override
	public int getConnScreenWidth(int instance) {
		return mWidth;
	}

	@Override
	public int getConnScreenHeight(int instance) {
		return mHeight;
	}
}
