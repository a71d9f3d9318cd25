/*
 * Runs the portal screen shown while a Bluetooth control session is up: an action bar titled with
 * the device name and an options popup, plus three tiles that open the keyboard and mouse
 * controller or launch two companion apps, falling back to their store page when they are not
 * installed. onCreate and onConfigurationChanged both rebuild the whole UI through initUI.
 * onResume checks the shared ClientSession: when it is not connected, it starts a reconnect screen
 * for request 1002; when it is connected, it registers this activity as the listener under
 * PORTAL_LISTENER_ID, which onPause removes again. Session disconnect or error callbacks
 * unregister, stop the Bluetooth link and start a reconnect, while a double back press and the
 * disconnect dialog tear the session down before finishing.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.galdador.android.smartcontrol.utils.Util;
import com.galdador.android.ui.AcerStyleDialog;
import com.google.analytics.tracking.android.EasyTracker;

public class PortalActivity extends Activity implements
		AdapterView.OnItemClickListener, ClientSession.SessionStateListener {

	private static final String TAG = "PortalActivity";

	private static final int SHOW_EXIT_HINT = 1;
	/**
	 * Duration of the exit hint toast shown on the first back press.
	 */
	private static final int SHOW_EXIT_HINT_DURATION = Toast.LENGTH_LONG;

	/**
	 * Positions in the options popup, compared with the clicked position in onItemClick, so they
	 * must follow the row order of R.array.menu_option_items.
	 */
	private static final int ITEM_DISCONNECT = 0;
	private static final int ITEM_DEVICE_LIST = 1;
	private static final int ITEM_SETTINGS = 2;
	private static final int DISCONNECT_EXIT = 2;
	
	/**
	 * Scale applied to the widest row width measured for the popup; a widest row of 200 px gives a
	 * 220 px popup.
	 */
	public static final float POPUPWINDOW_WIDTH_RATIO = 1.1f;

	private IBluetoothManagerService mBluetoothService;

	/**
	 * Counts back presses and is reset only in onCreate: press one shows the hint, press two posts
	 * the exit, and later presses match neither branch.
	 */
	private int mBackCount = 0;

	/**
	 * Title text and the "device_name" extra passed to the controller; initActionBar and onResume
	 * overwrite it with getBTPairedDevName's result.
	 */
	private String mDeviceBtName = "Revo";
	/**
	 * Set from the "bt_device" extra and replaced by the last connected device in doReconnect; it
	 * is the key for the saved pairing lookup in getBTPairedDevName.
	 */
	private String mBtMacAddress = null;
	private boolean mLockClick = false;
	/**
	 * Read from the "auto_login" extra in handleIntent, defaulting to false.
	 */
	private boolean mAutoLoginSetting = false;

	private TextView mMenuTitle;
	private ListView mItemsListView;
	private RelativeLayout mRLayoutSmartControl;
	private RelativeLayout mRLayoutABPhoto;
	private RelativeLayout mRLayoutABMusic;

	private TextView mSmartControlMessage;
	private TextView mABPhotoMessage;
	private TextView mABMusicMessage;

	private PopupWindow mOptionPopupWindow;

	/**
	 * Static, so it is shared by every instance of this activity; it is fetched from GlobalApp in
	 * onCreate and onResume and cleared in onDestroy.
	 */
	private static ClientSession mClientSession = null;

	/**
	 * Static dialog built on the first showDisConnectDlg call and reused after that; onDestroy
	 * drops it so a later instance builds one with its own context.
	 */
	private static AcerStyleDialog mDisConnectDlg;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "==== onCreate() ====");

		mBackCount = 0;

		mClientSession = GlobalApp.getClientSession();
		mBluetoothService = GlobalApp.getBluetoothManagerService();

		initUI();
		handleIntent(getIntent());
	}
	
	/**
	 * Called when this activity handles a configuration change itself instead of being recreated,
	 * so the layout is set again and the open popup, anchored to a view of the old layout, is
	 * dismissed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "==== onConfigurationChanged() ====");
		initUI();
		if ((mOptionPopupWindow != null) && mOptionPopupWindow.isShowing()) {
			mOptionPopupWindow.dismiss();
		}
	}

	/**
	 * The theme is applied before setContentView so the layout inflates with it, and
	 * updateABAppIcon runs last because it looks up image views in the layout just set.
	 */
	private void initUI() {
		ThemeUtils.onActivityPortalTheme(this);
		setContentView(R.layout.portalview);
		initActionBar();
		initPortal();
		updateABAppIcon();
	}

	private void initPortal() {
		mRLayoutSmartControl = (RelativeLayout) findViewById(R.id.ly_smartcontrol);
		mRLayoutSmartControl.setOnClickListener(mSmartControlClickLister);
		mRLayoutABPhoto = (RelativeLayout) findViewById(R.id.ly_abphoto);
		mRLayoutABPhoto.setOnClickListener(mabPhotoClickLister);
		mRLayoutABMusic = (RelativeLayout) findViewById(R.id.ly_abmusic);
		mRLayoutABMusic.setOnClickListener(mabMusicClickLister);
		mSmartControlMessage = (TextView) findViewById(R.id.text_smartcontrol_message);
		mABPhotoMessage = (TextView) findViewById(R.id.text_ab_photo_message);
		mABMusicMessage = (TextView) findViewById(R.id.text_ab_music_message);
		// Must run after the three message views above are found, since it writes into them.
		setControlItemMessage();

	}

	private View.OnClickListener mSmartControlClickLister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes the current device name so the controller can show it.
			Intent intent = Intents.getKBMouseControlIntent(PortalActivity.this);
			intent.putExtra("device_name", mDeviceBtName);
			startActivity(intent);
		}
	};

	private View.OnClickListener mabVideoClickLister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchIntentForPackage("com.galdador.c5video");
		}
	};
	private View.OnClickListener mabPhotoClickLister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchIntentForPackage("com.galdador.c5photo");
		}
	};
	private View.OnClickListener mabMusicClickLister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchIntentForPackage("com.galdador.c5music");
		}
	};
	private void launchIntentForPackage(String strPackageName) {
		Intent intent = null;
		Log.d(TAG, "launch abAPP package name = " + strPackageName);
		intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(strPackageName);
		if (intent == null) {// app not installed, open its store page
			String uriString = "market://details?id=" + strPackageName;
			intent = Intents.getGooglePlayIntent(this, uriString);
			startActivity(intent);
		} else {
			startActivity(intent);
		}
	}
	/**
	 * Same launcher-intent lookup as launchIntentForPackage; a non-null intent counts as
	 * installed, and updateABAppIcon uses this to choose icons.
	 */
	private boolean isABAppInstalled(String strPackageName) {
		Intent intent = null;
		intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(strPackageName);
		if (intent != null) {
			return true;
		}	
		return false;
	}

	public int getStatusBarHeight() {
		int result = 0;
		// getIdentifier returns 0 when the platform has no such dimen, so the result stays 0.
		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = this.getResources().getDimensionPixelSize(resourceId);
		}

		return result;
	}

	/**
	 * Attached to every child of the custom action bar, but only the settings view acts; a popup
	 * that is already showing is not rebuilt, so repeated taps do not stack windows.
	 */
	private View.OnClickListener mMenuItemClickLister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "v:" + v);
			if (v.getId() == R.id.menu_settings) { // menu option
				if (mOptionPopupWindow == null
						|| !mOptionPopupWindow.isShowing()) {
					View optionInsertionWind;
					LayoutInflater inflater;

					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					optionInsertionWind = inflater.inflate(R.layout.option_list, null);

					mOptionPopupWindow = new PopupWindow(optionInsertionWind, ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, true);

					mItemsListView = (ListView) optionInsertionWind.findViewById(R.id.menu_option_listview);

					// This adapter only measures the widest row; the list gets a fresh adapter a
					// few lines below.
					Adapter adapter = createMenuItemListItems();
					int maxWidth = Util.adjustPopupWindowWidth(
							getApplicationContext(), adapter);

					mOptionPopupWindow.setWidth((int)(maxWidth * POPUPWINDOW_WIDTH_RATIO));
					mItemsListView.setSelector(ThemeUtils.setMenuListSelectorRes());
					mItemsListView.setAdapter(createMenuItemListItems());

					mItemsListView.setOnItemClickListener(PortalActivity.this);

					// Show the popup menu.
					mOptionPopupWindow.setTouchable(true);
					// Outside touches together with a non-null background drawable let a tap
					// outside the popup dismiss it.
					mOptionPopupWindow.setOutsideTouchable(true);
					mOptionPopupWindow.setBackgroundDrawable(new BitmapDrawable());
					// The drop-down offsets come from integer resources, so they can differ by
					// configuration.
					mOptionPopupWindow.showAsDropDown(v,
							getResources().getInteger(R.integer.option_menu_popup_window_offset_x),
							getResources().getInteger(R.integer.option_menu_popup_window_offset_y));
				}
			}
		}
	};

	/**
	 * Inflates the custom action bar, hides the default home icon and title in favour of it, and
	 * fills the title with the resolved device name.
	 */
	private int initActionBar() {
		RelativeLayout relativeLayout = (RelativeLayout) ((LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.actionbar_portal, null);

		int count = relativeLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			relativeLayout.getChildAt(i).setOnClickListener(mMenuItemClickLister);
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(relativeLayout);

		mMenuTitle = (TextView) relativeLayout.findViewById(R.id.menu_title);
		ThemeUtils.setPressedItemTransparentBgRes(relativeLayout.findViewById(R.id.menu_settings));
		ThemeUtils.setActionIconRes(((ImageView) relativeLayout.findViewById(R.id.menu_icon)));

		mDeviceBtName = getBTPairedDevName();
		if (mMenuTitle != null) {
			mMenuTitle.setText(mDeviceBtName);
		}

		return actionBar.getHeight();
	}

	private void handleIntent(Intent intent) {
		if (intent != null) {
			Log.d(TAG, "intent.action =" + intent.getAction());
			// The disconnect action opens the confirmation dialog before the extras are read;
			// onNewIntent brings such an intent to the running instance.
			if ("com.galdador.android.smartcontrol.action_disconnect".equals(intent.getAction())) {
				showDisConnectDlg();
			}

			Bundle extras = intent.getExtras();
			if (extras != null) {
				// A missing "bt_device" extra gives null here, and that null is then the lookup
				// key for saved pairing data; with no extras at all, the previous values are kept.
				mBtMacAddress = extras.getString("bt_device",
						null);
				mAutoLoginSetting = extras.getBoolean(
						"auto_login", false);
				Log.d(TAG, "bt mac address : " + mBtMacAddress + " , auto login : "
						+ mAutoLoginSetting);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "==== onPause() ====");
		if (mClientSession != null) {
			// Pairs with the registration in onResume, so session callbacks reach this activity
			// only while it is in the foreground.
			mClientSession.removeSessionStateListener(ClientSession.PORTAL_LISTENER_ID);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "==== onRestart() ====");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "==== onNewIntent() ==== ");
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "==== onResume() ====");
		updateABAppIcon();
		// A popup left open from before the pause is closed so it does not reappear over the
		// resumed screen.
		if ((mOptionPopupWindow != null) && mOptionPopupWindow.isShowing()) {
			mOptionPopupWindow.dismiss();
		}

		mClientSession = GlobalApp.getClientSession();
		// Without a connection, any disconnect dialog is closed and a reconnect starts, with
		// request type 3 when the activity was launched with the reconnect action and 2 otherwise.
		if (!mClientSession.isConnected()) {
			if (mDisConnectDlg != null && mDisConnectDlg.isShowing()) {
				mDisConnectDlg.dismiss();
			}

			String action = getIntent().getAction();
			if (action != null && action.equals("com.galdador.android.smartcontrol.action_reconnect")) {
				doReconnect(3);
			} else {
				doReconnect(2);
			}
		} else {
			mClientSession.addSessionStateListener(ClientSession.PORTAL_LISTENER_ID, this);
		}

		// With no Bluetooth service, the client instance is released; otherwise the title is
		// refreshed, because the connected device may have changed while the activity was away.
		if (mBluetoothService == null) {
			GlobalApp.freeClientInstance();
		} else {
			mDeviceBtName = getBTPairedDevName();
			if (mMenuTitle != null) {
				mMenuTitle.setText(mDeviceBtName);
			}
		}
	}

	/**
	 * Asks the service for the connected device's name first; when that throws, or gives null or
	 * an empty string, the saved pairing record for mBtMacAddress is used instead. The result can
	 * still be empty, or null if the service returned null and no saved name exists.
	 */
	private String getBTPairedDevName() {
		String btName = "";
		if (mBluetoothService != null) {
			try {
				btName = mBluetoothService.getConnectedBluetoothDevName();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// btName is empty, get from setting file
		if (btName != null && btName.length() > 0) {
			Log.d(TAG, "btName is " + btName);
		} else {
			RemoteDevice bluetoothInfo = BluetoothPairDataManager
					.getSavedBluetoothInfo(GlobalApp.mAppContext, mBtMacAddress);

			if (bluetoothInfo != null) {
				String pairedBtName = bluetoothInfo.getPairDeviceName();
				if (pairedBtName != null && pairedBtName.length() > 0) {
					btName = pairedBtName;
				}
			}

			Log.d(TAG, "btName is " + btName);
		}

		return btName;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "==== onStart() ====");
		// Analytics start and stop are paired with onStart and onStop so tracked time covers only
		// the visible period.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "==== onStop() ====");
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "==== onDestroy() ====");

		if (mClientSession != null) {
			// Unregisters and drops the static session so later callbacks do not reach a destroyed
			// activity.
			mClientSession.removeSessionStateListener(ClientSession.PORTAL_LISTENER_ID);
			mClientSession = null;
		}

		if (mDisConnectDlg != null) {
			mDisConnectDlg = null;
		}
	}

	/**
	 * Requires mClientSession to be non-null; the listener is removed before freeing so any
	 * callback raised by the teardown does not reach the handlers here, which would start a
	 * reconnect.
	 */
	private void stopClientSession() {
		Log.i(TAG, "==== stop client session ====");
		// Remove SessionStateListener
		mClientSession.removeSessionStateListener(ClientSession.PORTAL_LISTENER_ID);

		// Free client session instance
		mClientSession.freeInstance();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches are swallowed while there is no connected session
		return (mClientSession != null && mClientSession.isConnected()) ? super.dispatchTouchEvent(ev)
				: true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Only the first event of a back press is counted; auto-repeated back events and every
		// other key go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			mBackCount++;
			if (mBackCount == 1) {
				Toast.makeText(getApplicationContext(),
						R.string.exit_content, SHOW_EXIT_HINT_DURATION).show();
			} else if (mBackCount == 2) {
				// The exit is posted so it runs after the current key dispatch has finished, not
				// inside it.
				mHandler.post(mExitRunnable);
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}

	/**
	 * Created while the activity is built on the main thread, so posted runnables run there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The session is stopped before the socket is closed, and the activity finishes last.
	 */
	private Runnable mExitRunnable = new Runnable() {
		public void run() {
			stopClientSession();

			// Close bluetooth socket
	    	closeBTSocket();

			// Finish Activity
			finish();
		}
	};

	/**
	 * Built once and then only shown again: Cancel and an outside touch just dismiss it, while the
	 * OK button, relabelled as disconnect, dismisses it, stops the session, closes the socket and
	 * finishes.
	 */
	private void showDisConnectDlg() {
		if (mDisConnectDlg == null) {
			mDisConnectDlg = new AcerStyleDialog(this,
					R.string.str_disconnect,
					AcerStyleDialog.SELECTABLE_BUTTON);
			mDisConnectDlg.show();
			mDisConnectDlg.setText(R.string.disconnect_content);

			ThemeUtils.setDialogStyle(mDisConnectDlg);

			Button btnCancel = (Button) mDisConnectDlg
					.findViewById(R.id.dialog_body_button_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mDisConnectDlg.dismiss();
				}
			});

			Button btnDisconnect = (Button) mDisConnectDlg
					.findViewById(R.id.dialog_body_button_ok);
			btnDisconnect.setText(R.string.str_disconnect);
			btnDisconnect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mDisConnectDlg.dismiss();
					stopClientSession();
					closeBTSocket();
					finish();
				}
			});

			mDisConnectDlg
					.setDialogListener(new AcerStyleDialog.DialogListener() {
						public void onTouchOutSideDialog() {
							mDisConnectDlg.dismiss();
						}
					});
		}

		// A dialog that already exists but is hidden is shown again; one that is already showing
		// is left alone.
		if (!mDisConnectDlg.isShowing()) {
			mDisConnectDlg.show();
		}
	}

	private void startSettingsActivity() {
		try {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "SettingsActivity Not Found.");
		}
	}

	/**
	 * Builds the popup's rows from R.array.menu_option_items, reusing recycled row views through a
	 * ViewHolder stored in each view's tag.
	 */
	private ListAdapter createMenuItemListItems() {
		String[] optionItem = getResources().getStringArray(
				R.array.menu_option_items);

		ArrayAdapter<String> menuItemAdapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.menu_option_text, optionItem) {

			private class ViewHolder {
				TextView title;
			}

			// One holder field is reassigned on every getView call, so it only points at the row
			// currently being bound.
			ViewHolder holder;

			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.menu_option_text, parent, false);

					holder = new ViewHolder();

					holder.title = (TextView) convertView.findViewById(R.id.menu_text);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.title.setText(optionItem[position]);
				return convertView;
			}
		};

		return menuItemAdapter;
	}

	/**
	 * Type 2 comes from a plain resume, and type 3 from the reconnect action or a lost session.
	 * The connection screen is always asked for a progress bar and a failure page, the last
	 * connected device is passed when one is known, and request code 1002 is matched in
	 * onActivityResult.
	 */
	private void doReconnect(int reqType) {

		Bundle extras = new Bundle();
		extras.putInt("request_type", reqType);

		extras.putBoolean("reconnect_progress_bar", true);
		extras.putBoolean("request_goto_fail", true);

		mBtMacAddress = GlobalSettings.getLastConnectedDevice();
		Log.d(TAG, "connect with bt mac:" + mBtMacAddress);
		if (mBtMacAddress != null) {
			extras.putString("bt_device", mBtMacAddress);
		}

		Intent intent = Intents.getConnectionIntent(this, extras);
		startActivityForResult(intent, 1002);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
		// Finishes only when reconnect request 1002 was cancelled and the session is still absent
		// or disconnected; a cancelled result while connected keeps the portal open.
		if ((mClientSession == null || !mClientSession.isConnected())
				&& requestCode == 1002
				&& resultCode == RESULT_CANCELED) {
			Log.w(TAG, "Re-connect fail, go to device list");
			finish();
		}
	}

	/**
	 * Opens the device list flagged as coming from the controller and finishes the portal, so back
	 * does not return to it.
	 */
	private void gotoDeviceList() {
		Bundle extras = new Bundle();

		Intent intent = Intents.getDeviceListIntent(this);
		extras.putBoolean("keymouse_to_devicelist", true);
		intent.putExtras(extras);

		startActivity(intent);
		finish();
	}

	private void closeBTSocket() {
    	try {
			if (mBluetoothService != null) {
				Log.d(TAG, "mBluetoothService status:" + mBluetoothService.getConnectStatus());
				// setStop is sent only when the service reports a connected state; every other
				// state is left alone, and a RemoteException is only printed.
				if ((mBluetoothService.getConnectStatus() == BluetoothManagerService.STATE_CONNECTED)) {
					mBluetoothService.setStop();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    /**
     * Runs from initUI and onResume, so installing or removing a companion app while away changes
     * its icon on return.
     */
    private void updateABAppIcon() {
    	ImageView imageViewAbPhoto = (ImageView)findViewById(R.id.imageview_photo);
    	ImageView imageViewAbMusic = (ImageView)findViewById(R.id.imageview_music);
    	if(isABAppInstalled("com.galdador.c5photo")) {
    		imageViewAbPhoto.setImageResource(R.drawable.portal_ab_photo_icon);
    	} else {
    		imageViewAbPhoto.setImageResource(R.drawable.ic_launcher_abphoto_uninstall);
    	}
    	if(isABAppInstalled("com.galdador.c5music")) {
    		imageViewAbMusic.setImageResource(R.drawable.portal_ab_music_icon);
    	} else {
    		imageViewAbMusic.setImageResource(R.drawable.ic_launcher_abmusic_uninstall);
    	}
    }

	@Override
	public void OnSessionConnected(int instance) {
	}

	@Override
	public void OnSessionDisconnected(int instance) {
		Log.i(TAG, "OnSessionDisconnected() client instance:" + instance);
		// Callbacks for any other instance id are ignored, so only the current session triggers
		// teardown; the listener is removed first so no further callbacks arrive during the
		// reconnect.
		if (mClientSession.getInstance() == instance) {

			// Remove SessionStateListener
			mClientSession
					.removeSessionStateListener(ClientSession.PORTAL_LISTENER_ID);

			// Close bluetooth socket
	    	closeBTSocket();

	    	// Re-connect
	    	doReconnect(3);
		}
	}

	@Override
	public void OnSessionConnectTimeout(int instance) {
	}

	@Override
	public void OnSessionConnectFailure(int instance) {
	}

	@Override
	public void OnSessionError(int instance) {
		Log.i(TAG, "OnSessionError() client instance:" + instance);
		// Handled like a disconnect: unregister, close the socket, then reconnect with request
		// type 3.
		if (mClientSession.getInstance() == instance) {

			// Remove SessionStateListener
			mClientSession
				.removeSessionStateListener(ClientSession.PORTAL_LISTENER_ID);

			// Close bluetooth socket
	    	closeBTSocket();

	    	// Re-connect
	    	doReconnect(3);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The popup is closed before the chosen action, which may open a dialog or finish the
		// activity.
		if ((mOptionPopupWindow != null) && mOptionPopupWindow.isShowing()) {
			mOptionPopupWindow.dismiss();
		}

		switch (position) {
		case ITEM_DISCONNECT:
			showDisConnectDlg();
			break;
		case ITEM_DEVICE_LIST:
			gotoDeviceList();
			break;
		case ITEM_SETTINGS:
			startSettingsActivity();
			// The portal finishes after starting settings, so back from settings does not return
			// here.
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uses the saved device model name, or the default device string when it is empty, and formats
	 * it into each tile's message; e.g. name "X" and format "Control %s" give "Control X".
	 */
	private void setControlItemMessage() {
		String strmessage = "";
		String strDeviceName = "";
		String strControlItemMessage = "";
		strDeviceName = BluetoothPairDataManager.getDeviceModelName(GlobalApp.mAppContext);
		if(strDeviceName.length() <= 0){
			strDeviceName = getResources().getString(R.string.portal_default_device);
		}
		strmessage = getResources().getString(R.string.portal_smart_contral_comment);
		strControlItemMessage = String.format(strmessage, strDeviceName);
		mSmartControlMessage.setText(strControlItemMessage);
		
		strmessage = getResources().getString(R.string.ab_video_comment);
		strControlItemMessage = String.format(strmessage, strDeviceName);
		
		strmessage = getResources().getString(R.string.ab_photo_comment);
		strControlItemMessage = String.format(strmessage, strDeviceName);
		mABPhotoMessage.setText(strControlItemMessage);
		
		strmessage = getResources().getString(R.string.ab_music_comment);
		strControlItemMessage = String.format(strmessage, strDeviceName);
		mABMusicMessage.setText(strControlItemMessage);
	}
}
