/*
 * Panel of shortcut buttons for remote control that turns taps into keysym calls on the hosting
 * Context, which must implement OnHotkeyClickListener. Plain keys and Super combinations go out at
 * once, with the search combination chosen by an OS version prefix. Ctrl, Shift and Alt are
 * toggles whose selected view state is the latch the host reads through the three isKey getters.
 * The host clears or restores those latches through cleanTogglebtn, setTogglebtnSelectedStatus and
 * setDisableCombineKeyUI.
 */
package com.galdador.android.smartcontrol.presentation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.GlobalApp;

public class HotkeyPanel extends LinearLayout {
    /**
     * Host that receives every key action; it is the Context passed to the constructor.
     */
    private OnHotkeyClickListener mHotkeyListener;
    private TextView mBtnAlt;
    private TextView mBtnCtrl;
    private TextView mBtnShift;

    /**
     * Prefixes matched against GlobalApp.mOSVersion in setSearchKeyInput; a version starting with
     * "6" or with "10" picks its own search shortcut.
     */
    private static final String DEVICE_OS_VERSION_EIGHT = "6";
    private static final String DEVICE_OS_VERSION_TEN = "10";

    public HotkeyPanel(Context context) {
        super(context);
        // The cast requires the hosting Context to implement OnHotkeyClickListener; any other
        // Context throws ClassCastException here.
        mHotkeyListener = (OnHotkeyClickListener) context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated into this panel itself, so the findViewById calls in init search the panel's
        // children and must run after this line.
        layoutInflater.inflate(R.layout.hotkey_panel, this);
        init();
    }

    private void init() {
        // Only the three modifier views are kept in fields, because their selected state is read
        // and reset later; the other buttons just share the click listener.
        mBtnCtrl = (TextView) findViewById(R.id.hotkey_ctrl);
        mBtnCtrl.setOnClickListener(mBtnClickListener);
        mBtnAlt = (TextView) findViewById(R.id.hotkey_alt);
        mBtnAlt.setOnClickListener(mBtnClickListener);
        mBtnShift = (TextView) findViewById(R.id.hotkey_shift);
        mBtnShift.setOnClickListener(mBtnClickListener);
        findViewById(R.id.hotkey_windows).setOnClickListener(mBtnClickListener);
        findViewById(R.id.hotkey_desktop).setOnClickListener(mBtnClickListener);
        findViewById(R.id.hotkey_search).setOnClickListener(mBtnClickListener);
        findViewById(R.id.hotkey_esc).setOnClickListener(mBtnClickListener);
        findViewById(R.id.hotkey_del).setOnClickListener(mBtnClickListener);
        findViewById(R.id.hotkey_up).setOnClickListener(mBtnClickListener);
        findViewById(R.id.hotkey_down).setOnClickListener(mBtnClickListener);
        findViewById(R.id.hotkey_left).setOnClickListener(mBtnClickListener);
        findViewById(R.id.hotkey_right).setOnClickListener(mBtnClickListener);
    }

