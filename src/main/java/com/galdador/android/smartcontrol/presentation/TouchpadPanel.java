/*
 * Combines a gesture surface, left and right mouse buttons, a scroll strip and a text output field
 * into one touchpad control, and reports what the user does through listener callbacks. Touches on
 * the surface pass through a TouchGestureDetector, and the gestures it finds are forwarded to the
 * static OnTouchpadActionListener, which is the hosting context. The panel also acts as a text
 * editor: it toggles the soft keyboard, and it gives the IME an EditableInputConnection built over
 * an InputTextView that is created in code. onMeasure watches height changes to tell the host
 * whether the keyboard is up. Because the touch listener is static, every panel and TouchView
 * share it, and the most recently constructed panel sets it.
 */
package com.galdador.android.smartcontrol.presentation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.android.smartcontrol.R;
import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.utils.EditableInputConnection;
import com.galdador.android.smartcontrol.utils.InputTextView;
import com.galdador.android.smartcontrol.utils.ThemeUtils;
import com.galdador.android.smartcontrol.utils.TouchGestureDetector;
import com.galdador.android.smartcontrol.utils.TouchGestureListener;

import java.util.Arrays;

public class TouchpadPanel extends LinearLayout {
	private static final String TAG = "TouchPadPanel";
	private Button mLeftButton, mRightButton;
	private LinearLayout mScrollerView;
	private TouchView mTouchView;
	private TextView mOutputView;
	private ImageView mImageCopyright;
	private InputTextView mInputView;
	private InputMethodManager mInputMethodManager;

