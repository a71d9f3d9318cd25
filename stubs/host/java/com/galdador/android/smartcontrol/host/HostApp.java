/*
 * Stand-in for Android's process start under Robolectric (the app's host here). Android starts the
 * app in a new process and creates the app's own BluetoothManagerService when GlobalApp binds it;
 * Robolectric reuses one JVM and creates no service on bind. So this application, given to
 * Robolectric in robolectric.properties, clears what a previous run left in the app's static
 * fields, creates the real service, registers its binder for the intent GlobalApp and
 * DeviceListActivity bind, and then runs GlobalApp's onCreate.
 */
package com.galdador.android.smartcontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.galdador.android.smartcontrol.application.ClientSession;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.bluetooth.BluetoothManagerService;
import com.galdador.android.smartcontrol.bluetooth.IBluetoothManagerService;
import com.galdador.android.smartcontrol.presentation.HomeActivity;
import com.galdador.android.smartcontrol.presentation.KBMouseControlActivity;
import com.galdador.android.smartcontrol.presentation.PortalActivity;
import com.galdador.android.smartcontrol.presentation.TouchpadPanel;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class HostApp extends GlobalApp {
	/** The app's own service, as Android would have created it. */
	public static BluetoothManagerService sBluetoothService;

	@Override
	public void onCreate() {
		freshProcess(GlobalApp.class, ClientSession.class, PortalActivity.class,
				KBMouseControlActivity.class, HomeActivity.class, TouchpadPanel.class);
		Host.reset(this);

		sBluetoothService = Robolectric.buildService(BluetoothManagerService.class).create().get();
		Intent intent = new Intent(this, BluetoothManagerService.class);
		IBinder binder = sBluetoothService.onBind(intent);
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(this, BluetoothManagerService.class), binder);

		super.onCreate();
	}

	/**
	 * The process ends: the Bluetooth link and the PCs stop, so that none of their threads
	 * reaches into the next run.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		try {
			IBluetoothManagerService.Stub.asInterface(sBluetoothService.onBind(null)).setStop();
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
		Host.reset(null);
	}

	/** The static fields as the classes first set them up, for the next run to start from. */
	private static final Map<Field, Object> INITIAL = new HashMap<Field, Object>();

	/** A new process starts with every static field at its initial value. */
	private static void freshProcess(Class<?>... classes) {
		try {
			for (Class<?> cls : classes) {
				for (Field field : cls.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					// Final statics and classes not listed keep what earlier runs left, unlike a
					// new process, where every static starts over. A reset field gets back the
					// very object first seen, so a mutable one keeps its contents, except a
					// SparseArray, which is cleared.
					if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
						continue;
					}
					field.setAccessible(true);
					if (!INITIAL.containsKey(field)) {
						INITIAL.put(field, field.get(null));
						continue;
					}
					Object initial = INITIAL.get(field);
					field.set(null, initial);
					if (initial instanceof SparseArray) {
						((SparseArray<?>) initial).clear();
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
