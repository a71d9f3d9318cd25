/*
 * A single-line view that holds typed text and mirrors it into a separate output TextView. The
 * output fades out over two seconds, after which both texts are cleared. updateTextField copies
 * the current text across; if a fade-out is running, it first cancels it and fades the output back
 * in over 100 ms. setTextField must be called first, and until then the fade and mirror calls
 * leave the output alone.
 */
package com.galdador.android.smartcontrol.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.TextView;

public class InputTextView extends TextView{
	private static final String TAG = "InputTextView";
	private static final int FADE_IN_DURATION = 100;
	private static final int FADE_OUT_DURATION = 2000;

	private TextView mOutputTextView;
	private Animation mFadeIn;
	private Animation mFadeOut;
	/**
	 * Set by the fade-out listener while that animation runs. stopFadeOut acts only when this is
	 * true.
	 */
	private boolean		mbAnimation = false;
	private AnimationSet mAnimationSet;
	private boolean 	mIsCombinekeyOn = false;

	private Animation.AnimationListener mFadeOutListener = new Animation.AnimationListener() {
		public void onAnimationRepeat(Animation animation) {
			mbAnimation = true;
		}
		public void onAnimationStart(Animation animation) {
			mbAnimation = true;
		}
		// A fade that runs to its end clears both this view and the output, so input left idle
		// disappears.
		public void onAnimationEnd(Animation animation) {
			mbAnimation = false;
			InputTextView.this.setText("");
			if (mOutputTextView != null) {
				mOutputTextView.setText("");
			}
		}
	};

	public InputTextView(Context context) {
        super(context);
        init();
    }

    public InputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Ellipsizing at the start keeps the end of long input, where the newest characters are,
     * visible on the single line.
     */
    public void setTextField(TextView tv) {
    	mOutputTextView = tv;
    	mOutputTextView.setTextSize(30);
    	mOutputTextView.setText("");
    	mOutputTextView.setEllipsize(TextUtils.TruncateAt.START);
    	mOutputTextView.setSingleLine();
    }

    public int getTextFieldInputType() {
    	return getInputType();
    }

    private void init() {
    	setTextSize(30);
    	setSingleLine();
    	// Uses an editable buffer, so the input connection's getEditable has text to work on.
    	setText("", BufferType.EDITABLE);
    	mFadeIn = new AlphaAnimation(0.0f, 1.0f);
    	mFadeIn.setDuration(FADE_IN_DURATION);
    	mFadeOut = new AlphaAnimation(1.0f, 0.0f);
    	mFadeOut.setDuration(FADE_OUT_DURATION);
    	mFadeOut.setAnimationListener(mFadeOutListener);
    	// This set, holding the one fade-out, is reused for every fade-out. fadeOut starts it and
    	// stopFadeOut cancels it.
    	mAnimationSet = new AnimationSet(true);
    	mAnimationSet.addAnimation(mFadeOut);
    }

    public void setCombinekeyControl(boolean IsCombinekeyOn) {
    	mIsCombinekeyOn = IsCombinekeyOn;
    }

    public boolean getCombinekeyControl() {
    	return mIsCombinekeyOn;
    }

    public void fadeIn() {
    	AnimationSet as = new AnimationSet(true);
    	as.addAnimation(mFadeIn);
    	if (mOutputTextView != null) {
    		mOutputTextView.startAnimation(as);
    	}
    }

    public void fadeOut() {
    	if (mOutputTextView != null) {

    		mOutputTextView.startAnimation(mAnimationSet);
    	}
    }

    private void stopFadeOut() {
    	if (mbAnimation) {
    		mbAnimation = false;
    		// Cancelling and then fading back in makes the output reappear at once when new input
    		// arrives during the two-second fade.
    		mAnimationSet.cancel();
    		fadeIn();
    	}
    }

    public void resetToDefault() {
    	setText("", BufferType.EDITABLE);
    	if (mOutputTextView != null)
    		mOutputTextView.setText("");
    }

    public void updateTextField() {
    	stopFadeOut();
    	if (mOutputTextView != null)
    		mOutputTextView.setText(getText());
    }
}
