/*
 * Shows a title-less dialog holding a list inside the shared frame, and it reports the chosen row
 * to an OnListSelectedListener along with a caller-supplied id. In SELECTABLE_BUTTON mode a row
 * tap only records the position, and OK reports it. In any other mode a row tap reports at once
 * and dismisses. Cancel always dismisses without a report. After the dialog has been created,
 * setList binds the list view, and setEmptyView and setSelected depend on that binding.
 */
package com.galdador.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class AcerStyleListDialog extends Dialog {


    private final static String TAG ="AcerStyleListDialog";
    private int mTitleId = 0;
    private String mTitle = null;
    /**
     * The position that OK reports. setList seeds it with the initially checked row, so OK with no
     * tap reports that row.
     */
    private int mSelectIndex = 0;
    /**
     * Passed back unchanged to the listener so one listener can tell several dialogs apart.
     */
    private int mId;
    private OnListSelectedListener mListener;
    private ListView mListView;
    /**
     * Defaults to REMIND_BUTTON for the constructors without a buttonType. Any value other than
     * SELECTABLE_BUTTON acts as remind mode.
     */
    private int mButtonType = REMIND_BUTTON;

    public interface OnListSelectedListener {

        void onSelected(int id, int position);

    }

    public final static int SELECTABLE_BUTTON = 0;
    public final static int REMIND_BUTTON = 1;


    public AcerStyleListDialog(Context context, int dialogTitleId, OnListSelectedListener l, int id) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitleId = dialogTitleId;
        mListener = l;
        mId = id;
    }

    public AcerStyleListDialog(Context context, int dialogTitleId, OnListSelectedListener l, int id, int buttonType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitleId = dialogTitleId;
        mListener = l;
        mId = id;
        mButtonType = buttonType;
    }

    public AcerStyleListDialog(Context context, String dialogTitle, OnListSelectedListener l, int id) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitle = dialogTitle;
        mListener = l;
        mId = id;
    }

    public AcerStyleListDialog(Context context, String dialogTitle, OnListSelectedListener l, int id, int buttonType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitle = dialogTitle;
        mListener = l;
        mId = id;
        mButtonType = buttonType;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acer_style_dialog);
        setCanceledOnTouchOutside(false);
        TextView title = (TextView)findViewById(R.id.dialog_title);
        if (mTitle == null) {
            title.setText(mTitleId);
        } else {
            title.setText(mTitle);
        }
        LinearLayout root = (LinearLayout)findViewById(R.id.dialog_root);
        View bodyView = getLayoutInflater().inflate(R.layout.acer_style_list, null);
        root.addView(bodyView);
        Button cancelBtn = (Button)findViewById(R.id.dialog_body_button_cancel);
        // Cancel is shown in both modes and dismisses without calling the listener.
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button okBtn = (Button)findViewById(R.id.dialog_body_button_ok);
        View lineView = findViewById(R.id.vertical_line);

        // The OK button and its divider appear only in SELECTABLE_BUTTON mode. Otherwise both are
        // hidden and selection happens on tap.
        if(mButtonType == SELECTABLE_BUTTON){
            if(okBtn!=null){
                okBtn.setVisibility(View.VISIBLE);
                okBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mListener.onSelected(mId, mSelectIndex);
                        dismiss();
                    }
                });
            }
            if(lineView!=null){
                lineView.setVisibility(View.VISIBLE);
            }
        }else{
            if(okBtn!=null){
                okBtn.setVisibility(View.GONE);
            }
            if(lineView!=null){
                lineView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses mListView, which is assigned only in setList, so setList must come first. The empty
     * view is created once, inserted at index 1 of the layout and found again by its id on later
     * calls, so repeated calls just change its text.
     */
    public void setEmptyView(int resid) {
        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        if (emptyView == null) {
            emptyView = new TextView(getContext());
            emptyView.setId(android.R.id.empty);
            int padding = (int)getContext().getResources().getDimension(R.dimen.dialog_padding_large);
            emptyView.setPadding(0, padding ,0, padding);
            emptyView.setTextAppearance(getContext(), R.style.AcerStyle_DialogContent);
            emptyView.setGravity(Gravity.CENTER);
            ((LinearLayout)findViewById(R.id.layout)).addView(emptyView, 1);
        }
        emptyView.setText(resid);
        mListView.setEmptyView(emptyView);
    }

    /**
     * Example: with checkedItem 2 in SELECTABLE_BUTTON mode, tapping row 4 sets mSelectIndex to 4,
     * and OK then calls onSelected(mId, 4). In remind mode the tap on row 4 calls onSelected(mId,
     * 4) and dismisses at once.
     */
    public void setList(ArrayAdapter<?> listAdapter, int checkedItem){
        mListView = (ListView)findViewById(R.id.dialog_list);
        if(mListView!=null){
            mListView.setAdapter(listAdapter);
            mSelectIndex = checkedItem;
            mListView.setItemChecked(checkedItem, true);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(mButtonType == SELECTABLE_BUTTON){
                        mSelectIndex = position;
                    }else{
                        mListener.onSelected(mId, position);
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Changes only the position OK will report, not the visible check.
     */
    public void setSelectedIndex(int index) {
        mSelectIndex = index;
    }

    /**
     * Changes only the visible check and leaves mSelectIndex as it was, so OK still reports the
     * earlier value.
     */
    public void setSelected(int checkedItem){
        mListView.setItemChecked(checkedItem, true);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop - AcerStyleDialog");
    }
}
