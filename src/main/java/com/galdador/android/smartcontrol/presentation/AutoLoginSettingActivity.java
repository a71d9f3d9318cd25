/*
 * Settings screen for one paired Bluetooth device whose only action is unpairing it. onCreate
 * applies the app theme, takes the shared client session and Bluetooth manager service from
 * GlobalApp, then reads the device address and its saved pair record. initActionBar needs that
 * record for the title. Tapping Unpair builds a confirmation dialog whose text depends on whether
 * the device is connected. Confirming stops the Bluetooth link if it is connected, clears the
 * last-connected record when it names this device, deletes the pair and auto-login records, shows
 * a toast and finishes. The action bar's back arrow also asks the service to stop before
 * finishing.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.ClientSession;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.GlobalSettings;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothManagerService;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.bluetooth.IBluetoothManagerService;
import com.galdador.android.smartcontrol.bluetooth.RemoteDevice;
import com.galdador.android.smartcontrol.utils.ThemeUtils;
import com.galdador.android.ui.AcerStyleDialog;

public class AutoLoginSettingActivity extends Activity{
	private static final String TAG = "AutoLoginSettingActivity";

	private ImageView mActionBarBack;
	private TextView mUnpair;
	/**
	 * Rebuilt on each showUnpairDlg call and dismissed in onDestroy so no dialog outlives the
	 * activity.
	 */
	private AcerStyleDialog mUnpairDialog = null;
	private Bundle mBundle;
	private RemoteDevice mRemoteDevice;
	/**
	 * Computed when the dialog is built and read later by its OK listener. The stop-and-free step
	 * and the toast text therefore follow the connection state at the moment the dialog opened.
	 */
	private boolean mIsConnected;
	private ClientSession mClientSession;
	private String mBTMacAddress;
	private IBluetoothManagerService mBluetoothService = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "==== onCreate() ====");
		// Called before setContentView so that any theme it sets applies to the inflated layout.
		ThemeUtils.onActivitySetAppTheme(this);
		setContentView(R.layout.auto_login_settings);

		mClientSession = GlobalApp.getClientSession();
		mBluetoothService = GlobalApp.getBluetoothManagerService();
		
		// handleIntent must run before initActionBar, which reads mRemoteDevice for the title.
		// Without extras mRemoteDevice stays null and that title lookup fails.
		handleIntent();
		initActionBar();
		initUI();
	}

	private void initUI() {
		mUnpair = (TextView) findViewById(R.id.unpair);
		mUnpair.setOnClickListener(mClickLister);
		ThemeUtils.setPressedItemTransparentBgRes(mUnpair);
	}

	private void initActionBar() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout actionBarLayout = (RelativeLayout) inflater.inflate(
				R.layout.actionbar_setting, null);
		TextView titleText = (TextView) actionBarLayout
				.findViewById(R.id.menu_settings_title);
		titleText.setText(mRemoteDevice.getPairDeviceName());

		mActionBarBack = (ImageView) actionBarLayout.findViewById(R.id.menu_back);
		mActionBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The null check lets the back arrow work even without the service. A
					// RemoteException is only printed, and the activity still finishes.
					if (mBluetoothService != null){
						mBluetoothService.setStop();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				AutoLoginSettingActivity.this.finish();
			}
		});

		ActionBar actionBar = getActionBar();
		// This platform title is hidden by setDisplayShowTitleEnabled(false); the visible name
		// comes from the custom view's title text set above.
		actionBar.setTitle(mRemoteDevice.getPairDeviceName());
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
	}

	/**
	 * handle the incoming Intent
	 */
	private void handleIntent() {
		mBundle = getIntent().getExtras();
		if (mBundle != null) {
			mBTMacAddress = getIntent().getExtras().getString("auto_login_bt_address", null);
			mRemoteDevice = BluetoothPairDataManager.getSavedBluetoothInfo(
					GlobalApp.mAppContext, mBTMacAddress);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "==== onPause() ====");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "==== onRestart() ====");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "==== onResume() ====");

		// With no service the screen closes. closeBTSocket and the connection check call the
		// service without a null check, so they rely on this.
		if (mBluetoothService == null){
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "==== onStart() ====");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "==== onDestroy() ====");
		super.onDestroy();
		if (mUnpairDialog != null){
			mUnpairDialog.dismiss();
			mUnpairDialog = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Attached only to the Unpair text; the action bar's back arrow has its own listener set in
	 * initActionBar.
	 */
	private View.OnClickListener mClickLister = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.menu_back:
				AutoLoginSettingActivity.this.finish();
				break;
			case R.id.unpair:
				showUnpairDlg();
				break;
			}
		}
	};
	
	/**
	 * Passes the address under "auto_login_bt_address", the key AutoLoginInfoActivity reads in
	 * handleIntent.
	 */
	private void gotoAutoLoginInfo() {
		Intent intent = Intents.getAutoLoginInfoIntent(this);
		Bundle bundle = new Bundle();
		bundle.putString("auto_login_bt_address", mBTMacAddress);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void closeBTSocket(){
		try {
			mBluetoothService.setStop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void showUnpairDlg() {
		// Any earlier dialog is dismissed and dropped, so a fresh one with the current connection
		// text is always built below.
		if (mUnpairDialog != null){
			mUnpairDialog.dismiss();
			mUnpairDialog = null;
		}
		
		if (mUnpairDialog == null) {
			// if connect will be show different dialog
			// disconnect will be show default dialog
			mIsConnected = false;
			if (mClientSession != null) {
				if (mClientSession != null) {
					try {
						// The device counts as connected if either the session or the service
						// reports it. A RemoteException from the service leaves mIsConnected
						// false, so the disconnected message is shown.
						if (mClientSession.isConnected()|| mBluetoothService.getConnectStatus() == BluetoothManagerService.STATE_CONNECTED) {
							mIsConnected = true;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} 
			}

			// Show message content
			String message = null;
			if (mIsConnected) {
				// The device name fills the format placeholder in the string resource. For
				// example, a name like "Kit" is inserted into the connected-unpair message.
				message = String.format(getResources().getString(
						R.string.unpair_connected_message),
						mRemoteDevice.getPairDeviceName());
			} else {
				message = String.format(getResources().getString(
						R.string.unpair_disconnected_message),
						mRemoteDevice.getPairDeviceName());
			}

			// Show Unpaired dialog
			mUnpairDialog = new AcerStyleDialog(this, R.string.unpair_title, AcerStyleDialog.SELECTABLE_BUTTON);
			// Uses a system-alert window type, which Android allows only for apps holding the
			// system alert window permission.
			mUnpairDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mUnpairDialog.show();
			mUnpairDialog.setText(message);
			ThemeUtils.setDialogStyle(mUnpairDialog);
			// ok
			Button ok = (Button) mUnpairDialog.findViewById(R.id.dialog_body_button_ok);
			ok.setText(R.string.unpair);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String message = null;
					// close the socket
					if (mIsConnected) {
						// Only when the device was connected is the service told to stop and the
						// shared client instance released.
						closeBTSocket();
						GlobalApp.freeClientInstance();

						message = String
								.format(GlobalApp.mAppContext
										.getResources()
										.getString(
												R.string.unpair_connect_toast),
										mRemoteDevice
												.getPairDeviceName());
					} else {
						message = String
								.format(GlobalApp.mAppContext
										.getResources()
										.getString(
												R.string.unpair_not_connect_toast),
										mRemoteDevice
												.getPairDeviceName());
					}
					
					// Unpaire; the last connected record goes only if it is this device.
					if (mBTMacAddress.equals(GlobalSettings.getLastConnectedDevice())) {
						GlobalSettings
								.removeLastConnectedDevice(GlobalApp.mAppContext);
					}
					// Both stored records are removed by address, so the next connection to this
					// device starts without its pairing or auto-login data.
					BluetoothPairDataManager.removePairDeviceInfo(GlobalApp.mAppContext,
							mBTMacAddress);
					BluetoothPairDataManager.removeAutoLoginInfo(GlobalApp.mAppContext,
							mBTMacAddress);
					// show toast
					Toast.makeText(GlobalApp.mAppContext, message, Toast.LENGTH_SHORT).show();
					// Closing the activity also dismisses the dialog, through onDestroy.
					finish();
				}
			});
			// cancel
			Button cancel = (Button) mUnpairDialog.findViewById(R.id.dialog_body_button_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Cancel only dismisses the dialog. mUnpairDialog keeps the instance until the
					// next showUnpairDlg call or onDestroy.
					mUnpairDialog.dismiss();
				}

			});
			
			mUnpairDialog.setDialogListener(new AcerStyleDialog.DialogListener(){
				public void onTouchOutSideDialog(){
					mUnpairDialog.dismiss();
				}
			});
		}

		if (!mUnpairDialog.isShowing())
			mUnpairDialog.show();
	}

}
