package com.galdador.android.smartcontrol.presentation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRL extends TextView {
	
	public TextViewRL(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Replaces any typeface set in XML with Roboto Light from the system font file.
		Typeface typeFace =
		        Typeface.createFromFile("/system/fonts/Roboto-Light.ttf");
		     this.setTypeface(typeFace);
	}
}