    // Key codes are X11 keysyms as sent to the remote host
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.hotkey_windows:
                    mHotkeyListener.onKeyInput(65515); // Super_L
                    break;
                case R.id.hotkey_desktop:
                     mHotkeyListener.onCombineKeyInput(65515, 100); // Super_L + 'd'
                    break;
                case R.id.hotkey_search:
                    // Sends the OS-dependent search shortcut first, then asks the host to show the
                    // soft keyboard.
                    setSearchKeyInput();
                    mHotkeyListener.showSoftwareKeyboard();
                    break;
                case R.id.hotkey_esc:
                    mHotkeyListener.onKeyInput(65307); // Escape
                    break;
                case R.id.hotkey_del:
                    mHotkeyListener.onKeyInput(65535); // Delete
                    break;
                case R.id.hotkey_up:
                    mHotkeyListener.onKeyInput(65362); // Up
                    break;
                case R.id.hotkey_down:
                    mHotkeyListener.onKeyInput(65364); // Down
                    break;
                case R.id.hotkey_left:
                    mHotkeyListener.onKeyInput(65361); // Left
                    break;
                case R.id.hotkey_right:
                    mHotkeyListener.onKeyInput(65363); // Right
                    break;
                case R.id.hotkey_ctrl:
                case R.id.hotkey_shift:
                case R.id.hotkey_alt:
                    // The selected flag flips before the keysym goes out, so the host gets the
                    // same code on every tap and must read isKeyCtrCheck and its siblings to know
                    // whether the modifier is now on or off.
                    v.setSelected(!v.isSelected());
                    sendModifierkey(v);
                    break;
            }
        }
    };

    private void sendModifierkey(View v) {
        switch (v.getId()) {
            case R.id.hotkey_ctrl:
                mHotkeyListener.onModifierKeyClick(65507); // Control_L
                break;
            case R.id.hotkey_shift:
                mHotkeyListener.onModifierKeyClick(65505); // Shift_L
                break;
            case R.id.hotkey_alt:
                mHotkeyListener.onModifierKeyClick(65513); // Alt_L
                break;
        }
    }

    /**
     * These getters are the panel's only record of modifier state; taps and
     * setTogglebtnSelectedStatus set it, and cleanTogglebtn clears it.
     */
    public boolean isKeyCtrCheck() {
        return mBtnCtrl.isSelected();
    }

    public boolean isKeyAltCheck() {
        return mBtnAlt.isSelected();
    }

    public boolean isKeyShiftCheck() {
        return mBtnShift.isSelected();
    }

    /**
     * Only changes the views; unlike setDisableCombineKeyUI it sends nothing to the host.
     */
    public void cleanTogglebtn() {
        if (isKeyCtrCheck()) {
            mBtnCtrl.setSelected(false);
        }
        if (isKeyAltCheck()) {
            mBtnAlt.setSelected(false);
        }
        if (isKeyShiftCheck()) {
            mBtnShift.setSelected(false);
        }
    }

    /**
     * Parameters come in ctrl, shift, alt order even though the body sets alt before shift;
     * callers must follow the signature's order.
     */
    public void setTogglebtnSelectedStatus(boolean isCtrlSelected, boolean isShiftSelected,
            boolean isAltSelected) {
        mBtnCtrl.setSelected(isCtrlSelected);
        mBtnAlt.setSelected(isAltSelected);
        mBtnShift.setSelected(isShiftSelected);
    }
    
    /**
     * Shows each latched modifier as pressed; modifiers that are not selected are left as they are
     * rather than cleared.
     */
    public void setEnableCombineKeyUI() {
        if (mBtnCtrl.isSelected()) {
            mBtnCtrl.setPressed(true);
        }
        if (mBtnAlt.isSelected()) {
            mBtnAlt.setPressed(true);
        }
        if (mBtnShift.isSelected()) {
            mBtnShift.setPressed(true);
        }
    }
    
    public void setDisableCombineKeyUI() {
        cleanTogglebtn();
        // Sends code 0 after clearing the flags; what 0 means is up to the host.
        mHotkeyListener.onModifierKeyClick(0);
    }
    
    private void setSearchKeyInput() {
        // Checked in order: "10.0" fails the first prefix and matches the second, sending Super_L
        // + 's', while a version such as "7" falls to the else branch, which sends the same
        // Super_L + 'f' as the first branch.
        if (GlobalApp.mOSVersion.startsWith(DEVICE_OS_VERSION_EIGHT)) {
            mHotkeyListener.onCombineKeyInput(65515, 102); // Super_L + 'f'
        } else if (GlobalApp.mOSVersion.startsWith(DEVICE_OS_VERSION_TEN)) {
            mHotkeyListener.onCombineKeyInput(65515, 115); // Super_L + 's'
        } else {
            mHotkeyListener.onCombineKeyInput(65515, 102);
        }
        
    }

    /**
     * Implemented by the hosting Context; each keycode is the keysym value passed by the buttons
     * above.
     */
    public interface OnHotkeyClickListener {
        public void onModifierKeyClick(int keycode);
        public void onKeyInput(int keycode);
        public void onCombineKeyInput(int funKeycode, int keycode);
        public void showSoftwareKeyboard();
    }
}
