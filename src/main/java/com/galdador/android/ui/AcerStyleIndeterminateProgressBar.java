/*
 * Shows a title-less dialog with a determinate progress bar inside the shared frame, and it closes
 * itself once progress reaches 100. Outside touches are turned off and the BACK key is consumed
 * while showing, so the user cannot close it. The caller creates or shows it, then calls setText
 * and setProgress, both of which use views bound in onCreate.
 */
package com.galdador.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AcerStyleIndeterminateProgressBar extends Dialog {
    private final static String TAG ="AcerStyleIndeterminateProgressBar";
    private int mTitleId = 0;
    private String mTitle = null;
    private ProgressBar mProgress;
    /**
     * Created on the constructing thread, so the delayed dismiss runs on that thread's looper.
     */
    private Handler mHandler = new Handler();

    public AcerStyleIndeterminateProgressBar(Context context, int dialogTitleId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitleId = dialogTitleId;
    }

    public AcerStyleIndeterminateProgressBar(Context context, String dialogTitle) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitle = dialogTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acer_style_dialog);
        // Together with onKeyDown, this leaves setProgress(100) or an explicit dismiss as the only
        // ways to close the dialog.
        setCanceledOnTouchOutside(false);
        TextView title = (TextView)findViewById(R.id.dialog_title);
        if (mTitle == null) {
            title.setText(mTitleId);
        } else {
            title.setText(mTitle);
        }
        LinearLayout root = (LinearLayout)findViewById(R.id.dialog_root);
        View bodyView = getLayoutInflater().inflate(R.layout.acer_style_indeterminate_progressbar, null);
        root.addView(bodyView);

        Button button = (Button) findViewById(R.id.dialog_body_button_cancel);
        mProgress = (ProgressBar) findViewById(R.id.progress);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Handle the BACK key
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            // Consuming BACK while shown stops the default cancel, and other keys go to the base
            // class.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setText(int id){
        TextView content = (TextView)findViewById(R.id.dialog_body_content);
        content.setText(id);
    }

    public void setText(String id){
        TextView content = (TextView)findViewById(R.id.dialog_body_content);
        content.setText(id);
    }

    /**
     * mProgress is bound in onCreate, so calling this earlier fails. Only exactly 100 starts the
     * close: 500 ms later the bar is reset to 0 and the dialog dismissed. A sequence of 99 then
     * 101 never closes it.
     */
    public void setProgress(final int percent){
        mProgress.setProgress(percent);
        if (percent == 100) {
          mHandler.postDelayed(new Runnable() {
            public void run() {
                mProgress.setProgress(0);
                dismiss();
            }
          }, 500);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop - AcerStyleDialog");
    }
}
