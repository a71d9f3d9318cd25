/*
 * Connects an input method to an InputTextView and forwards committed characters, Enter and Delete
 * to a touchpad key listener as keysyms. The IME calls commitText and sendKeyEvent. Both update
 * the view's mirrored output field and reschedule a delayed fade-out on the handler, so the output
 * clears about four seconds after the last input (2000 ms delay plus the view's 2000 ms fade).
 * Batch edits are counted in mBatchEditNesting, which reportFinish drains and then locks at -1.
 * Three TextView methods are looked up by name at run time and called if found.
 */
package com.galdador.android.smartcontrol.utils;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.widget.TextView;

import com.galdador.android.smartcontrol.presentation.TouchpadPanel;

import java.lang.reflect.Method;

public class EditableInputConnection extends BaseInputConnection {

	private static final String TAG = "EditableInputConnection";
	private TouchpadPanel.OnKeyInputListener mListener;

	private final InputTextView mTextView;
	/**
	 * Count of open batch edits. After reportFinish it is -1, which marks the connection finished
	 * and makes beginBatchEdit refuse further calls.
	 */
	private int mBatchEditNesting;
	private Handler mHandler = new Handler();
	private static final int FADE_OUT_DELAY_DURATION = 2000;
	private InputConnectionListener mInputConnectionListener;

	/**
	 * Posted with a delay after each input. Because it is removed before each repost, only the
	 * timer from the most recent input fires.
	 */
	Runnable mFadeOutRunnable = new Runnable() {
		public void run() {
			if (mTextView != null)
				mTextView.fadeOut();
		}
	};

	public EditableInputConnection(InputTextView textView, TouchpadPanel.OnKeyInputListener listener) {
		super(textView, true);
		mTextView = textView;
		mListener = listener;
	}

	public Editable getEditable() {
		TextView tv = mTextView;
		if (tv != null) {
			return tv.getEditableText();
		}
		return null;
	}

	public boolean beginBatchEdit() {
		synchronized (this) {
			// Rejects the call once the count is -1, so begin calls that arrive after reportFinish
			// open no edits on the view.
			if (mBatchEditNesting >= 0) {
				mTextView.beginBatchEdit();
				mBatchEditNesting++;
				return true;
			}
		}
		return false;
	}

	public boolean endBatchEdit() {
		synchronized (this) {
			if (mBatchEditNesting > 0) {
				// When the connection is reset by the InputMethodManager and
				// reportFinish is called, some endBatchEdit calls may still be
				// asynchronously received from the IME. Do not take these into
				// account, thus ensuring that the expected number of
				// beginBatchEdit and endBatchEdit are performed in the editor.
				mTextView.endBatchEdit();
				mBatchEditNesting--;
				return true;
			}
		}
		return false;
	}

	protected void reportFinish() {
		// The IME is closed, so we need to reset the connection between the TextView and the IME
		// Ensure that the editor performed exactly mBatchEditNesting calls to endBatchEdit
		synchronized (this) {
			// endBatchEdit takes this same lock again, which Java monitors allow. The loop
			// decrements down to zero, so the view receives one end for each begin it saw.
			while (mBatchEditNesting > 0) {
				endBatchEdit();
			}
			mBatchEditNesting = -1;
		}
	}

	public boolean clearMetaKeyStates(int states) {
		Editable content = getEditable();
		if (content == null) {
			return false;
		}
		KeyListener kl = mTextView.getKeyListener();
		if (kl != null) {
			try {
				kl.clearMetaKeyState(mTextView, content, states);
			} catch (AbstractMethodError e) {
				// This is an old listener that doesn't implement the
				// new method.
			}
		}
		return true;
	}

	public boolean commitCompletion(CompletionInfo text) {
		mTextView.beginBatchEdit();
		mTextView.onCommitCompletion(text);
		mTextView.endBatchEdit();
		return true;
	}

	public boolean commitCorrection(CorrectionInfo correctionInfo) {
		mTextView.beginBatchEdit();
		mTextView.onCommitCorrection(correctionInfo);
		mTextView.endBatchEdit();
		return true;
	}

	public boolean performEditorAction(int actionCode) {
		mTextView.onEditorAction(actionCode);
		return true;
	}

	public boolean performContextMenuAction(int id) {
		mTextView.beginBatchEdit();
		mTextView.onTextContextMenuItem(id);
		mTextView.endBatchEdit();
		return true;
	}

