/*
 * Builds a title-less dialog from a shared frame layout, puts a title in it and adds a body view
 * below it. The constructors only store the title and body choice, and onCreate turns them into
 * views. The setters reach into those views, so they work only once the dialog has been created or
 * shown. The body argument is used in two ways: the values 0, 1 and 2 choose the default body with
 * a button setup, and any other value is inflated as a layout. Touches outside the window are
 * passed through and reported to an optional DialogListener.
 */
package com.galdador.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AcerStyleDialog extends Dialog {
    private final static String TAG ="AcerStyleDialog";
    private int mTitleId = 0;
    private String mTitle = null;
    /**
     * Read only in onCreate, where the values SELECTABLE_BUTTON, REMIND_BUTTON and NO_BUTTON pick
     * the default body and any other value is inflated as a layout.
     */
    private int mBodyLayoutResID = 0;
    private DialogListener mListener = null;

    /**
     * These values share the body-layout parameter, so passing one of them instead of a layout id
     * chooses a button setup for the default body.
     */
    public final static int SELECTABLE_BUTTON = 0;
    public final static int REMIND_BUTTON = 1;
    public final static int NO_BUTTON = 2;

    public interface DialogListener {
        public void onTouchOutSideDialog();
    }

    /**
     * requestWindowFeature has to run before any content view is set, and that only happens later
     * in onCreate. mTitle stays null here, so onCreate uses the resource id.
     */
    public AcerStyleDialog(Context context, int dialogTitleId, int dialogBodyLayoutResId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitleId = dialogTitleId;
        mBodyLayoutResID = dialogBodyLayoutResId;
    }

    /**
     * A non-null string title takes precedence over mTitleId in onCreate.
     */
    public AcerStyleDialog(Context context, String dialogTitle, int dialogBodyLayoutResId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitle = dialogTitle;
        mBodyLayoutResID = dialogBodyLayoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // let touches outside the dialog reach the window behind and report them here
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.acer_style_dialog);

        TextView title = (TextView)findViewById(R.id.dialog_title);
        // The string title is checked first, so the id is used only when no string was given.
        if (mTitle == null) {
            title.setText(mTitleId);
        } else {
            title.setText(mTitle);
        }
        LinearLayout root = (LinearLayout)findViewById(R.id.dialog_root);
        View bodyView;
        // the button type constants select the default body layout
        if (mBodyLayoutResID == SELECTABLE_BUTTON || mBodyLayoutResID == REMIND_BUTTON
                || mBodyLayoutResID == NO_BUTTON){
            bodyView = getLayoutInflater().inflate(R.layout.acer_style_dialog_body, null);
        } else {
            bodyView = getLayoutInflater().inflate(mBodyLayoutResID, null);
        }
        // The body is appended after the frame's existing children, which places it below the
        // title.
        root.addView(bodyView);
        // REMIND_BUTTON keeps only the remaining button by hiding cancel and its divider.
        // NO_BUTTON hides the whole button row and the line above it.
        if(mBodyLayoutResID == REMIND_BUTTON){
            Button btn = (Button) findViewById(R.id.dialog_body_button_cancel);
            btn.setVisibility(View.GONE);
            View v = findViewById(R.id.vertical_line);
            v.setVisibility(View.GONE);
        }else if(mBodyLayoutResID == NO_BUTTON){
            findViewById(R.id.dialog_body_button_layout).setVisibility(View.GONE);
            View view =findViewById(R.id.dialog_body_content_line);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to its
     * intrinsic size first. The icon goes to the left of the title text.
     */
    public void setDialogTitleIcon(int id) {
        TextView title = (TextView)findViewById(R.id.dialog_title);
        Drawable drawable  = getContext().getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        title.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Fills the body's content text view, which is only found once onCreate has inflated the body.
     */
    public void setText(int id){
        TextView content = (TextView)findViewById(R.id.dialog_body_content);
        content.setText(id);
    }

    public void setText(String id){
        TextView content = (TextView)findViewById(R.id.dialog_body_content);
        content.setText(id);
    }

    /**
     * Stores the id and shows it straight away on the created title view.
     */
    public void setDialogTitleId(int id){
        mTitleId = id;
        TextView title = (TextView)findViewById(R.id.dialog_title);
        title.setText(mTitleId);

    }

    public void setTitleTextColor(int color){
        TextView title = (TextView)findViewById(R.id.dialog_title);
        title.setTextColor(color);
    }

    /**
     * The argument goes to setBackgroundResource, so it must be a resource id and not a packed
     * color value.
     */
    public void setTitleLineColor(int color){
        View titleline= findViewById(R.id.dialog_title_line);
        titleline.setBackgroundResource(color);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop - AcerStyleDialog");
    }

    /**
     * With FLAG_WATCH_OUTSIDE_TOUCH set, a touch outside the window arrives here as
     * ACTION_OUTSIDE. Only that action notifies the listener. Returning false reports every event
     * as unhandled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if(mListener != null) {
                mListener.onTouchOutSideDialog();
            }
        }
        return false;
    }

    /**
     * May be null, and onTouchEvent then ignores outside touches.
     */
    public void setDialogListener(DialogListener listener) {
        mListener = listener;
    }
}