	/**
	 * Requests focus first so the IME binds to this panel, which claims to be a text editor;
	 * toggleSoftInput then shows the keyboard if it is hidden and hides it if it is shown.
	 */
	public void setKeyboard() {
		requestFocus();
		if (null != mInputMethodManager) {
			mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	/***************
	 * Touch Panel Callback
	 ***************/
	private static final int SCROLL_DIST_THRESHOLD = 2;
	private static final int SCROLL_TIME_THRESHOLD = 100;

	/**
	 * Static, so it is shared by all panels and read by the static TouchView; each constructor
	 * overwrites it with its own context.
	 */
	private static OnTouchpadActionListener mTouchListener;

	public interface OnTouchpadActionListener {
		void onTouchDown();

		void onTouchPointerMove(int dX, int dY);

		void onTouchPointerTap(int px, int py);

		/**
		 * Direction is TouchView.SCROLL_UP or SCROLL_DOWN; the scroller strip always passes 0 for
		 * dX and dY.
		 */
		void onTouchPointerScroll(int dX, int dY, int direction);

		void onTouchPointerDoubleTap(int px, int py);

		void onLeftButtonDown();

		void onRightButtonDown();

		void onMultiPointer(int pNum, int[] arrXDelta, int[] arrYDelta, boolean isVirtualMouseMove);

		void updateConnScreenInfo();

		void onLeftButtonUp();

		void onRightButtonUp();

		/**
		 * isUp is true when onMeasure judges that the soft keyboard is showing.
		 */
		void onKeyboardchange(boolean isUp);
	}

	/**
	 * Infers keyboard visibility from the height offered for the current width and reports it to
	 * the host on every measure pass, even when nothing has changed.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int proposedWidth = MeasureSpec.getSize(widthMeasureSpec);
		if (getHeight() == 0 && mLargestWidth != proposedWidth) {
			mLargestHeight = proposedHeight;
			mLargestWidth = proposedWidth;
		}

		// A new width, for example after rotation, resets the baseline to the new height.
		if (mLargestWidth != proposedWidth) {
			mLargestHeight = proposedHeight;
			mLargestWidth = proposedWidth;
		}

		// Within one width the baseline only grows, so it stays the height the panel had without
		// the keyboard.
		if (mLargestHeight < proposedHeight)
			mLargestHeight = proposedHeight;

		Log.d(TAG, "mLargestHeight : " + mLargestHeight + " , proposedHeight : " + proposedHeight);

		// Example on a 1920 px screen with a baseline of 1700: an offered height of 900 reports
		// up, and 1700 gives a ratio of 0.885, which is at least 0.4, so it reports down.
		if (mLargestHeight == proposedHeight) {
			if (checkRatioOfLargestHeight())
				mTouchListener.onKeyboardchange(false);
			else
				mTouchListener.onKeyboardchange(true);
		} else if (mLargestHeight > proposedHeight) {
			mTouchListener.onKeyboardchange(true);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private static final float MIN_LARGEST_HEIGHT_RATIO = 0.4f;
	private int mLargestWidth;
	private int mLargestHeight;

	/**
	 * Returns false when even the tallest height seen is less than 40% of the display height, for
	 * example 700 / 1920 = 0.36, meaning the keyboard is taken as up already at the first measure.
	 */
	private boolean checkRatioOfLargestHeight() {
		final boolean ret;

		WindowManager wm = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		float ratio = mLargestHeight / (float) screenHeight;

		if (ratio < MIN_LARGEST_HEIGHT_RATIO)
			ret = false;
		else
			ret = true;

		Log.d(TAG, "checkRatioOfLargestHeight : " + ret);
		return ret;
	}

	private OnKeyInputListener mKeyListener;

	public interface OnKeyInputListener {
		public void onKeyInput(int code);

		public void onKeyInputForHotKeyPressStatus();
	}

	/**
	 * Returning true lets the IME treat the panel as an editor, so it calls
	 * onCreateInputConnection; setKeyboard depends on this.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/**
	 * Clearing checks the flag first, because XOR on a flag that is not set would set it instead
	 * of clearing it.
	 */
	public void setTextCapitalInputType(boolean isSet) {
		if (isSet) {
			mInputView.setInputType(mInputView.getInputType() | EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		} else {
			if ((mInputView.getInputType() & EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS) == EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS) {
				mInputView.setInputType(mInputView.getInputType() ^ EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			}
		}
	}

	public void setTextCombinekeyControl(boolean IsCombinekeyOn) {
		mInputView.setCombinekeyControl(IsCombinekeyOn);
	}

	public void setOnKeyInputListener(OnKeyInputListener listener) {
		mKeyListener = listener;
	}

	/**
	 * The context must implement both OnTouchpadActionListener and OnKeyInputListener, or these
	 * casts throw ClassCastException.
	 */
	public TouchpadPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInputMethodManager = (InputMethodManager) context.getApplicationContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mTouchListener = (OnTouchpadActionListener) context;
		mKeyListener = (OnKeyInputListener) context;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout parentLayout = (LinearLayout) layoutInflater.inflate(R.layout.touchpad_panel,
				this);
		// Init TouchView
		mTouchView = (TouchView) parentLayout.findViewById(R.id.touch_view);
		// Gives TouchView the panel so each touch on it can call clearInputStatus.
		mTouchView.setTouchPanelListener(this);

		// Init mouse left button
		mLeftButton = (Button) parentLayout.findViewById(R.id.btn_left);
		mLeftButton.setOnTouchListener(mLeftTouchListener);

		// Init mouse right button
		mRightButton = (Button) parentLayout.findViewById(R.id.btn_right);
		mRightButton.setOnTouchListener(mRightTouchListener);
		mScrollerView = (LinearLayout) parentLayout.findViewById(R.id.touchpad_scroller);
		mScrollerView.setOnTouchListener(mScrollerTouchListener);

		mImageCopyright = (ImageView) findViewById(R.id.touchpad_copyright);
		ThemeUtils.setTouchPadCopyrightRes(mImageCopyright);

		mOutputView = (TextView) parentLayout.findViewById(R.id.touch_text_field);
		mOutputView.setText("");
		// Not taken from the layout; it receives the key input and echoes the text into
		// mOutputView through setTextField.
		mInputView = new InputTextView(context);
		mInputView.setText("");
		mInputView.setTextField(mOutputView);

		// Focusable in touch mode so requestFocus in setKeyboard and clearInputStatus can move
		// focus to the panel.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void onDestroy() {
		if (mTouchView != null)
			mTouchView.onDestroy();
		// Another panel may have replaced the shared listener already.
		if (mTouchListener == getContext())
			mTouchListener = null;
	}

	public void resetToDefault() {
		clearInputStatus();
	}

	/**
	 * Touch surface that draws an inset background and circles under the fingers, and turns its
	 * gesture callbacks into calls on the panel's static listener.
	 */
	public static class TouchView extends View implements TouchGestureListener.GestureListener {
		public static final int SCROLL_UP = 0;
		public static final int SCROLL_DOWN = 1;
		private static final int RECT_PADDING = 20;
		private static final int DRAW_DIAMETER = 150;

		private static final int CIRCLE_STROKE_WIDTH = 2;

		// 1 : bg color
		private Paint mDirtyPaint;
		// 2 : circle color
		private Paint mCirclePaint;
		private Paint mBgPaint;
		private Paint mTransparentPaint;
		private Bitmap mDrawBitmap;
		/**
		 * Must be set before the first touch, because the touch listener calls clearInputStatus on
		 * it.
		 */
		TouchpadPanel mTouchPanel;
		private Rect mDirtyRect = new Rect();

		private OnTouchListener mViewTouchListener;
		TouchGestureDetector mTouchGestureDetector;
		private TouchGestureListener mTouchGestureListener;

		public TouchView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public void setTouchPanelListener(TouchpadPanel panel) {
			mTouchPanel = panel;
		}

		/**
		 * True while drawPointer has been asked to show pointers; onDraw draws circles only in
		 * that case.
		 */
		private boolean mbDrawCircle = false;
		private int mPointNum;
		private float[] mDrawPointerX = new float[TouchGestureListener.MAX_FINGERS_NUM];
		private float[] mDrawPointerY = new float[TouchGestureListener.MAX_FINGERS_NUM];
		/**
		 * Last invalidated position of each finger, with DEFAULT (-1) meaning none yet;
		 * drawPointer uses it to widen the repaint area toward the old circle.
		 */
		private float[] mLastPointerX = new float[TouchGestureListener.MAX_FINGERS_NUM];
		private float[] mLastPointerY = new float[TouchGestureListener.MAX_FINGERS_NUM];

		private static final int MIN_DRAW_DIAMETER = 100;
		private static final int DRAW_PADDING = 12;
		private static final int DEFAULT = -1;
		private int mDrawWidth = DRAW_DIAMETER;
		private int mDrawHeight = DRAW_DIAMETER;

		/**
		 * The last positions start at DEFAULT so the first drawPointer call does not widen its
		 * rectangle.
		 */
		private void init(Context context) {
			Arrays.fill(mLastPointerX, DEFAULT);
			Arrays.fill(mLastPointerY, DEFAULT);
			mDirtyPaint = new Paint();
			mDirtyPaint.setStrokeWidth(0);
			if (GlobalApp.mAppTheme == ThemeUtils.VALUE_THEME_HELLO_KITTY && GlobalApp.mDeviceType == ThemeUtils.DEVICE_REVO_ONE) {
				mDirtyPaint.setColor(getResources().getColor(
						R.color.hellokitty_touch_light_pink_transparent));
			} else {
				mDirtyPaint.setColor(getResources().getColor(R.color.touchpanel_bg_color));
			}
			mDirtyPaint.setAntiAlias(true);

			mCirclePaint = new Paint();
			mCirclePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
			mCirclePaint.setStyle(Paint.Style.STROKE);
			if (GlobalApp.mAppTheme == ThemeUtils.VALUE_THEME_HELLO_KITTY && GlobalApp.mDeviceType == ThemeUtils.DEVICE_REVO_ONE) {
				mCirclePaint.setColor(getResources().getColor(R.color.hellokitty_normal_pink));
			} else {
				mCirclePaint.setColor(getResources().getColor(R.color.touch_pointer_color));
			}

			mCirclePaint.setAntiAlias(true);

			mTransparentPaint = new Paint();
			mTransparentPaint.setColor(getResources().getColor(android.R.color.transparent));
			// CLEAR mode erases pixels instead of painting them.
			mTransparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			mBgPaint = new Paint();
			mBgPaint.setColor(0xCC000000);
			// Allocated before initTouchPointer rescales the diameter, so this bitmap is
			// DRAW_DIAMETER square.
			mDrawBitmap = Bitmap.createBitmap(mDrawWidth, mDrawHeight, Bitmap.Config.ARGB_8888);

			initTouchPointer(context);

			// Each touch first hides the keyboard and resets input through the panel, then goes to
			// the detector, whose return value decides whether the event is consumed.
			mViewTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mTouchPanel.clearInputStatus();
					return mTouchGestureDetector.onTouchEvent(event);
				}
			};

			setOnTouchListener(mViewTouchListener);
		}

		private static final float BASE_PARAMETER_DIAMETER_UNIT = 9.14f;

		// Touch cursor size is scaled to the screen size
		private void initTouchPointer(Context context) {
			WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);

			int width = dm.widthPixels;
			int height = dm.heightPixels;
			Log.d(TAG, "width : " + width + " , height : " + height);

			if (width > 0 && height > 0) {
				mDrawWidth = (int) (Math.max(width, height) / BASE_PARAMETER_DIAMETER_UNIT);
				mDrawWidth = Math.max(mDrawWidth, MIN_DRAW_DIAMETER);
				mDrawHeight = mDrawWidth;
				Log.d(TAG, "mDrawWidth : " + mDrawWidth + " , mDrawHeight : " + mDrawHeight);
			} else {
				mDrawWidth = DRAW_DIAMETER;
				mDrawHeight = DRAW_DIAMETER;
			}

			// The listener calls back into this view as its GestureListener and also handles the
			// detector's double-tap events.
			mTouchGestureListener = new TouchGestureListener(context, this);
			mTouchGestureDetector = new TouchGestureDetector(context, mTouchGestureListener);
			mTouchGestureDetector.setOnDoubleTapListener(mTouchGestureListener);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The background covers the layout bounds inset by RECT_PADDING.
			canvas.drawRect(mDirtyRect, mDirtyPaint);

			if (mbDrawCircle == true) {
				// One circle with a radius of half the diameter for each of the mPointNum reported
				// pointers.
				for (int i = 0; i < mPointNum; i++) {
					canvas.drawCircle(mDrawPointerX[i], mDrawPointerY[i], mDrawWidth / 2.0f,
							mCirclePaint);
				}
			} else {
				Canvas tempCanvas = new Canvas(mDrawBitmap);
				RectF rc = new RectF();
				for (int i = 0; i < mPointNum; i++) {
					float left = mDrawPointerX[i] - mDrawWidth / 2;
					float top = mDrawPointerY[i] - mDrawHeight / 2;
					float right = left + tempCanvas.getWidth();
					float bottom = top + tempCanvas.getHeight();
					tempCanvas.drawRect(left, top, right, bottom, mBgPaint);
					rc.set(left, top, right, bottom);
					tempCanvas.drawCircle(mDrawPointerX[i], mDrawPointerY[i], mDrawWidth / 2.0f,
							mTransparentPaint);
				}
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);

			// The background rectangle is inset on all sides, while the gesture listener gets the
			// full width and height without the inset.
			mDirtyRect.set(left + RECT_PADDING, top + RECT_PADDING, right - RECT_PADDING, bottom
					- RECT_PADDING);
			if (mTouchGestureDetector != null) {
				mTouchGestureListener.setTouchpadWidth(right - left);
				mTouchGestureListener.setTouchpadHeight(bottom - top);
			}
		}

		/**
		 * Stops the detector and recycles the bitmap; the field is set to null so a second call
		 * does nothing.
		 */
		public void onDestroy() {
			if (mTouchGestureDetector != null) {
				mTouchGestureDetector.onDestroy();
			}

			if (null != mDrawBitmap) {
				mDrawBitmap.recycle();
				mDrawBitmap = null;
			}
		}

		// Override GestureListener
		@Override
		public void onDrag(int dX, int dY) {
			if (mTouchListener != null) {
				mTouchListener.onTouchPointerMove(dX, dY);
			}
		}

		@Override
		public void onTap(int px, int py) {
			if (mTouchListener != null) {
				mTouchListener.onTouchPointerTap(px, py);
			}
		}

		@Override
		public void onDoubleTap(int px, int py) {
			if (mTouchListener != null) {
				mTouchListener.onTouchPointerDoubleTap(px, py);
			}
		}

		/**
		 * Deliberately a no-op; the host's onTouchDown is not called from here.
		 */
		@Override
		public void onTouchDown() {
			return;
		}

		@Override
		public void onMultiPointer(int pNum, int[] arrXDelta, int[] arrYDelta,
				boolean isVirtualMouseMove) {
			if (mTouchListener != null) {
				mTouchListener.onMultiPointer(pNum, arrXDelta, arrYDelta, isVirtualMouseMove);
			}
		}

		@Override
		public void updateConnScreenInfo() {
			if (mTouchListener != null) {
				mTouchListener.updateConnScreenInfo();
			}
		}

		/**
		 * When isDraw is true, the view adopts the new count and keeps the caller's arrays by
		 * reference. When it is false, the old count and positions stay, so the loop repaints and
		 * erases the last circles before the history is reset.
		 */
		@Override
		public void drawPointer(boolean isDraw, int pointNum, float[] arrPx, float[] arrPy) {
			mbDrawCircle = isDraw;
			Rect rc = new Rect();

			if (isDraw) {
				mPointNum = pointNum;
				mDrawPointerX = arrPx;
				mDrawPointerY = arrPy;
			}

			// Each rectangle is one diameter square around the pointer, widened toward the
			// previous position by the movement plus DRAW_PADDING. Example with a 210 diameter and
			// x moving from 300 to 280: left = 175, and the padding of 20 is at least 0, so right
			// = 385 + 32 = 417.
			for (int i = 0; i < mPointNum; i++) {
				rc.left = (int) (mDrawPointerX[i] - mDrawWidth / 2);
				rc.top = (int) (mDrawPointerY[i] - mDrawHeight / 2);
				rc.right = rc.left + mDrawWidth;
				rc.bottom = rc.top + mDrawHeight;

				if (mLastPointerX[i] != DEFAULT && mLastPointerY[i] != DEFAULT) {
					float padding = mLastPointerX[i] - mDrawPointerX[i];
					// when X motion, need to extend rect
					if (padding >= 0) {
						rc.right = (int) (rc.right + (Math.abs(padding) + DRAW_PADDING));
					} else {
						rc.left = (int) (rc.left - (Math.abs(padding) + DRAW_PADDING));
					}

					// Example with y moving from 500 to 520: the padding is -20, so top = 415 - 32
					// = 383.
					padding = mLastPointerY[i] - mDrawPointerY[i];
					// when Y motion, need to extend rect
					if (padding <= 0) {
						rc.top = (int) (rc.top - (Math.abs(padding) + DRAW_PADDING));
					} else {
						rc.bottom = (int) (rc.bottom + (Math.abs(padding) + DRAW_PADDING));
					}
				}
				mLastPointerX[i] = mDrawPointerX[i];
				mLastPointerY[i] = mDrawPointerY[i];
				invalidate(rc);
			}

			// reset last pointer positions
			if (!isDraw) {
				Arrays.fill(mLastPointerX, DEFAULT);
				Arrays.fill(mLastPointerY, DEFAULT);
			}
		}
	}

