package com.galdador.android.smartcontrol.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchGestureDetector extends GestureDetector{
	private TouchGestureListener mListener;
	
	public TouchGestureDetector(Context context, TouchGestureListener listener) {
		super(context, listener);
		mListener = listener;
		// Long press is off, so holding a finger never triggers onLongPress.
		setIsLongpressEnabled(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret_val = false;
		
		// With a null listener, every event goes to the base detector.
		if(mListener != null)
			ret_val = mListener.onTouchEvent(ev); 
	
		// The base detector only sees events the listener did not consume
		return ret_val || super.onTouchEvent(ev);
	}
	
	//------------------------------------------------------
	// Concrete Public Methods:
	//------------------------------------------------------
	public void onDestroy() {
		// A cancel drops the base detector's queued tap, which would reach the destroyed listener.
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
		// Unlike onTouchEvent, this assumes a non-null listener.
		mListener.onDestroy();
	}
}
