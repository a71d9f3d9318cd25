/*
 * Application object that owns the process-wide handles: the context, the ClientSession for the
 * VNC service and the Bluetooth manager proxy, all in static fields. onCreate reads the theme and
 * device type and creates and binds a ClientSession only when the services package is installed.
 * It then initialises GlobalSettings and binds the Bluetooth service. As the session's service
 * listener, it replaces the ClientSession with a newly bound one whenever the VNC service
 * disconnects.
 */
package com.galdador.android.smartcontrol.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.galdador.android.smartcontrol.bluetooth.BluetoothManagerService;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.bluetooth.IBluetoothManagerService;

import java.util.List;

public class GlobalApp extends Application implements ClientSession.SessionServiceListener {
	public static final String TAG = "SmartControlApp";

	public static Context mAppContext;
	private static ClientSession mClientSession = null;
	
	public static int mDeviceType;
	public static int mAppTheme;
	public static String mOSVersion;
	
    private static IBluetoothManagerService mBluetoothService = null;
    /**
     * Stores the proxy once the bind completes; a disconnect leaves the last proxy in place.
     */
    private static ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothService = IBluetoothManagerService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "SmartControl Application Create.");
		
		// Set first because the static helpers read it, starting with isServiceInstalled a few
		// lines below.
		mAppContext = getApplicationContext();
		mAppTheme = BluetoothPairDataManager.getApplyTheme(mAppContext);
		mDeviceType = BluetoothPairDataManager.getDeviceModelType(mAppContext);
		
		if(isServiceInstalled()) {
			Log.i(TAG, "SmartControlService installed");
			mClientSession = new ClientSession();
			mClientSession.bind(mAppContext);
			mClientSession.setSessionServiceListener(this);
		}
        
        // Must run before any GlobalSettings getter or setter, which all read the preferences it
        // loads.
        GlobalSettings.init(this);
        
        Intent intent = new Intent(this, BluetoothManagerService.class);
		bindService(intent, mBluetoothServiceConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	public void onTerminate() {
		Log.i(TAG, "SmartControl Application Terminated!!!");

		if (mClientSession != null) {
			mClientSession.removeAllListeners();
			mClientSession.unbind(mAppContext);
			mClientSession = null;
		}

		super.onTerminate();
	}

	/**
	 * Returns null when the services package is missing; otherwise it creates and binds a session
	 * on first use. The cast needs mAppContext to be this GlobalApp object, or it throws
	 * ClassCastException.
	 */
	public static ClientSession getClientSession() {
		if(!isServiceInstalled()) {
			Log.i(TAG, "smartcontrol service is not installed");
			return null;
		}
		
		Log.d(TAG, "getClientSession():" + mClientSession);
		
		if (mClientSession == null) {
			mClientSession = new ClientSession();
			mClientSession.setSessionServiceListener((ClientSession.SessionServiceListener)mAppContext);
			mClientSession.bind(mAppContext);
		}
		return mClientSession;
	}

	public static void freeClientInstance() {
		if (mClientSession != null) {
			mClientSession.freeInstance();
		}
	}

	/**
	 * Compares the package of the top activity in the most recent task with this app's package;
	 * returns false when no task is listed.
	 */
	public static boolean isApplicationBroughtToBackground() {
		ActivityManager am = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(mAppContext.getPackageName()))
				return true;
		}
		return false;
	}

	public static boolean isServiceInstalled() {
		boolean installed = false;
		
		try {
			mAppContext.getPackageManager().getPackageInfo("com.galdador.android.smartcontrol.services",
				PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return installed;
	}
	
	/**
	 * Binding is asynchronous, so the first call starts the bind and still returns null; later
	 * calls return the proxy once onServiceConnected has stored it.
	 */
	public static IBluetoothManagerService getBluetoothManagerService(){
		if (mBluetoothService == null) {
			Intent intent = new Intent(mAppContext, BluetoothManagerService.class);
			mAppContext.bindService(intent, mBluetoothServiceConnection, BIND_AUTO_CREATE);
		}
		return mBluetoothService;
	}
	
	public static void setBluetoothManagerService(IBluetoothManagerService bluetoothManagerService){
        mBluetoothService = bluetoothManagerService;
	}

	@Override
	public void onServiceConnected() {
		Log.d(TAG, "onServiceConnected() mClientSession:" + mClientSession);
	}

	/**
	 * Builds and binds a new session so the app can reach the service again; state listeners carry
	 * over because ClientSession keeps them in a static map.
	 */
	@Override
	public void onServiceDisconnected() {
		Log.d(TAG, "onServiceDisconnected() mClientSession:" + mClientSession);
		if(mClientSession != null) {
			mClientSession = null;
		}
		
		mClientSession = new ClientSession();
		mClientSession.bind(this);
		mClientSession.setSessionServiceListener(this);
	}
}
