/*
 * Turns touchpad events into remote-cursor commands on a GestureListener. onTouchEvent receives
 * the raw events: it counts the fingers down, refreshes the touchpad-to-remote scale on the first
 * contact, and maps two-finger presses and moves to per-finger offsets around a center. The
 * GestureDetector callbacks turn one-finger scrolls into speed-scaled relative drags. Taps and
 * double taps are posted as delayed messages to a Handler, and its dispatch re-checks the stored
 * down event and the finger count before notifying the listener. setTouchpadWidth and
 * setTouchpadHeight must be called before the first ACTION_DOWN, because the scales divide by
 * them.
 */
package com.galdador.android.smartcontrol.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galdador.android.smartcontrol.application.GlobalApp;

@SuppressWarnings("deprecation")
public class TouchGestureListener implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	// Log tag.
	public static final boolean TOUCH_DEBUG = false;
	private static final String TAG = "GestureDetectorListener";
	// 5 fingers max.
	public static final int MAX_FINGERS_NUM = 5;
	private static final int TWO_FINGERS = 2;
	private static final int SINGLE_FINGER = 1;
	private static final int LAST_FINGER = -1;
	private static final int FIRST_PTR_IDX = 0;
	private static final int SECOND_PTR_IDX = 1;
	private static final int MESSAGE_TAP = 0;
	private static final int MESSAGE_DOUBLE_TAP = 1;
	/**
	 * Delay for every posted tap and double-tap message, taken from the platform double-tap
	 * timeout.
	 */
	private static final long DOUBLE_TAP_TIMEOUT = ViewConfiguration
			.getDoubleTapTimeout();
	/**
	 * A pointer-down within this many milliseconds of the previous one posts no tap message.
	 */
	private static final int MIN_TIME_STAMP = 50;
	
	/**
	 * Thresholds on the averaged scroll speed, measured as squared scroll distance per elapsed
	 * millisecond.
	 */
	private static final float SPEED_LEVEL_1 = 1f;
	private static final float SPEED_LEVEL_2 = 10f;
	private static final float SPEED_LEVEL_3 = 70f;
	/**
	 * Cursor multipliers picked per speed band, so slow moves are damped and fast moves amplified.
	 */
	private static final float SCALE_LEVEL_1 = 0.3f;
	private static final float SCALE_LEVEL_2 = 0.8f;
	private static final float SCALE_LEVEL_3 = 1.5f;
	private static final float SCALE_LEVEL_4 = 2.6f;
	/**
	 * Extra factor applied to two-finger offsets on top of the screen scale.
	 */
	private static final float BASE_PARAMETER_SCALE_UNIT = 0.6f;
	/**
	 * Smallest nonzero cursor step, in remote pixels, that a scroll may produce.
	 */
	private static final float CURSOR_MOVE_MIN_UNIT = 2f;

	// Listener.
	private GestureListener mListener = null;

	private GestureHandler mHandler;

	// Last touch on.
	private MotionEvent mCurrentDownEvent = null;
	/**
	 * Fingers currently down: raised on each down, lowered on each up and zeroed on cancel; taps
	 * reach the listener only when it is back to zero.
	 */
	private int mPtrCount = 0;
	private long mDownTimestamp = System.currentTimeMillis();

	/**
	 * Time of the last processed scroll, reset on ACTION_DOWN, used as the divisor for speed.
	 */
	private long mNowTimestamp = System.currentTimeMillis();
	private double mAvgSpeed = 0.0;
	private int mCenterX;
	private int mCenterY;
	/**
	 * Last emitted drag deltas, used to drop a move that exactly reverses a minimum-size step.
	 */
	private int mLastPointerX = 0;
	private int mLastPointerY = 0;
	
	/**
	 * Remote screen size divided by touchpad size per axis, refreshed on every first-finger down.
	 */
	private float mScaleX = 1f;
	private float mScaleY = 1f;
	
	private int mTouchpadWidth;
	private int mTouchpadHeight;

	/**
	 * Per-finger offsets from the multi-touch center and raw pointer
	 * positions used for drawing.
	 */
	private int[] mTouchArrDx = new int[MAX_FINGERS_NUM];
	private int[] mTouchArrDy = new int[MAX_FINGERS_NUM];
	private float[] mDrawArrPx = new float[MAX_FINGERS_NUM];
	private float[] mDrawArrPy = new float[MAX_FINGERS_NUM];
    /**
     * Listener to gesture.
     */
		public static interface GestureListener {
			void onMultiPointer(int pNum, int[] mx, int[] my, boolean pressed);

			void drawPointer(boolean visible, int pNum, float[] mx, float[] my);

			void onDrag(int mx, int my);

			void onDoubleTap(int mx, int my);
			
			void onTap(int mx, int my);

			void onTouchDown();
			
			void updateConnScreenInfo();
		}

	/**
	 * Constructor.
	 */
	public TouchGestureListener(Context context, GestureListener listener) {
		mListener = listener;
		mHandler = new GestureHandler();
		
	}

	

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Only a one-finger double tap posts the message; confirmation later also needs every
		// finger lifted.
		if (mCurrentDownEvent.getPointerCount() == SINGLE_FINGER) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_DOUBLE_TAP,
			DOUBLE_TAP_TIMEOUT);	
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if (mCurrentDownEvent != null) {
			mCurrentDownEvent.recycle(); // Release its resources to the
			// pool.
		}
		// The detector's event may be reused after this call, so a private copy is kept and the
		// previous copy is returned to the pool.
		mCurrentDownEvent = MotionEvent.obtain(e);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (e2.getPointerCount() == SINGLE_FINGER) {
			// With zero elapsed milliseconds the division gives infinity, which lands in the
			// fastest band.
			long timestamp = System.currentTimeMillis() - mNowTimestamp;
			double speed = (Math.pow(distanceX, 2) + Math.pow(
					distanceY, 2))
					/ timestamp;
			// The first sample is taken as is; later ones are averaged with the running value,
			// e.g. an average of 4 and a new speed of 20 give 12, which picks scale 1.5.
			if (mAvgSpeed == 0.0) {
				mAvgSpeed += speed;
			} else {
				mAvgSpeed += speed;
				mAvgSpeed /= 2.0;
			}
			// compress compensation
			float cs = getScaleBySpeed(mAvgSpeed);
			double dX = getPointerX(distanceX, cs);
			double dY = getPointerY(distanceY, cs);
			// A step that exactly undoes the previous minimum step (last +2, now -2) is treated as
			// jitter and not sent, but it still updates the last deltas and the timestamp.
			boolean bIgnoreMove = false;
			if (mLastPointerX + (int)dX == 0 && Math.abs(mLastPointerX) == CURSOR_MOVE_MIN_UNIT) {
				bIgnoreMove = true;
			}
			if (mLastPointerY + (int)dY == 0 && Math.abs(mLastPointerY) == CURSOR_MOVE_MIN_UNIT) {
				bIgnoreMove = true;
			}
			if (mListener != null && !bIgnoreMove) {
				mListener.onDrag((int) dX, (int) dY);
				doDragEvent(e2);
			}
			mNowTimestamp = System.currentTimeMillis();
			mLastPointerX = (int) dX;
			mLastPointerY = (int) dY;
		}
		return true;
	}
	
	/**
	 * Up to 1 gives 0.3, up to 10 gives 0.8, up to 70 gives 1.5 and above that 2.6, so speed 5
	 * gives 0.8; a NaN speed matches no band and keeps 1.
	 */
	private float getScaleBySpeed(double speed) {
		double cs = 1f;
		// compress speed.
		if (speed <= SPEED_LEVEL_1) {
			cs = SCALE_LEVEL_1;
		} else if (speed > SPEED_LEVEL_1 && speed <= SPEED_LEVEL_2) {
			cs = SCALE_LEVEL_2;
		} else if (speed > SPEED_LEVEL_2 && speed <= SPEED_LEVEL_3) {
			cs = SCALE_LEVEL_3;
		} else if (speed > SPEED_LEVEL_3) {
			cs = SCALE_LEVEL_4;
		}
		return (float) cs;
	}
	
	/**
	 * Negates the detector's distance, which runs from the new position back to the old one,
	 * scales it, rounds away from zero and raises any nonzero result below 2 to 2; e.g. distance
	 * -1, screen scale 1.5 and speed scale 0.3 give 0.45, then 1, then 2. Zero distance stays 0.
	 */
	private double getPointerX(float distanceX, float scaleX) {
		double d = -distanceX * mScaleX * scaleX;
		double dX = 0.0;
		if (d > 0) {
			dX = Math.ceil(d);
		} else if (d < 0) {
			dX = Math.floor(d);
		}
		if (dX > 0 && dX < CURSOR_MOVE_MIN_UNIT) {
			dX = CURSOR_MOVE_MIN_UNIT;
		}
		if (dX < 0 && dX > -CURSOR_MOVE_MIN_UNIT) {
			dX = -CURSOR_MOVE_MIN_UNIT;
		}
		return dX;
	}
	
	/**
	 * Same negation, rounding and minimum step as getPointerX, on the vertical axis.
	 */
	private double getPointerY(float distanceY, float scaleY) {
		double d = -distanceY * mScaleY * scaleY ;
		double dY = 0.0;
		if (d > 0) {
			dY = Math.ceil(d);
		} else if (d < 0) {
			dY = Math.floor(d);
		}
		if (dY > 0 && dY < CURSOR_MOVE_MIN_UNIT) {
			dY = CURSOR_MOVE_MIN_UNIT;
		}
		if (dY < 0 && dY > -CURSOR_MOVE_MIN_UNIT) {
			dY = -CURSOR_MOVE_MIN_UNIT;
		}
		return dY;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	public boolean onDoubleTapConfirmed(MotionEvent e) {
		Log.d(TAG, "onDoubleTapConfirmed , last: "+ mCurrentDownEvent.getPointerCount());
		if(mPtrCount == 0 && mCurrentDownEvent.getPointerCount() == SINGLE_FINGER){	
			if (mListener != null) {
				mListener.onDoubleTap(0, 0);
			}
		} 
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// A pending MESSAGE_TAP means a multi-finger tap is still being timed, so the detector's
		// single tap is ignored; the listener is told only when no finger is down and the stored
		// down event had one finger.
		if (!mHandler.hasMessages(MESSAGE_TAP) && mCurrentDownEvent.getPointerCount() == e.getPointerCount()) {
			Log.d(TAG, "onSingleTapConfirmed , last: "+ mCurrentDownEvent.getPointerCount());
			if(mPtrCount == 0 && mCurrentDownEvent.getPointerCount() == SINGLE_FINGER){	
				if (mListener != null) {
					mListener.onTap(0, 0);
				}
			} 
		}
		return true;
	}
	
	/**
	 * Handle touch event.
	 */
	public boolean onTouchEvent(MotionEvent ev) {

		// Get action code.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			mPtrCount++;
			if (mListener != null) {
				mListener.updateConnScreenInfo();
				// The listener refreshes its screen info before the scales are read, and the speed
				// state is reset so the new stroke starts fresh; a zero drag then draws the
				// pointer where the finger landed.
				mScaleX = getScaleX();
				mScaleY = getScaleY();
				mNowTimestamp = System.currentTimeMillis();
				mAvgSpeed = 0.0;
				mListener.onDrag(0, 0);
                doDragEvent(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
			mPtrCount--;
			if (mListener != null) {
				mListener.drawPointer(false, LAST_FINGER, null, null);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mPtrCount++;
			if (ev.getPointerCount() > 1) {
				// Pointer down and record down event.
				if (mCurrentDownEvent != null) {
					mCurrentDownEvent.recycle(); // Release its resources to the
													// pool.
				}
				mCurrentDownEvent = MotionEvent.obtain(ev);
				if (ev.getPointerCount() == TWO_FINGERS) {
					handleMultiTouch(ev);
				} else {
					if (mListener != null) {
						mListener.drawPointer(false, LAST_FINGER, null, null);
					}
				}
				long now = System.currentTimeMillis();
				// A pointer-down more than 50 ms after the last one starts a tap, or, while a tap
				// is pending, upgrades it to a double tap; the timestamp below updates either way.
				if (now - mDownTimestamp > MIN_TIME_STAMP) {
					if (!mHandler.hasMessages(MESSAGE_TAP)) {
						mHandler
								.sendEmptyMessageDelayed(MESSAGE_TAP, DOUBLE_TAP_TIMEOUT);
					} else {
						mHandler.removeMessages(MESSAGE_TAP);
						mHandler.sendEmptyMessageDelayed(MESSAGE_DOUBLE_TAP,
								DOUBLE_TAP_TIMEOUT);
					}
				}
				mDownTimestamp = System.currentTimeMillis();
				// Only this branch returns true; every other action returns false.
				return true;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mPtrCount--;
			// An up event still counts the lifting finger, so going from two fingers to one sends
			// the final offsets with pressed false.
			if (ev.getPointerCount() == TWO_FINGERS) {
				handleMultiTouch(ev);
			}
			if (mListener != null) {
				mListener.drawPointer(false, LAST_FINGER, null, null);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount() == TWO_FINGERS) {
				handleMultiTouch(ev);
			}
			break;
		case MotionEvent.ACTION_CANCEL: // Forced stop to do action.
			// Every finger of the cancelled sequence counts as lifted.
			mPtrCount = 0;
			if (mListener != null) {
				mListener.drawPointer(false, LAST_FINGER, null, null);
			}
			break;
		default:
			break;
		}

		return false;
	}
	
	/**
	 * Draws a single pointer at the event's first position, reusing slot 0 of the shared draw
	 * arrays.
	 */
	private void doDragEvent(MotionEvent ev) {
		if (mListener != null) {
			mDrawArrPx[0] = ev.getX();
			mDrawArrPy[0] = ev.getY();
			mListener.drawPointer(true, 1, mDrawArrPx, mDrawArrPy);
		}
	}

	/**
	 * Handle multi-touch event.
	 * 
	 * @param ev
	 *            , MotionEvent.
	 */
	private void handleMultiTouch(MotionEvent ev) {
		boolean pressed = true;
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			// The center is fixed only when the second finger lands, so later moves report offsets
			// from where the fingers started; e.g. fingers at x 100 and 300 give center 200, and
			// finger 0 moving to 90 with screen scale 2 yields (90-200)*2*0.6 = -132.
			mCenterX = (int) ((ev.getX(FIRST_PTR_IDX) + ev.getX(SECOND_PTR_IDX)) / 2F);
			mCenterY = (int) ((ev.getY(FIRST_PTR_IDX) + ev.getY(SECOND_PTR_IDX)) / 2F);
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			pressed = false;
		}
		float x0 = (ev.getX(FIRST_PTR_IDX) - mCenterX)*(mScaleX * BASE_PARAMETER_SCALE_UNIT);
		float y0 = (ev.getY(FIRST_PTR_IDX) - mCenterY)*(mScaleY * BASE_PARAMETER_SCALE_UNIT);
		float x1 = (ev.getX(SECOND_PTR_IDX) - mCenterX)*(mScaleX * BASE_PARAMETER_SCALE_UNIT);
		float y1 = (ev.getY(SECOND_PTR_IDX) - mCenterY)*(mScaleY * BASE_PARAMETER_SCALE_UNIT);
		mTouchArrDx[0] = (int) x0;
		mTouchArrDx[1] = (int) x1;
		mTouchArrDy[0] = (int) y0;
		mTouchArrDy[1] = (int) y1;
		//draw pointer
		for (int i = 0; i < TWO_FINGERS; i++) {
			mDrawArrPx[i] = ev.getX(i);
			mDrawArrPy[i] = ev.getY(i);
		}
		if (mListener != null) {
			// The same arrays are passed on every call and overwritten by the next one.
			mListener.onMultiPointer(TWO_FINGERS, mTouchArrDx, mTouchArrDy, pressed);
			mListener.drawPointer(true, TWO_FINGERS, mDrawArrPx, mDrawArrPy);
		}
	}

	private class GestureHandler extends Handler {
		/**
		 * Without a looper argument the handler binds to the looper of the thread that builds this
		 * object.
		 */
		GestureHandler() {
			super();
		}

		GestureHandler(Handler handler) {
			super(handler.getLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_DOUBLE_TAP:
				onDoubleTapConfirmed(mCurrentDownEvent);
				break;
			case MESSAGE_TAP:
				onSingleTapConfirmed(mCurrentDownEvent);
				break;

			default:
				throw new RuntimeException("Unknown message " + msg);
			}
		}
	}

	/**
	 * E.g. a 1920-pixel remote width over a 960-pixel touchpad gives 2; a zero touchpad width
	 * yields infinity.
	 */
	private float getScaleX() {
		int connVideoWidth = GlobalApp.getClientSession().getConnScreenWidth();
		return (float)connVideoWidth / this.mTouchpadWidth;
	}

	private float getScaleY() {
		int connVideoHeight = GlobalApp.getClientSession().getConnScreenHeight();
		return (float)connVideoHeight / this.mTouchpadHeight;
	}

	public void onDestroy() {
		// Queued taps would read the down event that is released here.
		mHandler.removeCallbacksAndMessages(null);
		if (mCurrentDownEvent != null) {
			mCurrentDownEvent.recycle();
			mCurrentDownEvent = null;
		}
		if (mListener != null) {
			mListener = null;
		}
	}
	
	public void setTouchpadWidth(int width) {
		this.mTouchpadWidth = width;
	}
	
	public void setTouchpadHeight(int height) {
		this.mTouchpadHeight = height;
	}
}
