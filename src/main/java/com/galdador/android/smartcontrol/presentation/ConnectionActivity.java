/*
 * Drives the connection screen that links the phone to a remote device: it first reaches the
 * device over Bluetooth through a bound manager service, sends a pairing or reconnect request to
 * learn the device's network settings, then opens a VNC session over LAN, Wi-Fi or hotspot in
 * turn. Almost every step runs as a message on mConnectionHandler, so Bluetooth service callbacks,
 * broadcast receivers and session callbacks all funnel into one queue, and the delayed timeout
 * messages can be cancelled in one place. The order is fixed: Bluetooth link, then request and
 * reply, then network choice and VNC connect, then a success acknowledgement sent back over
 * Bluetooth. A failure clears the pending messages and shows a dialog; dismissing it finishes with
 * RESULT_CANCELED, while success finishes with RESULT_OK and opens the portal.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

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
import com.galdador.android.smartcontrol.bluetooth.RemoteDeviceConfiguration;
import com.galdador.android.smartcontrol.net.ConnectionManager;
import com.galdador.android.smartcontrol.net.LanConfigInfo;
import com.galdador.android.smartcontrol.net.WifiConfigInfo;
import com.galdador.android.smartcontrol.net.WifiConfigManager;
import com.galdador.android.smartcontrol.utils.ErrorCode;
import com.galdador.android.smartcontrol.utils.ThemeUtils;
import com.galdador.android.ui.AcerStyleDialog;
import com.galdador.android.ui.AcerStyleProgressBar;

import java.util.HashMap;

/**
 * Listens to ClientSession state only for a while: establishVncConnection registers it under
 * CONN_LISTENER_ID, and the first matching connect, timeout or failure callback, or onDestroy,
 * removes it again.
 */
public class ConnectionActivity extends Activity implements ClientSession.SessionStateListener {
    private static final String TAG = "ConnectionActivity"; 
    
    /**
     * Message codes for mConnectionHandler. Several of them double as timeouts that are cancelled
     * with removeMessages when the awaited event arrives. hasMessages on a code also serves as a
     * state flag: for example, a pending MESSAGE_WAKEUP_SERVER_FINISHED suppresses the Bluetooth
     * failure dialog.
     */
    private static final int MESSAGE_CONFIRM_NETWORK = 1;
    private static final int MESSAGE_WAKEUP_SERVER_FINISHED = 2;
    private static final int MESSAGE_CONNECT_SERVER = 3;
    private static final int MESSAGE_CONNECT_SUCCESSED = 4;
    private static final int MESSAGE_CONNECT_FAILED = 5;
    private static final int MESSAGE_CONNECT_TIMEOUT = 6;
    private static final int MESSAGE_WIFI_CONNECT_TIMEOUT = 7;
    private static final int MESSAGE_GO_TO_KBMOUSE_CONTROL = 8;
    private static final int MESSAGE_GO_TO_DEVICELIST = 9;
    private static final int MESSAGE_GO_TO_PORTAL = 10;
    private static final int MESSAGE_BT_CONNECT_SUCCESS = 11;
    private static final int MESSAGE_BT_CONNECT_FAILED = 12;
    private static final int MESSAGE_BT_CONNECT_LOST = 13;
    private static final int MESSAGE_BT_RESPONSE_INFO = 14;
    private static final int MESSAGE_BT_RESPONSE_TIMEOUT = 15;
    private static final int MESSAGE_BT_CONNECT_TIMEOUT = 16;
    private static final int MESSAGE_BT_RECONNECT_REQ = 17;
    
    /**
     * Fraction handed to setVerticalMargin of the connecting progress bar.
     */
    private static final float PRG_HEIGHT_OF_WEIGHT = 0.33333334f; 
    /**
     * All durations below are milliseconds passed to sendEmptyMessageDelayed. For example, the
     * Bluetooth response timeout fires 15 s after a pairing or reconnect request unless a reply
     * cancels it first.
     */
    private static final int BT_RESPONSE_TIMEOUT_TIME = 15000;
    private static final int WIFI_CONNECT_TIMEOUT_TIME = 30000;
    private static final int VNC_CONNECT_TIMEOUT_TIME = 23000;   // 23 seconds
    private static final int BT_CONNECT_TIMEOUT_TIME = 15000;
    private static final int BT_AUTO_RECONNECT_DELAY_TIME = 1000;
    /**
     * onConnectFailed post-increments mBTRetryCnt and compares it against this limit. Failures
     * seen with counts 0, 1 and 2 schedule a reconnect, and the fourth failure posts
     * MESSAGE_BT_CONNECT_FAILED.
     */
    private static final int BT_RETRY_MAX_CNT = 3;
    
    /**
     * Failure categories passed to showConnectionFailDlg. It only logs them; the dialog's title
     * and body come from the error code instead.
     */
    private static final int FAIL_TYPE_BT_CONNECTION = 0x01;
    private static final int FAIL_TYPE_VNC_CONNECTION = 0x02;
    private static final int FAIL_TYPE_BT_TIMEOUT = 0x03;
    private static final int FAIL_TYPE_VNC_TIMEOUT = 0x04;
       
    /**
     * Each dialog is built on first use and reused afterwards. canShowProgressbar checks all four,
     * and onDestroy dismisses them.
     */
    private AcerStyleDialog mConnectionFailDlg = null;
    private AcerStyleDialog mWifiOffDlg = null;
    private AcerStyleDialog mOccupiedDlg = null;
    private AcerStyleDialog mServerSWNotReadyDialog = null;
    private AcerStyleProgressBar mConnectingProgressbar = null;
    
    /**
     * Last error code shown. The failure dialog's click handlers read it to decide whether to
     * count a Bluetooth failure.
     */
    private int mErrorCode;
    /**
     * Device configuration parsed from the Bluetooth reply. Its mNetworkFlag bits are cleared one
     * by one as each network type is tried, so it also records which types are left.
     */
    private RemoteDeviceConfiguration mRemoteDevInfo = null;
    private WifiStateBroadcastReceiver mWifiStateChangedReceiver;
    private NetworkStateBroadcastReceiver mNetworkStateChangedReceiver;
    private ClientSession mClientSession;
    
    /**
     * Last status read from the Bluetooth service in checkBTConnectStatus; a value of 3 there is
     * handled as an established link.
     */
    private int mBluetoothState = -1;
    private IBluetoothManagerService mBluetoothService;
    /**
     * Comes from the bt_device extra or, if that is absent, from the address the Bluetooth service
     * reports as connected.
     */
    private String mDeviceBtAddress = null;
    /**
     * Display name used in progress and dialog text. handleIntent replaces it with the saved
     * paired name or with the connected device name, whichever is non-empty first.
     */
    private String mDeviceBtName = "Revo";
    private Bundle mIntentBundle = null;
    private BluetoothAdapter mBtAdapter = null;
    /**
     * Read from the request_type extra. Type 1 sends a PIN pairing request, type 2 adds a
     * magic-packet wake-up, type 3 delays the request by 2000 ms and shows reconnecting text, and
     * any value but 1004 makes failures notify the client session.
     */
    private int mRequestType = 1004;
    /**
     * Saved pairing record. It is loaded only for request types 2 and 3, so
     * sendBTConnectionRequest sends nothing for types other than these and type 1.
     */
    private RemoteDevice mPairedDevice = null; 
    /**
     * Counts Bluetooth connect failures within this screen. mBTConnectFailCount instead arrives in
     * the intent, grows when a Bluetooth failure dialog is dismissed, and is handed on to the
     * device list.
     */
    private int mBTRetryCnt = 0;
    private int mBTConnectFailCount = 0;
    /**
     * Set when the server rejects the PIN. It keeps the Bluetooth socket open in
     * showConnectionFailDlg, adds pincode_error to the result, and stops the jump to the device
     * list.
     */
    private boolean mPincodeError = false;
    
