/*
 * Collects a four-digit PIN from on-screen number buttons so the app can pair with a Bluetooth
 * device, then passes it to a connection activity. Digits build up in mPinCode. The number, delete
 * and clear listeners edit that string and update the four pin boxes, and the fourth digit
 * triggers doPair. doPair reads the device address from the shared Bluetooth service and starts
 * the connection activity for a result. The service listener is added in onResume and removed in
 * onDestroy, and its callbacks go through mHandler, where a lost link opens the device list and a
 * close response stops the service and finishes.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothParse;
import com.galdador.android.smartcontrol.bluetooth.IBluetoothManagerListener;
import com.galdador.android.smartcontrol.bluetooth.IBluetoothManagerService;
import com.galdador.android.smartcontrol.utils.FontManager;
import com.galdador.android.smartcontrol.utils.ThemeUtils;

public class PinCodeActivity extends Activity {

	private static final String TAG = "PinCodeActivity";

	/**
	 * Sizes mPinBoxArray and sets the length at which mPinCode is sent to doPair.
	 */
	private static final int PIN_LENGTH = 4;

	/**
	 * Values for Message.what that the Bluetooth listener posts to mHandler.
	 */
	private static final int MESSAGE_BT_CONNECT_LOST = 101;
	private static final int MESSAGE_BT_RESPONSE_INFO = 102;

	private Typeface mPinButtonTypeFace;
	/**
	 * Digits entered so far, from 0 to PIN_LENGTH characters; character i is shown in
	 * mPinBoxArray[i].
	 */
	private String mPinCode;
	/**
	 * Taken from the "model_name" extra and formatted into the title in initUI and
	 * onConfigurationChanged.
	 */
	private String mModelName;
	private TextView mTitleText;
	private TextView[] mPinBoxArray;
	private Button mButton0;
	private Button mButton1;
	private Button mButton2;
	private Button mButton3;
	private Button mButton4;	
	private Button mButton5;
	private Button mButton6;
	private Button mButton7;
	private Button mButton8;	
	private Button mButton9;
	private Button mButtonClear;
	private ImageButton mButtonDelete;
	private ImageView mImageCopyright;
	private ImageView mActionBarBack;
	private IBluetoothManagerService mBluetoothService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null; onResume then finishes the activity instead of adding the listener.
		mBluetoothService = GlobalApp.getBluetoothManagerService();

		// set pin button typeface and theme
		mPinButtonTypeFace = Typeface.createFromFile(FontManager.TYPE_ROBOTO_LIGHT_PATH);
		ThemeUtils.onActivityPinCodeTheme(this);
		
		setContentView(R.layout.pincode_entry_view);
		
		Bundle bundle = getIntent().getExtras();
		mModelName = bundle.getString("model_name");
		// initUI must run before loadUI, because it allocates mPinBoxArray, which loadUI fills.
		initUI();
		loadUI();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
        // Re-inflating replaces every view, so the title is set again and loadUI must run again to
        // rebind the pin boxes and listeners. updatePinBoxes then redraws the digits still held in
        // mPinCode, because initUI is not called again here.
        setContentView(R.layout.pincode_entry_view);
        mTitleText = (TextView) findViewById(R.id.titleBox);
        mTitleText.setText(String.format(getResources().getString(R.string.pincode_view_title), mModelName));
        loadUI();
        updatePinBoxes();
	}
	
	private void initUI() {
		initActionBar();
		mTitleText = (TextView) findViewById(R.id.titleBox);
		
		String titleMessage = String.format( getResources().getString(R.string.pincode_view_title), mModelName);
		mTitleText.setText(titleMessage);
		
		// Starts every new instance with no digits; a recreated activity does not keep earlier
		// entry.
		mPinCode = "";
		mPinBoxArray = new TextView[PIN_LENGTH];
	}

	/**
	 * Looks up the views of the current layout and attaches the listeners and typeface. It must
	 * run after each setContentView, since the previous views are thrown away.
	 */
	private void loadUI(){
		mPinBoxArray[0] = (TextView) findViewById(R.id.pinBox0);
		mPinBoxArray[1] = (TextView) findViewById(R.id.pinBox1);
		mPinBoxArray[2] = (TextView) findViewById(R.id.pinBox2);
		mPinBoxArray[3] = (TextView) findViewById(R.id.pinBox3);

		for (int i = 0; i < mPinBoxArray.length; i++) {
			mPinBoxArray[i].setTypeface(mPinButtonTypeFace);
		}

		mButton0 = (Button) findViewById(R.id.button0);
		mButton0.setOnClickListener(mNumberBtnListener);
		mButton0.setTypeface(mPinButtonTypeFace);

		mButton1 = (Button) findViewById(R.id.button1);
		mButton1.setOnClickListener(mNumberBtnListener);
		mButton1.setTypeface(mPinButtonTypeFace);

		mButton2 = (Button) findViewById(R.id.button2);
		mButton2.setOnClickListener(mNumberBtnListener);
		mButton2.setTypeface(mPinButtonTypeFace);

		mButton3 = (Button) findViewById(R.id.button3);
		mButton3.setOnClickListener(mNumberBtnListener);
		mButton3.setTypeface(mPinButtonTypeFace);

		mButton4 = (Button) findViewById(R.id.button4);
		mButton4.setOnClickListener(mNumberBtnListener);
		mButton4.setTypeface(mPinButtonTypeFace);

		mButton5 = (Button) findViewById(R.id.button5);
		mButton5.setOnClickListener(mNumberBtnListener);
		mButton5.setTypeface(mPinButtonTypeFace);

		mButton6 = (Button) findViewById(R.id.button6);
		mButton6.setOnClickListener(mNumberBtnListener);
		mButton6.setTypeface(mPinButtonTypeFace);

		mButton7 = (Button) findViewById(R.id.button7);
		mButton7.setOnClickListener(mNumberBtnListener);
		mButton7.setTypeface(mPinButtonTypeFace);

		mButton8 = (Button) findViewById(R.id.button8);
		mButton8.setOnClickListener(mNumberBtnListener);
		mButton8.setTypeface(mPinButtonTypeFace);

		mButton9 = (Button) findViewById(R.id.button9);
		mButton9.setOnClickListener(mNumberBtnListener);
		mButton9.setTypeface(mPinButtonTypeFace);

		mButtonClear =  (Button) findViewById(R.id.buttonClear);
		mButtonClear.setOnClickListener(mClearBtnListener);
		mButtonClear.setTypeface(mPinButtonTypeFace);
		// Hidden but still wired, so mClearBtnListener only runs if something makes the button
		// visible.
		mButtonClear.setVisibility(View.INVISIBLE);

		mButtonDelete = (ImageButton) findViewById(R.id.buttonDeleteBack);
		mButtonDelete.setOnClickListener(mDeleteBackBtnListener);

		mImageCopyright = (ImageView) findViewById(R.id.pincode_copyright);
		ThemeUtils.setPinCodeCopyrightRes(mImageCopyright);
    }
	
	private void initActionBar() {
        // Builds the custom action bar view whose back arrow replaces the standard home and title.
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout actionBarView = (RelativeLayout) layoutInflater.inflate( R.layout.pincode_actionbar, null);

        mActionBarBack = (ImageView) actionBarView.findViewById(R.id.menu_back);
        mActionBarBack.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v ) {

                    	// Mirrors onBackPressed: it stops the service before leaving, and a
                    	// RemoteException is only printed, so finish still runs.
                    	try {
                            if (mBluetoothService != null) {
                            	mBluetoothService.setStop();
                            }
                        } catch (RemoteException e) {
                        	e.printStackTrace();
                        }
						
						finish();
                    }
                }
        );

        ActionBar actionBar = getActionBar();
        // With home and title hidden and custom display on, only actionBarView appears in the bar.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarView);
    }
	
	// Listener for numeric input buttons (number 0 to 9)
	private View.OnClickListener mNumberBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The appended digit is the button's label, so each digit button's text must be
			// exactly its one digit.
			Button pressedButton = (Button) v;

			// Presses after the fourth digit are ignored until delete, clear or a PIN-error result
			// shortens mPinCode.
			if (mPinCode.length() < PIN_LENGTH) {
				mPinCode += pressedButton.getText();

				Log.d(TAG, "User entered digits: " + mPinCode.length());

				updatePinBoxes();

				// Example: with "123" entered, pressing 4 gives "1234", length 4, so
				// doPair("1234") starts the connection activity.
				if (mPinCode.length() == PIN_LENGTH) {
					// send the pincode via intent
					Log.v(TAG, "sent intent");
					doPair(mPinCode);
				}

			}
		}
	};

	// Listener for backspace button
	private View.OnClickListener mDeleteBackBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// An empty PIN is left alone. Otherwise, for "123" the string becomes "12" and box 2
			// is blanked.
			if (mPinCode.length() > 0) {
				mPinCode = mPinCode.substring(0, mPinCode.length() - 1);
				mPinBoxArray[mPinCode.length()].setText("");
				// In a non-normal theme the emptied box gets the placeholder image back;
				// updatePinBoxes removes it again when a digit fills the box.
				if(GlobalApp.mAppTheme != ThemeUtils.VALUE_THEME_NORMAL)
					mPinBoxArray[mPinCode.length()].setBackgroundResource(R.drawable.img_kittybow);
			}
		}
	};

	// Listener for clear button
	private View.OnClickListener mClearBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Resets the entry and blanks all four boxes.
			mPinCode = "";
			for (int i = 0; i < PIN_LENGTH; i++) {
				mPinBoxArray[i].setText("");	
			}		
		}
	};
	
	/**
	 * These callbacks can arrive on a binder thread, so they post to mHandler instead of touching
	 * views or starting activities directly.
	 */
	private IBluetoothManagerListener.Stub mBluetoothResponseListener =
			new IBluetoothManagerListener.Stub() {

		@Override
		public void onResponseMessage(String response) throws RemoteException {
			// Null or empty responses are dropped before any message is built.
			if (response==null || response.length() <= 0)
				return;

			Message res = Message.obtain();
			res.what = MESSAGE_BT_RESPONSE_INFO;
			res.obj = response;
			mHandler.sendMessage(res);
		}

		@Override
		public void onConnectStatusChange(int type) throws RemoteException {
			Log.i(TAG, "Bluetooth onConnectStatusChange");
		}

		@Override
		public void onConnectLost() throws RemoteException {
			mHandler.sendEmptyMessage(MESSAGE_BT_CONNECT_LOST);
		}
		
		@Override
		public void onConnectFailed() throws RemoteException {
		}
	};

	/**
	 * Created on the activity's main thread, so handleMessage runs there and may safely update the
	 * UI or start activities.
	 */
	private final Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_BT_CONNECT_LOST: {
					Log.i(TAG, "Bluetooth connect was lost");
					// A lost link leaves PIN entry and sends the user back to the device list.
					startDeviceListIntent();
					break;
				}
				case MESSAGE_BT_RESPONSE_INFO: {
					String msgString = (String)msg.obj;
					if (msgString != null) {
						// do handleResponse
						handleResponse(msgString);
					}
					break;
				}
				default:
					break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Without the service there is nothing to pair with, so the activity closes as soon as it
		// becomes visible.
		if (mBluetoothService == null) {
			// no bluetooth service available, finish
			finish();
		} else {
			try {
				// Added on each resume, but removed only in onDestroy, so callbacks keep arriving
				// while the activity is paused.
				mBluetoothService.addListener(mBluetoothResponseListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}	
		}
	}
	
	@Override
	public void onDestroy() {
		// Clears the box references before the listener is removed.
		mPinBoxArray = null;
		if (mBluetoothService != null) {
			try {
				mBluetoothService.removeListener(mBluetoothResponseListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		try {
            // Stops the service before the normal back handling closes the activity; a
            // RemoteException is only printed.
            if (mBluetoothService != null) {
            	mBluetoothService.setStop();
            }
        } catch (RemoteException e) {
        	e.printStackTrace();
        }
		
		super.onBackPressed();
	}	
	
	private void doPair(String pin) {
		// start the next activity

		Bundle data = new Bundle();
		// Builds the extras read by the connection intent: request type 1, device address, PIN,
		// and both go-to-result flags set to true.
		data.putInt("request_type", 1);
		// Stays null if the service is missing or the call throws, and is passed on as null.
		String btDeviceAddress = null;
		try{
			if(mBluetoothService !=  null)
				btDeviceAddress = mBluetoothService.getConnectedBluetoothDevAddress();
		} catch (RemoteException e) {
			e.printStackTrace();
        }
		data.putString("bt_device", btDeviceAddress);
		data.putString("bt_pin", pin);
		data.putBoolean("request_goto_ok", true);
		data.putBoolean("request_goto_fail", true);

		Intent connectionIntent = Intents.getConnectionIntent(this, data);     
        // Request code 1004 is the one onActivityResult checks.
        startActivityForResult(connectionIntent, 1004);
	}

	private void updatePinBoxes() {

		// Writes only the digits present, from index 0 to length minus 1, and leaves the remaining
		// boxes as they are. Callers that shorten the PIN blank those boxes themselves.
		for (int i = 0; mPinCode != null && i < mPinCode.length(); i++) {
			mPinBoxArray[i].setText(mPinCode.subSequence(i, i + 1));
			// In a non-normal theme, removing the background drops the placeholder image once a
			// digit is shown.
			if(GlobalApp.mAppTheme != ThemeUtils.VALUE_THEME_NORMAL)
				mPinBoxArray[i].setBackgroundResource(0);
		}
		
	}

	private void startDeviceListIntent() {
		Intent deviceListIntent = Intents.getDeviceListIntent(this);
		startActivity(deviceListIntent);
	}	

	@Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	Log.d( TAG, "requestCode:" + requestCode + " resultCode:" + resultCode );

        // Results for other request codes are ignored.
        if (requestCode == 1004) {
        	if (resultCode == Activity.RESULT_OK) {
                // Pass done to calling activity
        		Log.d(TAG, "success to connect!! go to kb/mouse control");
				// On success this activity passes RESULT_OK up to the activity that started it,
				// then closes.
				setResult(Activity.RESULT_OK);
        		finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
            	// A null intent or a missing "pincode_error" extra counts as a plain connection
            	// failure, which closes the activity.
            	boolean pinCodeError = false;
            	if (data != null) {
            		pinCodeError = data.getBooleanExtra("pincode_error", false);
            	}

            	if (pinCodeError) {
            		Log.w(TAG, "pincode error");
            		// On a wrong PIN the entry is reset and the activity stays open so the user
            		// can type the PIN again; mPinCode is emptied so number presses work again.
            		mPinCode = "";
            		for (int i = 0; i < PIN_LENGTH; i++) {
                        mPinBoxArray[i].setText("");
                    }
            	} else {
                	Log.d(TAG, "fail to connect. finish");
                	finish();
            	}
            }
    	}
    }   
	
	private void handleResponse(String response) {
		// Only VALUE_PIN_CODE_CLOSE is acted on; any other response type is ignored.
		int responseType = BluetoothParse.getResponseType(response);
	
		switch (responseType) {
			case BluetoothParse.VALUE_PIN_CODE_CLOSE:
				// Shows a short notice, stops the service and closes PIN entry.
				Toast.makeText(getApplicationContext(), R.string.bt_pic_code_close, Toast.LENGTH_SHORT).show();
				try{
					mBluetoothService.setStop();          	      
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				finish();
				break;
			default:
				break;
		}
	}
}
