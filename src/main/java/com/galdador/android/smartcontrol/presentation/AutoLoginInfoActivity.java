/*
 * Collects an account name and password for auto-login to one paired Bluetooth device, identified
 * by an address passed in the intent extras. onCreate sets the layout and action bar, wires the
 * fields and buttons in initUI, and only then reads the address in handleIntent. onResume looks up
 * the saved auto-login record for that address and prefills only the account field. Two text
 * watchers keep Save enabled only while both fields are non-empty. Save stores both values under
 * the address and closes the screen; Skip closes it without storing anything.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.bluetooth.AutoLoginInfo;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;

public class AutoLoginInfoActivity extends Activity {
	private static final String TAG = "AutoLoginInfoActivity";
	private Button mBtnSkip;
	private Button mBtnSave;
	private EditText mAccount;
	private EditText mPassword;
	/**
	 * This is the key for reading and saving the auto-login record. It is set in handleIntent
	 * before the first onResume uses it, and is null if the extra is missing.
	 */
	private String mBTMacAddress;

	/**
	 * Reloaded on every resume, so it reflects the latest stored record.
	 */
	private AutoLoginInfo mAutoLoginInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "==== onCreate() ====");

		setContentView(R.layout.auto_login_info);
		initActionBar();
		initUI();
		handleIntent();
	}

	private void initActionBar() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated action bar gets no listeners here, so none of its views react to taps from
		// this activity.
		RelativeLayout actionBarLayout = (RelativeLayout) inflater.inflate(
				R.layout.actionbar_setting, null);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
	}

	private void initUI() {
		mAccount = (EditText) findViewById(R.id.account_info);
		mPassword = (EditText) findViewById(R.id.password_info);
		mBtnSave = (Button) findViewById(R.id.btn_save);
		mBtnSkip = (Button) findViewById(R.id.btn_skip);

		// Set add text changed listener
		mAccount.addTextChangedListener(accountTextWatcher);
		mPassword.addTextChangedListener(passwordTextWatcher);

		mBtnSave.setOnClickListener(mBtnClickListener);
		// Save starts disabled because both fields start empty and the watchers run only when text
		// changes.
		mBtnSave.setEnabled(false);

		mBtnSkip.setOnClickListener(mBtnClickListener);

	}

	private void handleIntent() {
		// The caller must supply extras, since getExtras() is dereferenced directly.
		mBTMacAddress = getIntent().getExtras().getString(
				"auto_login_bt_address", null);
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
	
		mAutoLoginInfo = BluetoothPairDataManager.getAutoLoginInfo(
				GlobalApp.mAppContext, mBTMacAddress);
		// When nothing is stored for the address, the record is null and the field keeps its
		// current text. The password is never prefilled, so the user always has to type it again.
		if (mAutoLoginInfo != null) {
			// This runs on every resume, so any unsaved account edit is replaced by the stored
			// account. setText also fires accountTextWatcher; with an empty password, Save stays
			// disabled.
			mAccount.setText(mAutoLoginInfo.getAutoLoginAccount());
		}
		Log.d(TAG, "==== onResume() ====");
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
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_skip:
				Log.i(TAG, "aaa mBtnClickListener Skip");
				AutoLoginInfoActivity.this.finish();
				break;

			case R.id.btn_save:
				Log.i(TAG, "aaa mBtnClickListener Save");
				String account = mAccount.getText().toString();
				String pw = mPassword.getText().toString();
				// Both values are stored exactly as typed, without trimming. Neither is empty here
				// because Save is enabled only when both fields have text.
				BluetoothPairDataManager.saveAutoLoginAccount(
						GlobalApp.mAppContext, mBTMacAddress,
						account, pw);
				AutoLoginInfoActivity.this.finish();
			 break;
			default:
			 break;
			}
		}
	};

	private TextWatcher accountTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {

			// Example: account "a" and empty password disables Save; account "a" and password "b"
			// enables it. The password watcher below applies the same rule from the other side.
			if (s.length() == 0 || mPassword.getText().length() == 0) {
				mBtnSave.setEnabled(false);
			} else {
				mBtnSave.setEnabled(true);
			}
		}
	};

	private TextWatcher passwordTextWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {

			// Mirrors the account watcher, so the button state is right whichever field was edited
			// last.
			if (s.length() == 0 || mAccount.getText().length() == 0) {
				mBtnSave.setEnabled(false);
			} else {
				mBtnSave.setEnabled(true);
			}
		}
	};
}
