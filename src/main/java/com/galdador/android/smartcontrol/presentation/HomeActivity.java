/*
 * Connection screen that reads host, port and password and opens the keyboard-and-mouse control
 * screen once a session is up. A tap on the keyboard button goes straight to that screen when the
 * shared ClientSession reports a connection. Otherwise it shows a progress bar, starts a new
 * session instance, registers this activity as its state listener and connects. The session
 * callbacks keep only results for the current instance and post a message to mHandler. The handler
 * hides the bar and then opens the control screen, or shows a failure dialog whose OK button moves
 * to the device list. The listener is withdrawn on stop, on destroy and on each failed outcome.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.ClientSession;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.utils.ThemeUtils;
import com.galdador.android.ui.AcerStyleDialog;
import com.galdador.android.ui.AcerStyleProgressBar;

public class HomeActivity extends Activity implements ClientSession.SessionStateListener {
    private static final String TAG ="HomeActivity";
    
    /**
     * Key under which this activity registers with the session; removal in onStop, onDestroy and
     * the failure callbacks must use the same key.
     */
    private static final int LISTENER_ID = 1003;
    /**
     * Message codes for mHandler; the session callbacks post these instead of touching views
     * themselves.
     */
    private static final int MESSAGE_SESSION_CONNECTED = 0x1;
    private static final int MESSAGE_SESSION_ABORTED = 0x2;
    
    private EditText mPassword;
    private EditText mIp;
    private EditText mPort;
    private Button mBtnKeyBoard;
    private ClientSession mClientSession;
    /**
     * Static, so it outlives the instance that built it; onDestroy dismisses and nulls it so a
     * later activity builds a dialog with its own context.
     */
    private static AcerStyleDialog mConnectionFailDlg; 
    private AcerStyleProgressBar mConnectingProgressbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "==== onCreate() ====");
        setContentView(R.layout.home);
        // Session shared through GlobalApp; it may already be connected from an earlier visit,
        // which the click handler checks before connecting again.
        mClientSession = GlobalApp.getClientSession();
        iniUI();
    }

    private void iniUI() {
        mPassword = (EditText) findViewById(R.id.edit_password);
        mPassword.clearFocus();
        mIp = (EditText) findViewById(R.id.edit_ip);
        mIp.clearFocus();
        mPort = (EditText) findViewById(R.id.edit_port);
        mPort.clearFocus();
        mBtnKeyBoard = (Button) findViewById(R.id.btn_keyboard);
        mBtnKeyBoard.setOnClickListener(mBtnClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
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
        // Drops the registration made in the click handler, so each new connect attempt has to
        // register again.
        if (null != mClientSession) {
            mClientSession.removeSessionStateListener(LISTENER_ID);
        }
    }
    
    @Override
    protected void onDestroy() {
        Log.d(TAG, "==== onDestroy() ====");
        // Results already posted would find the bar released below.
        mHandler.removeCallbacksAndMessages(null);
        if (null != mClientSession) {
            mClientSession.removeSessionStateListener(LISTENER_ID);
            mClientSession = null;
        }
        // Windows still showing are dismissed before the activity goes away, and the static dialog
        // is nulled so it no longer refers to this activity.
        if (mConnectionFailDlg!=null) {
            if (mConnectionFailDlg.isShowing()) {
                mConnectionFailDlg.dismiss();
            }
            mConnectionFailDlg = null;
        }
        if (mConnectingProgressbar!=null) {
            if (mConnectingProgressbar.isShowing()) {
                mConnectingProgressbar.dismiss();
            }
            mConnectingProgressbar = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves this activity in the back stack, unlike gotoDeviceList, so Back returns to the
     * connection form.
     */
    private void gotoKBMouseControlActivity() {
        Intent intent = Intents.getKBMouseControlIntent(this);
        startActivity(intent);
    }
    
    private void gotoDeviceList() {
        Intent intent = Intents.getDeviceListIntent(this);
        startActivity(intent);
        // Finishing means Back from the device list does not return to this form.
        this.finish(); 
    }

    private void showConnectionFailDlg() {
        if (mConnectionFailDlg == null) {
            // Built only when the static reference is empty; the OK handler just dismisses it, so
            // later failures reuse this dialog and only show it again.
            mConnectionFailDlg = new AcerStyleDialog(this, R.string.error_title_connection, AcerStyleDialog.REMIND_BUTTON);
            // A system alert window type lets the dialog be shown as a system-level window rather
            // than one tied to the activity.
            mConnectionFailDlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mConnectionFailDlg.show();
            mConnectionFailDlg.setText(String.format(getResources()
                    .getString(R.string.error_2004_2005_network_conn_fail), "ReveOne"));
            ThemeUtils.setDialogStyle(mConnectionFailDlg);
            Button okBtn = (Button) mConnectionFailDlg.findViewById(R.id.dialog_body_button_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mConnectionFailDlg.dismiss();
                    gotoDeviceList();
                }
            });
        }
        // On the first call the dialog was just shown above, so this only acts when an existing
        // dialog had been dismissed.
        if (!mConnectionFailDlg.isShowing()) {
            mConnectionFailDlg.show();
        }
    }
    
    private void showConnectingProgressbar() {
        // The bar is built on the first attempt and shown again on later ones.
        if (mConnectingProgressbar == null) {
            mConnectingProgressbar = new AcerStyleProgressBar(this, "Re-Connecting");
            mConnectingProgressbar.show();
            mConnectingProgressbar.setText("Re-Connecting..");
        } else {
            mConnectingProgressbar.show();
        }
    }

    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_keyboard:
                    // Neither value is checked here: the IP can be any text, and a port such as
                    // "70000" parses and is passed to connect as is.
                    String serverIp = mIp.getText().toString();
                    int serverPort;
                    try {
                        serverPort = Integer.valueOf(mPort.getText().toString());
                    } catch (NumberFormatException e) {
                        // No port to connect to, so the tap does nothing.
                        break;
                    }
                    String vncPwd = mPassword.getText().toString();
                    // When already connected the form values read above go unused and the control
                    // screen opens directly.
                    if (mClientSession.isConnected()) {
                        gotoKBMouseControlActivity();
                    } else {
                        // Order matters: newInstance comes first so getInstance matches the
                        // instance the callbacks report, and the listener is added before connect
                        // so it is in place when the attempt starts.
                        showConnectingProgressbar();
                        mClientSession.newInstance();
                        mClientSession.addSessionStateListener(LISTENER_ID, HomeActivity.this);
                        mClientSession.connect(serverIp, serverPort, vncPwd);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Created in a field initializer on the main thread, so it runs on the main looper; callbacks
     * post here so dialog and bar work happens on that thread whatever thread they arrive on.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SESSION_CONNECTED:
                    // Both outcomes hide the bar put up by showConnectingProgressbar; success then
                    // opens the control screen, failure the dialog whose OK leads to the device
                    // list.
                    mConnectingProgressbar.dismiss();
                    gotoKBMouseControlActivity();
                    break;
                case MESSAGE_SESSION_ABORTED:
                    mConnectingProgressbar.dismiss();
                    showConnectionFailDlg();
                    break;
                default:
                    return true;
            }
            return false;
        }
    });
    
    @Override
    public void OnSessionConnected(int instance) {
        Log.i(TAG, "OnSessionConnected() client instance:" + instance);
        // Compares with the session's current instance, so a callback tagged with an earlier
        // instance is ignored. Success keeps the listener; onStop removes it once the control
        // screen covers this one.
        if (mClientSession.getInstance() == instance) {
            mHandler.sendEmptyMessage(MESSAGE_SESSION_CONNECTED);
        }
    }
    
    @Override
    public void OnSessionDisconnected(int instance) {
    }

    @Override
    public void OnSessionConnectTimeout(int instance) {
        Log.i(TAG, "OnSessionConnectTimeout() client instance:" + instance);
        if (mClientSession.getInstance() == instance) {
            // Unregisters at once so the next tap registers fresh; timeout, failure and error all
            // end in the same aborted message.
            mClientSession.removeSessionStateListener(LISTENER_ID);
            mHandler.sendEmptyMessage(MESSAGE_SESSION_ABORTED);
        }
    }

    @Override
    public void OnSessionConnectFailure(int instance) {
        Log.i(TAG, "OnSessionConnectFailure() client instance:" + instance);
        if (mClientSession.getInstance() == instance) {
            // Same handling as a timeout: unregister, then post the aborted message.
            mClientSession.removeSessionStateListener(LISTENER_ID);
            mHandler.sendEmptyMessage(MESSAGE_SESSION_ABORTED);
        }
    }

    @Override
    public void OnSessionError(int instance) {
        Log.i(TAG, "OnSessionError() client instance:" + instance);
        if (mClientSession.getInstance() == instance) {
            // Same handling as a timeout: unregister, then post the aborted message.
            mClientSession.removeSessionStateListener(LISTENER_ID);
            mHandler.sendEmptyMessage(MESSAGE_SESSION_ABORTED);
        }
    }
}
