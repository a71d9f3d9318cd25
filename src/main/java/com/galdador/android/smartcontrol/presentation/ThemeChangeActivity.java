/*
 * Lets the user choose between the normal and Hello Kitty themes and apply that choice across the
 * app. The pending choice is kept in mThemeType. It starts as GlobalApp.mAppTheme and changes when
 * either of two layouts is tapped, which also toggles which layout is shown as selected. Apply
 * copies the choice into GlobalApp.mAppTheme and saves it through BluetoothPairDataManager, then
 * opens the settings screen. The back icon and the system back key open the settings screen
 * without applying anything.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.utils.ThemeUtils;

public class ThemeChangeActivity extends Activity {

	private static final String TAG = "ThemeChangeActivity";
	private Context mContext;
	private ImageView mMenuBack;
	private TextView mApply;
	private LinearLayout mNormalLinearLayout;
	private LinearLayout mHelloKittyLinearLayout;
	/**
	 * Pending theme choice; it reaches GlobalApp.mAppTheme only when apply is pressed, so leaving
	 * by back discards it.
	 */
	private int mThemeType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView so the inflated layout is styled with the saved theme.
		ThemeUtils.onActivitySetAppTheme(this);
		Log.d(TAG,"==== onCreate() ====");
		setContentView(R.layout.theme_change);

		initUI();
		initActionBar();
	}

	private void initActionBar() {
		LayoutInflater environmentFoot = (LayoutInflater) this.getApplicationContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent because setCustomView below attaches it to the action bar.
		RelativeLayout inflate = (RelativeLayout) environmentFoot.inflate(
			R.layout.actionbar_theme_change, null);

		mMenuBack = (ImageView) inflate.findViewById(R.id.menu_back);
		mMenuBack.setOnClickListener(mClickLister);
		mApply = (TextView) inflate.findViewById(R.id.menu_apply);
		mApply.setOnClickListener(mClickLister);
		ThemeUtils.setPressedItemTransparentBgRes(mApply);
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(inflate);

	}

	private View.OnClickListener mClickLister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Built once per click and shared by the back and apply branches.
			final Intent mMainIntent = Intents.getSettingsIntent(GlobalApp.mAppContext);
			switch (v.getId()) {
				case R.id.menu_back:
					ThemeChangeActivity.this.startActivity(mMainIntent);
					ThemeChangeActivity.this.finish();
					break;
				case R.id.menu_apply:
					// An unchanged theme skips both the global update and the save; e.g. with
					// theme 0 active and 0 still chosen, only the navigation runs.
					if (mThemeType != GlobalApp.mAppTheme) {
						GlobalApp.mAppTheme = mThemeType;
						BluetoothPairDataManager.saveApplyTheme(GlobalApp.mAppContext, mThemeType);

					}
					ThemeChangeActivity.this.startActivity(mMainIntent);
					ThemeChangeActivity.this.finish();
					break;

				default:
					break;
			}
		}
	};

	// Theme types: 0 = normal, 1 = Hello Kitty
	private void initUI() {
		// Seeding from the current theme means pressing apply without tapping anything keeps the
		// theme as it is.
		mThemeType = GlobalApp.mAppTheme;
		mNormalLinearLayout = (LinearLayout)this.findViewById(R.id.normal);
		mHelloKittyLinearLayout = (LinearLayout)this.findViewById(R.id.hello_kitty);
		mNormalLinearLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.i(TAG, "aaa normal OnClickListener");
				mThemeType = ThemeUtils.VALUE_THEME_NORMAL;
				mNormalLinearLayout.setSelected(true);
				mHelloKittyLinearLayout.setSelected(false);
			}
		});
		mHelloKittyLinearLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.i(TAG, "aaa helloKittyGallery OnClickListener");
				mThemeType = ThemeUtils.VALUE_THEME_HELLO_KITTY;
				mNormalLinearLayout.setSelected(false);
				mHelloKittyLinearLayout.setSelected(true);
			}

		});

		// Mirrors the current theme in the selection state; a value matching neither constant
		// leaves both layouts unselected, while mThemeType still holds that value.
		switch (GlobalApp.mAppTheme) {
			case ThemeUtils.VALUE_THEME_NORMAL:
				mNormalLinearLayout.setSelected(true);
				mHelloKittyLinearLayout.setSelected(false);
				break;
			case ThemeUtils.VALUE_THEME_HELLO_KITTY:
				mNormalLinearLayout.setSelected(false);
				mHelloKittyLinearLayout.setSelected(true);
				break;
			default:
				break;
		}


	}
	protected void onStart() {
		super.onStart();
		Log.d(TAG,"==== onStart() ====");
	}

	protected void onStop() {
		super.onStop();
		Log.d(TAG,"==== onStop() ====");
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"==== onDestroy() ====");
	}

	protected void onResume() {
		super.onResume();
		Log.d(TAG,"==== onResume() ====");
	}

	@Override
	public void onBackPressed() {
		// Opens the settings screen before the default back handling runs, matching what the back
		// icon does.
		final Intent mMainIntent = Intents.getSettingsIntent(GlobalApp.mAppContext);
        this.startActivity(mMainIntent);
		super.onBackPressed();

	}

}