    /**
     * SSID the phone is being switched to. The network receiver waits for this SSID, and the
     * failure message body includes it.
     */
    private String mCurrentPreferedSSID = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "==== onCreate() ====");
        
        setContentView(R.layout.connection);
        
        mIntentBundle = getIntent().getExtras();
        
        mClientSession = GlobalApp.getClientSession();
        // An already connected session needs no setup. Because finish() is called inside onCreate,
        // the framework skips onStart and onResume, so the Bluetooth listener is never added on
        // this path and mBluetoothService stays null for onDestroy.
        if (mClientSession != null && mClientSession.isConnected()) {
            // VNC is already connected, pass the result back and open the portal
            setResult(Activity.RESULT_OK);
            
            Intent portalIntent = Intents.getPortalIntent(ConnectionActivity.this);
            portalIntent.putExtra("bt_device", mIntentBundle.getString("bt_device", null));
            startActivity(portalIntent);
            finish();
        } else {
            // The adapter and service are set before handleIntent because it queries the service
            // for the connected device name.
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothService = GlobalApp.getBluetoothManagerService();
            
            handleIntent();
        }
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
        
        try
        {
            // The listener is added on every resume but removed only in onDestroy. Replies and
            // connect events reach the handler through it.
            mBluetoothService.addListener(mBluetoothResponseListener);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        // Showing the Wi-Fi-off dialog also clears every pending handler message, so timeouts and
        // retries stop until Wi-Fi comes on. The progress bar that follows is then skipped,
        // because canShowProgressbar sees the dialog.
        if (!ConnectionManager.isWifiOn(getApplicationContext()))
        {
            showWifiOffDlg(); 
        }
        showConnectingProgressbar();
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
        Log.d(TAG, "==== onDestroy() ====");
        
        if (mConnectionFailDlg != null) {
            mConnectionFailDlg.dismiss();
            mConnectionFailDlg = null;
        }
        
        if (mWifiOffDlg != null) {
            mWifiOffDlg.dismiss();
            mWifiOffDlg = null;
        }
        
        if (mOccupiedDlg != null)
        {
            mOccupiedDlg.dismiss();
            mOccupiedDlg = null;
        }
        
        if (mServerSWNotReadyDialog != null) {
            mServerSWNotReadyDialog.dismiss();
            mServerSWNotReadyDialog = null;
        }
        
        dismissConnectingProgressbar();
        
        // mBluetoothService is null when onCreate forwarded an already connected session.
        if (mBluetoothService != null) {
            try {
                mBluetoothService.removeListener(mBluetoothResponseListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        // Removes the listener added by establishVncConnection in case no session callback has
        // removed it yet.
        if (mClientSession != null) {
            mClientSession.removeSessionStateListener(ClientSession.CONN_LISTENER_ID);
            mClientSession = null;
        }
        
        if (mPairedDevice != null)
        {
            mPairedDevice = null;
        }
        
        if (mRemoteDevInfo != null)
        {
            mRemoteDevInfo = null;
        }
        
        if (mWifiStateChangedReceiver != null) {
            unregisterReceiver(mWifiStateChangedReceiver);
            mWifiStateChangedReceiver = null;
        }
        
        if (mNetworkStateChangedReceiver != null) {
            unregisterReceiver(mNetworkStateChangedReceiver);
            mNetworkStateChangedReceiver = null;
        }
        
        // Nulling the handler is what the many null checks elsewhere depend on. Service callbacks,
        // receivers or session callbacks that arrive after destruction then post nothing.
        if (mConnectionHandler != null) {
            mConnectionHandler.removeCallbacksAndMessages(null);
            mConnectionHandler = null;
        }
        
        super.onDestroy();
    }
    
    /**
     * Built in a field initializer without an explicit looper, so it binds to the thread that
     * constructs the activity, the main thread. Every step of the connection flow runs here, one
     * message at a time.
     */
    private Handler mConnectionHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "handleMessage() : " + msg.what);

            switch (msg.what) {
            case MESSAGE_CONFIRM_NETWORK: {
                // Dropping queued copies keeps at most one poll pending, since parsers and
                // receivers can post this code more than once.
                if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_CONFIRM_NETWORK)){
                    mConnectionHandler.removeMessages(MESSAGE_CONFIRM_NETWORK);
                }
                // Keeps polling every 100 ms until the Bluetooth reply has produced validated
                // data.
                if ((mRemoteDevInfo == null)
                        || (mRemoteDevInfo != null && !mRemoteDevInfo.isValidated())){
                   if (mConnectionHandler != null){
                    mConnectionHandler.sendEmptyMessageDelayed(
                            MESSAGE_CONFIRM_NETWORK, 100);
                   }
                    break;
                }
                // A server that reports no network at all ends the flow. Otherwise the network
                // choice starts in MESSAGE_CONNECT_SERVER 20 ms later, with any duplicate removed
                // first.
                if (mRemoteDevInfo.mNetworkFlag == RemoteDeviceConfiguration.FLAG_NETWORK_NONE) {
                    // Server return network to none
                    showConnectionFailDlg(FAIL_TYPE_VNC_CONNECTION, ErrorCode.NO_NETWORK_INFO);
                } else {
                    if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_CONNECT_SERVER))
                    {
                        mConnectionHandler.removeMessages(MESSAGE_CONNECT_SERVER);    
                    }
                    if (mConnectionHandler != null){
                    mConnectionHandler.sendEmptyMessageDelayed(
                            MESSAGE_CONNECT_SERVER, 20);
                    }
                }
                break;
            }
            case MESSAGE_WAKEUP_SERVER_FINISHED: {
                try {
                    // Fires 3000 ms after the magic packet. Status 0 here triggers a fresh connect
                    // request, because Bluetooth failures during the wait were kept silent by
                    // MESSAGE_BT_CONNECT_FAILED.
                    if(mBluetoothService.getConnectStatus() == 0) {
                        Log.i(TAG, "MESSAGE_WAKEUP_SERVER_FINISHED BT Address = " + mDeviceBtAddress);
                        mBluetoothService.setConnectDevName(getBTPairedDevName(mDeviceBtAddress));
                        mBluetoothService.setConnect(mDeviceBtAddress);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                
                break;
            }
            case MESSAGE_CONNECT_SERVER: {
                if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_CONNECT_SERVER))
                {
                    mConnectionHandler.removeMessages(MESSAGE_CONNECT_SERVER);    
                }
                makeVncConnection();
                break;
            }
            case MESSAGE_CONNECT_SUCCESSED: {

                // Order matters: the acknowledgement goes out over Bluetooth before returnResult
                // finishes the activity and queues the jump to the portal.
                sendConnectedAck();
                
                returnResult(RESULT_OK);
                break;
            }
            case MESSAGE_CONNECT_FAILED: {
                // If mNetworkFlag still has bits for untried types, the next type is tried 20 ms
                // later; once every bit is cleared, the VNC connection has failed. Example: flags
                // 0x110 after a failed LAN attempt lead into the Wi-Fi branch.
                if (mRemoteDevInfo.mNetworkFlag != RemoteDeviceConfiguration.FLAG_NETWORK_NONE) {
                    // try the remaining network types
                    if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_CONNECT_SERVER))
                    {
                        mConnectionHandler.removeMessages(MESSAGE_CONNECT_SERVER);    
                    }
                    if (mConnectionHandler != null){
                    mConnectionHandler.sendEmptyMessageDelayed(
                            MESSAGE_CONNECT_SERVER, 20);
                    }
                } else {
                    showConnectionFailDlg(FAIL_TYPE_VNC_CONNECTION, ErrorCode.VNC_CONNECT_FAIL);
                }
                break;
            }
            case MESSAGE_CONNECT_TIMEOUT: {
            	// Reached either from the 23 s handler timeout or from OnSessionConnectTimeout. A
            	// session that connected before its success message was posted is turned into a
            	// success here; otherwise the flow falls back to the next network type, as it does
            	// on a failure.
            	if(!mClientSession.isConnected()){
            		if (mRemoteDevInfo.mNetworkFlag != RemoteDeviceConfiguration.FLAG_NETWORK_NONE) {
            			// try the remaining network types
            			if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_CONNECT_SERVER))
            			{
                            mConnectionHandler.removeMessages(MESSAGE_CONNECT_SERVER);    
            			}
            			if (mConnectionHandler != null){
            			     mConnectionHandler.sendEmptyMessageDelayed(
                                MESSAGE_CONNECT_SERVER, 20);
            			}
            		} else {
            			showConnectionFailDlg(FAIL_TYPE_VNC_TIMEOUT, ErrorCode.VNC_CONNECT_TIMEOUT);
            		}
            	}else{
            		// this case handles the connection is successful but the handler does 
            		// not send message yet.
            		if (mConnectionHandler != null){
            		    mConnectionHandler.sendEmptyMessage(MESSAGE_CONNECT_SUCCESSED);
            		}
            	}
                break;           	
            }
            case MESSAGE_WIFI_CONNECT_TIMEOUT: {
                // The phone did not join the requested SSID within 30 s. The network receiver is
                // unregistered first, so a late join broadcast no longer reaches it.
                if (mNetworkStateChangedReceiver != null)
                {
                    unregisterReceiver(mNetworkStateChangedReceiver);
                    mNetworkStateChangedReceiver = null;
                }
                showConnectionFailDlg(FAIL_TYPE_VNC_TIMEOUT, ErrorCode.WIFI_CONNECT_TIMEOUT);
                break;
            }
            case MESSAGE_GO_TO_KBMOUSE_CONTROL: {
            	startKBMouseControlIntent();
                break;
            }
            case MESSAGE_GO_TO_DEVICELIST: {
            	startDeviceListIntent();
                break;
            }
            case MESSAGE_GO_TO_PORTAL: {
            	startPortalIntent();
                break;
            }
            case MESSAGE_BT_CONNECT_SUCCESS: {
                
                // The Bluetooth link is up, so the pending wake-up retry is dropped and the
                // pairing or reconnect request goes out.
                if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_WAKEUP_SERVER_FINISHED))
                {
                    mConnectionHandler.removeMessages(MESSAGE_WAKEUP_SERVER_FINISHED);
                }
                
                sendBTConnectionRequest();
                break;
            }
            case MESSAGE_BT_CONNECT_FAILED: {
                // No failure dialog while still waiting for the server to wake up from the magic packet
                if (mConnectionHandler != null && !mConnectionHandler.hasMessages(MESSAGE_WAKEUP_SERVER_FINISHED))
                {
                    showConnectionFailDlg(FAIL_TYPE_BT_CONNECTION, ErrorCode.BT_CONNECT_FAIL);
                }
                break;
                
            }
            case MESSAGE_BT_CONNECT_LOST: {
                // A lost link is only logged here. If a response timeout is still pending, that
                // timeout later shows the failure.
                Log.i(TAG, "Bluetooth connect was lost");
                break;
            }
            case MESSAGE_BT_RESPONSE_INFO: {
                // Cancels the 15 s response timeout armed by the request, then dispatches the
                // reply by its type. Empty replies never get here, because the listener filters
                // them out.
                if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_BT_RESPONSE_TIMEOUT))
                {
                    mConnectionHandler.removeMessages(MESSAGE_BT_RESPONSE_TIMEOUT);
                }
                
                String responseStr = (String)msg.obj;
                if (responseStr != null)
                {
                    handleBTResponseMessage(responseStr);
                }
                break;
            }
            case MESSAGE_BT_RESPONSE_TIMEOUT: {
                showConnectionFailDlg(FAIL_TYPE_BT_TIMEOUT, ErrorCode.BT_RESPONSE_TIMEOUT);
                break;
            }
            case MESSAGE_BT_CONNECT_TIMEOUT: {
            	// reset BT connection
            	closeBTSocket();
            	if (mBTRetryCnt >= BT_RETRY_MAX_CNT)
            	{
            		showConnectionFailDlg(FAIL_TYPE_BT_TIMEOUT, ErrorCode.BT_CONNECT_TIMEOUT);
            	}
            	break;
            }
            case MESSAGE_BT_RECONNECT_REQ: {
                // Posted 1000 ms after a failed connect. checkBTConnectStatus can issue a new
                // connect request because onConnectFailed already removed the connect timeout that
                // would otherwise block it.
                Log.i(TAG, "MESSAGE_BT_RECONNECT_REQ mBTRetryCnt = " + mBTRetryCnt);
                if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_BT_RECONNECT_REQ))
                {
                    mConnectionHandler.removeMessages(MESSAGE_BT_RECONNECT_REQ);
                }
                checkBTConnectStatus();
                break;
            }
            default:
                break;
            }

            // Every message counts as handled, including unknown codes.
            return true;
        }
    });
    
    private void handleIntent() {

        mRequestType = mIntentBundle.getInt("request_type", 1004);
        mDeviceBtAddress = mIntentBundle.getString("bt_device", null);
        mBTConnectFailCount = mIntentBundle.getInt("bt_connect_fail_count", 0);
        try
        {
            String deviceName = mBluetoothService.getConnectedBluetoothDevName();
            String pairedBtName = getBTPairedDevName(mDeviceBtAddress);
            Log.v(TAG, "get BT deviceName:" + deviceName);
            // Name precedence is the name stored with the saved pairing, then the name the service
            // reports for the connected device, and otherwise the default kept in mDeviceBtName.
            // getBTPairedDevName returns an empty string, not null, when nothing is saved.
            if (pairedBtName.length() > 0)
            {
                mDeviceBtName = pairedBtName;
            }
            else if (deviceName != null && !deviceName.equals(""))
            {
                mDeviceBtName = deviceName;
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        Log.d(TAG, "mRequestType:" + mRequestType);
        Log.d(TAG, "mDeviceBtAddress:" + mDeviceBtAddress + " mDeviceBtName:" + mDeviceBtName);
        
        // Request types 2 and 3 need a saved pairing record, which holds the MAC addresses and the
        // auth key. Without one, the flow stops with NO_DEVICE_INFO before any Bluetooth or Wi-Fi
        // step.
        switch (mRequestType) {
        case 2: {
            if (!getPairedDevice())
            { // device is not paired
                showConnectionFailDlg(FAIL_TYPE_BT_CONNECTION, ErrorCode.NO_DEVICE_INFO);
                return;
            }
            break;
        }
        case 3: {
            if (!getPairedDevice())
            { // device is not paired
                showConnectionFailDlg(FAIL_TYPE_BT_CONNECTION, ErrorCode.NO_DEVICE_INFO);
                return;
            }
            break;
        }
        default:
            break;
        }
        
        confirmConnection();
    }
    
    private void confirmConnection() {
        // check wifi is on ?
        boolean isWifiOn = ConnectionManager.isWifiOn(getApplicationContext());
        // Also the re-entry point from WifiStateBroadcastReceiver when Wi-Fi comes on before any
        // device data has been received.
        Log.d(TAG, "isWifiOn:" + isWifiOn);

        if (!isWifiOn)
        {
            showWifiOffDlg();
        }
        else
        {
            // wake up the server with a magic packet
            if (mRequestType == 2)
            {
                sendMagicPacket();
            }
            
            // The Bluetooth connect is requested right after the packet. Any failure in the
            // following 3000 ms stays silent, and MESSAGE_WAKEUP_SERVER_FINISHED then retries.
            checkBTConnectStatus();  
        }
    }
    
    private void sendBTConnectionRequest() {
        // Runs once the Bluetooth link is up. Type 1 with a bt_pin extra sends a pairing request,
        // while type 1 without a PIN sends nothing and arms no timeout. Other types send a
        // reconnect with the saved auth key; a saved record that lacks the key is purged and
        // reported as unauthenticated.
        if (mRequestType == 1)
        {
            String pin = mIntentBundle.getString("bt_pin");
            if (pin != null) {
                sendBTPairingRequest(pin);
            }
        }
        else 
        {
            if (mPairedDevice != null)
            {
                if (mPairedDevice.getAuth() == null)
                {
                    maintainSaveData(mDeviceBtAddress);
                    showConnectionFailDlg(FAIL_TYPE_BT_CONNECTION, ErrorCode.UNAUTHENTICATED_USER);
                }
                else
                {
                    sendBTReconnectRequest(mPairedDevice.getAuth());
                }
            }
        }
    }

    private boolean getPairedDevice() {
        // Loads the saved pairing for mDeviceBtAddress into mPairedDevice. A null or empty address
        // returns false without touching storage. An address with no saved record also purges any
        // leftovers through maintainSaveData.
        boolean isPaired = false;

        if (mDeviceBtAddress != null && !mDeviceBtAddress.equals("")) {
            mPairedDevice = BluetoothPairDataManager.getSavedBluetoothInfo(
                    GlobalApp.mAppContext, mDeviceBtAddress);
            Log.d(TAG, "mPairedDevice:" + mPairedDevice);
            
            if (mPairedDevice == null)
            {
                maintainSaveData(mDeviceBtAddress);
            }
            else
            {
                isPaired = true;
            }
        }

        return isPaired;
    }

    private void sendMagicPacket() {
        // Broadcasts a wake-up packet to the local broadcast address. It prefers the saved LAN MAC
        // over the Wi-Fi MAC and skips values that are empty or equal to the literal LANMAC or
        // WIFIMAC. mPairedDevice is non-null here because type 2 already passed getPairedDevice.
        Log.i(TAG, "==== send magic packet to server ====");

        // If the local network info cannot be loaded, no packet is sent and no wake-up wait is
        // scheduled.
        if (ConnectionManager.loadLocalNetInfo(this)) {
            if (mPairedDevice.getLANMac() != null && !mPairedDevice.getLANMac().equals("") && !mPairedDevice.getLANMac().equals("LANMAC"))
            {
                Log.d(TAG, "LAN Mac:" + mPairedDevice.getLANMac());
                ConnectionManager.makeWakeUpServer(ConnectionManager.getBroadcast(),
                        mPairedDevice.getLANMac());
            }
            else if (mPairedDevice.getWifiMac() != null && !mPairedDevice.getWifiMac().equals("") && !mPairedDevice.getWifiMac().equals("WIFIMAC"))
            {
                Log.d(TAG, "Wifi Mac:" + mPairedDevice.getWifiMac());
                ConnectionManager.makeWakeUpServer(ConnectionManager.getBroadcast(),
                        mPairedDevice.getWifiMac());
            }
            
            // The 3000 ms wait both silences Bluetooth failure dialogs and schedules one more
            // connect attempt.
            if (mConnectionHandler != null){
            mConnectionHandler.sendEmptyMessageDelayed(
                MESSAGE_WAKEUP_SERVER_FINISHED, 3000);
            }
        }
    }
    
    private void sendBTPairingRequest(String pin) {
        
        // Sends the PIN pairing request through the Bluetooth service and arms the 15 s response
        // timeout, which MESSAGE_BT_RESPONSE_INFO cancels. The timeout is armed even when the send
        // throws RemoteException, so an unsent request still ends in a dialog.
        String pairInfo = BluetoothParse.getPairReqInfo(pin);
        Log.d(TAG, "pairInfo:" + pairInfo);
        try
        {
            mBluetoothService.setRequirementInfo(pairInfo);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        if (mConnectionHandler != null){
            mConnectionHandler.sendEmptyMessageDelayed(MESSAGE_BT_RESPONSE_TIMEOUT,
                    BT_RESPONSE_TIMEOUT_TIME);
        }
    }
    
    private void sendBTReconnectRequest(String auth) {
        // Same pattern for a saved device: the reconnect request carries the stored auth key. A
        // null key sends nothing and arms no timeout.
        if (auth != null)
        {
            String reconnectInfo = BluetoothParse.getReconnectInfo(auth);
            Log.d(TAG, "reconnectInfo:" + reconnectInfo);
            try
            {
                mBluetoothService.setRequirementInfo(reconnectInfo);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            if (mConnectionHandler != null){
                mConnectionHandler.sendEmptyMessageDelayed(MESSAGE_BT_RESPONSE_TIMEOUT,
                    BT_RESPONSE_TIMEOUT_TIME);
            }
        }
    }
    
    private void parseDevicePairingInfo(String dataStr) {
        // Builds the configuration straight from the pairing reply. The network check is posted
        // before the model and OS globals are updated, but the handler only runs after this method
        // returns, so those globals are already set by then.
        mRemoteDevInfo = new RemoteDeviceConfiguration(dataStr);
        
        if (!mRemoteDevInfo.isValidated())
        {
            Log.d(TAG, "Not invalidated data!!");
            showConnectionFailDlg(FAIL_TYPE_BT_CONNECTION, ErrorCode.INVALID_RESPONSE_DATA);
        }
        else
        {
            if (mConnectionHandler != null){
            mConnectionHandler.sendEmptyMessage(MESSAGE_CONFIRM_NETWORK);
            }
            BluetoothPairDataManager.saveDeviceModelName(GlobalApp.mAppContext, mRemoteDevInfo.getDeviceModel());
            GlobalApp.mDeviceType = ThemeUtils.getDeviceType(mRemoteDevInfo.getDeviceModel());
            GlobalApp.mOSVersion = mRemoteDevInfo.getDeviceOSVersion();
        }
    }
    
    private void parseDeviceReconnectInfo(String dataStr) {
        mRemoteDevInfo = new RemoteDeviceConfiguration();
        // A reconnect reply lacks the VNC password and the key, so both are copied from the saved
        // pairing before fillData. The model and OS globals are updated even when the resulting
        // data turns out to be invalid.
        HashMap<String, String> datas = BluetoothParse.getReconnectResponseData(dataStr);
        datas.put(BluetoothParse.KEY_VNC_PW, mPairedDevice.getVncPwd());
        datas.put(BluetoothParse.KEY_KEY, mPairedDevice.getAuth());
        mRemoteDevInfo.fillData(datas);
        mRemoteDevInfo.setDeviceType(ThemeUtils.getDeviceType(mRemoteDevInfo.getDeviceModel()));
        BluetoothPairDataManager.saveDeviceModelName(GlobalApp.mAppContext, mRemoteDevInfo.getDeviceModel());
        GlobalApp.mDeviceType = ThemeUtils.getDeviceType(mRemoteDevInfo.getDeviceModel());
        GlobalApp.mOSVersion = mRemoteDevInfo.getDeviceOSVersion();
        if (!mRemoteDevInfo.isValidated())
        {
            Log.d(TAG, "Not invalidated data!!");
            showConnectionFailDlg(FAIL_TYPE_BT_CONNECTION, ErrorCode.INVALID_RESPONSE_DATA);
        }
        else if (mConnectionHandler != null){
        mConnectionHandler.sendEmptyMessage(MESSAGE_CONFIRM_NETWORK);
        }
    }
    
    private void handleBTResponseMessage(String responseStr) {      
        Log.d(TAG, "responseStr:" + responseStr);
        
        // Dispatches on the reply type from BluetoothParse. The two success types lead to
        // MESSAGE_CONFIRM_NETWORK, the listed failure types end in a dialog, and unknown types are
        // ignored.
        int resType = BluetoothParse.getResponseType(responseStr);

        switch (resType) {
        case BluetoothParse.VALUE_PAIR_SUCCESSFULLY: {
            Log.i(TAG, "Pair success ...");
 
            parseDevicePairingInfo(responseStr);
            
            break;
        }
        case BluetoothParse.VALUE_PAIR_FAILED: {
            Log.d(TAG, "Pair fail ...");
            
            // Set before the dialog, so showConnectionFailDlg leaves the Bluetooth socket open and
            // later result handling sees the PIN error.
            mPincodeError = true;
            showConnectionFailDlg(FAIL_TYPE_BT_CONNECTION, ErrorCode.PIN_CODE_ERROR);
            break;
        }
        case BluetoothParse.VALUE_AUTHENTICATED_USER: {
            Log.i(TAG, "Authenticated user ...");
            
            parseDeviceReconnectInfo(responseStr);
            
            break;
        }
        case BluetoothParse.VALUE_UNAUTHENTICATED_USER: {
            Log.w(TAG, "Unauthenticated user ...");
            
            // The server no longer accepts the saved key, so the stored pairing and a matching
            // last-connected entry are deleted.
            maintainSaveData(mDeviceBtAddress);
            
            showConnectionFailDlg(FAIL_TYPE_BT_CONNECTION, ErrorCode.UNAUTHENTICATED_USER); // reconnect error.
            break;
        }
        case BluetoothParse.VALUE_INVALID_REQ: {
            Log.d(TAG, "invalid request");
            
            showConnectionFailDlg(FAIL_TYPE_BT_CONNECTION, ErrorCode.INVALID_REQUEST); 
            break;
        }
        case BluetoothParse.VALUE_OCCUPIED: {
            // Defaults to the literal other when the reply names no occupying device or names it
            // with an empty string.
            String occupierDevName = "other";
            
            HashMap<String, String> OccupierData = BluetoothParse.getOccupiedDeviceData(responseStr);
            if (OccupierData.containsKey(BluetoothParse.KEY_OCCUPIED_DEVICE))
            {
                String device = OccupierData.get(BluetoothParse.KEY_OCCUPIED_DEVICE);
                if (device != null && !device.equals(""))
                {
                    occupierDevName = device;
                }
            }
            
            showOccupiedDlg(occupierDevName); 
            break;
        }
        
        case BluetoothParse.VALUE_SERVER_NOT_LOGIN: {
            showServerSWNotReadyDlg();
            break;
        }
        case BluetoothParse.VALUE_SERVER_SW_NOT_READY: {
            showServerSWNotReadyDlg();
            break;
        }
        default:
            break;
        }
    }
    
    private void gotoWifiSettings() {
        String packageName = "com.android.settings";
        String className = "com.android.settings.wifi.WifiSettings";

        // Opens the system Wi-Fi settings page by explicit component. FLAG_ACTIVITY_NEW_TASK
        // starts it in its own task.
        Intent intent = new Intent(android.content.Intent.ACTION_MAIN, null);
        intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName(packageName, className);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    private void showConnectionFailDlg(int type, int errorCode) {
        // Central failure path. It stores the code for the click handlers and tells the session
        // about the disconnect unless the request type is 1004. It then clears every pending
        // handler message, so no timeout, retry or poll fires afterwards, and hides the progress
        // bar.
        Log.i(TAG, "showConnectionFailDlg() type:" + type);
        
        mErrorCode = errorCode;
        
        if (mRequestType != 1004)
        {   
        	if (mClientSession != null) {
                mClientSession.sendDisconnectedNotification();
            }
        }
        
        if (mConnectionHandler != null)
        {
            mConnectionHandler.removeCallbacksAndMessages(null);
        }
            
        dismissConnectingProgressbar();
        
        // Wi-Fi being off takes priority: its dialog is shown instead. If that dialog is already
        // on screen, nothing more is shown.
        if (!ConnectionManager.isWifiOn(getApplicationContext()))
    	{
    	    showWifiOffDlg(); 
    	}
        else if (mWifiOffDlg != null && mWifiOffDlg.isShowing())
    	{
    	    // the wifi off dialog is already shown
    	}
        else 
        {
            // The socket is closed for every error except a rejected PIN.
            if(!mPincodeError) {
                closeBTSocket();
            }
            
            String title = ErrorCode.getFailTitle(getApplicationContext(), errorCode, mRequestType);
            String message = ErrorCode.getFailBody(getApplicationContext(), errorCode, mDeviceBtName, mCurrentPreferedSSID);
            Log.d(TAG, "fail message:" + message);
            
            // The dialog is built once. On later failures it is re-shown with refreshed text,
            // while the title stays the one computed the first time.
            if (mConnectionFailDlg == null)
            {
                mConnectionFailDlg = new AcerStyleDialog(this, title, AcerStyleDialog.REMIND_BUTTON);
                // TYPE_SYSTEM_ALERT gives the dialog a system alert window rather than a plain
                // activity window.
                mConnectionFailDlg.getWindow().setType(
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                mConnectionFailDlg.show();
                mConnectionFailDlg.setText(message);
                ThemeUtils.setDialogStyle(mConnectionFailDlg);

                Button okBtn = (Button) mConnectionFailDlg
                        .findViewById(R.id.dialog_body_button_ok);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// Dismissing after a Bluetooth connect failure or timeout increments
                    	// mBTConnectFailCount before the result is returned, so the device list
                    	// receives the new count. For example, an intent count of 2 becomes 3.
                    	if (mErrorCode == ErrorCode.BT_CONNECT_FAIL ||
                    		mErrorCode == ErrorCode.BT_CONNECT_TIMEOUT)
                    	{
                    		mBTConnectFailCount++;
                    	}
                        mConnectionFailDlg.dismiss();

                        returnResult(RESULT_CANCELED);
                    }
                });

                mConnectionFailDlg.setDialogListener((new AcerStyleDialog.DialogListener() {
                    @Override
                    public void onTouchOutSideDialog() {
                    	// Touching outside the dialog behaves exactly like pressing OK.
                    	if (mErrorCode == ErrorCode.BT_CONNECT_FAIL ||
                        		mErrorCode == ErrorCode.BT_CONNECT_TIMEOUT)
                        	{
                        		mBTConnectFailCount++;
                        	}
                        mConnectionFailDlg.dismiss();

                        returnResult(RESULT_CANCELED);
                    }
                }));
            }
            if (!mConnectionFailDlg.isShowing())
            {
                mConnectionFailDlg.show();
                mConnectionFailDlg.setText(message);
            }
        }
    }
    
    private void showOccupiedDlg(String occupiedDeviceName) {
        // Shown when another device holds the server. Like the failure dialog, it clears pending
        // messages. Unlike it, it leaves the Bluetooth socket open and refreshes both title and
        // text whenever it is re-shown.
        if (mConnectionHandler != null)
        {
            mConnectionHandler.removeCallbacksAndMessages(null);
        }
            
        dismissConnectingProgressbar();
            
        String title = ErrorCode.getFailTitle(getApplicationContext(), ErrorCode.DEVICE_OCCUPIED, mRequestType);
        String message = String.format(getResources().getString(R.string.error_1008_bt_occupied), mDeviceBtName, occupiedDeviceName);
        
        if (mOccupiedDlg == null)
        {
            mOccupiedDlg = new AcerStyleDialog(this, title, AcerStyleDialog.REMIND_BUTTON);
            mOccupiedDlg.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mOccupiedDlg.show();
            mOccupiedDlg.setText(message);
            ThemeUtils.setDialogStyle(mOccupiedDlg);

            Button okBtn = (Button) mOccupiedDlg
                    .findViewById(R.id.dialog_body_button_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOccupiedDlg.dismiss();

                    returnResult(RESULT_CANCELED);
                }
            });

            mOccupiedDlg.setDialogListener((new AcerStyleDialog.DialogListener() {
                @Override
                public void onTouchOutSideDialog() {
                    mOccupiedDlg.dismiss();

                    returnResult(RESULT_CANCELED);
                }
            }));
        }
        if (!mOccupiedDlg.isShowing())
        {
            mOccupiedDlg.show();
            mOccupiedDlg.setTitle(title);
            mOccupiedDlg.setText(message);
        }
    }
    
    private void showWifiOffDlg() {
        // Clears all pending messages, since no step can continue without Wi-Fi, and offers to
        // open the Wi-Fi settings.
        if (mConnectionHandler != null)
        {
            mConnectionHandler.removeCallbacksAndMessages(null);
        }
        
        dismissConnectingProgressbar();
        
        if (mWifiOffDlg == null) {
            mWifiOffDlg = new AcerStyleDialog(this,
                    R.string.error_title_connection, AcerStyleDialog.SELECTABLE_BUTTON);
            mWifiOffDlg.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mWifiOffDlg.show();
            mWifiOffDlg.setText(R.string.error_wifi_off);
            ThemeUtils.setDialogStyle(mWifiOffDlg);

            Button okBtn = (Button) mWifiOffDlg
                    .findViewById(R.id.dialog_body_button_ok);
            okBtn.setText(R.string.turn_on);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mWifiOffDlg.dismiss();
                    // The receiver is registered before the settings page opens, so the broadcast
                    // that Wi-Fi is enabled resumes the flow.
                    monitorWifiStateChanged();
                    gotoWifiSettings();
                }
            });

            Button cancelBtn = (Button) mWifiOffDlg
                    .findViewById(R.id.dialog_body_button_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mWifiOffDlg.dismiss();

                    returnResult(RESULT_CANCELED);
                }
            });

            mWifiOffDlg.setDialogListener((new AcerStyleDialog.DialogListener() {
                @Override
                public void onTouchOutSideDialog() {
                    mWifiOffDlg.dismiss();

                    returnResult(RESULT_CANCELED);
                }
            }));
        }
        if (!mWifiOffDlg.isShowing())
        {
            mWifiOffDlg.show();
        }
    }
    
    private void showServerSWNotReadyDlg()
    {
        // Used when the server software is not ready or no one is logged in. Unlike the other
        // dialogs, it does not clear pending handler messages. Closing it stops the Bluetooth
        // service before cancelling.
        dismissConnectingProgressbar();
        
        if (mServerSWNotReadyDialog == null)
        {
            String title = getResources().getString(R.string.error_title_connection);
            String message = String.format(getResources().getString(R.string.error_revo_suite_not_launched_on_revoone), mDeviceBtName);
            
            mServerSWNotReadyDialog = new AcerStyleDialog(this, title, AcerStyleDialog.REMIND_BUTTON);
            mServerSWNotReadyDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mServerSWNotReadyDialog.show();
            mServerSWNotReadyDialog.setText(message);
            ThemeUtils.setDialogStyle(mServerSWNotReadyDialog);

            Button okBtn = (Button) mServerSWNotReadyDialog
                    .findViewById(R.id.dialog_body_button_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mServerSWNotReadyDialog.dismiss();
                    try
                    {
                        mBluetoothService.setStop();
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                    returnResult(RESULT_CANCELED);
                }
            });

            mServerSWNotReadyDialog.setDialogListener((new AcerStyleDialog.DialogListener() {
                @Override
                public void onTouchOutSideDialog() {
                    mServerSWNotReadyDialog.dismiss();
                    try
                    {
                        mBluetoothService.setStop();
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                    returnResult(RESULT_CANCELED);
                }
            }));
            
        }
        if (!mServerSWNotReadyDialog.isShowing())
        {
            mServerSWNotReadyDialog.show();
        }
    }
    
    private boolean canShowProgressbar() {
        // The progress bar is suppressed while any of the four dialogs is on screen.
        if((mWifiOffDlg != null && mWifiOffDlg.isShowing())
            || (mConnectionFailDlg != null && mConnectionFailDlg.isShowing())
            || (mOccupiedDlg != null && mOccupiedDlg.isShowing())
            || (mServerSWNotReadyDialog != null && mServerSWNotReadyDialog.isShowing()))
        {
            return false;
        }
        
        return true;
    }
    
    private void showConnectingProgressbar() {
        if (canShowProgressbar())
        {
            // Honours the reconnect_progress_bar extra, which defaults to true. The bar and its
            // text are built once; for type 3, building it also notifies the session that a
            // reconnect is under way. The screen stays on while the bar is shown.
            boolean showProgressBar = getIntent().getExtras().getBoolean("reconnect_progress_bar", true);
            if (showProgressBar)
            {
                if (mConnectingProgressbar == null)
                {
                    String msg = null;
                    if (mRequestType == 1)
                    {
                        msg = String.format(getResources().getString(R.string.pairing_procressbar), mDeviceBtName);
                    }
                    else if (mRequestType == 3)
                    {
                        msg = String.format(getResources().getString(R.string.reconnecting_procressbar), mDeviceBtName);
                        mClientSession.sendReconnectingNotification();
                    }
                    else
                    {
                        msg = String.format(getResources().getString(R.string.connecting_procressbar), mDeviceBtName);
                    }
                    
                    mConnectingProgressbar = new AcerStyleProgressBar(this);
                    mConnectingProgressbar.setVerticalMargin(PRG_HEIGHT_OF_WEIGHT);
                    mConnectingProgressbar.setText(msg);
                    mConnectingProgressbar
                            .setBackgroundResource(R.drawable.img_dialogue_box);
                    ThemeUtils.setConnectProgressbarRes(mConnectingProgressbar);
                }
                if (!mConnectingProgressbar.isShowing())
                {
                    mConnectingProgressbar.show();
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }
    
    private void dismissConnectingProgressbar() {
        if (mConnectingProgressbar != null) {
            mConnectingProgressbar.dismiss();
            mConnectingProgressbar = null;
        }

        // Called even when no bar exists; the keep-screen-on flag is cleared either way.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    /**
     * type must be FLAG_NETWORK_LAN, FLAG_NETWORK_WIFI or FLAG_NETWORK_HOTSPOT. The chosen config's
     * port must be a decimal string for Integer.valueOf.
     */
    private void establishVncConnection(int type) {

        // Try connection
        String ip = null;
        String port = null;
        
        switch (type)
        {
        case RemoteDeviceConfiguration.FLAG_NETWORK_LAN:
            LanConfigInfo lanConfig = mRemoteDevInfo.getLANConfig();
            ip = lanConfig.mLanIp;
            port = lanConfig.mLanPort;
            break;
        case RemoteDeviceConfiguration.FLAG_NETWORK_WIFI:
            WifiConfigInfo wifConfig = mRemoteDevInfo.getWifiConfig();
            ip = wifConfig.mWifiIp;
            port = wifConfig.mWifiPort;
            break;
        case RemoteDeviceConfiguration.FLAG_NETWORK_HOTSPOT:
            WifiConfigInfo hotspotConfig = mRemoteDevInfo.getHotspotConfig();
            ip = hotspotConfig.mWifiIp;
            port = hotspotConfig.mWifiPort;
            break;
        default:
            break;
        }
        
        int portNum = Integer.valueOf(port);
        Log.i(TAG, "ip:" + ip + ",Port:" + portNum);

        // A fresh session instance is created for each attempt. The callbacks compare this
        // instance number, so reports from an earlier attempt are ignored.
        mClientSession = GlobalApp.getClientSession();
        mClientSession.newInstance();
        
        Log.d(TAG, "ClientSession instance:" + mClientSession.getInstance());
        // When newInstance leaves the default instance value, nothing is connected and no timeout
        // is armed.
        if (mClientSession.getInstance() != ClientSession.INSTANCE_DEFAULT_VALUE)
        {
            // The same id is removed in the session callbacks and in onDestroy.
            mClientSession.addSessionStateListener(ClientSession.CONN_LISTENER_ID, this);
            mClientSession.connect(ip, portNum, mRemoteDevInfo.getVncPwd());
            if (mConnectionHandler != null){
            // The 23 s timeout backs up the session's own timeout callback. Whichever comes first
            // is handled by MESSAGE_CONNECT_TIMEOUT.
            mConnectionHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_TIMEOUT,
                    VNC_CONNECT_TIMEOUT_TIME);
            }
        }
    }
    
    // network flags: 0x1 LAN, 0x10 Wi-Fi, 0x100 hotspot
    private void makeVncConnection() {

        // Tries one network type per call, in the order LAN, Wi-Fi, hotspot. XOR clears the tried
        // bit, so with flags 0x111 a LAN attempt leaves 0x110 and the next call takes the Wi-Fi
        // branch.
        if (!ConnectionManager.isWifiOn(getApplicationContext()))
        {
            showWifiOffDlg(); 
        }
        else
        {
	        if ((mRemoteDevInfo.mNetworkFlag & RemoteDeviceConfiguration.FLAG_NETWORK_LAN) != 0) {
	            Log.d(TAG, "===========connectRemoteDevice LAN=================");
	            mRemoteDevInfo.mNetworkFlag ^= RemoteDeviceConfiguration.FLAG_NETWORK_LAN;
	            establishVncConnection(RemoteDeviceConfiguration.FLAG_NETWORK_LAN);
	        } else if ((mRemoteDevInfo.mNetworkFlag & RemoteDeviceConfiguration.FLAG_NETWORK_WIFI) != 0) {
	            String devSSID = ConnectionManager.getCurrentSSID(this);
	            if (mRemoteDevInfo.getWifiConfig() != null) {
	                Log.d(TAG, "devSSID:" + devSSID + " mSSID:"
	                        + mRemoteDevInfo.getWifiConfig().mSSID);       
	                // A Wi-Fi entry without an SSID cannot be joined, so its bit is cleared and
	                // MESSAGE_CONNECT_FAILED moves on to the remaining types or reports the
	                // failure.
	                if(mRemoteDevInfo.getWifiConfig().mSSID == null || mRemoteDevInfo.getWifiConfig().mSSID.equals(""))
	                {
	                    mRemoteDevInfo.mNetworkFlag ^= RemoteDeviceConfiguration.FLAG_NETWORK_WIFI;
                        if (mConnectionHandler != null){
	                        mConnectionHandler.sendEmptyMessage(MESSAGE_CONNECT_FAILED);
                        }
	                    return;
	                }
	                
	                // A configuration whose encryption type mentions TKIP ends the flow with
	                // WIFI_ENCRYPTION_FAIL instead of going on to the hotspot.
	                if((mRemoteDevInfo.getWifiConfig().mEncryptionType != null) && mRemoteDevInfo.getWifiConfig().mEncryptionType.contains("TKIP"))
	                {
	                    mRemoteDevInfo.mNetworkFlag ^= RemoteDeviceConfiguration.FLAG_NETWORK_WIFI;
	                    showConnectionFailDlg(FAIL_TYPE_VNC_CONNECTION, ErrorCode.WIFI_ENCRYPTION_FAIL);
                        return;
	                }
	                
	                // When the phone is on another SSID, it switches networks and returns without
	                // clearing the bit. After the join, the network receiver posts
	                // MESSAGE_CONNECT_SERVER, and this branch runs again with matching SSIDs.
	                if (!devSSID.equals(mRemoteDevInfo.getWifiConfig().mSSID))
	                {
	                    changeWifiNetwork(mRemoteDevInfo.getWifiConfig());
	                    return;
	                }
	                Log.d(TAG, "===========connectRemoteDevice WIFI=================");
	                establishVncConnection(RemoteDeviceConfiguration.FLAG_NETWORK_WIFI) ;
	            }
	            // The bit is cleared here after an attempt, and also when no Wi-Fi configuration
	            // exists.
	            mRemoteDevInfo.mNetworkFlag ^= RemoteDeviceConfiguration.FLAG_NETWORK_WIFI;
	        } else if ((mRemoteDevInfo.mNetworkFlag & RemoteDeviceConfiguration.FLAG_NETWORK_HOTSPOT) != 0) {
	            // The hotspot branch follows the same SSID, TKIP and network-switch rules as
	            // Wi-Fi, using the hotspot configuration.
	            String devSSID = ConnectionManager.getCurrentSSID(this);
	            if (mRemoteDevInfo.getHotspotConfig() != null) {
	                Log.d(TAG, "devSSID:" + devSSID + " mSSID:"
	                        + mRemoteDevInfo.getHotspotConfig().mSSID);          
	                if(mRemoteDevInfo.getHotspotConfig().mSSID == null || mRemoteDevInfo.getHotspotConfig().mSSID.equals(""))
	                {
	                    mRemoteDevInfo.mNetworkFlag ^= RemoteDeviceConfiguration.FLAG_NETWORK_HOTSPOT;
	                    if (mConnectionHandler != null){
	                        mConnectionHandler.sendEmptyMessage(MESSAGE_CONNECT_FAILED);
	                    }
	                    return;
	                }
	                
	                if((mRemoteDevInfo.getHotspotConfig().mEncryptionType != null) && mRemoteDevInfo.getHotspotConfig().mEncryptionType.contains("TKIP"))
	                {
	                    mRemoteDevInfo.mNetworkFlag ^= RemoteDeviceConfiguration.FLAG_NETWORK_HOTSPOT;
	                    showConnectionFailDlg(FAIL_TYPE_VNC_CONNECTION, ErrorCode.WIFI_ENCRYPTION_FAIL);
	                    return;
	                }
	                
	                if (!devSSID.equals(mRemoteDevInfo.getHotspotConfig().mSSID))
	                {
	                    changeWifiNetwork(mRemoteDevInfo.getHotspotConfig());
	                    return;
	                }
	                Log.d(TAG, "===========connectRemoteDevice HotSpot=================");
	                establishVncConnection(RemoteDeviceConfiguration.FLAG_NETWORK_HOTSPOT) ;
	            }
	            mRemoteDevInfo.mNetworkFlag ^= RemoteDeviceConfiguration.FLAG_NETWORK_HOTSPOT;
        	}
        }
    }
    
    private void changeWifiNetwork(WifiConfigInfo wifiConfig) {
        Log.d(TAG, "start to change wifi network");
        
        // Registers the network receiver and its 30 s timeout and remembers the target SSID. It
        // then applies the configuration on the AsyncTask thread pool, off the main thread.
        monitorNetworkStateChanged();
        
        mCurrentPreferedSSID = wifiConfig.mSSID;
        
        WifiManager wifiManger = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        
        WifiConfigManager wifiConfigMgr = new WifiConfigManager(wifiManger);
        wifiConfigMgr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wifiConfig);
    }

    private void monitorWifiStateChanged() {
        Log.d(TAG, "monitor android.net.wifi.WIFI_STATE_CHANGED state change");

        // Registers at most one receiver; the receiver unregisters itself once Wi-Fi reaches the
        // enabled state.
        if (mWifiStateChangedReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    WifiManager.WIFI_STATE_CHANGED_ACTION);
            mWifiStateChangedReceiver = new WifiStateBroadcastReceiver();
            registerReceiver(mWifiStateChangedReceiver, filter);
        }
    }

    private void monitorNetworkStateChanged() {
        Log.d(TAG, "monitor android.net.wifi.STATE_CHANGE state change");

        // The receiver is registered only once, but the 30 s timeout is armed on every call.
        if (mNetworkStateChangedReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mNetworkStateChangedReceiver = new NetworkStateBroadcastReceiver();
            registerReceiver(mNetworkStateChangedReceiver, filter);
        }
        if (mConnectionHandler != null){
             mConnectionHandler.sendEmptyMessageDelayed(
                MESSAGE_WIFI_CONNECT_TIMEOUT, WIFI_CONNECT_TIMEOUT_TIME);
        }
    }
    
    private void returnResult(int result) {
        Log.d(TAG, "returnResult() result:" + result);
        
        // Only type 1 adds the pincode_error extra, and only when the PIN was rejected. After
        // finish(), RESULT_OK queues the portal and RESULT_CANCELED queues the device list.
        if (mRequestType == 1)
        {
            if (mPincodeError) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("pincode_error", mPincodeError);
                
                setResult(result, resultIntent);
            } else {
                setResult(result);
            }
        }
        else
        {
            setResult(result);            
        }
        
        finish();
        
        if (result == RESULT_OK)
        {
            if (mConnectionHandler != null){
            mConnectionHandler.sendEmptyMessage(MESSAGE_GO_TO_PORTAL);
            }
        }
        else if (result == RESULT_CANCELED)
        {
            if (mConnectionHandler != null){
            mConnectionHandler.sendEmptyMessage(MESSAGE_GO_TO_DEVICELIST);
            }
        }
    }
    
    private void startKBMouseControlIntent() {
        Intent intent = Intents.getKBMouseControlIntent(ConnectionActivity.this);
        startActivity(intent);
    }
    
    private void startPortalIntent() {
        
        // Runs after finish(). It shows a connected toast for every type except pairing, then
        // navigates only when the request_goto_ok extra is true.
        if (mRequestType != 1)
        {
            String msgStr = String.format(getResources().getString(R.string.connected_to), mDeviceBtName);
            Toast.makeText(ConnectionActivity.this, msgStr, Toast.LENGTH_SHORT).show();
        }
        
        boolean gotoOk = mIntentBundle.getBoolean("request_goto_ok", false);
        Log.i(TAG, "====================gotoOk:" + gotoOk);
        
        if (gotoOk)
        {
            if (mRequestType == 1)
            {
                // For a first pairing with this device type, a theme that BluetoothPairDataManager
                // reports as new sends the user to the apply-theme screen instead of the portal.
                if (GlobalApp.mDeviceType == ThemeUtils.DEVICE_REVO_ONE)
                {
                    int theme = mRemoteDevInfo.getSupportTheme();
                    boolean isNewTheme = BluetoothPairDataManager.isNewSupportTheme(GlobalApp.mAppContext, theme);
                    
                    if (isNewTheme)
                    {
                        Intent applyThemeIntent = Intents.getApplyThemeIntent(ConnectionActivity.this);
                        applyThemeIntent.putExtra("bt_device", mDeviceBtAddress);
                        applyThemeIntent.putExtras(mIntentBundle);
                        startActivity(applyThemeIntent);
                        
                        return;
                    }                    
                }
            }
            
            Intent okIntent = Intents.getPortalIntent(ConnectionActivity.this);
            okIntent.putExtra("bt_device", mDeviceBtAddress);
            // The original extras are copied, so the next screen sees the same request settings.
            okIntent.putExtras(mIntentBundle);
            startActivity(okIntent);
        }
    }
    
    private void startDeviceListIntent() {
        // Opens the device list only when request_goto_fail is true and the PIN was not rejected.
        // A non-zero Bluetooth failure count is passed along in bt_connect_fail_count.
        boolean gotoFail = mIntentBundle.getBoolean("request_goto_fail", false);
        if (gotoFail && !mPincodeError)
        {
            Intent failIntent = Intents.getDeviceListIntent(ConnectionActivity.this);
            if (mBTConnectFailCount != 0)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("bt_connect_fail_count", mBTConnectFailCount);
                failIntent.putExtras(bundle);
                
            }
            startActivity(failIntent);
        }
    }
    
    private void sendConnectedAck() {
    	// Tells the server over Bluetooth that the VNC session is up.
    	String msg = BluetoothParse.getVNCSuccessfullyReqInfo();
        Log.d(TAG, "VNC connected ack:" + msg);
        
        try {
            mBluetoothService.setRequirementInfo(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    
    private void closeBTSocket() {
    	try {
			// Stops the Bluetooth service connection; used on connect timeouts and on most
			// failures.
			mBluetoothService.setStop();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    private void saveRemoteDevice() {
        // Persists the pairing only after a VNC session succeeds: the Bluetooth device, auth key,
        // VNC password, LAN and Wi-Fi MACs, and device type. sendMagicPacket and the reconnect
        // request read these saved MACs and this key next time. A null address saves nothing.
        if (mDeviceBtAddress != null)
        {
            BluetoothDevice remoteBTDev = mBtAdapter.getRemoteDevice(mDeviceBtAddress);
            String lanMac = null;
            String wifiMac = null;
            
            if (mRemoteDevInfo.getLANConfig() != null)
            {
                lanMac = mRemoteDevInfo.getLANConfig().mLanMac;
            }
            if (mRemoteDevInfo.getWifiConfig() != null)
            {
                wifiMac = mRemoteDevInfo.getWifiConfig().mWifiMac;
            }
            
            BluetoothPairDataManager.savePairDeviceInfo(
                    getApplicationContext(), remoteBTDev,
                    mRemoteDevInfo.getAuth(), mRemoteDevInfo.getVncPwd(),
                    lanMac, wifiMac,
                    ThemeUtils.getDeviceType(mRemoteDevInfo.getDeviceModel()));
        }
    }
    
    private void setLastConnectedDevice() {
        // maintainSaveData clears this entry again when the pairing for the same address is
        // purged.
        GlobalSettings.setLastConnectedDevice(mDeviceBtAddress);
    }
    
    private String getBTPairedDevName(String btAddress) {
        // Returns the name saved with the pairing, or an empty string when nothing is saved. It
        // looks up mDeviceBtAddress rather than its argument, and every caller here passes that
        // field.
        String btName = "";
        RemoteDevice pairedDevice = BluetoothPairDataManager.getSavedBluetoothInfo(GlobalApp.mAppContext, mDeviceBtAddress);    
        if (pairedDevice != null)
        {
            String pairedBtName = pairedDevice.getPairDeviceName();
            if (pairedBtName != null && pairedBtName.length() > 0)
            {
                btName = pairedBtName;
            }
        }
        
        return btName;
    }

    private void maintainSaveData(String btAddress) {
        // Deletes the saved pairing for the address and clears the last-connected entry only if it
        // names the same address.
        BluetoothPairDataManager.removePairDeviceInfo(this, btAddress);
        
        String lastConnectBTAddress = GlobalSettings.getLastConnectedDevice();
        if (lastConnectBTAddress != null && lastConnectBTAddress.equals(btAddress))
        {
            GlobalSettings.removeLastConnectedDevice(GlobalApp.mAppContext);
        }
    }

    @Override
    public void OnSessionConnected(int instance) {

        Log.i(TAG, "OnSessionConnected() client instance:" + instance);
        
        // The instance check drops callbacks from an older session. On success, the pairing is
        // saved before the listener is removed and the success message is queued.
        if (mClientSession.getInstance() == instance)
        {
            if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_CONNECT_TIMEOUT))
            {
                mConnectionHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
            }
            
            saveRemoteDevice();
            setLastConnectedDevice();
            
            mClientSession.removeSessionStateListener(ClientSession.CONN_LISTENER_ID);
            if (mConnectionHandler != null){
            mConnectionHandler.sendEmptyMessage(MESSAGE_CONNECT_SUCCESSED);
            }
        }
    }
    
    @Override
    public void OnSessionDisconnected(int instance) {

    }
    
    @Override
    public void OnSessionConnectTimeout(int instance) {

        Log.i(TAG, "OnSessionConnectTimeout() client instance:" + instance);
        
        // Handled like the handler's own timeout: the delayed copy is removed and an immediate
        // MESSAGE_CONNECT_TIMEOUT replaces it.
        if (mClientSession.getInstance() == instance)
        {
            if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_CONNECT_TIMEOUT))
            {
                mConnectionHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
            }
            
            mClientSession.removeSessionStateListener(ClientSession.CONN_LISTENER_ID);
            if (mConnectionHandler != null){
            mConnectionHandler.sendEmptyMessage(MESSAGE_CONNECT_TIMEOUT);
            }
        }
    }

    @Override
    public void OnSessionConnectFailure(int instance) {

        Log.i(TAG, "OnSessionConnectFailure() client instance:" + instance);
        
        // Removes the timeout and the listener, then lets MESSAGE_CONNECT_FAILED try the next
        // network type.
        if (mClientSession.getInstance() == instance)
        {
            if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_CONNECT_TIMEOUT))
            {
                mConnectionHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
            }
            
            mClientSession.removeSessionStateListener(ClientSession.CONN_LISTENER_ID);
            if (mConnectionHandler != null){
            mConnectionHandler.sendEmptyMessage(MESSAGE_CONNECT_FAILED);
            }
        }
    }
    
    @Override
    public void OnSessionError(int instance) {
    }
    
    private class WifiStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "WifiChangedBroadcastReceiver() action:" + action);
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {

                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                int wifiPreState = intent.getIntExtra(
                        WifiManager.EXTRA_PREVIOUS_WIFI_STATE, 0);

                Log.d(TAG, "WifiStateChangedBroadcastReceiver(): wifiState:"
                        + wifiState + " wifiPreState:" + wifiPreState);

                // Reacts only to a transition into the enabled state from another state. With
                // validated device data, the flow restarts at the network check; otherwise it
                // restarts at the Bluetooth stage through confirmConnection. Either way, the
                // receiver then unregisters itself.
                if (wifiState == WifiManager.WIFI_STATE_ENABLED
                        && wifiPreState != WifiManager.WIFI_STATE_ENABLED) {
                    if (mRemoteDevInfo != null && mRemoteDevInfo.isValidated())
                    {
                        if (mConnectionHandler != null){
                        mConnectionHandler.sendEmptyMessage(MESSAGE_CONFIRM_NETWORK);
                        }
                    }
                    else
                    {
                        confirmConnection();
                    }
                    unregisterReceiver(mWifiStateChangedReceiver);
                    mWifiStateChangedReceiver = null;
                }
            }
        }
    }

    private class NetworkStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Log.d(TAG, "NetworkChangedBroadcastReceiver() action:" + action);
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {

                NetworkInfo info = (NetworkInfo) intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Waits for a connected Wi-Fi network whose SSID equals mCurrentPreferedSSID,
                // ignoring case. It then cancels the 30 s timeout, starts the next connect attempt
                // 50 ms later and unregisters itself. Other networks are ignored until the timeout
                // fires.
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                    String devSSID = ConnectionManager.getCurrentSSID(getApplicationContext());

                    Log.d(TAG,
                            "NetworkChangedBroadcastReceiver(): devSSID:"
                                    + devSSID + " preferedSSID:"
                                    + mCurrentPreferedSSID);
                    
                    if (devSSID != null && devSSID.equalsIgnoreCase(mCurrentPreferedSSID))
                    {
                        if (mConnectionHandler != null){
                            if (mConnectionHandler.hasMessages(MESSAGE_WIFI_CONNECT_TIMEOUT))
                            {
                                mConnectionHandler.removeMessages(MESSAGE_WIFI_CONNECT_TIMEOUT);
                            }
                            mConnectionHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_SERVER, 50);
                        }
                        
                        if (mNetworkStateChangedReceiver != null)
                        {
                            unregisterReceiver(mNetworkStateChangedReceiver);
                            mNetworkStateChangedReceiver = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Callbacks from the Bluetooth service. Each one only posts a message, so the actual work
     * happens in the handler.
     */
    private IBluetoothManagerListener.Stub mBluetoothResponseListener = new IBluetoothManagerListener.Stub() {
        @Override
        public void onResponseMessage( String message ) throws RemoteException {
            // Null and empty messages are dropped.
            if ( message != null && message.length() > 0 )
            {
                
                Message responseInfo = Message.obtain();
                responseInfo.what = MESSAGE_BT_RESPONSE_INFO;
                responseInfo.obj = message;
                if (mConnectionHandler != null){
                mConnectionHandler.sendMessage(responseInfo);
            }
            }
        }  
        
        @Override
        public void onConnectStatusChange( int state ) throws RemoteException {
            // 3: bluetooth connected
            if ( state == BluetoothManagerService.STATE_CONNECTED) {
                if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_BT_CONNECT_TIMEOUT))
                {
                    mConnectionHandler.removeMessages(MESSAGE_BT_CONNECT_TIMEOUT);
                }
                // Type 3 waits 2000 ms before sending its request; other types continue at once.
                if (mRequestType == 3){
                    if (mConnectionHandler != null){
                    mConnectionHandler.sendEmptyMessageDelayed(MESSAGE_BT_CONNECT_SUCCESS, 2000);
                }
                }
                else
                {
                    if (mConnectionHandler != null){
                    mConnectionHandler.sendEmptyMessage(MESSAGE_BT_CONNECT_SUCCESS);
                }
                }
            }
        }  
        
        @Override
        public void onConnectLost() throws RemoteException {
            if (mConnectionHandler != null){
                mConnectionHandler.sendEmptyMessage(MESSAGE_BT_CONNECT_LOST);
            }
        }
        
        @Override
		public void onConnectFailed() throws RemoteException {
        	Log.d(TAG, "Fail to establish bluetooth connection");
        	// The connect timeout is removed first, so the retry's checkBTConnectStatus is not
        	// blocked by it.
        	if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_BT_CONNECT_TIMEOUT))
    		{
    			mConnectionHandler.removeMessages(MESSAGE_BT_CONNECT_TIMEOUT);
    		}
        	if(mBTRetryCnt++ < BT_RETRY_MAX_CNT) {
        		if (mConnectionHandler != null){
        			mConnectionHandler.sendEmptyMessageDelayed(MESSAGE_BT_RECONNECT_REQ, BT_AUTO_RECONNECT_DELAY_TIME);
        		}
        	}else {
        		if (mConnectionHandler != null){
        			mConnectionHandler.sendEmptyMessage(MESSAGE_BT_CONNECT_FAILED);
        		}
        	}
		}
    };
    
    private void checkBTConnectStatus() {
        try {
            // A missing bt_device extra falls back to whichever device the service already has
            // connected.
            mDeviceBtAddress = (mDeviceBtAddress == null) ? mBluetoothService.getConnectedBluetoothDevAddress() : mDeviceBtAddress;
            mBluetoothState = mBluetoothService.getConnectStatus();
            Log.d(TAG, "mBluetoothState:" + mBluetoothState);
        	// With status other than 3, it requests a connection and arms the 15 s timeout, but
        	// only when no timeout is pending, which prevents duplicate requests. With status 3,
        	// any queued success message is replaced by a fresh one, delayed 2000 ms for type 3.
        	if (3 != mBluetoothState) {
        		if (mConnectionHandler != null && !mConnectionHandler.hasMessages(MESSAGE_BT_CONNECT_TIMEOUT)){
        			mBluetoothService.setConnectDevName(getBTPairedDevName(mDeviceBtAddress));
	        		mBluetoothService.setConnect(mDeviceBtAddress);
	        		Log.i(TAG, "checkBTConnectStatus BT Address = " + mDeviceBtAddress);
	        		mConnectionHandler.sendEmptyMessageDelayed(MESSAGE_BT_CONNECT_TIMEOUT,
	                        BT_CONNECT_TIMEOUT_TIME);
        		}
        	}
        	else {
        		if (mConnectionHandler != null && mConnectionHandler.hasMessages(MESSAGE_BT_CONNECT_SUCCESS)){
        			mConnectionHandler.removeMessages(MESSAGE_BT_CONNECT_SUCCESS);
        		}
        		if (mRequestType == 3){
	                if (mConnectionHandler != null){
	                mConnectionHandler.sendEmptyMessageDelayed(MESSAGE_BT_CONNECT_SUCCESS, 2000);
                }
	                }
	                else
	                {
	                    if (mConnectionHandler != null){
	                    mConnectionHandler.sendEmptyMessage(MESSAGE_BT_CONNECT_SUCCESS);
                }
        		}
        	}
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        	}

	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
}
