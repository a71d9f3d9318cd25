/*
 * Static layout helpers. adjustPopupWindowWidth measures an adapter's rows off screen, so a popup
 * can be sized before it is shown.
 */
package com.galdador.android.smartcontrol.utils;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class Util {

	/**
	 * Measures every item view the adapter gives and returns the widest one's width in px, so a
	 * popup can be sized to its longest entry.
	 */
	public static int adjustPopupWindowWidth(Context context, Adapter adapter) {
		int maxWidth = 0;
		// A throwaway parent lets getView inflate rows against a ViewGroup; it is never attached
		// to a window.
		FrameLayout parent = new FrameLayout(context);
		// UNSPECIFIED lets each row take its natural width, so the widest text sets the result; an
		// empty adapter gives 0.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			// A new view each time: an adapter may inflate its rows without layout parameters, and
			// such a row cannot take new text once it has been measured.
			View itemView = adapter.getView(i, null, parent);
			itemView.measure(widthMeasureSpec, heightMeasureSpec);
			maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
		}
		return maxWidth;
	}
}
