/*
 * TextView that, on construction, loads a typeface from FontManager's regular-font file path and
 * applies it in place of the default font.
 */
package com.galdador.android.smartcontrol.presentation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galdador.android.smartcontrol.utils.FontManager;

public class TextViewRR extends TextView {
	
	public TextViewRR(Context context, AttributeSet attrs) {
		super(context, attrs);

		Typeface typeFace =
		        Typeface.createFromFile(FontManager.TYPE_ROBOTO_REGULAR_PATH);
		     this.setTypeface(typeFace);
	}
}
