/*
 * Shows a prompt to apply a theme now or later, then hands control to the portal screen. onCreate
 * reads the Bluetooth device address from the launching intent's extras and builds the screen
 * through initUI. onConfigurationChanged calls initUI again so the layout and custom action bar
 * are rebuilt after a configuration change. Both buttons and the back key start the portal intent
 * with the device address plus the whole original extras bundle, then finish this activity. Only
 * the apply button first sets the Hello Kitty theme in the in-memory global and in the stored pair
 * data.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.utils.ThemeUtils;

public class ApplyThemeActivity extends Activity {
	private static final String TAG = "ThemeConfirmActivity";

	private ImageView mMenuBack;
	/**
	 * Stays null when the extras carry no "bt_device" entry; it is forwarded to the portal on
	 * every exit path.
	 */
	private String mDeviceBtAddress = null;
	private Context mContext;
	/**
	 * Kept so each exit path can copy every original extra onto the portal intent, not just the
	 * device address.
	 */
	private Bundle mIntentBundle = null;
	private TextView mActionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "==== onCreate() ====");
		mContext = getApplicationContext();

		// The launching intent must carry extras, because the next line reads from this bundle
		// without a null check.
		mIntentBundle = getIntent().getExtras();
		mDeviceBtAddress = mIntentBundle.getString("bt_device", null);

		initUI();
	}

	private void initActionBar() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout actionBarLayout = (RelativeLayout) inflater.inflate(
				R.layout.actionbar_apply_theme, null);
		mMenuBack = (ImageView) actionBarLayout.findViewById(R.id.menu_back);
		// The action bar's back arrow is hidden, so the screen is left only through the two
		// buttons or the back key.
		mMenuBack.setVisibility(android.view.View.GONE);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "==== onConfigurationChanged() ====");
		// setContentView replaces the whole view hierarchy, so the button listeners and the action
		// bar must be attached again; initUI does both.
		initUI();
	}

	/**
	 * init the UI
	 */
	private void initUI() {
		setContentView(R.layout.apply_theme);

		findViewById(R.id.btn_later).setOnClickListener(mBtnClickListener);
		findViewById(R.id.btn_apply).setOnClickListener(mBtnClickListener);

		initActionBar();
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
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "==== onResume() ====");
	}

	@Override
	public void onBackPressed() {
		Intent intent = Intents.getPortalIntent(GlobalApp.mAppContext);
		intent.putExtra("bt_device", mDeviceBtAddress);
		// Copying the original bundle after putExtra overwrites "bt_device" with the bundle's own
		// value. Here that is the same value, since mDeviceBtAddress was read from this bundle.
		intent.putExtras(mIntentBundle);
		startActivity(intent);
		this.finish();

		super.onBackPressed();
	}

	/**
	 * One listener serves both buttons. The apply case has no break, so it runs the later case's
	 * navigation as well.
	 */
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_apply:
				// The in-memory theme and the stored choice are both set to Hello Kitty before
				// falling through.
				GlobalApp.mAppTheme = ThemeUtils.VALUE_THEME_HELLO_KITTY;
				// GlobalApp.mAppTheme is static, so screens started later in the same process see
				// the new theme value.
				BluetoothPairDataManager.saveApplyTheme(
						GlobalApp.mAppContext,
						ThemeUtils.VALUE_THEME_HELLO_KITTY);
				// apply also continues to the portal
			case R.id.btn_later:
				// This is the exit shared by both buttons. The portal is started before finish()
				// so the user lands there instead of on the previous activity.
				Intent intent = Intents
						.getPortalIntent(GlobalApp.mAppContext);
				intent.putExtra("bt_device", mDeviceBtAddress);
				intent.putExtras(mIntentBundle);
				startActivity(intent);
				finish();
				break;
			}
		}
	};
}
