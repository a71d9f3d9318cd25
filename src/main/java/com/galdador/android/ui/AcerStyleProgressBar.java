/*
 * Shows a non-cancelable progress dialog with a message, which can dismiss itself after a timeout.
 * The appearance setters only store values, and onCreate applies them along with the window
 * gravity, margin and dim. They therefore take effect only when called before the first show.
 * setText is the exception and also updates a text view that already exists. show() schedules the
 * timeout message on the handler, and dismiss() removes it.
 */
package com.galdador.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AcerStyleProgressBar extends Dialog {
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private View mRootView;
    private CharSequence mMessage;
    private Drawable mProBarDrawable = null;
    private int mBackgroundRes = 0;
    private float mVerticalMargin = 0;
    /**
     * Timeout in milliseconds, where 0 means the dialog never closes on its own.
     */
    private int mProgressBarTimeOutValue = 0;

    private final static int PROGRESS_BAR_TIME_OUT = 1;

    /**
     * The timeout message arrives here and closes the dialog.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROGRESS_BAR_TIME_OUT:
                    dismiss();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    public AcerStyleProgressBar(Context context) {
        super(context, R.style.AcerStyle_ProgressBar);
    }

    public AcerStyleProgressBar(Context context, CharSequence msg) {
        super(context, R.style.AcerStyle_ProgressBar);
        mMessage = msg;
    }

    public AcerStyleProgressBar(Context context, CharSequence msg, int timeOutValue) {
        super(context, R.style.AcerStyle_ProgressBar);
        mMessage = msg;
        mProgressBarTimeOutValue = timeOutValue;
    }

    /**
     * The message is stored, so it is applied in onCreate if the view does not exist yet.
     */
    public void setText(String msg) {
        mMessage = msg;
        if (mProgressText != null)
            mProgressText.setText(mMessage);
    }
    public void setBackgroundResource(int res) {
        mBackgroundRes = res;
    }
    public void setProgressBarResource(int res) {
        mProBarDrawable = getContext().getResources().getDrawable(res);
    }
    public void setVerticalMargin(float margin) {
        mVerticalMargin = margin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acer_style_progressbar);
        mRootView = (LinearLayout)findViewById(R.id.root);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A margin of 0 centers the dialog. Any other value pins it to the top and offsets it by
        // verticalMargin, which the window reads as a fraction of the screen height.
        if (mVerticalMargin == 0) {
            lp.gravity = Gravity.CENTER;
        } else {
            lp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
            getWindow().getAttributes().verticalMargin = mVerticalMargin;
        }

        // A custom background also sets the dim amount to 0.2.
        if(mBackgroundRes > 0) {
            mRootView.setBackgroundResource(mBackgroundRes);
            lp.dimAmount = 0.2f;
        }
        if (mProBarDrawable != null) {
            mProgressBar.setIndeterminateDrawable(mProBarDrawable);
        }

        mProgressText = (TextView)findViewById(R.id.txt_message);
        mProgressText.setText(mMessage);
        // Not cancelable, so only dismiss or the timeout closes it.
        setCancelable(false);
        mProgressText.post(new Runnable() {

            @Override
            public void run() {

            }
        });
        // Writes the changed gravity and dim back so the window uses them.
        getWindow().setAttributes(lp);

    }
    @Override
    public void show() {
        super.show();
        // Each show() queues a timeout message, counted from that show; dismiss() drops it.
        if(mProgressBarTimeOutValue != 0)
            handler.sendEmptyMessageDelayed(PROGRESS_BAR_TIME_OUT, mProgressBarTimeOutValue);
    }

    @Override
    public void dismiss() {
        // Removing the message stops a timeout left over from an earlier show from closing a later
        // one. For example, with a 3000 ms timeout, shown at 0, dismissed at 1000 and shown again
        // at 1500, the old message would otherwise close the dialog at 3000.
        handler.removeMessages(PROGRESS_BAR_TIME_OUT);
        super.dismiss();
    }
}
