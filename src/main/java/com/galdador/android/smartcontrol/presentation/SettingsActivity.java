/*
 * Runs the settings screen for a connected remote device: a Wi-Fi hotspot switch, optional theme
 * and wallpaper rows, a privacy link and the app version. Toggling the switch disables it, arms a
 * 15-second timeout and sends an open or close request through the Bluetooth manager service. Any
 * change in the hotspot shared preferences is taken as the answer: the listener cancels the
 * timeout, reloads the stored status and re-enables the switch. If nothing changes in time, the
 * Timer thread posts to mMessageHandler, which restores the stored state on the main thread.
 * Leaving by the back icon or back key opens the connection screen.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.GlobalSettings;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothManagerService;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.bluetooth.BluetoothParse;
import com.galdador.android.smartcontrol.bluetooth.IBluetoothManagerService;
import com.galdador.android.smartcontrol.bluetooth.RemoteHotspotInfo;
import com.galdador.android.smartcontrol.utils.ThemeUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends Activity {

	private final static String TAG = "SettingsActivity";
	/**
	 * What code of the message the Timer thread posts when no answer arrives in time.
	 */
	private static final int MESSAGE_BT_RESPONSE_TIMEOUT = 101;
	/**
	 * Seconds; startTimer multiplies by 1000L, so 15 becomes a 15000 ms delay.
	 */
	private static final int RESPONSE_TIMEOUT_SECONDS = 15;

	/**
	 * Null whenever no timeout is armed; startTimer replaces it and cancelTimer clears it.
	 */
	private Timer mBTconnectTimer = null;
	private Switch mWifiHotspot;
	private RelativeLayout mLayoutWifiHotspot;
	private IBluetoothManagerService mBluetoothService;
	private SharedPreferences mHotspotPref;
	private RemoteHotspotInfo mHotspotInfo;
	/**
	 * Last status read from the stored hotspot info; only getHotspotStatus writes it.
	 */
	private int mWifiHotspotStatus = 0;
	/**
	 * Shared by the listeners: set to the requested state on a toggle, then overwritten by
	 * getHotspotStatus with the stored state.
	 */
	private boolean mIsCurrentSwitchOn;
	/**
	 * Rebuilt on each getHotspotStatus call from the base label, with the hotspot name appended
	 * when the hotspot is on.
	 */
	private String mStringHotspotName;
	private LinearLayout mChangeThemeItem;
	private LinearLayout mSetWallpaperItem;
	private ImageView mMenuBack;

	private TextView mTextViewHotspotName;
	private TextView mThemeName;
	private String[] mThemeNameArray ;

	/**
	 * Theme and wallpaper clicks only arrive when initUI wired those rows; the privacy row and
	 * back icon are always wired.
	 */
	private View.OnClickListener mClickLister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_back: {
				// The back icon leaves through the connection screen rather than a plain finish.
				doConnect();
			} break;
			case R.id.theme_item: {
				Intent themeIntent = Intents.getThemeChangeIntent(GlobalApp.mAppContext);
				startActivity(themeIntent);
				// Choosing a theme closes settings, while the wallpaper screen returns here
				// through onResume.
				finish();
			} break;
			case R.id.settings_wallpaper: {
				Intent wallpaperIntent = Intents.getWallpaperIntent(GlobalApp.mAppContext);
				startActivity(wallpaperIntent);
			} break;
			case R.id.settings_privacy: {
				// Opens the privacy page in whichever app handles a VIEW intent for that URI.
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://privacy.example/content/privacy"));
				startActivity(browserIntent);
			} break;
			default:
			break;
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.switch_wifi_hotspot: {
					// Keeps the requested state until the answer or the timeout reloads the stored
					// one. The switch stays disabled until the preference listener or the
					// timeout re-enables it, so only one request is pending at a time.
					mIsCurrentSwitchOn = isChecked;
					mWifiHotspot.setEnabled(false);
					startTimer();
					// When the service is missing or not connected, no request is sent and only
					// the service reference is refreshed, so the timeout is what restores the
					// switch.
					setHotspotStatus(isChecked);

				} break;
				default:
				break;
			}
		}
	};

	/**
	 * Held in a field because SharedPreferences keeps registered listeners only weakly. Any key
	 * change ends the pending request, whatever the key.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Log.d(TAG, "==== OnSharedPreferenceChangeListener() ====");
			// Re-enabled before the reload so the user can toggle again once an answer has
			// arrived.
			mWifiHotspot.setEnabled(true);
			cancelTimer();
			getHotspotStatus();
			// Detached so this programmatic setChecked does not fire onCheckedChanged and send
			// another request.
			mWifiHotspot.setOnCheckedChangeListener(null);
			mWifiHotspot.setChecked(mIsCurrentSwitchOn);
			mWifiHotspot.setOnCheckedChangeListener(mOnCheckedChangeListener);
		}
	};

	private void initActionBar() {
		// Inflated with no parent, since the action bar becomes its host through setCustomView.
		LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout abView = (RelativeLayout) mInflater.inflate(R.layout.actionbar_setting, null);
		mMenuBack = (ImageView) abView.findViewById(R.id.menu_back);
		mMenuBack.setOnClickListener(mClickLister);
	    ActionBar actionBar = this.getActionBar();
	    // Hides the home icon and title so only the custom view shows.
	    actionBar.setDisplayShowHomeEnabled(false);
	    actionBar.setDisplayShowTitleEnabled(false);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setCustomView(abView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "==== onCreate() ====");
		// The theme is applied before setContentView so the layout inflates with it.
		ThemeUtils.onActivitySetAppTheme(this);
		setContentView(R.layout.settings);
		initUI();
		initActionBar();
	}

	private void initUI() {
		mLayoutWifiHotspot = (RelativeLayout) findViewById(R.id.revo_wifi_hotspot_layout);
		mTextViewHotspotName = (TextView) findViewById(R.id.hotspot_name);
		mWifiHotspot = (Switch) findViewById(R.id.switch_wifi_hotspot);
		mWifiHotspot.setEnabled(true);
		ThemeUtils.setSettingsWifiHotspotRes(mWifiHotspot);
		mChangeThemeItem = (LinearLayout) findViewById(R.id.theme_item);
		mSetWallpaperItem = (LinearLayout) findViewById(R.id.wallpaper_item);
		
		// The theme and wallpaper rows need more than one supported theme and a matching device
		// type; with a null list or one entry both rows are hidden.
		List<Integer> supportThemeCount = BluetoothPairDataManager.getSupportThemeData(GlobalApp.mAppContext);
		if (supportThemeCount != null && supportThemeCount.size() > 1 && GlobalApp.mDeviceType == ThemeUtils.DEVICE_REVO_ONE) {
			findViewById(R.id.settings_wallpaper).setOnClickListener(mClickLister);
			findViewById(R.id.theme_item).setOnClickListener(mClickLister);
			ThemeUtils.setPressedItemTransparentBgRes(findViewById(R.id.theme_item));
			ThemeUtils.setPressedItemTransparentBgRes(findViewById(R.id.settings_wallpaper));

			mThemeName = (TextView) findViewById(R.id.theme_name);
			mThemeNameArray = getResources().getStringArray(R.array.theme_name_array);
			// GlobalApp.mAppTheme is used as an index and must lie within the theme name array.
			mThemeName.setText(mThemeNameArray[GlobalApp.mAppTheme]);
		} else {
			mChangeThemeItem.setVisibility(View.GONE);
			mSetWallpaperItem.setVisibility(View.GONE);
		}

		// May be null here; getHotspotStatus and setHotspotStatus fetch it again when they find it
		// null.
		mBluetoothService = GlobalApp.getBluetoothManagerService();
		mHotspotPref = BluetoothPairDataManager.getRevoHotspotPref(GlobalApp.mAppContext);
		// Registered here and unregistered in onDestroy.
		mHotspotPref.registerOnSharedPreferenceChangeListener(mPrefListener);
		// State is loaded and set before the listener is attached, so the initial setChecked sends
		// no request.
		getHotspotStatus();
		mWifiHotspot.setChecked(mIsCurrentSwitchOn);
		mWifiHotspot.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		findViewById(R.id.settings_privacy).setOnClickListener(mClickLister);
		ThemeUtils.setPressedItemTransparentBgRes(findViewById(R.id.settings_privacy));

		try {
			// On NameNotFoundException the version text keeps whatever the layout holds.
			String app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView)findViewById(R.id.settings_vetsion_name)).setText(app_ver);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Arms a one-shot 15000 ms timeout on a new Timer thread, in place of any armed before.
	 */
	public void startTimer() {
		// Cancelling first keeps one Timer thread and at most one pending timeout.
		cancelTimer();
		mBTconnectTimer = new Timer();
		mBTconnectTimer.schedule(new BTConnectFailTask(), RESPONSE_TIMEOUT_SECONDS * 1000L);
		Log.i(TAG, "start response timeout...");
	}

	/**
	 * Does nothing when no timeout is armed. Otherwise cancel stops the Timer thread and its
	 * scheduled task, and purge drops cancelled tasks.
	 */
	public void cancelTimer() {
		if (mBTconnectTimer != null) {
			Log.i(TAG, "cancel response timeout...");
			mBTconnectTimer.cancel();
			mBTconnectTimer.purge();
			mBTconnectTimer = null;
		}
	}

	/**
	 * run executes on the Timer's background thread, so it only posts a message and leaves view
	 * work to the main-thread handler.
	 */
	private class BTConnectFailTask extends TimerTask {
		public void run() {
			Log.d(TAG, "BTConnectFailTask response timeout.");
			// Message.obtain takes a message from the shared pool rather than allocating one.
			Message responseInfo = Message.obtain();
			responseInfo.what = MESSAGE_BT_RESPONSE_TIMEOUT;
			mMessageHandler.sendMessage(responseInfo);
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
		Log.d(TAG, "==== onStop() ====");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "==== onDestroy() ====");
		if (mHotspotPref != null) {
			mHotspotPref.unregisterOnSharedPreferenceChangeListener(mPrefListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "==== onResume() ====");
		// A disconnected session closes settings on every resume.
		if(GlobalApp.getClientSession().isConnected() == false) {
			finish();
		} else {
			// Refreshes from the stored status with the listener detached; a still-armed timeout
			// stays armed and reloads the state again when it fires.
			mWifiHotspot.setOnCheckedChangeListener(null);
			getHotspotStatus();
			mWifiHotspot.setChecked(mIsCurrentSwitchOn);
			mWifiHotspot.setOnCheckedChangeListener(mOnCheckedChangeListener);
			mWifiHotspot.setEnabled(true);
		}
	}

	/**
	 * Sends the open request for true and the close request for false, but only while the service
	 * reports STATE_CONNECTED.
	 */
	private void setHotspotStatus(boolean status) {
		try {
			if (mBluetoothService != null && mBluetoothService.getConnectStatus() == BluetoothManagerService.STATE_CONNECTED) {
				if(status) {
					mBluetoothService.setRequirementInfo(BluetoothParse.getHotspotOpenReqInfo());
				} else {
					mBluetoothService.setRequirementInfo(BluetoothParse.getHotspotCloseReqInfo());
				}
			} else {
				Log.d(TAG, "setHotspotStatus BluetoothService = null, reBind");
				mBluetoothService = GlobalApp.getBluetoothManagerService();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the switch state to off and the label to its base text first, so any path that finds
	 * no data leaves the switch off. Without a connected device address the row's visibility is
	 * left unchanged. Returns true only when the hotspot row is made visible.
	 */
	private boolean getHotspotStatus() {
		boolean isSupport = false;
		mIsCurrentSwitchOn = false;
		String btDevAddress = null;
		mStringHotspotName = getResources().getString(R.string.settings_hotspot_content);

		try {
			if (mBluetoothService != null) {
				// A RemoteException leaves the address null, which skips all view updates.
				btDevAddress = mBluetoothService.getConnectedBluetoothDevAddress();
			} else {
				Log.d(TAG, "getHotspotStatus BluetoothService = null, rebind");
				mBluetoothService = GlobalApp.getBluetoothManagerService();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (btDevAddress != null) {
			mHotspotInfo = BluetoothPairDataManager.getRevoHotspotStatus(GlobalApp.mAppContext, btDevAddress);
			// These two device types always hide the hotspot row without reading its status.
			if (GlobalApp.mDeviceType == ThemeUtils.DEVICE_BATMAN || GlobalApp.mDeviceType == ThemeUtils.DEVICE_SUPERMAN) {
				mLayoutWifiHotspot.setVisibility(View.GONE);
			} else {
				if (mHotspotInfo != null) {
					mWifiHotspotStatus = mHotspotInfo.getStatus();
					Log.i(TAG, "aaa mWifiHotspotStatus = " + mWifiHotspotStatus);
					// -1 means the remote device does not offer a hotspot
					if (mWifiHotspotStatus != RemoteHotspotInfo.REVO_STATUS_NOT_SUPPORT) {
						mLayoutWifiHotspot.setVisibility(View.VISIBLE);
						isSupport = true;
						// Example: status on with name "Home" gives the base label followed by
						// "Home" and a checked switch; a status that is neither on, off nor
						// unsupported shows the row with the switch off.
						if (mHotspotInfo.getStatus() == RemoteHotspotInfo.REVO_STATUS_ON) {
							mIsCurrentSwitchOn = true;
							mStringHotspotName = mStringHotspotName + mHotspotInfo.getName();
						} else if(mHotspotInfo.getStatus() == RemoteHotspotInfo.REVO_STATUS_OFF) {
							mIsCurrentSwitchOn = false;
						}
						mTextViewHotspotName.setText(mStringHotspotName);
					} else {
						mLayoutWifiHotspot.setVisibility(View.GONE);
					}
				}
			}
		}

		return isSupport;
	}

	/**
	 * Created during activity construction, so it is bound to the main thread's Looper and may
	 * touch views.
	 */
	private final Handler mMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_BT_RESPONSE_TIMEOUT: {
				// No answer in time: put the switch back to the stored state
				cancelTimer();
				// Detached so restoring the old state sends no new request.
				mWifiHotspot.setOnCheckedChangeListener(null);
				mWifiHotspot.setEnabled(true);
				// The stored status is unchanged without an answer, so reloading it gives the
				// state before the toggle, also after onResume has reloaded mIsCurrentSwitchOn.
				getHotspotStatus();
				mWifiHotspot.setChecked(mIsCurrentSwitchOn);
				mWifiHotspot.setOnCheckedChangeListener(mOnCheckedChangeListener);
			} break;
			default:
			break;
			}
		}
	};

	/**
	 * Bundles the last connected device address with request type 2 and a failure count of 0 for
	 * the connection screen, then closes settings.
	 */
	private void doConnect() {
		String lastConnectBTAddress = GlobalSettings.getLastConnectedDevice();
		Bundle requestBundle = new Bundle();
		requestBundle.putInt("request_type", 2);
		requestBundle.putString("bt_device", lastConnectBTAddress);
		requestBundle.putBoolean("reconnect_progress_bar", true);
		requestBundle.putBoolean("request_goto_ok", true);
		requestBundle.putBoolean("request_goto_fail", true);
		requestBundle.putInt("bt_connect_fail_count", 0);
		Intent ap = Intents.getConnectionIntent(this, requestBundle);
		startActivity(ap);
		finish();
	}

	@Override
	public void onBackPressed() {
		// doConnect has already called finish before the default back handling runs.
		doConnect();
		super.onBackPressed();
	}
}
