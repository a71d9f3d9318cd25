/*
 * Exercises the library's dialogs on one Robolectric activity. Each test shows a dialog, finds its
 * views by id and drives it with clicks, key events and touch events. It then asserts on
 * visibility, on listener calls and on whether the dialog still shows. Timeouts are checked by
 * moving the paused main looper's clock with idle, so only the messages due by then run.
 */
package com.galdador.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 18: the dialogs of the library. */
@RunWith(RobolectricTestRunner.class)
public class DialogLibraryTest {
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	private final String[] mItems = { "a", "b", "c" };

	/**
	 * Runs every main-looper message due within the next ms milliseconds, so a test can stop one
	 * millisecond before a deadline or exactly at it.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void dialogButtonLayoutsAndOutsideTouch() {
		// One row per layout number given to the constructor, with cancel first and then ok:
		// layout 0 shows both buttons, layout 1 only ok, layout 2 neither.
		int[][] visible = { { View.VISIBLE, View.VISIBLE }, { View.GONE, View.VISIBLE }, { View.GONE, View.GONE } };
		for (int layout = 0; layout < 3; layout++) {
			AcerStyleDialog dialog = new AcerStyleDialog(mActivity, "T", layout);
			List<String> reported = new ArrayList<String>();
			dialog.show();
			dialog.setText("body");
			dialog.setDialogListener(() -> reported.add("outside"));
			assertEquals("T", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
			// isShown also checks the view's ancestors, and it is mapped to VISIBLE or GONE so the
			// row can be compared; INVISIBLE also counts as GONE here.
			assertEquals(visible[layout][0], dialog.findViewById(R.id.dialog_body_button_cancel).isShown() ? View.VISIBLE : View.GONE);
			assertEquals(visible[layout][1], dialog.findViewById(R.id.dialog_body_button_ok).isShown() ? View.VISIBLE : View.GONE);
			long now = SystemClock.uptimeMillis();
			// ACTION_OUTSIDE is what a window gets for a touch beyond its bounds. reported is new
			// on each pass, so each layout must report the touch exactly once.
			dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, -1, -1, 0));
			assertEquals(1, reported.size());
		}
	}

	@Test
	public void progressBarShowsItsMessageUntilItsTimeout() {
		AcerStyleProgressBar progress = new AcerStyleProgressBar(mActivity, "wait", 1000);
		progress.show();
		assertEquals("wait", ((TextView) progress.findViewById(R.id.txt_message)).getText().toString());
		idle(999);
		assertTrue(progress.isShowing());
		idle(1);
		assertFalse(progress.isShowing());

		// Show at 0, dismiss at 500, show again, then reach 1100. The first show's deadline at
		// 1000 has passed, while the second show's falls at 1500, so a dialog still showing proves
		// dismiss cancelled the first pending close.
		progress.show();
		idle(500);
		progress.dismiss();
		progress.show();
		idle(600);
		assertTrue("the first show's timeout is dropped with it", progress.isShowing());
	}

	@Test
	public void listDialogReportsTheChosenItemOnOkAndShowsItsEmptyView() {
		// Holds the id and position the listener last got; zeros mean no call yet, since the id
		// given to the constructor is 7.
		int[] chosen = new int[2];
		AcerStyleListDialog dialog = new AcerStyleListDialog(mActivity, "T", (id, position) -> {
			chosen[0] = id;
			chosen[1] = position;
		}, 7, AcerStyleListDialog.SELECTABLE_BUTTON);
		dialog.show();
		dialog.setList(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_single_choice, mItems), 1);
		ListView list = dialog.findViewById(R.id.dialog_list);
		assertEquals(1, list.getCheckedItemPosition());
		list.performItemClick(null, 2, 2);
		assertEquals("a tap only records the item", 0, chosen[0]);
		dialog.findViewById(R.id.dialog_body_button_ok).performClick();
		assertEquals(7, chosen[0]);
		assertEquals(2, chosen[1]);
		assertFalse(dialog.isShowing());

		AcerStyleListDialog empty = new AcerStyleListDialog(mActivity, "T", (id, position) -> { }, 8);
		empty.show();
		empty.setList(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1), 0);
		// An empty adapter must make the list show its android.R.id.empty view and hide the ok
		// button.
		empty.setEmptyView(com.galdador.android.smartcontrol.R.string.bt_no_found);
		TextView emptyView = empty.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, emptyView.getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.dialog_body_button_ok).getVisibility());
	}

	@Test
	public void listViewDialogPassesItemClicks() {
		List<Integer> clicked = new ArrayList<Integer>();
		AcerStyleListViewDialog dialog = new AcerStyleListViewDialog(mActivity);
		dialog.show();
		dialog.setTitle("T");
		dialog.setList(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, mItems),
				(parent, view, position, id) -> clicked.add(position));
		((ListView) dialog.findViewById(R.id.listview_dialog_list)).performItemClick(null, 1, 1);
		assertEquals("T", ((TextView) dialog.findViewById(R.id.listview_dialog_title)).getText().toString());
		assertEquals(1, (int) clicked.get(0));
	}

	@Test
	public void indeterminateProgressIgnoresBackAndClosesAtOneHundred() {
		AcerStyleIndeterminateProgressBar dialog = new AcerStyleIndeterminateProgressBar(mActivity, "T");
		dialog.show();
		dialog.setText("copying");
		// Down then up is a full Back press, which a cancelable dialog would take as cancel; this
		// one must keep showing.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		// Closing waits for exactly 100: at 99 the dialog stays open through a whole second, and
		// at 100 it must be gone within 500 ms.
		dialog.setProgress(99);
		idle(1000);
		assertTrue(dialog.isShowing());
		dialog.setProgress(100);
		idle(500);
		assertFalse(dialog.isShowing());
	}
}
