/*
 * Shows a screen with one button that installs a bundled drawable as the system wallpaper, under a
 * custom action bar with a back arrow and a title. onCreate sets the layout, wires the button,
 * then builds the action bar. The button and the back arrow share one click listener, and a click
 * on either closes the activity. The other lifecycle overrides only log and call through to the
 * superclass.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.ActionBar;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.android.smartcontrol.R;

import java.io.IOException;

public class WallpaperActivity extends Activity {
	private static final String TAG = "WallpaperActivity";
	private Context mContext;

	private TextView mWallpaperText;
	private ImageView mMenuBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "==== onCreate() ====");

		setContentView(R.layout.wallpaper);

		initUI();
		initActionBar();
	}

	/**
	 * Inflates the bar layout with no parent view. The back arrow gets the shared listener, and
	 * the bar's title text is replaced with the set-wallpaper string.
	 */
	private void initActionBar() {
		RelativeLayout v = (RelativeLayout) ((LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.actionbar_setting, null);

		mMenuBack = (ImageView) v.findViewById(R.id.menu_back);
		mMenuBack.setOnClickListener(mBtnClickListener);

		mWallpaperText = (TextView) v.findViewById(R.id.menu_settings_title);
		mWallpaperText.setText(R.string.setings_set_wallpaper);

		ActionBar bar = getActionBar();
		// The home icon and the default title are turned off, so the inflated custom view is the
		// only thing the bar shows.
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(v);
	}

	/**
	 * Looks the button up in the content view, so this must run after setContentView.
	 */
	private void initUI() {

		(findViewById(R.id.set_wallpaper))
				.setOnClickListener(mBtnClickListener);
	}

	// =========================================================================
	// Widget methods
	// =========================================================================
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.set_wallpaper: {
				WallpaperManager mWallpaperManager = WallpaperManager
						.getInstance(WallpaperActivity.this
								.getApplicationContext());
				// If setResource throws IOException, the trace is printed and control still
				// reaches finish(), so the screen closes whether or not the wallpaper was set.
				try {
					mWallpaperManager.setResource(R.drawable.hellokitty_wallpaper);
				} catch (IOException e) {
					e.printStackTrace();
				}
				finish();
				break;
			}
			case R.id.menu_back:
				finish();
				break;
			default:
				break;
			}
		}
	};

	protected void onStart() {
		super.onStart();
		Log.d(TAG, "==== onStart() ====");
	}

	protected void onStop() {
		super.onStop();
		Log.d(TAG, "==== onStop() ====");
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "==== onDestroy() ====");
	}

	protected void onResume() {
		super.onResume();
		Log.d(TAG, "==== onResume() ====");
	}
}