	/**
	 * These fields belong to the listener instance and keep their values between events; onTouch
	 * always returns true so the strip receives the whole gesture.
	 */
	private View.OnTouchListener mScrollerTouchListener = new View.OnTouchListener() {
		int touchActionMoveX = 0;
		int touchActionMoveY = 0;
		int lastTouchActionX = 0;
		int lastTouchActionY = 0;
		long lastTouchTime = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			handleScrollerTouch(event);
			return true;
		}

		private void handleScrollerTouch(MotionEvent event) {
			final int action = event.getAction();
			// Masking with 0xff keeps the action code and drops the pointer index bits, so
			// secondary-pointer events map to their base actions.
			final int actionCode = 0x0000ff & action;
			int ptY;
			int direction = -1;

			switch (actionCode) {
			case MotionEvent.ACTION_DOWN:
				Log.i("KBMouseControl", "handle scroller touch ...");
				lastTouchActionX = (int) event.getX();
				lastTouchActionY = (int) event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				touchActionMoveX = (int) event.getX();
				touchActionMoveY = (int) event.getY();
				// The delta is measured from the previous MOVE or DOWN, not from the start of the
				// gesture, so a slow drag of under 2 px per event never scrolls. Example: +5 px
				// more than 100 ms after the last step gives SCROLL_DOWN.
				ptY = touchActionMoveY - lastTouchActionY;
				if (System.currentTimeMillis() - lastTouchTime > SCROLL_TIME_THRESHOLD) {
					if (ptY >= SCROLL_DIST_THRESHOLD) {
						direction = TouchView.SCROLL_DOWN;
					} else if (ptY <= -SCROLL_DIST_THRESHOLD) {
						direction = TouchView.SCROLL_UP;
					}
					if (direction >= 0 && mTouchListener != null) {
						mTouchListener.onTouchPointerScroll(0, 0, direction);
					}
					// The clock restarts even when no direction was found, so the next check waits
					// another 100 ms.
					lastTouchTime = System.currentTimeMillis();
				}

				lastTouchActionX = (int) event.getX();
				lastTouchActionY = (int) event.getY();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only DOWN and UP are consumed and reported; a CANCEL releases the button as UP does. Other
	 * actions return false and leave the pressed state as it is.
	 */
	private View.OnTouchListener mLeftTouchListener = new View.OnTouchListener() {
		// Returns true only for DOWN, UP and CANCEL, so other actions are left to default
		// handling.
		public boolean onTouch(View view, MotionEvent e) {
			boolean ret = true;
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLeftButton.setPressed(true);
				if (mTouchListener != null) {
					mTouchListener.onLeftButtonDown();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mLeftButton.setPressed(false);
				if (mTouchListener != null) {
					mTouchListener.onLeftButtonUp();
				}
				break;
			default:
				ret = false;
				break;
			}
			return ret;
		}
	};

	/**
	 * Works the same way as the left button: DOWN presses and reports, UP or CANCEL releases, and
	 * anything else returns false.
	 */
	private View.OnTouchListener mRightTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent e) {
			boolean ret = true;
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mRightButton.setPressed(true);
				if (mTouchListener != null) {
					mTouchListener.onRightButtonDown();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mRightButton.setPressed(false);
				if (mTouchListener != null) {
					mTouchListener.onRightButtonUp();
				}
				break;
			default:
				ret = false;
				break;
			}
			return ret;
		}
	};

