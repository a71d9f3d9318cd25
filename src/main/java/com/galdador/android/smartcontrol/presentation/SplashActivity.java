/*
 * Decides at startup which screen follows the splash. Without the service installed, an install
 * prompt appears after 500 ms. Otherwise a 2-second minimum display starts; a connected session
 * goes to the controller, and an unconnected one restarts Bluetooth and, once it is on, goes to
 * the controller when a last device address exists or to the device list when none does. Launch
 * requests and the 2-second message meet in mHandler through mAnimationEnd and mLaunchIntent, so
 * whichever arrives second performs the launch.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.GlobalSettings;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.utils.ThemeUtils;
import com.galdador.android.ui.AcerStyleDialog;

public class SplashActivity extends Activity {

	private final static String TAG = "SplashActivity";

	private final static int MESSAGE_INSTALL_SERVICE = 10;
	private final static int MESSAGE_LAUNCH_DEVICE_LIST = 11;
	private final static int MESSAGE_LAUNCH_CONTROLLER = 12;
	private final static int MESSAGE_DELAY_AMI_TIME = 13;
	/**
	 * Launch kinds remembered in mLaunchActivityType while the 2-second delay is still running.
	 */
	private final static int LAUNCH_TYPE_DEVICE_LIST = 1;
	private final static int LAUNCH_TYPE_CONTROLLER = 2;

	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Lets onDestroy tell whether the receiver is still registered after a restart that did not
	 * finish.
	 */
	private boolean mReceiverRegistered = false;
	/**
	 * Null when no device was connected before, which selects the device list.
	 */
	private String mRemoteDeviceMacAddress = null;

	/**
	 * True once the 2-second delay ended with no launch pending.
	 */
	private boolean mAnimationEnd;
	/**
	 * True once a launch was requested before the delay ended; mLaunchActivityType says which
	 * screen.
	 */
	private boolean mLaunchIntent;
	private int mLaunchActivityType;
	private ImageView mSplashImage;
	private ImageView mImageSanrio;
	private AcerStyleDialog mInstallServiceDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.onActivitySetNoActionBarTheme(this);
		setContentView(R.layout.splash);
		mAnimationEnd = false;
		mLaunchIntent = false;

		// Read only for logging.
		float mDimension = getResources().getDimension(R.dimen.dimen_resources_value);
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		float density = getResources().getDisplayMetrics().density;
		Log.d(TAG, "get dimension value : " + mDimension + " , densityDpi : " + densityDpi + " , density : " + density);

		if (GlobalApp.isServiceInstalled() == false) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_INSTALL_SERVICE, 500);
		} else {
			mHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_AMI_TIME, 2000);
			if (GlobalApp.getClientSession().isConnected()) {
				// The controller message arrives before the delay ends, so it is stored and the
				// launch happens when MESSAGE_DELAY_AMI_TIME fires at 2000 ms.
				mHandler.sendEmptyMessage(MESSAGE_LAUNCH_CONTROLLER);
			} else {
				// The action string equals BluetoothAdapter.ACTION_STATE_CHANGED, the broadcast
				// the receiver checks for.
				IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
				registerReceiver(mReceiver, filter);
				mReceiverRegistered = true;
				// Read before the restart so the receiver can choose the next screen.
				mRemoteDeviceMacAddress = GlobalSettings.getLastConnectedDevice();
				mBtAdapter = BluetoothAdapter.getDefaultAdapter();

				// Restart Bluetooth; the receiver turns it back on once it is off
				if (mBtAdapter.isEnabled() == false) {
					mBtAdapter.enable();
					Toast.makeText(this, R.string.bt_turn_on, Toast.LENGTH_SHORT).show();
				} else {
					mBtAdapter.disable();
				}

				mImageSanrio = (ImageView) findViewById(R.id.splash_sanrio_image);
				// The extra splash image is hidden for the normal theme.
				if (GlobalApp.mAppTheme == ThemeUtils.VALUE_THEME_NORMAL) {
					mImageSanrio.setVisibility(View.GONE);
				}

				if (GlobalApp.mDeviceType == ThemeUtils.DEVICE_REVO_ONE && GlobalApp.mAppTheme == ThemeUtils.VALUE_THEME_HELLO_KITTY) {
					mSplashImage = (ImageView) findViewById(R.id.splash_image);
					// The splash image background must be an AnimationDrawable for this cast to
					// succeed.
					AnimationDrawable frameAnimation = (AnimationDrawable) mSplashImage.getBackground();
					frameAnimation.start();
				}

			}
		}
	}

	/**
	 * A restart from on passes TURNING_OFF, OFF, then TURNING_ON and ON; enabling from off goes
	 * straight to TURNING_ON and ON.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Missing extras give ERROR, which matches no case.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF: {
					Log.d(TAG, "Bluetooth off...");
					// Turns the adapter back on, completing the restart begun in onCreate.
					mBtAdapter.enable();
				} break;
				case BluetoothAdapter.STATE_TURNING_OFF: {
					Log.d(TAG, "Bluetooth turing off...");
				} break;
				case BluetoothAdapter.STATE_ON: {
					Log.d(TAG, "Bluetooth on...");
					if (mRemoteDeviceMacAddress != null) {
						Log.d(TAG, "Start reconnect ...");
						mHandler.sendEmptyMessage(MESSAGE_LAUNCH_CONTROLLER);
					} else {
						Log.d(TAG, "Launch device list ...");
						mHandler.sendEmptyMessage(MESSAGE_LAUNCH_DEVICE_LIST);
					}
					// Unregistered at the first ON, so later Bluetooth changes launch nothing
					// further.
					unregisterReceiver(mReceiver);
					mReceiverRegistered = false;
				} break;
				case BluetoothAdapter.STATE_TURNING_ON: {
					Log.d(TAG, "Bluetooth turing on...");
				} break;
				}
			}
		}
	};

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_INSTALL_SERVICE: {
					showInstallServiceDlg();
				} break;
				case MESSAGE_LAUNCH_DEVICE_LIST: {
					// Example: Bluetooth on at 3 s finds mAnimationEnd already true and launches
					// at once; on at 1 s stores the request and the launch waits for the 2 s
					// message.
					if (mAnimationEnd) {
						launchDeviceList();
					} else {
						mLaunchIntent = true;
						mLaunchActivityType = LAUNCH_TYPE_DEVICE_LIST;
					}
				} break;
				case MESSAGE_LAUNCH_CONTROLLER: {
					if (mAnimationEnd) {
						launchController();
					} else {
						mLaunchIntent = true;
						mLaunchActivityType = LAUNCH_TYPE_CONTROLLER;
					}
				} break;
				case MESSAGE_DELAY_AMI_TIME: {
					// Example: no launch request by 2 s sets mAnimationEnd, so the later request
					// launches directly.
					if (mLaunchIntent) {
						if (mLaunchActivityType == LAUNCH_TYPE_CONTROLLER) {
							launchController();
						} else {
							launchDeviceList();
						}
					} else {
						mAnimationEnd = true;
					}
				} break;
			}
		}
	};

	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
		// Re-inflates the splash layout when the activity itself handles a configuration change.
		setContentView(R.layout.splash);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a still-pending install prompt and launch so no dialog or screen opens after the
		// activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		// A restart still under way is finished here, as the receiver would have done.
		if (mReceiverRegistered) {
			unregisterReceiver(mReceiver);
			mBtAdapter.enable();
		}
	}

	private void launchController() {
		Intent ap = Intents.getPortalIntent(this);
		startActivity(ap);
		// Finishing keeps the splash out of the back stack.
		finish();
	}

	private void launchDeviceList() {
		Intent ap = Intents.getDeviceListIntent(this);
		startActivity(ap);
		finish();
	}

	/** 
	 * Pop up mInstallServiceDialog for installing service
	 */
	private void showInstallServiceDlg() {
		// Dismissing an earlier dialog keeps only one prompt on screen; the next check then always
		// passes.
		if (mInstallServiceDialog != null) {
			mInstallServiceDialog.dismiss();
			mInstallServiceDialog = null;
		}

		if (mInstallServiceDialog == null) {
			mInstallServiceDialog = new AcerStyleDialog(this, R.string.install_service_title, AcerStyleDialog.REMIND_BUTTON);
			// Shown as a system alert window.
			mInstallServiceDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mInstallServiceDialog.show();

			// The text and style are set after show.
			mInstallServiceDialog.setText(R.string.install_service_message);
			ThemeUtils.setDialogStyle(mInstallServiceDialog);

			Button okBtn = (Button) mInstallServiceDialog.findViewById(R.id.dialog_body_button_ok);
			okBtn.setText(R.string.install);
			okBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the store page for the service package, then leaves the app.
					String uriString = "market://details?id=com.galdador.android.smartcontrol.services";
					Intent ap = Intents.getGooglePlayIntent(GlobalApp.mAppContext, uriString);
					startActivity(ap);
					mInstallServiceDialog.dismiss();
					finish();
				}
			});

			mInstallServiceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface mDialog, int keyCode, KeyEvent event) {
					boolean isConsume = false;
					// Back closes the prompt and the app; other keys return false and pass
					// through.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mInstallServiceDialog.dismiss();
						finish();
						isConsume = true;
					}
					return isConsume;
				}
			});
		}
	}
}