	public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
		if (mTextView != null) {
			ExtractedText et = new ExtractedText();
			// Returns null when the view cannot extract text. With GET_EXTRACTED_TEXT_MONITOR set,
			// the request is also handed to the view through setExtracting.
			if (mTextView.extractText(request, et)) {
				if ((flags & GET_EXTRACTED_TEXT_MONITOR) != 0) {
					setExtracting(request);
				}
				return et;
			}
		}
		return null;
	}

	public boolean performPrivateCommand(String action, Bundle data) {
		mTextView.onPrivateIMECommand(action, data);
		return true;
	}

	public boolean commitText(CharSequence text, int newCursorPosition) {
		if (mTextView != null) {
			// The listener is told once per commitText call, before anything is committed.
			if (mInputConnectionListener != null) {
				mInputConnectionListener.onKeyInputForHotKeyPressStatus();
			}
			resetErrorChangedFlag();
			boolean result;
			CharSequence tmpText =text;
			char[] c = tmpText.toString().toCharArray();
			for (char a : c) {
				// When the field's input type has the cap-characters flag, each lowercase ASCII
				// letter is replaced by its uppercase form: 'a' (97) minus 32 is 'A' (65). replace
				// swaps every occurrence, so a repeated letter only repeats work already done.
				if ((mTextView.getTextFieldInputType() & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) == InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
						&& ((a >= 'A' && a <= 'Z') || (a >= 'a' && a <= 'z'))) {
					if (a >= 'a' && a <= 'z') {
						tmpText = tmpText.toString().replace(a, (char) (a - 32));
					}
				}
			}
			// With combine keys on, an empty string is committed at cursor 0. The editor text
			// therefore stays unchanged, while the keys are still forwarded below.
			if (mTextView.getCombinekeyControl()) {
				tmpText = tmpText.subSequence(0, 0);
				newCursorPosition=0;
			}
			result = super.commitText(tmpText, newCursorPosition);
			hideErrorIfUnchanged();
			// Forward the original text when combine keys are on
			if(mTextView.getCombinekeyControl()){
				// Here the uppercase mapping above is dropped, so the listener gets the IME's text
				// exactly as given.
				tmpText=text;
			}
			char[] ca = tmpText.toString().toCharArray();
			// If the base commit fails, nothing is forwarded and the fade timer is left as it was.
			if (result) {
				for (char a : ca) {
					// A newline is sent as the Enter keysym and clears both the view and its
					// output field. Every other character is converted with char2keysym and sent
					// one at a time.
					if (a == '\n') {	//enter
						mListener.onKeyInput(key2RfbKeysym.keycode2keysym(KeyEvent.KEYCODE_ENTER));
						if (mTextView != null)
							mTextView.resetToDefault();
					} else {
						mListener.onKeyInput(key2RfbKeysym.char2keysym(a));
					}
				}
				if (mTextView != null)
					mTextView.updateTextField();
				mHandler.removeCallbacks(mFadeOutRunnable);
				mHandler.postDelayed(mFadeOutRunnable, FADE_OUT_DELAY_DURATION);
			}
			return result;
		} else {
			return super.commitText(text, newCursorPosition);
		}
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		if (mTextView == null) {
			return super.setComposingText(text, newCursorPosition);
		} else {
			Log.d(TAG, "setComposingText() == text:" + text
					+ " newCursorPosition:" + newCursorPosition);
			return super.setComposingText(text, newCursorPosition);
		}
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		// Only key-down events are handled here. Every event, up or down, still reaches the base
		// implementation on return.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			Log.d(TAG, "sendKeyEvent() == event:" + event);
			if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				// The local text loses one character only if it has any. The Delete keysym is
				// forwarded either way, so it is sent even when the field is empty.
				if(getEditable().length() > 0) {
					deleteSurroundingText(1, 0);
				}
				mListener.onKeyInput(key2RfbKeysym.keycode2keysym(KeyEvent.KEYCODE_DEL));
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				// Enter is routed through commitText so it takes the newline path there and is
				// sent once as the Enter keysym.
				commitText("\n", 1);
			} else if (event.getNumber() != 0) {
				// Other keys with a number mapping are turned into a character with getNumber and
				// go through commitText, so they are forwarded like typed text.
				CharSequence text = String.valueOf((char) event.getNumber());
				commitText(text, 1);
			}
			if (mTextView != null) {
				mTextView.updateTextField();
			}
			mHandler.removeCallbacks(mFadeOutRunnable);
			mHandler.postDelayed(mFadeOutRunnable, FADE_OUT_DELAY_DURATION);
		}
		return super.sendKeyEvent(event);
	}

	private void resetErrorChangedFlag() {
		// getMethods lists only public methods, inherited ones included. The first one with this
		// name is invoked with no arguments, and if no name matches, nothing is called. Any
		// failure during the call is printed, not thrown.
		Method methods[] = TextView.class.getMethods();
		for (int i = 0; i < methods.length; ++i) {
			Method method = methods[i];
			if (method.getName().equals("resetErrorChangedFlag")) {
				try {
					method.invoke(mTextView);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
		}
	}

	private void hideErrorIfUnchanged() {
		// Uses the same name lookup and invocation as resetErrorChangedFlag.
		Method methods[] = TextView.class.getMethods();
		for (int i = 0; i < methods.length; ++i) {
			Method method = methods[i];
			if (method.getName().equals("hideErrorIfUnchanged")) {
				try {
					method.invoke(mTextView);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
		}
	}

	private void setExtracting(ExtractedTextRequest req) {
		// Uses the same lookup, passing the request as the single argument.
		Method methods[] = TextView.class.getMethods();
		for (int i = 0; i < methods.length; ++i) {
			Method method = methods[i];
			if (method.getName().equals("setExtracting")) {
				try {
					method.invoke(mTextView, req);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
		}
	}

	public interface InputConnectionListener {
		void onKeyInputForHotKeyPressStatus();
	}

	/**
	 * Optional. While it is unset, commitText skips the hot-key notification.
	 */
	public void setInputConnectionListener(InputConnectionListener listener) {
		mInputConnectionListener = listener;
	}
}