	/**
	 * Runs on every touch on the TouchView. Hides the keyboard using the panel's window token, as
	 * the keyboard is attached to the panel, then resets the input view.
	 */
	final void clearInputStatus() {
		requestFocus();
		if (mInputView != null) {
			if (null != mInputMethodManager)
				mInputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			mInputView.resetToDefault();
		}
	}

	/**
	 * GONE also removes the buttons from the layout, so the space they used is given to the other
	 * views.
	 */
	public void setLeftRightVisible(boolean visable) {
		if (visable) {
			if (mLeftButton != null) {
				mLeftButton.setVisibility(View.VISIBLE);
			}
			if (mRightButton != null) {
				mRightButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (mLeftButton != null) {
				mLeftButton.setVisibility(View.GONE);
			}
			if (mRightButton != null) {
				mRightButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the IME for no extract or fullscreen UI, no enter action and a TYPE_NULL input type.
	 * Each call builds a new connection over mInputView with the key listener that is current at
	 * that moment, while the hot-key callback reads mKeyListener each time it fires.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		Log.d(TAG, "==== onCreateInputConnection() ====");

		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		outAttrs.imeOptions |= EditorInfo.IME_ACTION_NONE;
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
		outAttrs.inputType = EditorInfo.TYPE_NULL;
		EditableInputConnection eic = new EditableInputConnection(mInputView, mKeyListener);
		eic.setInputConnectionListener(new EditableInputConnection.InputConnectionListener() {
			@Override
			public void onKeyInputForHotKeyPressStatus() {
				mKeyListener.onKeyInputForHotKeyPressStatus();
			}
		});
		return eic;
	}
}
