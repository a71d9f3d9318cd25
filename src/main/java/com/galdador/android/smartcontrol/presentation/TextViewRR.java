package com.galdador.android.smartcontrol.presentation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRR extends TextView {
	
	public TextViewRR(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Replaces any typeface set in XML with Roboto Regular from the system font file.
		Typeface typeFace =
		        Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf");
		     this.setTypeface(typeFace);
	}
}
