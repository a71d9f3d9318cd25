/*
 * Client-side wrapper around the bound VNC client service. It binds to the service in a separate
 * package and keeps the AIDL proxy and the current instance id in static fields. It then forwards
 * connect, input and screen-size calls for that instance. Service events arrive through
 * mEventListener, are filtered to the current instance and passed to the SessionStateListener
 * objects registered by ID, while connection state is shown in a single status-bar notification.
 * The expected order is bind, wait for onServiceConnected, newInstance, connect, then input calls;
 * freeInstance and unbind undo this. Static state is shared by every ClientSession object, so a
 * replacement session sees the same proxy, instance and listeners.
 */
package com.galdador.android.smartcontrol.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.bluetooth.IBluetoothManagerService;
import com.galdador.android.smartcontrol.bluetooth.RemoteDevice;
import com.galdador.android.smartcontrol.presentation.PortalActivity;
import com.galdador.android.smartcontrol.services.IVncClientService;
import com.galdador.android.smartcontrol.services.IVncEventListener;

import java.util.concurrent.ScheduledExecutorService;

public class ClientSession implements ServiceConnection {
	private static final String TAG = "ClientSession";

	/**
	 * Static, so the proxy stored by one ClientSession serves all of them; it is null before the
	 * first connection callback and after unbind, and the forwarding methods dereference it
	 * without a null check.
	 */
	private static IVncClientService mVncClientService;
	/**
	 * Id of the client instance that every call targets; INSTANCE_DEFAULT_VALUE (0) means none has
	 * been created, which makes isConnected report false and freeInstance do nothing.
	 */
	private static int mInstance = 0;
	public final static int INSTANCE_DEFAULT_VALUE = 0;

	/**
	 * Cached remote screen size, refreshed on a successful connection or by updateConnScreenInfo;
	 * it stays 0 until the first refresh and keeps the old values after a disconnect.
	 */
	private static int mConnScreenWidth = 0;
	private static int mConnScreenHeight = 0;

	/**
	 * Keys for mStateListeners; CONN_LISTENER_ID is also the PendingIntent request code in the
	 * notification methods.
	 */
	public final static int CONN_LISTENER_ID = 1001;
	public final static int KBMOUSE_LISTENER_ID = 1002;
	public final static int PORTAL_LISTENER_ID = 1003;
	private final int NON_ZERO_VALUE = 1001;

	/**
	 * Guarded by synchronizing on itself and keyed by listener ID, so each ID holds at most one
	 * listener; static, so registrations outlive a replaced ClientSession.
	 */
	private static SparseArray<SessionStateListener> mStateListeners = new SparseArray<SessionStateListener>();
	private SessionServiceListener mServiceListener;

	ScheduledExecutorService mKeepAliveSchedule;

	public interface SessionServiceListener {
		public void onServiceConnected();

		public void onServiceDisconnected();
	}

	public interface SessionStateListener {
		public void OnSessionConnected(int instance);

		public void OnSessionDisconnected(int instance);

		public void OnSessionError(int instance);

		public void OnSessionConnectFailure(int instance);

		public void OnSessionConnectTimeout(int instance);
	}

