/*
 * Shows the tutorial layout under the tutorial theme, inflates it again after a configuration
 * change, and finishes when closeTutorial is called.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.utils.ThemeUtils;

public class TutorialActivity extends Activity {
	private static final String TAG = "TutorialActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "==== onCreate() ====");
		
		ThemeUtils.onActivityTutorialTheme(this);
		setContentView(R.layout.tutorial);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.tutorial);
	}
	
	/**
	 * The single View parameter matches the signature needed by an android:onClick handler.
	 */
	public void closeTutorial(View v) {
		finish();
	}
}
