/*
 * Drives each dialog class of the ui library through its main calls on a plain activity, printing
 * what is visible and what each listener reports instead of asserting. Time is advanced through
 * the main looper's shadow, so timeouts fire without real waiting.
 */
package com.galdador.android.ui;

import android.app.Activity;
import android.app.Dialog;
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

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens each dialog of the library on an activity and prints what it shows and reports:
 * mvn -q test -Dtest=DialogExample
 */
@RunWith(RobolectricTestRunner.class)
public class DialogExample {
	/**
	 * Gives - for a view that is missing or hidden, so the printout shows which buttons a layout
	 * leaves out. The cast assumes the id names a TextView.
	 */
	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		return view != null && view.isShown() ? ((TextView) view).getText().toString() : "-";
	}

	private static void idle(long ms) {
		// Runs the main looper's tasks that fall due within ms of virtual time; this is how the
		// progress timeouts below are reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void showEachDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] items = { "Red", "Green", "Blue" };

		// Each of the three button layouts gets the same text, so only the buttons differ in the
		// output.
		for (int layout : new int[] { AcerStyleDialog.SELECTABLE_BUTTON, AcerStyleDialog.REMIND_BUTTON, AcerStyleDialog.NO_BUTTON }) {
			AcerStyleDialog dialog = new AcerStyleDialog(activity, "Button layout " + layout, layout);
			dialog.show();
			dialog.setText("Some text");
			dialog.setDialogListener(() -> System.out.println("  outside touch reported"));
			System.out.println("AcerStyleDialog: " + text(dialog, R.id.dialog_title) + " / " + text(dialog, R.id.dialog_body_content)
					+ " / buttons: " + text(dialog, R.id.dialog_body_button_cancel) + ", " + text(dialog, R.id.dialog_body_button_ok));
			long now = SystemClock.uptimeMillis();
			// A touch at -10, -10 lies beyond the dialog window; if the dialog reports it, the
			// listener set above prints a line.
			dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
			dialog.dismiss();
		}

		AcerStyleProgressBar progress = new AcerStyleProgressBar(activity, "Loading…", 1000);
		progress.show();
		System.out.println("AcerStyleProgressBar: " + text(progress, R.id.txt_message) + ", showing " + progress.isShowing());
		// The bar was given 1000 ms, so idling that long lets its timeout run, and the next line
		// shows whether it closed.
		idle(1000);
		System.out.println("  after its 1000 ms timeout, showing " + progress.isShowing());

		AcerStyleListDialog list = new AcerStyleListDialog(activity, "Pick a colour",
				(id, position) -> System.out.println("  OK reports dialog " + id + ", item " + position), 7,
				AcerStyleListDialog.SELECTABLE_BUTTON);
		list.show();
		// Row 1 (Green) is passed as the starting choice, and the print below reads back the
		// list's checked position.
		list.setList(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, items), 1);
		ListView listView = list.findViewById(R.id.dialog_list);
		System.out.println("AcerStyleListDialog: " + text(list, R.id.dialog_title) + ", checked " + listView.getCheckedItemPosition());
		// Clicking row 2 (Blue) and then OK should make the listener print position 2.
		listView.performItemClick(null, 2, 2);
		list.findViewById(R.id.dialog_body_button_ok).performClick();

		AcerStyleListDialog empty = new AcerStyleListDialog(activity, "Nothing here", (id, position) -> { }, 8);
		empty.show();
		// An empty adapter together with setEmptyView puts the list's empty view on show, which is
		// read back through android.R.id.empty.
		empty.setList(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1), 0);
		// The message comes from the app's resources rather than the library's.
		empty.setEmptyView(com.galdador.android.smartcontrol.R.string.bt_no_found);
		System.out.println("  an empty list shows: " + text(empty, android.R.id.empty));
		empty.dismiss();

		AcerStyleListViewDialog listViewDialog = new AcerStyleListViewDialog(activity);
		listViewDialog.show();
		listViewDialog.setTitle("Choose");
		listViewDialog.setList(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items),
				(parent, view, position, id) -> System.out.println("  item click reaches the listener: " + items[position]));
		System.out.println("AcerStyleListViewDialog: " + text(listViewDialog, R.id.listview_dialog_title));
		((ListView) listViewDialog.findViewById(R.id.listview_dialog_list)).performItemClick(null, 0, 0);
		listViewDialog.dismiss();

		AcerStyleIndeterminateProgressBar copying = new AcerStyleIndeterminateProgressBar(activity, "Copying");
		copying.show();
		copying.setText("Copying files…");
		// Back is sent as a down and up pair, as a real key press would arrive; the print shows
		// whether the dialog stayed open.
		copying.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		copying.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		System.out.println("AcerStyleIndeterminateProgressBar: " + text(copying, R.id.dialog_title) + " / "
				+ text(copying, R.id.dialog_body_content) + ", after Back showing " + copying.isShowing());
		// Full progress followed by 500 ms of idle time shows whether reaching 100 closes the
		// dialog.
		copying.setProgress(100);
		idle(500);
		System.out.println("  after setProgress(100), showing " + copying.isShowing());
	}
}
