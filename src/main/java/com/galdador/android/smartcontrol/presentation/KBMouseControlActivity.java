/*
 * Runs the screen that turns touchpad gestures and typed keys into remote mouse and keyboard
 * input, sent through the shared client session. A touchpad panel reports moves, taps, scrolls,
 * button presses and key input through listener callbacks. A hotkey panel, overlaid on the window
 * root, reports modifier toggles and key chords, and each send path first checks that the session
 * is connected. Modifier toggles are gathered into a bit mask; those keys are pressed before each
 * click or key and released after it. The activity listens to session state only while resumed and
 * connected, and on a drop or error it closes the Bluetooth link and launches the connection
 * screen.
 */
package com.galdador.android.smartcontrol.presentation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.ClientSession;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.GlobalSettings;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothManagerService;
import com.galdador.android.smartcontrol.bluetooth.IBluetoothManagerService;
import com.galdador.android.smartcontrol.utils.ThemeUtils;
import com.galdador.android.smartcontrol.utils.Util;
import com.galdador.android.ui.AcerStyleDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Implements the listeners of both panels, the session state listener and the popup list's click
 * listener, so every input and menu callback lands on this one instance and shares mModifier,
 * mButtonMask and mClientSession.
 */
public class KBMouseControlActivity extends Activity implements
        ClientSession.SessionStateListener,
        TouchpadPanel.OnTouchpadActionListener,
        TouchpadPanel.OnKeyInputListener,
        HotkeyPanel.OnHotkeyClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Multiplier on the widest measured option row when sizing the popup; for example a 200 px row
     * gives a 220 px popup.
     */
    public static final float POPUPWINDOW_WIDTH_RATIO = 1.1f;
    private static final String TAG = "KBMouseControl";
    /** key modifier value*/
    private static final int KEY_CTRL_ON = 0x01;
    /**
     * Each modifier has its own bit so they combine by OR; Ctrl with Shift gives 0x05.
     */
    private static final int KEY_ALT_ON = 0x02;
    private static final int KEY_SHIFT_ON = 0x04;
    /** standard mouse button mask value*/
    private static final int MOUSE_BUTTON_LEFT = 0x01;
    private static final int MOUSE_BUTTON_CENTER = 0x02;
    private static final int MOUSE_BUTTON_RIGHT = 0x04;
    /**
     * Wheel bits are set only by onTouchPointerScroll, one per event, and never together with a
     * button bit.
     */
    private static final int MOUSE_WHEEL_UP = 0x08;
    private static final int MOUSE_WHEEL_DOWN = 0x10;

    /** option list item*/
    private static final int ITEM_DISCONNECT = 0;
    /**
     * These must follow the order of the menu_option_items strings, because onItemClick switches
     * on the row position.
     */
    private static final int ITEM_DEVICE_LIST = 1;
    private static final int ITEM_SETTINGS = 2;

    /* Disconnect enum */
    private static final int DISCONNECT_EXIT = 2;

    /**
     * Static, so all instances share it; it is re-read from the application in onCreate and
     * onResume and cleared in onDestroy.
     */
    private static ClientSession mClientSession = null;

    /**
     * Fetched once in onCreate. When it is null, onResume frees the application's client instance
     * and closeBTSocket does nothing.
     */
    private IBluetoothManagerService mBluetoothService;

    /**
     * Static and created lazily by showDisConnectDlg; it is reused while non-null and cleared in
     * onDestroy.
     */
    private static AcerStyleDialog mDisConnectDlg;
    private HotkeyPanel mHotkeyPanel;
    /**
     * onModifierKeyClick builds this from the hotkey toggles and restoreInitialValue resets it to
     * 0; it is read each time a click or key is sent.
     */
    private int mModifier = 0; // modifier key: ctrl/alt/shift
    /** The modifier bits of the last sendModifierKeyDown, which sendModifierKeyUp releases. */
    private int mModifierPressed = 0;
    /**
     * The button bits sent with pointer moves. doMouseButtonAction sets them on a press and zeroes
     * them on any release, so a move made while the left button is held is sent as a drag.
     */
    private int mButtonMask = 0;
    private int mBackCount = 0;
    /**
     * Text for the action bar title. An intent's device_name extra replaces it.
     */
    private String mDeviceBtName = "Revo";

    /**
     * One click listener shared by every child of the custom action bar. The settings item opens
     * the option popup unless one is already showing. Every clicked child, settings included, then
     * flips its selected state and passes that new state to resetContentView, which acts only on
     * the keyboard and hotkey ids.
     */
    private View.OnClickListener mMenuItemClickLister = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "v:" + v);
            int id = v.getId();
            if (id == R.id.menu_settings) {
                if (mOptionPopupWindow != null && mOptionPopupWindow.isShowing()) {
                    return;
                }

                LayoutInflater layoutInflater = (LayoutInflater)
                        getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View optionInsertionWind = layoutInflater.inflate(R.layout.option_list, null);
                mOptionPopupWindow = new PopupWindow(optionInsertionWind, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                mItemsListView = (ListView) optionInsertionWind.findViewById(R.id.menu_option_listview);

                // The adapter is measured before the list is shown so the popup is as wide as the
                // longest option text.
                Adapter itemsAdapter = createMenuItemListItems();
                int maxWidth = Util.adjustPopupWindowWidth(getApplicationContext(), itemsAdapter);
                mOptionPopupWindow.setWidth((int) (maxWidth * POPUPWINDOW_WIDTH_RATIO));
                mItemsListView.setAdapter(createMenuItemListItems());
                mItemsListView.setOnItemClickListener(KBMouseControlActivity.this);
                mOptionPopupWindow.setTouchable(true);
                mOptionPopupWindow.setOutsideTouchable(true);
                // A background drawable is set so that, with outside touch enabled, touching
                // outside the popup dismisses it.
                mOptionPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                mOptionPopupWindow.showAsDropDown(v,
                        getResources().getInteger(R.integer.option_menu_popup_window_offset_x),
                        getResources().getInteger(R.integer.option_menu_popup_window_offset_y));
            }

            // This toggle is what drives the keyboard and hotkey panels; resetContentView receives
            // the new state.
            boolean viewSelected = v.isSelected();
            v.setSelected(!viewSelected);
            resetContentView(v.getId(), !viewSelected);
        }
    };

    /**
     * How long, in milliseconds, the combine-key highlight stays before MESSAGE_DISABLE_COMBINE_UI
     * clears it.
     */
    private static final int MESSAGE_SHOW_COMBINE_TIME = 150;
    private static final int MESSAGE_ENABLE_COMBINE_UI = 1000;
    private static final int MESSAGE_DISABLE_COMBINE_UI = 1001;
    /**
     * Main-thread handler for the combine-key flash. ENABLE turns the highlight on and queues
     * DISABLE to run 150 ms later. Both cases skip the panel call when no hotkey panel exists.
     */
    private final Handler mUIUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_ENABLE_COMBINE_UI:
                if (mHotkeyPanel != null) {
                    mHotkeyPanel.setEnableCombineKeyUI();
                }
                mUIUpdateHandler.sendEmptyMessageDelayed(MESSAGE_DISABLE_COMBINE_UI, MESSAGE_SHOW_COMBINE_TIME);
                break;
            case MESSAGE_DISABLE_COMBINE_UI:
                if (mHotkeyPanel != null) {
                    mHotkeyPanel.setDisableCombineKeyUI();
                }
                break;
            default:
                break;
            }
        }
    };
    private PopupWindow mOptionPopupWindow;
    private ListView mItemsListView;
    private TouchpadPanel mTouchpadPanel;
    private TextView mMenuTitle;
    private ImageView mMenuKeyboard;
    private ImageView mMenuHotkey;

    /**
     * Takes the shared session and the Bluetooth service. It applies the launching intent before
     * initUI so the action bar title already uses any device_name extra. On the first launch it
     * also opens the tutorial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "==== onCreate() ====");
        mBackCount = 0;
        mClientSession = GlobalApp.getClientSession();
        mBluetoothService = GlobalApp.getBluetoothManagerService();
        handleIntent(getIntent());
        initUI();

        // start tutorial
        if (GlobalSettings.getTutorialShowFlag() != true) {
            // The flag is set before the tutorial is started, so the tutorial is attempted at most
            // once even if the start fails.
            GlobalSettings.setTutorialShowFlag(true);
            try {
                Intent intent = new Intent(this, TutorialActivity.class);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "SettingsActivity Not Found.");
            }
        }
    }

    /**
     * Applies a toggled action-bar item. The keyboard item asks the touchpad to switch keyboards
     * and resets the touchpad when deselected. The hotkey item shows the panel when selected; when
     * deselected it hides the panel and clears every modifier, so later clicks go out unmodified.
     * Other ids do nothing.
     */
    private void resetContentView(int id, boolean viewSelected) {

        switch (id) {
        case R.id.menu_keyboard:
            // change the keyboard
            mTouchpadPanel.setKeyboard();

            if (!viewSelected) {
                // hide keyboard
                mTouchpadPanel.resetToDefault();
            }

        break;
        case R.id.menu_hotkey:
            if (!viewSelected) {
                // hide hotkey
                mHotkeyPanel.setVisibility(View.GONE);

                // reset default the hotkey
                restoreInitialValue();
                Log.d(TAG, "mModifier = " + mModifier);
            } else {
                mHotkeyPanel.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    /**
     * Rebuilds the layout for the new configuration. The touchpad is reset, the popup closed and
     * the hotkey panel removed from the window root before setContentView; then both panels are
     * recreated. mModifier is kept, so the new panels get their toggles and text modes back from
     * it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "==== onConfigurationChanged() ====");

        // init status
        mTouchpadPanel.resetToDefault();
        if (mOptionPopupWindow != null && mOptionPopupWindow.isShowing()) {
            mOptionPopupWindow.dismiss();
        }

        if (mHotkeyPanel != null) {
            if (mMenuHotkey.isSelected()) {
                mHotkeyPanel.setVisibility(View.GONE);
            }

            // The hotkey panel sits on the window root rather than in the content layout, so
            // setContentView leaves it in place. Without this removal a second panel would be
            // stacked on the old one.
            ViewGroup contentView = (ViewGroup) getWindow().getDecorView().getRootView();
            contentView.removeView(mHotkeyPanel);
            mHotkeyPanel = null;
        }

        setContentView(R.layout.controlview);

        // init hotkey board
        iniHotkeyBoard();

        // init touchpad panel
        initTouchpadPanel();
    }

    /**
     * Order matters. The layout must be set before the action bar and touchpad views are looked
     * up, and initActionBar must run before iniHotkeyBoard because iniHotkeyBoard reads
     * mMenuHotkey.
     */
    private void initUI() {
        // set content theme
        ThemeUtils.onActivityKBMouseTheme(this);
        setContentView(R.layout.controlview);

        // init action bar
        initActionBar();

        // init touchpad panel
        mTouchpadPanel = (TouchpadPanel) findViewById(R.id.control_touchpanel);

        // init hotkey board
        iniHotkeyBoard();
    }


    /**
     * Creates a new hotkey panel and overlays it at the top of the window root, just below the
     * action bar. Its visibility follows the hotkey menu item and its toggles follow mModifier.
     */
    private void iniHotkeyBoard() {
        mHotkeyPanel = new HotkeyPanel(this);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top margin = action bar height + status bar height - cover overlap; for example 56 + 24
        // - 8 = 72 px. Each dimension is cast to int on its own, so each fraction is dropped.
        layoutParams.topMargin =
                (int) getResources().getDimension(R.dimen.actionbar_height) +
                getStatusBarHeight() -
                (int) getResources().getDimension(R.dimen.actionbar_cover_view_height);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        ViewGroup contentView = (ViewGroup) getWindow().getDecorView().getRootView();
        contentView.removeView(mHotkeyPanel);
        contentView.addView(mHotkeyPanel, layoutParams);

        // The action bar is not rebuilt on rotation, so the hotkey item keeps its selection and
        // that decides whether the new panel shows.
        if (!mMenuHotkey.isSelected()) {
            mHotkeyPanel.setVisibility(View.INVISIBLE);
        } else {
            mHotkeyPanel.setVisibility(View.VISIBLE);
        }
        Log.d(TAG, "mModifier = " + mModifier);
        // The three toggle states come back from mModifier; for example 0x05 selects Ctrl and
        // Shift and leaves Alt off.
        mHotkeyPanel.setTogglebtnSelectedStatus(
                (mModifier & KEY_CTRL_ON) == KEY_CTRL_ON,
                (mModifier & KEY_SHIFT_ON) == KEY_SHIFT_ON,
                (mModifier & KEY_ALT_ON) == KEY_ALT_ON);
    }

    /**
     * Must run after iniHotkeyBoard because it reads the new panel's toggles. Shift sets the
     * touchpad's capital input type, and either Alt or Ctrl sets its combine-key control.
     */
    private void initTouchpadPanel() {
        mTouchpadPanel = (TouchpadPanel) findViewById(R.id.control_touchpanel);
        mTouchpadPanel.setTextCapitalInputType(mHotkeyPanel.isKeyShiftCheck());
        mTouchpadPanel.setTextCombinekeyControl(mHotkeyPanel.isKeyAltCheck() || mHotkeyPanel.isKeyCtrCheck());
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. If no such resource is found
     * the id is 0 and the height returned is 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Inflates the custom action-bar layout, gives every direct child the shared click listener
     * and themes the keyboard and hotkey icons. It shows mDeviceBtName as the title and returns
     * the action bar's height as read at this point.
     */
    private int initActionBar() {
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(
                R.layout.actionbar_kb_mouse, null);

        // set menu controll image res
        mMenuKeyboard = (ImageView) layout.findViewById(R.id.menu_keyboard);
        mMenuHotkey = (ImageView) layout.findViewById(R.id.menu_hotkey);
        ThemeUtils.setKBMouseFunctionImageLevel(mMenuKeyboard);
        ThemeUtils.setKBMouseFunctionImageLevel(mMenuHotkey);
        // set pressed transparent color
        ThemeUtils.setPressedItemTransparentBgRes(mMenuKeyboard);
        ThemeUtils.setPressedItemTransparentBgRes(mMenuHotkey);
        // set action bar icon image res
        ThemeUtils.setActionIconRes((ImageView) layout.findViewById(R.id.menu_icon));

        // Every direct child gets the listener, the icon and title included; the listener itself
        // decides by id.
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            layout.getChildAt(i).setOnClickListener(mMenuItemClickLister);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(layout);
        Log.d(TAG, "actionBar.getHeight()" + actionBar.getHeight());

        mMenuTitle = (TextView) layout.findViewById(R.id.menu_title);
        if (mMenuTitle != null) {
            mMenuTitle.setText(mDeviceBtName);
        }

        return actionBar.getHeight();
    }

    /**
     * Handles the launching intent or a new one. The disconnect action opens the confirmation
     * dialog, and a device_name extra replaces the stored name.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            Log.d(TAG, "intent.action =" + intent.getAction());

            if ("com.galdador.android.smartcontrol.action_disconnect".equals(intent.getAction())) {
                showDisConnectDlg();
            }

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // When extras exist but lack "device_name", the name so far stays.
                mDeviceBtName =
                        bundle.getString("device_name", mDeviceBtName);
            }
        }
    }

    /**
     * Stops session callbacks while the screen is not in front. onResume registers again only if
     * the session is connected.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "==== onPause() ====");
        if (mClientSession != null) {
            mClientSession.removeSessionStateListener(ClientSession.KBMOUSE_LISTENER_ID);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "==== onRestart() ====");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "==== onNewIntent() ==== ");
        handleIntent(intent);
    }

    /**
     * Each return to the front closes the hotkey panel, clears its modifiers and dismisses the
     * option popup. If the shared session is not connected, any open disconnect dialog is closed
     * and the connection screen is launched with request type 3 for the reconnect action,
     * otherwise 2. Only a connected session gets this activity as its listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "==== onResume() ====");

        if (mMenuHotkey != null && mMenuHotkey.isSelected()) {
            mMenuHotkey.setSelected(false);

            // hide hotkey panel
            mHotkeyPanel.setVisibility(View.GONE);

            // reset default the hotkey
            restoreInitialValue();
            Log.d(TAG, "mModifier = " + mModifier);
        }

        if (mOptionPopupWindow != null && mOptionPopupWindow.isShowing()) {
            mOptionPopupWindow.dismiss();
        }

        mClientSession = GlobalApp.getClientSession();
        if (mClientSession.isConnected() != true) {
            if (mDisConnectDlg != null && mDisConnectDlg.isShowing()) {
                mDisConnectDlg.dismiss();
            }
            Intent intent = this.getIntent();
            String action = intent.getAction();
            if (action != null && action.equals("com.galdador.android.smartcontrol.action_reconnect")) {
                doReconnect(3);
            } else {
                doReconnect(2);
            }
        } else {
            // register server message event listener
            mClientSession.addSessionStateListener(ClientSession.KBMOUSE_LISTENER_ID, this);
        }
        // With no Bluetooth service, the application's client instance is freed.
        if (mBluetoothService == null) {
            GlobalApp.freeClientInstance();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "==== onStart() ====");

        // Add GA tracker
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "==== onStop() ====");

        // Add GA tracker
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Removes the session listener, clears the static session and dialog references and calls the
     * touchpad's onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "==== onDestroy() ====");

        if (mClientSession != null) {
            mClientSession.removeSessionStateListener(ClientSession.KBMOUSE_LISTENER_ID);
            mClientSession = null;
        }

        if (mTouchpadPanel != null) {
            mTouchpadPanel.onDestroy();
        }

        if (mDisConnectDlg != null) {
            mDisConnectDlg = null;
        }

        if (mMenuKeyboard != null) {
            mMenuKeyboard = null;
        }

        if (mMenuHotkey != null) {
            mMenuHotkey = null;
        }
    }

    /**
     * Back opens the portal screen and finishes this one. The event is reported as handled, so the
     * platform's own back handling is skipped; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            gotoPortal();
            handled = true;
            break;
        default:
            handled = super.onKeyDown(keyCode, event);
            break;
        }

        return handled;
    }

    /**
     * Clears the hotkey toggles, mModifier and the touchpad's text modes together, keeping the
     * panel, the mask and the touchpad consistent. Both panels must already exist.
     */
    private void restoreInitialValue() {
        // reset default the hotkey
        mHotkeyPanel.cleanTogglebtn();
        mModifier = 0;
        mTouchpadPanel.setTextCapitalInputType(false);
        mTouchpadPanel.setTextCombinekeyControl(false);
    }

    /**
     * The listener is removed before the instance is freed, so this activity gets no session
     * callbacks after the free.
     */
    private void stopClientSession() {
        Log.i(TAG, "==== stop client session ====");
        mClientSession.removeSessionStateListener(ClientSession.KBMOUSE_LISTENER_ID);
        mClientSession.freeInstance();
    }

    /**
     * While no session is connected, every touch on this window is consumed here and never reaches
     * the touchpad or the action bar.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mClientSession != null && mClientSession.isConnected()) {
            return super.dispatchTouchEvent(ev);
        } else {
            return true;
        }
    }

    /**
     * Builds the disconnect confirmation once and reuses it after that. Cancel and an outside
     * touch only dismiss it. It is shown again only when not already visible, so the show inside
     * the creation branch is not repeated.
     */
    private void showDisConnectDlg() {
        if (mDisConnectDlg == null) {
            mDisConnectDlg = new AcerStyleDialog(this,
                    R.string.str_disconnect, AcerStyleDialog.SELECTABLE_BUTTON);
            mDisConnectDlg.show();
            mDisConnectDlg.setText(R.string.disconnect_content);

            // UI theme
            ThemeUtils.setDialogStyle(mDisConnectDlg);

            Button btnCancel = (Button) mDisConnectDlg
                    .findViewById(R.id.dialog_body_button_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mDisConnectDlg.dismiss();
                }
            });

            Button btnDisconnect = (Button) mDisConnectDlg
                    .findViewById(R.id.dialog_body_button_ok);
            btnDisconnect.setText(R.string.str_disconnect);
            // Confirming frees the session instance, closes the Bluetooth link and then this screen.
            btnDisconnect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mDisConnectDlg.dismiss();
                    stopClientSession();
                    closeBTSocket();
                    finish();
                }
            });
            mDisConnectDlg.setDialogListener(new AcerStyleDialog.DialogListener() {
                @Override
                public void onTouchOutSideDialog() {
                    mDisConnectDlg.dismiss();
                }
            });
        }

        if (mDisConnectDlg.isShowing() == false) {
            mDisConnectDlg.show();
        }
    }

    /**
     * If no settings activity is found, the error is logged and nothing else happens.
     */
    private void startSettingsActivity() {
        try {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "SettingsActivity Not Found.");
        }
    }

    /** create popup list view of corner option menu */
    private ListAdapter createMenuItemListItems() {
        // Each row is a menu_option_text view filled from the menu_option_items array. A recycled
        // row reuses the holder kept in its tag, so findViewById runs once for each new row.
        final String[] optionItem = getResources().getStringArray(
                R.array.menu_option_items);
        ListAdapter adapter = new ArrayAdapter<String>(
                getApplicationContext(), R.layout.menu_option_text,
                optionItem) {
            // A single field reused by every getView call; it holds only the holder of the row
            // being bound.
            ViewHolder holder;

            class ViewHolder {
                TextView title;
            }

            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater) getSystemService(
                            Activity.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.menu_option_text, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView
                            .findViewById(R.id.menu_text);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.title.setText(optionItem[position]);

                return convertView;
            }
        };

        return adapter;
    }

    /**
     * Starts the connection screen with request code 1002, passing the request type, flags for the
     * progress bar and fail handling, and the last connected device address when one is stored.
     * The result arrives in onActivityResult.
     */
    private void doReconnect(int reqType) {
        // launch the connection screen and wait for its result
        Bundle bundle = new Bundle();
        bundle.putInt("request_type", reqType);
        bundle.putBoolean("reconnect_progress_bar", true);
        bundle.putBoolean("request_goto_fail", true);
        String btMacAddress = GlobalSettings.getLastConnectedDevice();
        Log.d(TAG,"connect with bt mac:" + btMacAddress);
        if (btMacAddress != null) {
            bundle.putString("bt_device", btMacAddress);
        }
        Intent intent = Intents.getConnectionIntent(this, bundle);
        startActivityForResult(intent, 1002);
    }

    /**
     * For the reconnect request, a cancelled result while the session is still not connected
     * finishes this screen. A connected session, or any other result, keeps it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
        switch (requestCode) {
        case 1002:
            if (mClientSession != null && mClientSession.isConnected()) {
            } else {
                if (resultCode == RESULT_CANCELED) {
                    Log.w(TAG, "Re-connect fail, go to device list");
                    finish();
                }
            }
            break;
        default:
                break;
        }
    }

    /**
     * Opens the device list with a flag marking that it came from this screen, then finishes this
     * one.
     */
    private void gotoDeviceList() {
        Bundle bundle = new Bundle();
        Intent intent = Intents.getDeviceListIntent(this);
        bundle.putBoolean("keymouse_to_devicelist", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    private void gotoPortal() {
        Intent okIntent = Intents.getPortalIntent(this);
        startActivity(okIntent);
        finish();
    }


    /**
     * Stops the Bluetooth service's link only when it reports connected. A failed remote call is
     * printed and ignored, so callers go on with their teardown.
     */
    private void closeBTSocket() {
        try {
            if (mBluetoothService != null) {
                Log.d(TAG, "mBluetoothService status:" + mBluetoothService.getConnectStatus());
                if (mBluetoothService.getConnectStatus() == BluetoothManagerService.STATE_CONNECTED) {
                    mBluetoothService.setStop();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /* implements ClientSession.SessionStateListener */
    @Override
    public void OnSessionConnected(int instance) {
    }

    /**
     * Acts only when the event's instance number matches the current session, so a late event from
     * another instance is ignored. The listener is removed first, then the link is closed and a
     * reconnect started.
     */
    @Override
    public void OnSessionDisconnected(int instance) {        
        Log.i(TAG, "OnSessionDisconnected() client instance:" + instance);
        if (mClientSession.getInstance() == instance) {
            mClientSession.removeSessionStateListener(ClientSession.KBMOUSE_LISTENER_ID);
            closeBTSocket();
            doReconnect(3);
        }
    }

    @Override
    public void OnSessionConnectTimeout(int instance) {
    }

    @Override
    public void OnSessionConnectFailure(int instance) {
    }

    /**
     * Handled like a disconnect: unregister, close the link and reconnect with request type 3.
     */
    @Override
    public void OnSessionError(int instance) {
        Log.i(TAG, "OnSessionError() client instance:" + instance);
        if (mClientSession.getInstance() == instance) {
            mClientSession.removeSessionStateListener(ClientSession.KBMOUSE_LISTENER_ID);
            closeBTSocket();
            doReconnect(3);
        }
    }

    /**
     * Forwards the touchpad's request only while connected; otherwise it logs and returns.
     */
    @Override
    public void updateConnScreenInfo() {
        if (mClientSession.isConnected() != true) {
            Log.d(TAG, "== updateConnScreenInfo() : client session lost ==");
            return;
        }

        mClientSession.updateConnScreenInfo();
    }

    /**
     * Sends the move with the current button mask. A drag with the left button held therefore
     * sends mask 0x01.
     */
    @Override
    public void onTouchPointerMove(int pointX, int pointY) {
        if (mClientSession.isConnected() != true) {
            Log.d(TAG,
                    "== onTouchPointerMove() : client session is not connected ==");
            return;
        }
        mClientSession.sendPointer(pointX, pointY, mButtonMask);
    }

    /**
     * The isMove flag is turned into 1 or 0 for the session's multi-pointer call.
     */
    @Override
    public void onMultiPointer(int pointNum, int[] arrDx, int[] arrDy,
            boolean isMove) {
        if (mClientSession.isConnected() != true) {
            Log.d(TAG,
                    "== onTouchPointerMove() : client session lost ==");
            return;
        }

        int nMove = isMove ? 1 : 0;
        mClientSession.sendMultiPointer(pointNum, arrDx, arrDy, nMove);
    }

    /**
     * Direction 0 becomes wheel-up (0x08) and direction 1 wheel-down (0x10); any other direction
     * is dropped. First a zero move with no buttons is sent, then the scroll amounts with the
     * wheel bit. For example, direction 1 with scrollY 3 sends (0,0,0) and then (scrollX,3,0x10).
     */
    @Override
    public void onTouchPointerScroll(int scrollX, int scrollY, int direction) {
        Log.d(TAG, "TouchPointer Scroll == scrollX:" + scrollX + " scrollY:"
                + scrollY + " direction:" + direction);
        if (mClientSession.isConnected() != true) {
            Log.d(TAG,
                    "== onTouchPointerScroll() : client session is not connected ==");
            return;
        }

        int buttonMask = 0;

        // only directions 0 (wheel up) and 1 (wheel down) are sent
        if (direction != 0 && direction != 1) {
            return;
        }
        if (direction == 0) {
            buttonMask |= MOUSE_WHEEL_UP;
        } else if (direction == 1) {
            buttonMask |= MOUSE_WHEEL_DOWN;
        }

        mClientSession.sendPointer(0, 0, 0);
        mClientSession.sendPointer(scrollX, scrollY, buttonMask);
    }

    /**
     * A tap is a full left click at the current remote pointer position; the reported coordinates
     * are only logged. The sequence is modifiers down, left down, left up, modifiers up.
     */
    @Override
    public void onTouchPointerTap(int pointX, int pointY) {

        sendModifierKeyDown();

        Log.d(TAG, "TouchPointer Tap == pointerX:" + pointX + " pointerY:"
                + pointY);

        doMouseButtonAction(MOUSE_BUTTON_LEFT, true);
        doMouseButtonAction(MOUSE_BUTTON_LEFT, false);

        sendModifierKeyUp();
    }

    /**
     * Like a tap, but with two press/release pairs inside one modifier press.
     */
    @Override
    public void onTouchPointerDoubleTap(int pointX, int pointY) {

        sendModifierKeyDown();

        Log.d(TAG, "TouchPointer Double Tap == pointerX:" + pointX
                + " pointerY:" + pointY);
        doMouseButtonAction(MOUSE_BUTTON_LEFT, true);
        doMouseButtonAction(MOUSE_BUTTON_LEFT, false);
        doMouseButtonAction(MOUSE_BUTTON_LEFT, true);
        doMouseButtonAction(MOUSE_BUTTON_LEFT, false);

        sendModifierKeyUp();
    }

    /**
     * Press and release arrive in separate callbacks, so the modifiers pressed here stay held
     * until onLeftButtonUp. mModifierPressed makes that release the same keys.
     */
    @Override
    public void onLeftButtonDown() {

        sendModifierKeyDown();

        Log.d(TAG, "left button down");
        doMouseButtonAction(MOUSE_BUTTON_LEFT, true);
    }

    @Override
    public void onLeftButtonUp() {
        doMouseButtonAction(MOUSE_BUTTON_LEFT, false);
        Log.d(TAG, "left button up");

        sendModifierKeyUp();
    }

    /**
     * Mirrors the left button: the modifiers stay held from here until onRightButtonUp.
     */
    @Override
    public void onRightButtonDown() {

        sendModifierKeyDown();

        Log.d(TAG, "right button down");
        doMouseButtonAction(MOUSE_BUTTON_RIGHT, true);
    }

    @Override
    public void onRightButtonUp() {
        doMouseButtonAction(MOUSE_BUTTON_RIGHT, false);
        Log.d(TAG, "right button up");

        sendModifierKeyUp();
    }

    @Override
    public void onTouchDown() {
    }

    /**
     * Keeps the keyboard menu item in step with the touchpad's keyboard; hiding the keyboard
     * deselects the item and resets the touchpad. The flag passed on is true only while the
     * keyboard is hidden.
     */
    @Override
    public void onKeyboardchange(boolean show) {
        if (show == false) {
            mMenuKeyboard.setSelected(false);
            mTouchpadPanel.resetToDefault();
        } else {
            mMenuKeyboard.setSelected(true);
        }
        updateLeftRightButtonStatus(show == false);
    }

    /**
     * Sends one key as press then release inside the held modifiers. It then reports the key to
     * analytics if it is one of the tracked hotkeys.
     */
    @Override
    public void onKeyInput(int keySym) {
        if (mClientSession.isConnected() != true) {
            Log.d(TAG, "== onKeyInput() : client session is not connected ==");
            return;
        }
        sendModifierKeyDown();

        Log.d(TAG, "onKeyInput() == keySym:" + keySym);
        mClientSession.sendKey(keySym, true);
        mClientSession.sendKey(keySym, false);
        sendModifierKeyUp();

        sendGAKeyEventTracker(keySym);
    }

    /**
     * Acts only while the keyboard menu item is not selected.
     */
    @Override
    public void showSoftwareKeyboard() {
        if (mMenuKeyboard != null
                && mMenuKeyboard.isSelected() == false) {
            if (mTouchpadPanel != null) {
                mTouchpadPanel.setKeyboard();
            }
        }
    }

    /**
     * Posts the combine-key flash to the handler, which turns the highlight on and clears it 150
     * ms later.
     */
    @Override
    public void onKeyInputForHotKeyPressStatus() {
        mUIUpdateHandler.sendEmptyMessage(MESSAGE_ENABLE_COMBINE_UI);
    }

    /**
     * Rebuilds mModifier from the three hotkey toggles, not from keycode. For example, Alt and
     * Shift checked give 0x02 | 0x04 = 0x06. The touchpad text modes are updated from the same
     * toggles.
     */
    @Override
    public void onModifierKeyClick(int keycode) {
        mModifier =
                (mHotkeyPanel.isKeyAltCheck() ? KEY_ALT_ON : 0)
                | (mHotkeyPanel.isKeyCtrCheck() ? KEY_CTRL_ON : 0)
                | (mHotkeyPanel.isKeyShiftCheck() ? KEY_SHIFT_ON : 0);
        mTouchpadPanel.setTextCapitalInputType(mHotkeyPanel.isKeyShiftCheck());
        mTouchpadPanel.setTextCombinekeyControl(mHotkeyPanel.isKeyAltCheck() || mHotkeyPanel.isKeyCtrCheck());
        Log.d(TAG, "mModifier = " + mModifier);
    }

    /**
     * Sends a two-key chord as first down, second down, second up, first up, with a 90 ms sleep
     * between steps: about 270 ms on the calling thread. The hotkey modifiers are not added here.
     * If a sleep is interrupted, the remaining sends and the analytics event are skipped and the
     * stack trace is printed.
     */
    @Override
    public void onCombineKeyInput(int keysym1, int keysym2) {
        if (mClientSession.isConnected() != true) {
            Log.d(TAG,
                    "== onCombineKeyInput() : client session is not connected ==");
            return;
        }

        Log.d(TAG, "onCombineKeyInput() == keySym1:" + keysym1 + " keySym2:"
                + keysym2);

        try {
            mClientSession.sendKey(keysym1, true);
            Thread.sleep(90);
            mClientSession.sendKey(keysym2, true);
            Thread.sleep(90);
            mClientSession.sendKey(keysym2, false);
            Thread.sleep(90);
            mClientSession.sendKey(keysym1, false);
            sendGAKeyEventTracker(keysym1, keysym2);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Presses Ctrl, then Alt, then Shift for each bit set in mModifier and stores that mask in
     * mModifierPressed for the matching release. When not connected nothing is sent and
     * mModifierPressed keeps its old value.
     */
    private void sendModifierKeyDown() {
        if (mClientSession.isConnected() != true) {
            Log.d(TAG, "== onKeyInput() : client session is not connected ==");
            return;
        }
        mModifierPressed = mModifier;

        Log.d(TAG,
                "[down] Modifier key == isKeyAltPress:"
                        + ((mModifier & KEY_ALT_ON) == KEY_ALT_ON));
        Log.d(TAG,
                "       Modifier key == isKeyCtrlPress:"
                        + ((mModifier & KEY_CTRL_ON) == KEY_CTRL_ON));
        Log.d(TAG,
                "       Modifier key == isKeyShiftPress:"
                        + ((mModifier & KEY_SHIFT_ON) == KEY_SHIFT_ON));

        // X11 keysyms: 65507 Control_L, 65513 Alt_L, 65505 Shift_L
        if ((mModifier & KEY_CTRL_ON) == KEY_CTRL_ON) {
            mClientSession.sendKey(65507, true);
        }

        if ((mModifier & KEY_ALT_ON) == KEY_ALT_ON) {
            mClientSession.sendKey(65513, true);
        }

        if ((mModifier & KEY_SHIFT_ON) == KEY_SHIFT_ON) {
            mClientSession.sendKey(65505, true);
        }
    }

    /**
     * Releases the modifiers that sendModifierKeyDown pressed, in the same Ctrl, Alt, Shift order,
     * even if the hotkey toggles changed between a button down and its up.
     */
    private void sendModifierKeyUp() {
        if (mClientSession.isConnected() != true) {
            Log.d(TAG, "== onKeyInput() : client session is not connected ==");
            return;
        }

        Log.d(TAG,
                "[up] Modifier key == isKeyAltPress:"
                        + ((mModifier & KEY_ALT_ON) == KEY_ALT_ON));
        Log.d(TAG,
                "       Modifier key == isKeyCtrlPress:"
                        + ((mModifier & KEY_CTRL_ON) == KEY_CTRL_ON));
        Log.d(TAG,
                "       Modifier key == isKeyShiftPress:"
                        + ((mModifier & KEY_SHIFT_ON) == KEY_SHIFT_ON));

        if ((mModifierPressed & KEY_CTRL_ON) == KEY_CTRL_ON) {
            mClientSession.sendKey(65507, false);
        }

        if ((mModifierPressed & KEY_ALT_ON) == KEY_ALT_ON) {
            mClientSession.sendKey(65513, false);
        }

        if ((mModifierPressed & KEY_SHIFT_ON) == KEY_SHIFT_ON) {
            mClientSession.sendKey(65505, false);
        }
    }

    /**
     * Sets mButtonMask to the button bit on a press and to 0 on any release, then sends a zero
     * move carrying it. A release clears every bit, not only this button's.
     */
    private void doMouseButtonAction(int button, boolean down) {
        if (mClientSession.isConnected() != true) {
            Log.d(TAG,
                    "== onTouchPointerMove() : client session is not connected ==");
            return;
        }
        mButtonMask = down ? button : 0;
        mClientSession.sendPointer(0, 0, mButtonMask);
    }

    /**
     * Closes the popup before acting on the chosen row. Positions 0, 1 and 2 mean disconnect,
     * device list and settings; any other position does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOptionPopupWindow != null && mOptionPopupWindow.isShowing()) {
            mOptionPopupWindow.dismiss();
        }

        switch (position) {
        case ITEM_DISCONNECT:
            showDisConnectDlg();
            break;

        case ITEM_DEVICE_LIST:
            gotoDeviceList();
            break;

        case ITEM_SETTINGS:
            startSettingsActivity();
            break;
        }
    }

    /**
     * Sends an analytics event only for the listed hotkey keysyms, labelled by key, with the
     * keysym as the value. Other keys send nothing.
     */
    private void sendGAKeyEventTracker(int keySym) {
        EasyTracker easyTracker = EasyTracker.getInstance(this);

        switch (keySym) {
        /** Hotkey Event Tracker (X11 keysyms) */
        case 65535:
            easyTracker.send(MapBuilder
                    .createEvent("ui_action", "key_input", "hotkey_del", (long) keySym).build());
            break;
        case 65307:
            easyTracker.send(MapBuilder
                    .createEvent("ui_action", "key_input", "hotkey_escape",
                                 (long) keySym).build());
            break;
        case 65362:
            easyTracker.send(MapBuilder
                    .createEvent("ui_action", "key_input", "hotkey_up",
                                 (long) keySym).build());
            break;
        case 65364:
            easyTracker.send(MapBuilder
                    .createEvent("ui_action", "key_input", "hotkey_down",
                                 (long) keySym).build());
            break;
        case 65361:
            easyTracker.send(MapBuilder
                    .createEvent("ui_action", "key_input", "hotkey_left",
                                 (long) keySym).build());
            break;
        case 65363:
            easyTracker.send(MapBuilder
                    .createEvent("ui_action", "key_input", "hotkey_right",
                                 (long) keySym).build());
            break;
        case 65515:
            easyTracker.send(MapBuilder
                    .createEvent("ui_action", "key_input", "hotkey_windows",
                                 (long) keySym).build());
            break;
        }
    }

    /**
     * Only chords whose first key is keysym 65515 are tracked, and only for the two listed second
     * keys; every other chord is ignored.
     */
    private void sendGAKeyEventTracker(int keysym1, int keysym2) {
        EasyTracker easyTracker = EasyTracker.getInstance(this);

        if (keysym1 != 65515) {
            return;
        }

        switch (keysym2) {
        case 100:
            easyTracker.send(MapBuilder
                    .createEvent("ui_action", "key_input", "hotkey_desktop",
                                 (long) keysym2).build());
            break;
        case 102:
            easyTracker.send(MapBuilder
                    .createEvent("ui_action", "key_input", "hotkey_search",
                                 (long) keysym2).build());
            break;
        }
    }

    /**
     * In landscape the left/right buttons follow the given flag, and in portrait they are always
     * shown. Any other orientation leaves them unchanged.
     */
    private void updateLeftRightButtonStatus(boolean visible) {
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            mTouchpadPanel.setLeftRightVisible(visible);
        } else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
            mTouchpadPanel.setLeftRightVisible(true);
        }
    }
}
