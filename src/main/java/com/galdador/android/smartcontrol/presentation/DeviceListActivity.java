/*
 * Lists saved (paired) Bluetooth devices and devices found by discovery, and starts a connection
 * to the one the user taps. Saved devices connect through a separate connection screen, while
 * scanned devices connect directly through the bound Bluetooth service and then receive a pin
 * request. The service's listener callbacks only post messages to mHandler, which runs timeouts,
 * retries, reply parsing and the failure dialogs on the main thread. mReceiver fills the scan list
 * and restarts scanning when the adapter comes back on. Two counted connect failures lead
 * restartBT to turn the adapter off, and the receiver turns it back on.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.ClientSession;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.GlobalSettings;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothManagerService;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.bluetooth.BluetoothParse;
import com.galdador.android.smartcontrol.bluetooth.IBluetoothManagerListener;
import com.galdador.android.smartcontrol.bluetooth.IBluetoothManagerService;
import com.galdador.android.smartcontrol.bluetooth.RemoteDevice;
import com.galdador.android.smartcontrol.utils.ErrorCode;
import com.galdador.android.smartcontrol.utils.ThemeUtils;
import com.galdador.android.ui.AcerStyleDialog;
import com.galdador.android.ui.AcerStyleProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListActivity extends Activity {
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    private static final String TAG = "DeviceListActivity";
    /**
     * Delays are milliseconds for Handler.sendEmptyMessageDelayed: one second before an automatic
     * reconnect, and ten seconds each for a socket connect and for the reply to the pin request.
     */
    private static final int BT_AUTO_RECONNECT_DELAY_TIME = 1000;
    private static final int BT_CONNECT_TIMEOUT_TIME = 10000;    // 10 sec
    private static final int BT_RESPONSE_TIMEOUT_TIME = 10000;    // 10 sec
    /**
     * onConnectFailed compares mBTRetryCnt with this before incrementing it, so starting from 0
     * the first three failures each queue a retry and the fourth reports failure, four attempts in
     * all.
     */
    private static final int BT_RETRY_MAX_CNT = 3;
    
    /**
     * Reset to 0 each time a scanned device is picked; raised only in onConnectFailed and checked
     * there and in the connect-timeout case.
     */
    private int mBTRetryCnt = 0;
    /**
     * Count of bluetooth fail while continuous connecting fail 2 times. we
     * should restart bluetooth when bluetooth connect fail 2 times
     */
    private int mBTConnectFailCount = 0;
    
    // Message
    private static final int MESSAGE_TEST = 200;
    /**
     * The service listener posts 111, 112, 113, 114 and 117 from its callbacks; 115 and 116 are
     * delayed timers this screen arms and cancels, and 114 is also posted directly when a scanned
     * device is picked while already connected.
     */
    private static final int MESSAGE_BT_CONNECT_FAILED = 111;
    private static final int MESSAGE_BT_CONNECT_LOST = 112;
    private static final int MESSAGE_BT_RESPONSE_INFO = 113;
    private static final int MESSAGE_BT_STATE_CHANGE = 114;
    private static final int MESSAGE_BT_CONNECT_TIMEOUT = 115;
    private static final int MESSAGE_BT_RESPONSE_TIMEOUT = 116;
    private static final int MESSAGE_BT_AUTO_RECONNECT = 117;
    
    // Layout
    private RelativeLayout mNoDeviceLayout;
    /**
     * Section holding the saved-device list; hidden whenever the paired store is empty.
     */
    private LinearLayout mLinearLayoutSaveDevice;
    
    // Layout : action bar item
    private ImageView mActionBarBack;
    private ImageButton mImageBtnScanRefresh;
    private TextView mActionbarTitle;
    
    // Layout : Paired Device Items
    private HashMap<String, RemoteDevice> mPairedDeviceMap;
    /**
     * Looked up only in initPairedDevice, and only when saved devices exist at creation;
     * checkPairedDeviceLayout skips sizing while this is null.
     */
    private ListView mSaveListView;
    private SaveDeviceAdapter mSaveDeviceAdapter;
    
    // Layout : Scan Device Items
    private ListView mScanListView;
    /**
     * Devices found by the current discovery, shared with ScanDeviceAdapter, which reads it
     * directly; cleared at the start of each scan.
     */
    private ArrayList<BluetoothDevice> mBluetoothDeviceArrayList;
    private ScanDeviceAdapter mScanDeviceAdapter;
    
    // Tools
    private BluetoothAdapter mBtAdapter = null;
    private ProgressBar mRefreshProgressBar;
    /**
     * Used only to learn whether a client link is up, so the last connected saved device can be
     * flagged as connected.
     */
    private ClientSession mClientSession;
    private AcerStyleProgressBar mConnectingProgressbar = null;
    /**
     * Separate spinner shown while onResume waits for the service binding; closed by
     * onServiceConnected or onDestroy.
     */
    private AcerStyleProgressBar mBindServiceProgressbar = null;
    
    /**
     * Each dialog is built on first use and then reused; onDestroy dismisses and clears all three.
     */
    private AcerStyleDialog mConnectFailDialog;
    private AcerStyleDialog mServerNotLoginDialog;
    private AcerStyleDialog mOccupiedDialog;
    
    /**
     * Error code of the last connect-fail dialog; that dialog's listeners are attached only once,
     * so they read this field instead of the code the dialog was first built with.
     */
    private int mErrorCode;    
    
    /**
     * Set when a running discovery is cancelled to start a new one, so the finished broadcast of
     * the cancelled scan is ignored; the receiver clears it on the next finished broadcast.
     */
    private boolean mIsStartScanFinish = false;
    
    /**
     * Address and name read back from the tapped row; used for reconnect attempts, the pin code
     * screen and dialog texts.
     */
    private String mSelectedBTAddress = null;
    private String mSelectedBTName = null;

    /**
     * Launch extras, possibly null; the keys read are bt_connect_fail_count and
     * keymouse_to_devicelist.
     */
    private Bundle mIntentBundle = null;
    
    /* Bluetooth Service Interface */
    private static boolean DEBUG_BT_SOCKET = false;
    /**
     * Taken from GlobalApp at creation; while it is null, onResume binds the service and
     * onServiceConnected fills it and stores it back in GlobalApp.
     */
    private IBluetoothManagerService mBluetoothService;
    /** Set when this screen bound the service itself, so onDestroy unbinds it. */
    private boolean mServiceBound = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityDeviceListTheme(this);
        setContentView(R.layout.device_list);
        
        // The extras must be read before initActionBar, which checks them to decide whether to
        // show the back arrow.
        mIntentBundle = getIntent().getExtras();
        if (mIntentBundle != null) {
            // Fail count comes in under the same key that doConnect writes into the connection
            // request, so the restart threshold in onResume can act on failures counted before
            // this screen was created.
            mBTConnectFailCount = mIntentBundle.getInt("bt_connect_fail_count", 0);
        }
        
        // Must run before initPairedDevice, which sets text on the title view created here.
        initActionBar();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        
        /* Bluetooth Service Interface */
        mBluetoothService = GlobalApp.getBluetoothManagerService();
        
        mClientSession = GlobalApp.getClientSession();
        mLinearLayoutSaveDevice = (LinearLayout) findViewById(R.id.sava_device);
        mNoDeviceLayout = (RelativeLayout) findViewById(R.id.device_no_found);
        mRefreshProgressBar = (ProgressBar)findViewById(R.id.bt_sacan_progressBar);
        
        initPairedDevice();
        initScanDevice();
        
        // Registered for the whole life of the screen and unregistered in onDestroy; discovery
        // results, the end of discovery and adapter on/off changes all arrive through mReceiver.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }
    
    private void initActionBar(){
        // Builds a custom action bar view with a refresh button and a title; the back arrow is
        // shown only when the screen was opened with keymouse_to_devicelist set.
        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is handed to the action bar as a custom view.
        RelativeLayout devActionBar = (RelativeLayout)inflater.inflate(R.layout.devicelist_actionbar, null);
        
        // Action bar : Back button
        if (mIntentBundle != null && mIntentBundle.getBoolean("keymouse_to_devicelist", false)) {
            mActionBarBack = (ImageView) devActionBar.findViewById(R.id.menu_back);
            mActionBarBack.setVisibility(View.VISIBLE);
            // The back arrow reconnects to the address the service reports as connected, going
            // through the same connection screen as a saved-device tap.
            mActionBarBack.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    try {
                        doConnect(mBluetoothService.getConnectedBluetoothDevAddress());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        
        // Action bar : Refresh button
        mImageBtnScanRefresh = (ImageButton)devActionBar.findViewById(R.id.refresh_button);
        // Refresh clears the scan and connect flags on saved devices before a new discovery, so
        // their icons reflect only what the new scan finds.
        mImageBtnScanRefresh.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                resetPairedDeviceStatus();
                startScanBluetoothDevice();
            }
        });
        
        // Revise Title margin
        mActionbarTitle = (TextView) devActionBar.findViewById(R.id.dev_list_actionbar_title);
        RelativeLayout.LayoutParams laTitleParams = (RelativeLayout.LayoutParams) mActionbarTitle.getLayoutParams();
        RelativeLayout.LayoutParams laScanRefreshParams = (RelativeLayout.LayoutParams) mImageBtnScanRefresh.getLayoutParams();
        BitmapDrawable bd = (BitmapDrawable) this.getResources().getDrawable(R.drawable.but_refresh_n);
        // Leaves room for the refresh button plus its margin on both sides; with a 10 px margin
        // and a 48 px wide bitmap, the title gets 10 * 2 + 48 = 68 px.
        laTitleParams.rightMargin = laScanRefreshParams.rightMargin * 2 + bd.getBitmap().getWidth();
        mActionbarTitle.setLayoutParams(laTitleParams);
        
        // Hides the default icon and title so only the custom view shows.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(devActionBar);
    }
    
    @Override
    public synchronized void onResume() {
        super.onResume();
        
        // With no service yet, it binds the service and shows a spinner, and the listener is added
        // in onServiceConnected; otherwise it registers the listener now, since onDestroy removes
        // it.
        if (mBluetoothService == null) {
            showBindServiceProgressbar();
            Intent bluetoothService = new Intent(this, BluetoothManagerService.class);
            // Records whether bindService succeeded, so onDestroy unbinds only a binding this
            // screen made.
            mServiceBound = bindService(bluetoothService, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            closeBindServiceProgressbar();
            try {
                mBluetoothService.addListener(mBluetoothResponseListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            } 
        }
        
        // Reloads saved devices on every resume, so entries added or removed elsewhere show up.
        updatePairedListData();
        
        // Two or more counted failures lead to a Bluetooth restart instead of a scan: restartBT
        // zeroes the count and turns the adapter off, the receiver turns it back on, and STATE_ON
        // closes the spinner shown here and starts the scan.
        if (mBTConnectFailCount >= 2) {
            mImageBtnScanRefresh.setVisibility(View.VISIBLE);
            mRefreshProgressBar.setVisibility(View.GONE);
            showConnectingProgressbar();
            restartBT();
        }
        else{
            // If the adapter is off, enabling it produces a STATE_ON broadcast, which starts the
            // scan.
            if (mBtAdapter.isEnabled()){
                startScanBluetoothDevice();
            } else {
                mBtAdapter.enable();
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            // Discovery stops whenever the screen leaves the foreground; the next onResume starts
            // a new one.
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
        }
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        
        // Dialogs and spinners belong to this screen's window, so each is dismissed and its
        // reference cleared before the screen goes away.
        if (mConnectFailDialog != null) {
            mConnectFailDialog.dismiss();
            mConnectFailDialog = null;
        }
        if (mOccupiedDialog != null) {
            mOccupiedDialog.dismiss();
            mOccupiedDialog = null;
        }
        if (mServerNotLoginDialog != null) {
            mServerNotLoginDialog.dismiss();
            mServerNotLoginDialog = null;
        }
        if (mConnectingProgressbar != null) {
            mConnectingProgressbar.dismiss();
            mConnectingProgressbar = null;
        }
        closeBindServiceProgressbar();
        // Timeouts and reconnects still queued would open dialogs on this closed screen.
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothService != null) {
            try {
                // Removing the listener stops the service from posting into mHandler after this
                // screen ends.
                mBluetoothService.removeListener(mBluetoothResponseListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mServiceBound) {
            unbindService(mBluetoothServiceConnection);
        }

        // Matches the registerReceiver call at the end of onCreate.
        unregisterReceiver(mReceiver);
    }    
    
    @Override
    public void onBackPressed() {
        // super runs first and finishes the screen; when the screen was opened with
        // keymouse_to_devicelist set, a reconnect to the last stored device is then started, or
        // finish is called again when none is stored.
        super.onBackPressed();    
        
        if (mIntentBundle != null && mIntentBundle.getBoolean("keymouse_to_devicelist", false)) {
            String lastConnectBTAddress = GlobalSettings.getLastConnectedDevice();
            if (lastConnectBTAddress == null) {
                finish();
            }
            else {
                doConnect(lastConnectBTAddress);
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the saved list's height cap after a configuration change, because resource
        // values can vary by configuration.
        checkPairedDeviceLayout();
    }
    
    private boolean filterByType(BluetoothDevice dev) {
        // Returns true for devices whose major class is computer; with DEBUG_BT_SOCKET set, phones
        // pass as well. Rejected devices are only logged.
        boolean ok = false;
        if (DEBUG_BT_SOCKET) {
            if (dev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER || 
                dev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE) {
                ok = true;
            }
            else {
                Log.d(TAG, "Filter BT device:" + dev.getName());
            }
        }
        else {
           if(dev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER){
               ok = true;
           }
           else
               Log.d(TAG, "Filter BT device:" + dev.getName());
        }
        return ok;
    }
    
    // Handling the received message
    private void handleResponse(String responseStr) {
        // Runs on mHandler after the response timer was cancelled. The parsed reply type decides
        // between opening the pin code screen and one of the failure dialogs, and unknown types
        // are ignored.
        int resType = BluetoothParse.getResponseType(responseStr);
        
        switch (resType) {
        case BluetoothParse.VALUE_VALID_REQ:
        {
            String modelName = BluetoothParse.getModelName(responseStr);
            launchPinCode(modelName);
        }
            break;
        case BluetoothParse.VALUE_INVALID_REQ:
            Log.w(TAG, " === VALUE_INVALID_REQ ===");
            showConnectFailDlg(ErrorCode.INVALID_REQUEST);
            break;
        case BluetoothParse.VALUE_OCCUPIED:           
            // An occupied reply may name the device holding the link; an empty or absent name
            // falls back to the generic text, and the early return skips the debug echo below.
            HashMap<String, String> OccupierData = BluetoothParse.getOccupiedDeviceData(responseStr);
            if(OccupierData.containsKey(BluetoothParse.KEY_OCCUPIED_DEVICE)){
                String occupierDevName = OccupierData.get(BluetoothParse.KEY_OCCUPIED_DEVICE);
                if (occupierDevName != null && occupierDevName.length() > 0) {
                    showOccupiedDlg(occupierDevName);
                    return;
                }
            }
            showOccupiedDlg(null);
            break;
        case BluetoothParse.VALUE_SERVER_NOT_LOGIN:
            // Not-logged-in replies and not-ready replies share one dialog.
            showServerNotLoginOrNotLaunchDlg();
            break;
            
        case BluetoothParse.VALUE_SERVER_SW_NOT_READY:
            showServerNotLoginOrNotLaunchDlg();
            break;
        default: break;        
        }
        
        // With DEBUG_BT_SOCKET set, the raw reply is sent back to the service with the prefix
        // "response ".
        String sendText = null;
        if(DEBUG_BT_SOCKET) {
            sendText = "response " + responseStr;
            if (sendText != null && sendText.length() > 0) {
                if (mBluetoothService != null) {
                    try {
                        mBluetoothService.setRequirementInfo(sendText);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
    
    private void handleConnectStatus(int status) {
        // Only the connected state is handled here; other states are left to the connect timer and
        // the failure callbacks.
        switch(status) {
        case BluetoothManagerService.STATE_CONNECTED:
            Log.d(TAG, "Bluetooth status: CONNECTED");
            // The connect succeeded, so its timer must not fire and close the socket.
            if (mHandler.hasMessages(MESSAGE_BT_CONNECT_TIMEOUT)) {
                mHandler.removeMessages(MESSAGE_BT_CONNECT_TIMEOUT);
            }
            
            // Sends the pin request and arms a ten-second reply timer. MESSAGE_BT_RESPONSE_INFO
            // cancels the timer when a reply arrives; otherwise the timer closes the socket and
            // shows the response-timeout dialog. Without a service the timeout fires at once.
            String pairInfo = BluetoothParse.getPinReqInfo();
            if (mBluetoothService != null) {
                try {
                    mBluetoothService.setRequirementInfo(pairInfo);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_BT_RESPONSE_TIMEOUT, BT_RESPONSE_TIMEOUT_TIME);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            else {
                // Service not available
                mHandler.sendEmptyMessage(MESSAGE_BT_RESPONSE_TIMEOUT);
            }
            break;
        default:
            // Nothing to handle
            break;
        }
    }
    
    private void launchPinCode(String modelName) {
        // The connecting spinner is closed before the pin code screen opens; request code 1003
        // lets onActivityResult finish this screen when that screen returns RESULT_OK.
        if (mConnectingProgressbar != null) {
            mConnectingProgressbar.dismiss();
            mConnectingProgressbar = null;
        }
        
        Intent intent = Intents.getLaunchPinCodeIntent(this);
        intent.putExtra("bt_device", mSelectedBTAddress);
        intent.putExtra("model_name", modelName);
        startActivityForResult(intent, 1003);
    }
    
    // Paired data
    private void initPairedDevice() {
        // Saved devices are keyed by Bluetooth address, which the lookups by found-device address
        // rely on. With none saved, the section is hidden and the title asks the user to pick a
        // device; the list view is wired up only when entries exist.
        mPairedDeviceMap = (HashMap<String, RemoteDevice>) BluetoothPairDataManager.getPairDeviceInfo(getApplicationContext());
        mSaveDeviceAdapter = new SaveDeviceAdapter(getApplicationContext(), mPairedDeviceMap);
        
        if (mPairedDeviceMap.size() > 0) {
            mSaveListView = (ListView)findViewById(R.id.save_list);
            mSaveListView.setAdapter(mSaveDeviceAdapter);
            mSaveListView.setOnItemClickListener(mSaveDeviceClickListener);
            mSaveListView.setDivider(getResources().getDrawable(R.drawable.img_divider_horizontal_l));
            
            checkPairedDeviceLayout();
        }
        else {
            mActionbarTitle.setText(R.string.device_list_select_message);
            mLinearLayoutSaveDevice.setVisibility(View.GONE);
        }
    }
    
    private void initScanDevice() {
        // The scan list and its adapter start empty; mReceiver fills them during each discovery.
        mBluetoothDeviceArrayList = new ArrayList<BluetoothDevice>();
        
        mScanDeviceAdapter = new ScanDeviceAdapter(getApplicationContext());
        
        mScanListView = (ListView)findViewById(R.id.scan_list);
        mScanListView.setAdapter(mScanDeviceAdapter);
        mScanListView.setOnItemClickListener(mScanDeviceClickListener);        
    }
    
    private void showScanFinishedMessage() {
        // Swaps the spinner back for the refresh button once discovery ends.
        mImageBtnScanRefresh.setVisibility(View.VISIBLE);
        mRefreshProgressBar.setVisibility(View.GONE);
    }
    
    private void stopScanBluetoothDevice() {
        // Both row taps call this before any connection starts; it restores the refresh button and
        // cancels discovery if it is running.
        mImageBtnScanRefresh.setVisibility(View.VISIBLE);
        mRefreshProgressBar.setVisibility(View.GONE);
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }
    
    private void startScanBluetoothDevice(){
        // Clearing and notifying first empties the visible list before results of the new scan
        // arrive.
        mBluetoothDeviceArrayList.clear();
        mScanDeviceAdapter.notifyDataSetChanged();
        
        mImageBtnScanRefresh.setVisibility(View.GONE);
        mRefreshProgressBar.setVisibility(View.VISIBLE);
        mNoDeviceLayout.setVisibility(View.GONE);
        mScanListView.setVisibility(View.VISIBLE);
        mScanListView.setDivider(getResources().getDrawable(R.drawable.img_divider_horizontal_l));
        
        if (mBtAdapter.isDiscovering()) {
            /*  BT will not stop immediately, so we set a flag to prevent 
             *  the no device message of the cancelled scan */
            mIsStartScanFinish = true;
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }
    
    private void showOccupiedDlg(String occupiedDeviceName){
        
        // The connecting spinner is closed first so it does not stay on screen with the dialog.
        if (mConnectingProgressbar != null) {
            mConnectingProgressbar.dismiss();
            mConnectingProgressbar = null;
        }
        
        // Name the service reports as connected, left null if the call fails. It fills the first
        // placeholder of the occupied text, and the occupier name fills the second, with fixed
        // fallbacks for either.
        String connectDeviceName = null;
        try {
            connectDeviceName = mBluetoothService.getConnectedBluetoothDevName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        String completeTitleString = ErrorCode.getFailTitle(getApplicationContext(), 
                ErrorCode.DEVICE_OCCUPIED, 1003);
        
        String completeMessageString;
        
        if(connectDeviceName != null){
            //The device is connected.
            if(occupiedDeviceName != null){
                completeMessageString = String.format(getResources().getString(R.string.error_1008_bt_occupied), connectDeviceName,occupiedDeviceName);
            }
            else{
                completeMessageString = String.format(getResources().getString(R.string.error_1008_bt_occupied), connectDeviceName,"other");
            }
        }
        else{ 
          //connectDeviceName is null
            if(occupiedDeviceName != null){
                completeMessageString = String.format(getResources().getString(R.string.error_1008_bt_occupied), "Revo",occupiedDeviceName);
            }
            else{
                completeMessageString = String.format(getResources().getString(R.string.error_1008_bt_occupied), "Revo","other");
            }            
        }
        
        // Built once with a system-alert window type; its OK button and an outside touch both just
        // dismiss it.
        if (mOccupiedDialog == null) {
              mOccupiedDialog = new AcerStyleDialog(this, completeTitleString, AcerStyleDialog.REMIND_BUTTON);
              mOccupiedDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
              mOccupiedDialog.show(); 
              mOccupiedDialog.setText(completeMessageString);
              ThemeUtils.setDialogStyle(mOccupiedDialog);

              Button okBtn = (Button) mOccupiedDialog.findViewById(
                      R.id.dialog_body_button_ok);
              okBtn.setOnClickListener(new View.OnClickListener() {
                  
                  @Override
                  public void onClick(View v) {
                      mOccupiedDialog.dismiss();
                  }
              });                    
              mOccupiedDialog.setDialogListener(new AcerStyleDialog.DialogListener() {                
                  @Override
                  public void onTouchOutSideDialog() {
                      mOccupiedDialog.dismiss();
                  }
              });
              
        }
        
        // A reused dialog gets a new title and text before it is shown; while it is already
        // showing, the call leaves it unchanged.
        if (!mOccupiedDialog.isShowing()) {
            mOccupiedDialog.setTitle(completeTitleString);
            mOccupiedDialog.setText(completeMessageString);
            mOccupiedDialog.show();
        }
    }
    
    private void showConnectFailDlg(int errorCode) {
        if (mConnectingProgressbar != null) {
            mConnectingProgressbar.dismiss();
            mConnectingProgressbar = null;
        }

        mErrorCode = errorCode;
        
        String title = getResources().getString(R.string.error_title_setup_failed);
        // The body text comes from the error code and the name of the selected device.
        String message = ErrorCode.getFailBody(GlobalApp.mAppContext, errorCode, mSelectedBTName, null);
        Log.d(TAG, "connection fail message:" + message);
        
        if (mConnectFailDialog == null) {
            mConnectFailDialog = new AcerStyleDialog(this, title, AcerStyleDialog.REMIND_BUTTON);
            mConnectFailDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mConnectFailDialog.show(); 
            mConnectFailDialog.setText(message);
            ThemeUtils.setDialogStyle(mConnectFailDialog);
            
            Button okBtn = (Button) mConnectFailDialog.findViewById(
                    R.id.dialog_body_button_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mConnectFailDialog.dismiss();
                    
                    // Only connect failures and connect timeouts count toward a restart. From 0,
                    // the first dismissal raises the count to 1 and nothing else happens. The
                    // second raises it to 2, swaps the scan spinner for the refresh button, shows
                    // the connecting spinner and calls restartBT, which sets the count back to 0.
                    if (mErrorCode == ErrorCode.BT_CONNECT_FAIL ||
                        mErrorCode == ErrorCode.BT_CONNECT_TIMEOUT) {
                        mBTConnectFailCount ++;
                        if (mBTConnectFailCount >= 2) {
                            mImageBtnScanRefresh.setVisibility(View.VISIBLE);
                            mRefreshProgressBar.setVisibility(View.GONE);
                            
                            showConnectingProgressbar();
                            restartBT();
                        }                       
                    }
                }
            });
            
            mConnectFailDialog.setDialogListener(new AcerStyleDialog.DialogListener() {
                
                @Override
                public void onTouchOutSideDialog() {
                    mConnectFailDialog.dismiss();
                    
                    // Touching outside the dialog counts the same as pressing OK.
                    if (mErrorCode == ErrorCode.BT_CONNECT_FAIL ||
                        mErrorCode == ErrorCode.BT_CONNECT_TIMEOUT) {
                        mBTConnectFailCount ++;
                        if (mBTConnectFailCount >= 2) {
                            mImageBtnScanRefresh.setVisibility(View.VISIBLE);
                            mRefreshProgressBar.setVisibility(View.GONE);
                            
                            showConnectingProgressbar();
                            restartBT();
                        }
                    }
                }
            });
        }
        
        // Later failures show the same dialog with the new text; if it is already visible, it is
        // left as it is.
        if (!mConnectFailDialog.isShowing()) {
            mConnectFailDialog.show();
            mConnectFailDialog.setText(message);
        }
    }
    
    private void showServerNotLoginOrNotLaunchDlg() {
        if (mConnectingProgressbar != null) {
            mConnectingProgressbar.dismiss();
            mConnectingProgressbar = null;
        }
        
        // The text names the selected device and is rebuilt on every call; the title is fixed when
        // the dialog is first built.
        String message = String.format(getResources()
                .getString(R.string.error_not_login_or_launched_yet),
                mSelectedBTName);
        if (mServerNotLoginDialog == null) {
            String title = getResources().getString(R.string.error_title_setup_failed);
            mServerNotLoginDialog = new AcerStyleDialog(this, title, AcerStyleDialog.REMIND_BUTTON);
            mServerNotLoginDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mServerNotLoginDialog.show(); 
            mServerNotLoginDialog.setText(message);
            ThemeUtils.setDialogStyle(mServerNotLoginDialog);
            
            Button okBtn = (Button) mServerNotLoginDialog.findViewById(
                    R.id.dialog_body_button_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mServerNotLoginDialog.dismiss();
                }
            });
            
            mServerNotLoginDialog.setDialogListener(new AcerStyleDialog.DialogListener() {
                
                @Override
                public void onTouchOutSideDialog() {
                    mServerNotLoginDialog.dismiss();                
                }
            });
        }
        
        if (!mServerNotLoginDialog.isShowing()) {
            mServerNotLoginDialog.show();
            mServerNotLoginDialog.setText(message);
        }        
    }
    
    private void doConnect(String deviceBtMacAddress) {
        // Packs the connection request for the connection screen, including the current fail
        // count; request code 1001 lets onActivityResult finish this screen on success and keep it
        // open on failure.
        Bundle bundle = new Bundle();
        bundle.putInt("request_type", 2);
        bundle.putString("bt_device", deviceBtMacAddress);
        bundle.putBoolean("reconnect_progress_bar", true);
        bundle.putBoolean("request_goto_ok", true);
        bundle.putBoolean("request_goto_fail", true);
        bundle.putInt("bt_connect_fail_count", mBTConnectFailCount);
        
        Intent intent = Intents.getConnectionIntent(this, bundle);
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success from either the pin code screen or the connection screen closes this list; any
        // other result keeps it open.
        switch (requestCode) {
        case 1003:
            // When PinCode Activity returns
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
            break;
        case 1001:
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Reconnect success!!!");
                finish();
            }
            else {
                Log.w(TAG, "Reconnect fail!!!");
            }
            break;
        default:
            break;
        }      

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void showConnectingProgressbar() {
        // Created lazily and reused; the isFinishing check keeps show from running on a screen
        // that is already closing.
        if (mConnectingProgressbar == null) {
            mConnectingProgressbar = new AcerStyleProgressBar(this);
            ThemeUtils.setConnectProgressbarRes(mConnectingProgressbar);
        }
        
        if (!mConnectingProgressbar.isShowing() && !isFinishing()) {
            mConnectingProgressbar.show();
        }
    }
    
    private void showBindServiceProgressbar() {
        // Unlike the connecting spinner, this one is dropped after dismissal, so each wait for the
        // service builds a new one.
        if (mBindServiceProgressbar == null) {
            mBindServiceProgressbar = new AcerStyleProgressBar(this);
            ThemeUtils.setConnectProgressbarRes(mBindServiceProgressbar);
        }
        if (!mBindServiceProgressbar.isShowing()) {
            mBindServiceProgressbar.show();
        }
    }
   
    private void closeBindServiceProgressbar() {
        if (mBindServiceProgressbar != null) {
            mBindServiceProgressbar.dismiss();
            mBindServiceProgressbar = null;
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so broadcasts arrive on the main thread, and the lists
            // and views are changed directly.
            String action = intent.getAction();
            
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (checkDeviceWithData(device)) return;

                // Saved devices are handled by checkDeviceWithData, which marks them as seen and
                // keeps them out of this list. Other devices need a name and must pass
                // filterByType. contains relies on BluetoothDevice equality by address, so
                // repeated ACTION_FOUND broadcasts for one device add it once.
                if (device.getName() != null && !mBluetoothDeviceArrayList.contains(device) &&
                        filterByType(device)) {
                    mBluetoothDeviceArrayList.add(device);
                    mScanDeviceAdapter.notifyDataSetChanged();
                }

            // When discovery is finished, show the no device layout if nothing was found
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Skipped for a scan cancelled by startScanBluetoothDevice, so a restart does not
                // flash the no-device layout; the flag is reset either way.
                if(!mIsStartScanFinish){
                    if (mBluetoothDeviceArrayList.size() == 0) {
                        mNoDeviceLayout.setVisibility(View.VISIBLE);
                        mScanListView.setVisibility(View.GONE);
                    }
                    
                    showScanFinishedMessage();
                }
                mIsStartScanFinish = false;
            }
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // When the adapter turns off it is turned back on, which completes the restart
                // begun by restartBT. When it turns on, the connecting spinner is closed and a new
                // scan starts.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "Bluetooth off...");
                        // Auto turn on Bluetooth
                        if (mBtAdapter != null) {
                            mBtAdapter.enable();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Bluetooth turing off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "Bluetooth on...");
                        if (mConnectingProgressbar != null) {
                            mConnectingProgressbar.dismiss();
                            mConnectingProgressbar = null;
                        }
                        startScanBluetoothDevice();                        
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Bluetooth turing on...");
                        break;
                }                
            }
        }
    };
    
    private AdapterView.OnItemClickListener mSaveDeviceClickListener = new AdapterView.OnItemClickListener() {       
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
            // Address and name come from the row's views, because the adapter's getItem returns
            // null.
            stopScanBluetoothDevice();
            TextView textView = (TextView) view.findViewById(R.id.bt_address);
            TextView btNameTextView = (TextView) view.findViewById(R.id.bt_name);
            
            mSelectedBTAddress = textView.getText().toString();
            mSelectedBTName = btNameTextView.getText().toString();
            Log.i(TAG, "Selected Save Address = " + mSelectedBTAddress);
            
            // If a different device was connected last, its socket is stopped and the shared
            // client is released before the new connection.
            String lastBTAddress = GlobalSettings.getLastConnectedDevice();
            if (lastBTAddress != null && 
                    !lastBTAddress.equalsIgnoreCase(mSelectedBTAddress)){
                // Device is changed, disconnect automatically
                Log.d(TAG, "Device is changed, disconnect the previous one...");
                closeBTSocket();
                GlobalApp.freeClientInstance();
            }
            
            // Saved devices connect through the connection screen, not directly through the
            // service.
            doConnect(mSelectedBTAddress);
        }
    };
    
    private AdapterView.OnItemClickListener mScanDeviceClickListener = new AdapterView.OnItemClickListener() {       
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {            
            stopScanBluetoothDevice();
            TextView textView = (TextView) view.findViewById(R.id.bt_address);
            TextView btNameTextView = (TextView) view.findViewById(R.id.bt_name);
            
            mSelectedBTAddress = textView.getText().toString();
            mSelectedBTName = btNameTextView.getText().toString();
            Log.i(TAG, "Selected Scan Address = " + mSelectedBTAddress);
            
            String lastBTAddress = GlobalSettings.getLastConnectedDevice();
            if (lastBTAddress != null && 
                    !lastBTAddress.equalsIgnoreCase(mSelectedBTAddress)){
                // Device is changed, disconnect automatically
                Log.d(TAG, "Device is changed, disconnect the previous one...");
                closeBTSocket();
                GlobalApp.freeClientInstance();
            }
            
            // Scanned devices connect through the service. When not yet connected, retries restart
            // at zero and a ten-second connect timer is armed. When already connected, a connected
            // state change is posted, so handleConnectStatus sends the pin request right away.
            // Either way the connecting spinner is shown.
            try {
                // 3 : connected
                if (mBluetoothService.getConnectStatus() != BluetoothManagerService.STATE_CONNECTED) {
                    Log.i(TAG, "BT State not connected ...............");
                    mBTRetryCnt = 0;
                    mBluetoothService.setConnect(mSelectedBTAddress);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_BT_CONNECT_TIMEOUT, BT_CONNECT_TIMEOUT_TIME);
                }
                else {
                    Log.i(TAG, "BT State connected ...............");
                    Message msg = mHandler.obtainMessage();
                    msg.what = MESSAGE_BT_STATE_CHANGE;
                    msg.arg1 = BluetoothManagerService.STATE_CONNECTED;
                    mHandler.sendMessage(msg);
                }
                showConnectingProgressbar();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created with the activity on the main thread, so each case runs there; the binder
            // listener posts here instead of touching views itself.
            switch (msg.what) {
            case MESSAGE_BT_RESPONSE_INFO:
            {
                // A reply arrived, so the response timer must not fire afterwards.
                if (mHandler.hasMessages(MESSAGE_BT_RESPONSE_TIMEOUT)) {
                    mHandler.removeMessages(MESSAGE_BT_RESPONSE_TIMEOUT);
                }
                
                String response = (String)msg.obj;
                if(response != null)
                    handleResponse(response);
            }
                break;
                
            case MESSAGE_BT_CONNECT_LOST:
            {
                Log.i(TAG, "Bluetooth connect was lost");
            }
                break;
                
            // Posted by onConnectFailed once the retries are used up.
            case MESSAGE_BT_CONNECT_FAILED:
                showConnectFailDlg(ErrorCode.BT_CONNECT_FAIL);
                break;
                
            case MESSAGE_BT_STATE_CHANGE:
                handleConnectStatus(msg.arg1);
                break;
                
            case MESSAGE_BT_CONNECT_TIMEOUT:
                Log.i(TAG, "MESSAGE_BT_CONNECT_TIMEOUT");
                // Every connect timeout stops the socket, but the dialog appears only once
                // mBTRetryCnt has reached the maximum.
                closeBTSocket();
                
                if (mBTRetryCnt >= BT_RETRY_MAX_CNT) {
                    showConnectFailDlg(ErrorCode.BT_CONNECT_TIMEOUT);
                }
                break;
                
            case MESSAGE_BT_RESPONSE_TIMEOUT:
                // No reply to the pin request arrived in time, so the socket is stopped and the
                // failure is reported.
                closeBTSocket();
                showConnectFailDlg(ErrorCode.BT_RESPONSE_TIMEOUT);
                break;
                 
            case MESSAGE_BT_AUTO_RECONNECT:
                // Retry the connection
                Log.i(TAG, "MESSAGE_BT_AUTO_RECONNECT mBTRetryCnt = " + mBTRetryCnt + " , BTAddress = " + mSelectedBTAddress);
                
                // Drops any further queued reconnect so that one attempt runs per pass. Each
                // attempt arms a new connect timer, and with no service the timeout fires at once.
                if(mHandler.hasMessages(MESSAGE_BT_AUTO_RECONNECT)) {
                    mHandler.removeMessages(MESSAGE_BT_AUTO_RECONNECT);
                }
                
                if (mBluetoothService != null) {
                    try {
                        mBluetoothService.setConnect(mSelectedBTAddress);
                        mHandler.sendEmptyMessageDelayed(MESSAGE_BT_CONNECT_TIMEOUT, BT_CONNECT_TIMEOUT_TIME);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    mHandler.sendEmptyMessage(MESSAGE_BT_CONNECT_TIMEOUT);
                }
                
                break;            
            case MESSAGE_TEST:
                if (mBtAdapter != null) {
                    mRefreshProgressBar.setVisibility(View.VISIBLE);
                    mBtAdapter.startDiscovery();
                }
                break;
            }
        }
    };
    
    /* Bluetooth Service Interface */
    private IBluetoothManagerListener.Stub mBluetoothResponseListener = new IBluetoothManagerListener.Stub() {
        
        @Override
        public void onResponseMessage(String message) throws RemoteException {
            // Binder callbacks hand everything to mHandler; empty replies are dropped.
            if (message != null && message.length() > 0) {
                Message responseInfo = Message.obtain();
                responseInfo .what = MESSAGE_BT_RESPONSE_INFO;
                responseInfo .obj = message;
                mHandler.sendMessage(responseInfo);
            }
        }
        
        @Override
        public void onConnectStatusChange(int status) throws RemoteException {
            Message statusChangeInfo = Message.obtain();
            statusChangeInfo.what = MESSAGE_BT_STATE_CHANGE;
            statusChangeInfo.arg1 = status;
            mHandler.sendMessage(statusChangeInfo);
        }
        
        @Override
        public void onConnectLost() throws RemoteException {
            mHandler.sendEmptyMessage(MESSAGE_BT_CONNECT_LOST);
        }
        
        @Override
        public void onConnectFailed() throws RemoteException {
            Log.i(TAG, "onConnectFailed");
            // The attempt has ended, so its pending connect timer is cancelled before the retry
            // decision.
            if (mHandler.hasMessages(MESSAGE_BT_CONNECT_TIMEOUT)) {
                mHandler.removeMessages(MESSAGE_BT_CONNECT_TIMEOUT);
            }
            
            // The post-increment compares the old count: with mBTRetryCnt at 2, 2 < 3 queues a
            // reconnect and leaves the count at 3; the next failure compares 3, fails the test and
            // posts MESSAGE_BT_CONNECT_FAILED.
            if (mBTRetryCnt++ < BT_RETRY_MAX_CNT) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_BT_AUTO_RECONNECT, BT_AUTO_RECONNECT_DELAY_TIME);
            }
            else {
                mHandler.sendEmptyMessage(MESSAGE_BT_CONNECT_FAILED);
            }
        }
    };
    
    private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the binder and stores it in GlobalApp, so later instances of this screen
            // pick it up in onCreate and skip binding. Then registers the listener and closes the
            // bind spinner.
            mBluetoothService = IBluetoothManagerService.Stub.asInterface(service);
            GlobalApp.setBluetoothManagerService(mBluetoothService);
            try {
                mBluetoothService.addListener(mBluetoothResponseListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            closeBindServiceProgressbar();
        }
    };
    
    public class SaveDeviceAdapter extends BaseAdapter{
        /**
         * Holds the same RemoteDevice objects as mPairedDeviceMap, so flag changes made through
         * the map show after notifyDataSetChanged.
         */
        private List<RemoteDevice> pairedDeviceList = new ArrayList<RemoteDevice>();
        private LayoutInflater mInflater;
        
        public  SaveDeviceAdapter(Context c, Map<String, RemoteDevice> pairedMap) {
            mInflater = LayoutInflater.from(c);
            List<RemoteDevice> unconfirmedData = new ArrayList<RemoteDevice>(pairedMap.values());
            confirmedData(unconfirmedData);
        }
        /**
         * Rebuilds the order from a new map; callers notify the list afterwards.
         */
        public void updatePairedData(Map<String, RemoteDevice> updatePairedMap){
            List<RemoteDevice> unconfirmedData = new ArrayList<RemoteDevice>(updatePairedMap.values());
            confirmedData(unconfirmedData);
        }
        
        @Override
        public int getCount() {
            return pairedDeviceList.size();
        }

        @Override
        public Object getItem(int position) {               
            // Rows are not looked up through the adapter; the click handlers read the row's text
            // views instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private void confirmedData(List<RemoteDevice> unconfirmedData){
            // Puts the last connected device first and keeps the rest in the order the map yields
            // them. For values A, B, C with B last connected, A is appended, B goes to index 0 and
            // C is appended, giving B, A, C. With no stored address, the copied list is used as it
            // is.
            String lastConnectDevAddress = GlobalSettings.getLastConnectedDevice();
            pairedDeviceList.clear();
            if(lastConnectDevAddress != null && lastConnectDevAddress.length() > 0){

                for(RemoteDevice pairedDev : unconfirmedData){
                    if(pairedDev.getBluetoothAddress().equalsIgnoreCase(lastConnectDevAddress)){
                        pairedDeviceList.add(0, pairedDev);
                    }
                    else{
                        pairedDeviceList.add(pairedDev);
                    }
                }
            }
            else{
                pairedDeviceList = unconfirmedData;
            }
        }
        
        class OnClick implements View.OnClickListener {
            /**
             * Handler for the settings icon on one row; its position is set when the row is bound
             * and used to open auto-login settings for that device.
             */
            int position;
            String btAddress;
            public void setPosition(int i) {
                position = i;
            }
            @Override
            public void onClick(View v) {
                gotoAutoLoginSettings(pairedDeviceList.get(position).getBluetoothAddress());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.device_listview_item, null);
            }
            
            // Recycled rows get a new handler on every bind, so the icon acts on the row's current
            // position.
            OnClick listener = new OnClick();
            ImageView btnSetting = (ImageView) convertView.findViewById(R.id.btn_setting);
            btnSetting.setVisibility(View.VISIBLE);
            btnSetting.setClickable(true);
            btnSetting.setOnClickListener(listener);
            listener.setPosition(position);
            
            ThemeUtils.setPressedItemTransparentBgRes(convertView.findViewById(R.id.device_list_item));
            
            TextView btNameText = (TextView)convertView.findViewById(R.id.bt_name);
            TextView btAddressText = (TextView)convertView.findViewById(R.id.bt_address);
            ImageView btScanStatusImage = (ImageView)convertView.findViewById(R.id.bt_scan_status);
            ThemeUtils.setDeviceListBTStatusRes(btScanStatusImage, pairedDeviceList.get(position).getDeviceType());
            
            btNameText.setText(pairedDeviceList.get(position).getPairDeviceName());
            btAddressText.setText(pairedDeviceList.get(position).getBluetoothAddress());
            String btnName = pairedDeviceList.get(position).getPairDeviceName();
            btScanStatusImage.setVisibility(View.VISIBLE);
            
            // A connected device gets the connected icon resource; otherwise the icon is enabled
            // if the device was seen in the current scan and disabled if not.
            if (pairedDeviceList.get(position).getConnectStatus()) {
                ThemeUtils.setDeviceListBTConnectedRes(btScanStatusImage, pairedDeviceList.get(position).getDeviceType());
            }
            else if (pairedDeviceList.get(position).getScanStatus()) {
                btScanStatusImage.setEnabled(true);
            }
            else {
                btScanStatusImage.setEnabled(false);
            }
            
            return convertView;
        }
    }
    
    public class ScanDeviceAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        
        public  ScanDeviceAdapter(Context c) {
            mInflater = LayoutInflater.from(c);                    
        }
        @Override
        public int getCount() {           
            // Counts the activity's shared scan list, so notifyDataSetChanged after changing that
            // list is enough to refresh the rows.
            return mBluetoothDeviceArrayList.size();
        }

        @Override
        public Object getItem(int position) {               
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only name and address are bound; the tap handler reads both back from these views.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.device_listview_item, null);
            }
            
            ThemeUtils.setPressedItemTransparentBgRes(convertView.findViewById(R.id.device_list_item));
            
            TextView btName = (TextView)convertView.findViewById(R.id.bt_name);
            TextView btAddress = (TextView)convertView.findViewById(R.id.bt_address);
            
            btName.setText(mBluetoothDeviceArrayList.get(position).getName());
            btAddress.setText(mBluetoothDeviceArrayList.get(position).getAddress());
            return convertView;
        }
    }
    
    private void gotoAutoLoginSettings(String btAddress){
        // Opens the auto-login settings screen for one saved address, without waiting for a
        // result.
        Intent intent = Intents.getAutoLoginSettingIntent(this);
        Bundle bundle = new Bundle();
        bundle.putString("auto_login_bt_address", btAddress);
        
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
    private boolean checkDeviceWithData(BluetoothDevice foundDevice){
        // A found device that reports a name and matches a saved address is flagged as seen, and
        // the saved list is refreshed; returning true keeps it out of the scan list.
        if (foundDevice.getName() != null && mPairedDeviceMap.containsKey(foundDevice.getAddress())) {
            mPairedDeviceMap.get(foundDevice.getAddress()).setScanStatus(true);
            mSaveDeviceAdapter.updatePairedData(mPairedDeviceMap);
            mSaveDeviceAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }
    
    private void checkConnectedDeviceInfo(){
        // Flags a device only when the client session is live and the last connected address is
        // among the saved entries; flags are never cleared here.
        if (mClientSession != null && mClientSession.isConnected()) {
            String connectedDeviceAddress = GlobalSettings.getLastConnectedDevice();
            if (connectedDeviceAddress != null && mPairedDeviceMap.containsKey(connectedDeviceAddress)) {
                mPairedDeviceMap.get(connectedDeviceAddress).setConnectStatus(true);
                mSaveDeviceAdapter.updatePairedData(mPairedDeviceMap);
            }
        }
    }

    private void resetPairedDeviceStatus(){
        // Clears both flags on every saved device; the adapter shares these objects, so notifying
        // it is enough.
        for(RemoteDevice device : mPairedDeviceMap.values()){
            device.setConnectStatus(false);
            device.setScanStatus(false);
        }
        mSaveDeviceAdapter.notifyDataSetChanged();
    }
    
    private void updatePairedListData(){
        // Replaces the map with a new load, which drops flags set by earlier scans; the saved
        // section and the title then follow whether any entries exist.
        mPairedDeviceMap = (HashMap<String, RemoteDevice>) BluetoothPairDataManager.getPairDeviceInfo(getApplicationContext());
        
        mSaveDeviceAdapter.updatePairedData(mPairedDeviceMap);
        
        if (mPairedDeviceMap.size() > 0) {
            mLinearLayoutSaveDevice.setVisibility(View.VISIBLE);
            mActionbarTitle.setText(R.string.str_device_list);
        }
        else {
            mLinearLayoutSaveDevice.setVisibility(View.GONE);
            mActionbarTitle.setText(R.string.device_list_select_message);
        }
        
        checkConnectedDeviceInfo();
        mSaveDeviceAdapter.notifyDataSetChanged();
    }
    
    private void checkPairedDeviceLayout() {
        if (mSaveListView != null) {
            ViewGroup.LayoutParams lp = mSaveListView.getLayoutParams();
            
            // Up to the configured item count the list wraps its content; beyond it, the list
            // takes the fixed height from resources and scrolls.
            if (mPairedDeviceMap.size() <= getResources().getInteger(R.integer.paired_list_display_max_item)) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            else {
                lp.height = getResources().getInteger(R.integer.paired_list_max_height);
            }
            
            mSaveListView.setLayoutParams(lp);
        }
    }
    
    private void closeBTSocket() {
        // Asks the service to stop its connection; without a service, nothing happens.
        if (mBluetoothService != null) {
            try {
                mBluetoothService.setStop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }        
    }
    
    private void restartBT() {
        if (mBtAdapter != null) {
            // The count is zeroed before disabling so the next two failures are counted afresh;
            // turning the adapter back on is left to mReceiver.
            mBTConnectFailCount = 0;
            mBtAdapter.disable();
        }
    }

}
