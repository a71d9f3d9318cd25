/*
 * Shows a title-less dialog holding a title and a list view whose adapter, click listener, tag and
 * selector are supplied by the caller. Both views are bound in onCreate, so every setter needs the
 * dialog created or shown first.
 */
package com.galdador.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class AcerStyleListViewDialog extends Dialog {
    private ListView mListView;
    private TextView mTitle;

    public AcerStyleListViewDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acer_style_listview_dialog);
        setCanceledOnTouchOutside(true);

        mTitle = (TextView) findViewById(R.id.listview_dialog_title);
        mListView = (ListView) findViewById(R.id.listview_dialog_list);
    }
    /**
     * The tag goes on the list view and not on the dialog, so the click listener can read it from
     * the parent it receives.
     */
    public void setTag(Object tag) {
        mListView.setTag(tag);
    }
    public void setTitle(String title) {
        mTitle.setText(title);
    }
    /**
     * Writes into the layout's own title view, because the constructor removes the window title.
     */
    @Override
    public void setTitle(int resid) {
        mTitle.setText(resid);
    }
    public void setList(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(listener);
    }
    public void setSelector(int resID) {
        mListView.setSelector(resID);
    }
}