	/**
	 * Binds by explicit class name in the services package, so it only works if that package is
	 * installed. The notification manager is fetched here, so the notification methods throw
	 * NullPointerException if called before bind or after unbind.
	 */
	public void bind(Context context) {
		Log.i(TAG, "bind vnc client service");
		Intent intent = new Intent();
		intent.setClassName("com.galdador.android.smartcontrol.services",
				"com.galdador.android.smartcontrol.services.VncClientService");
		context.bindService(intent, this, Context.BIND_AUTO_CREATE);

		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Detaches the event listener before unbinding so the service stops calling back into this
	 * process; the proxy reset is static and so affects every ClientSession object.
	 */
	public void unbind(Context context) {
		Log.i(TAG, "unbind vnc client service");
		if (mVncClientService != null) {
			try {
				mVncClientService.removeEventListener();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		context.unbindService(this);
		// Important:reset the informaion
		mVncClientService = null;
		mNotificationManager = null;
	}

	/**
	 * Resets the instance so isConnected reports false until newInstance runs against the new
	 * binding, then registers mEventListener so service events reach the state listeners.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG, "==== onServiceConnected() ====");
		mInstance = INSTANCE_DEFAULT_VALUE;

		mVncClientService = IVncClientService.Stub.asInterface(service);
		try {
			if (mVncClientService != null) {
				mVncClientService.setEventListener(mEventListener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// The service listener is told after the proxy is stored, so code in its
		// onServiceConnected can already create an instance or connect.
		if (mServiceListener != null) {
			mServiceListener.onServiceConnected();
		}
	}

	/**
	 * The service listener is told first; state listeners then receive OnSessionDisconnected with
	 * the instance already reset to 0, not the id that was active.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d(TAG, "==== onServiceDisconnected() ====");
		mInstance = INSTANCE_DEFAULT_VALUE;

		if (mServiceListener != null) {
			mServiceListener.onServiceDisconnected();
		}

		synchronized (mStateListeners) {
			int size = mStateListeners.size();
			for (int i = 0; i < size; i++) {
				SessionStateListener listener = mStateListeners.valueAt(i);
				listener.OnSessionDisconnected(mInstance);
			}
		}

		if (mVncClientService != null) {
			try {
				mVncClientService.removeEventListener();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only one service listener is held; a second call replaces the first.
	 */
	public void setSessionServiceListener(SessionServiceListener listener) {
		mServiceListener = listener;
	}

	public void removeServiceListener() {
		mServiceListener = null;
	}

	/**
	 * put replaces any listener already stored under the same ID, so registering a screen again
	 * does not duplicate its callbacks.
	 */
	public void addSessionStateListener(int listenerID,
			SessionStateListener listener) {
		Log.d(TAG, "addSessionStateListener from:" + listenerID);
		synchronized (mStateListeners) {
			mStateListeners.put(listenerID, listener);
		}
	}

	public void removeSessionStateListener(int listenerID) {
		Log.d(TAG, "removeSessionStateListener from:" + listenerID);
		synchronized (mStateListeners) {
			mStateListeners.remove(listenerID);
		}
	}

	public void removeAllListeners() {
		synchronized (mStateListeners) {
			mStateListeners.clear();
		}
	}

	public int getInstance() {
		return mInstance;
	}

	/**
	 * Asks the service for a new instance id and makes it current; on RemoteException the current
	 * id becomes 0, so callers can test the result against INSTANCE_DEFAULT_VALUE. Needs a bound
	 * service, or the null proxy throws NullPointerException.
	 */
	public int newInstance() {
		try {
			mInstance = mVncClientService.newClientInstance();
		} catch (RemoteException e) {
			e.printStackTrace();
			mInstance = INSTANCE_DEFAULT_VALUE;
		}
		return mInstance;
	}

	/**
	 * Disconnecting also posts the disconnected notification; with no current instance nothing
	 * happens.
	 */
	public void freeInstance() {
		if (mInstance != INSTANCE_DEFAULT_VALUE) {
			disconnect(mInstance);
			mInstance = INSTANCE_DEFAULT_VALUE;
		}
	}

	/**
	 * Connects the current instance to the given host unless already connected.
	 * 
	 * @param ip
	 *            VNC host address
	 * @param port
	 *            VNC port
	 * @param password
	 *            VNC password
	 */
	public void connect(String ip, int port, String password) {
		// Connection info is stored for mInstance first and then establishConnection is requested;
		// success, failure or timeout is reported later through mEventListener, not by this call.
		if ((isConnected() == false)) {
			try {
				mVncClientService.setConnectionInfo(mInstance, ip, port, password);
				mVncClientService.establishConnection(mInstance);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Accepts any instance id, not only the current one, and posts the disconnected notification
	 * whether or not the instance was connected; a RemoteException from isConnected skips both
	 * steps.
	 */
	public void disconnect(int inst) {
		try {
			if (mVncClientService.isConnected(inst) == true) {
				mVncClientService.stopConnection(inst);
			}
			sendDisconnectedNotification();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false without a remote call when no instance exists, and also when the remote call
	 * fails.
	 */
	public boolean isConnected() {
		boolean bConnected = false;
		if (mInstance != INSTANCE_DEFAULT_VALUE) {
			try {
				bConnected = mVncClientService.isConnected(mInstance);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return bConnected;
	}

	/**
	 * Input calls target the current instance; if the remote call fails the event is dropped after
	 * the stack trace is printed.
	 */
	public void sendKey(int key, boolean state) {
		try {
			mVncClientService.sendKey(mInstance, key, state);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void sendPointer(int x, int y, int buttonMask) {
		try {
			mVncClientService.sendDeltaPointer(mInstance, x, y, buttonMask);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void sendMultiPointer(int nPointCount, int[] arrX, int[] arrY, int nMetaState) {
		try {
			mVncClientService.sendMultiPointer(mInstance, nPointCount, arrX, arrY, nMetaState);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the cached size unchanged when not connected.
	 */
	public void updateConnScreenInfo() {
		if (isConnected()) {
			try {
				mConnScreenWidth = mVncClientService.getConnScreenWidth(mInstance);
				mConnScreenHeight = mVncClientService.getConnScreenHeight(mInstance);
				Log.i(TAG, "update connScreenWidth : " + mConnScreenWidth
						+ " , connScreenHeight : " + mConnScreenHeight);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public int getConnScreenWidth() {
		return mConnScreenWidth;
	}

	public int getConnScreenHeight() {
		return mConnScreenHeight;
	}

	/**
	 * All three notifications share this id and each method cancels it first, so at most one
	 * connection notification shows at a time.
	 */
	private static final int KBCONNECT_NOTIFICATION_ID = 23;
	private NotificationManager mNotificationManager;

	/**
	 * Tapping the notification opens PortalActivity with the connected action, and its button
	 * sends the disconnect action. Both PendingIntents share request code CONN_LISTENER_ID but
	 * differ by action, so they stay distinct, while FLAG_UPDATE_CURRENT updates a matching
	 * existing one.
	 */
	public void sendConnectNotification() {
		Resources res = GlobalApp.mAppContext.getResources();
		mNotificationManager.cancel(KBCONNECT_NOTIFICATION_ID);
		String context = res.getString(R.string.notification_connected_content);
		String title = res.getString(R.string.str_disconnect);
		// With no paired device name found, the format string gets an empty argument.
		String bt_device_name = String.format(res.getString(R.string.connected_to),
				getBTPairedDevName());

		Intent notifyIntent = new Intent(GlobalApp.mAppContext, PortalActivity.class);
		notifyIntent.setAction("com.galdador.android.smartcontrol.action_connected");
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingNotifyIntent = PendingIntent.getActivity(GlobalApp.mAppContext,
				CONN_LISTENER_ID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent disconnectIntent = new Intent(GlobalApp.mAppContext, PortalActivity.class);
		disconnectIntent.setAction("com.galdador.android.smartcontrol.action_disconnect");
		disconnectIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingGotoDisconnectIntent = PendingIntent.getActivity(
				GlobalApp.mAppContext, CONN_LISTENER_ID, disconnectIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder m_Builder = new NotificationCompat.Builder(GlobalApp.mAppContext)
				.setSmallIcon(R.drawable.ic_stat_notify_acerrevosuite)
				.setContentTitle(bt_device_name).setContentText(context)
				.setContentIntent(pendingNotifyIntent)
				.addAction(R.drawable.btn_stop, title, pendingGotoDisconnectIntent);

		Notification notification = m_Builder.build();
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away while connected.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(KBCONNECT_NOTIFICATION_ID, notification);
	}

	/**
	 * Unlike the connected and reconnecting notifications it is not ongoing, so the user can
	 * dismiss it; tapping it sends the reconnect action.
	 */
	public void sendDisconnectedNotification() {
		Resources res = GlobalApp.mAppContext.getResources();
		mNotificationManager.cancel(KBCONNECT_NOTIFICATION_ID);

		String title = res.getString(R.string.notification_disconnect_title);
		String context = res.getString(R.string.notification_connected_content);
		Intent notifyIntent = new Intent(GlobalApp.mAppContext, PortalActivity.class);
		notifyIntent.setAction("com.galdador.android.smartcontrol.action_reconnect");
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingNotifyIntent = PendingIntent.getActivity(GlobalApp.mAppContext,
				CONN_LISTENER_ID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder m_Builder = new NotificationCompat.Builder(GlobalApp.mAppContext)
				.setSmallIcon(R.drawable.ic_stat_notify_acerrevosuite).setContentTitle(title)
				.setContentText(context).setContentIntent(pendingNotifyIntent);

		mNotificationManager.notify(KBCONNECT_NOTIFICATION_ID, m_Builder.build());
	}

	/**
	 * Ongoing and title-only; it uses the same reconnect action and request code as the
	 * disconnected notification, so both resolve to the same PendingIntent.
	 */
	public void sendReconnectingNotification() {
		Resources res = GlobalApp.mAppContext.getResources();
		mNotificationManager.cancel(KBCONNECT_NOTIFICATION_ID);

		String title = res.getString(R.string.notification_reconnecting_title);

		Intent notifyIntent = new Intent(GlobalApp.mAppContext, PortalActivity.class);
		notifyIntent.setAction("com.galdador.android.smartcontrol.action_reconnect");
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingNotifyIntent = PendingIntent.getActivity(GlobalApp.mAppContext,
				CONN_LISTENER_ID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder m_Builder = new NotificationCompat.Builder(GlobalApp.mAppContext)
				.setSmallIcon(R.drawable.ic_stat_notify_acerrevosuite).setContentTitle(title)
				.setContentIntent(pendingNotifyIntent);

		Notification notification = m_Builder.build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(KBCONNECT_NOTIFICATION_ID, notification);
	}

	/**
	 * Looks up the connected Bluetooth address, then the saved pair record for it. Returns an
	 * empty string when the Bluetooth service is not yet bound, the call fails, no record exists
	 * or the stored name is empty.
	 */
	private String getBTPairedDevName() {
		String bt_pair_dev_name = "";
		String bt_device_address = null;
		IBluetoothManagerService bluetoothService = GlobalApp.getBluetoothManagerService();
		if (bluetoothService != null) {
			try {
				bt_device_address = bluetoothService.getConnectedBluetoothDevAddress();
			} catch (RemoteException e) {
				Log.d(TAG, "sendConnectNotification can not get BluetoothDevAddress");
				e.printStackTrace();
			}
		}

		if (bt_device_address != null) {
			RemoteDevice dataString = BluetoothPairDataManager.getSavedBluetoothInfo(
					GlobalApp.mAppContext, bt_device_address);
			if (dataString != null) {
				String tempString = dataString.getPairDeviceName();
				if (tempString != null && tempString.length() > 0) {
					bt_pair_dev_name = tempString;
				}
			}
		}
		return bt_pair_dev_name;
	}

	/**
	 * Callbacks from the service arrive on binder threads, hence the lock on mStateListeners. Each
	 * callback ignores events for an instance other than mInstance, so events from other instances
	 * never reach the listeners.
	 */
	private IVncEventListener.Stub mEventListener = new IVncEventListener.Stub() {
		@Override
		public void OnConnectionSuccess(int instance) throws RemoteException {
			Log.i(TAG, "OnConnectionSuccess() : VNC Socket Established");
			Log.d(TAG, "mInstance:" + mInstance + " instance:" + instance);
			Log.d(TAG, "mStateListeners count:" + mStateListeners.size());

			if (mInstance == instance) {
				synchronized (mStateListeners) {
					int size = mStateListeners.size();
					for (int i = 0; i < size; i++) {
						SessionStateListener listener = mStateListeners.valueAt(i);
						if (listener != null)
							listener.OnSessionConnected(instance);
					}
				}
				// The size is fetched after the listeners run, so a listener reading
				// getConnScreenWidth inside OnSessionConnected sees the previous values (0 on a
				// first connection).
				mConnScreenWidth = mVncClientService.getConnScreenWidth(mInstance);
				mConnScreenHeight = mVncClientService.getConnScreenHeight(mInstance);
				sendConnectNotification();
				Log.i(TAG, "mConnScreenWidth : " + mConnScreenWidth + " , mConnScreenHeight : "
						+ mConnScreenHeight);
			}
		}

		@Override
		public void OnConnectionFailure(int instance) throws RemoteException {
			Log.e(TAG, "OnConnectionFailure() : Fail to establish VNC Connection");
			if (mInstance == instance) {
				synchronized (mStateListeners) {
					int size = mStateListeners.size();
					for (int i = 0; i < size; i++) {
						SessionStateListener listener = mStateListeners.valueAt(i);
						if (listener != null)
							listener.OnSessionConnectFailure(instance);
					}
				}
			}
		}

		@Override
		public void OnConnectionTimeout(int instance) throws RemoteException {
			Log.e(TAG, "OnConnectionTimeOut() : Fail to establish VNC Connection due to timeout");
			Log.d(TAG, "mInstance:" + mInstance + " instance:" + instance);
			Log.d(TAG, "mStateListeners count:" + mStateListeners.size());
			if (mInstance == instance) {
				synchronized (mStateListeners) {
					int size = mStateListeners.size();
					for (int i = 0; i < size; i++) {
						SessionStateListener listener = mStateListeners.valueAt(i);
						if (listener != null)
							listener.OnSessionConnectTimeout(instance);
					}
				}
			}
		}

		@Override
		public void OnDisconnecting(int instance) throws RemoteException {
			Log.i(TAG, "OnDisconnecting() : Disconnecting VNC Socket");
		}

		@Override
		public void OnDisconnected(int instance) throws RemoteException {
			Log.i(TAG, "OnDisconnected() : VNC Socket Disconnected");
			Log.d(TAG, "mInstance:" + mInstance + " instance:" + instance);
			Log.d(TAG, "mStateListeners count:" + mStateListeners.size());

			if (mInstance == instance) {
				synchronized (mStateListeners) {
					int size = mStateListeners.size();
					for (int i = 0; i < size; i++) {
						SessionStateListener listener = mStateListeners.valueAt(i);
						if (listener != null)
							listener.OnSessionDisconnected(instance);
					}
				}
			}
		}

		@Override
		public void OnSocketError(int instance) throws RemoteException {
			Log.e(TAG, "OnSocketError() : VNC Socket Error");
			Log.d(TAG, "mInstance:" + mInstance + " instance:" + instance);
			Log.d(TAG, "mStateListeners count:" + mStateListeners.size());

			if (mInstance == instance) {
				synchronized (mStateListeners) {
					int size = mStateListeners.size();
					for (int i = 0; i < size; i++) {
						SessionStateListener listener = mStateListeners.valueAt(i);
						if (listener != null)
							listener.OnSessionError(instance);
					}
				}
			}
			// Runs on every socket error, even from an instance that is not current, stopping it
			// if still connected and posting the disconnected notification.
			disconnect(instance);
		}
	};
}
