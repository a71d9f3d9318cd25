/*
 * Tests the control screen end to end. Each test pairs through AppRun, opens the control screen
 * past the first-visit tutorial and checks the events the VNC service records for the session,
 * strings such as "pointer 0 0 1" and "key 97 down". Touches go in through dispatchTouchEvent and
 * typing through the panel's input connection, with host.pass letting the app act before each
 * check. In pointer events the last field is the button mask: the button test shows 1 for left and
 * 4 for right. The last test drops the session and checks that the reconnect returns to the same
 * screen and that the tutorial is not shown twice.
 */
package com.galdador.android.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;

import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.presentation.ConnectionActivity;
import com.galdador.android.smartcontrol.presentation.SettingsActivity;
import com.galdador.android.smartcontrol.presentation.KBMouseControlActivity;
import com.galdador.android.smartcontrol.presentation.TouchpadPanel;
import com.galdador.android.smartcontrol.presentation.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Jobs 9 and 10: controlling the PC, and the tutorial of the first visit. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	/** Pairs, opens the control screen from the portal and closes the tutorial. */
	private static KBMouseControlActivity control(AppRun run) {
		run.pair();
		run.tap(R.id.ly_smartcontrol);
		// The first visit opens the tutorial in front of the control screen, and closing it lets
		// the control screen come up.
		assertTrue("the first visit opens the tutorial", run.host.top() instanceof TutorialActivity);
		run.tap(R.id.tutorial_close);
		KBMouseControlActivity control = run.waitForScreen(KBMouseControlActivity.class);
		// Events from opening the screen are cleared, so each test sees only its own.
		events(run).clear();
		return control;
	}

	private static List<String> events(AppRun run) {
		// This is the list the service keeps for the current session, which is why clear() on it
		// resets what later reads return.
		return run.vnc.events(GlobalApp.getClientSession().getInstance());
	}

	private static void touch(AppRun run, View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event with no meta state; pass(0) lets the app act on it before the
		// caller checks events.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		run.host.pass(0);
	}

	@Test
	public void dragTapAndButtonsMoveAndClickThePointer() {
		AppRun run = new AppRun().withServicesApp();
		control(run);
		View pad = run.view(R.id.touch_view);
		// A drag from 100,100 to 160,190, which is 60 right and 90 down: the first event has no
		// buttons, and the move's x and y fields must both be positive.
		touch(run, pad, MotionEvent.ACTION_DOWN, 100, 100);
		run.host.pass(20);
		touch(run, pad, MotionEvent.ACTION_MOVE, 160, 190);
		touch(run, pad, MotionEvent.ACTION_UP, 160, 190);
		assertEquals("pointer 0 0 0", events(run).get(0));
		String[] move = events(run).get(1).split(" ");
		assertTrue("right and down: " + events(run), Integer.parseInt(move[1]) > 0 && Integer.parseInt(move[2]) > 0);

		touch(run, pad, MotionEvent.ACTION_DOWN, 100, 100);
		// A press cancelled at once; its events are cleared, so the tap that follows is checked
		// alone.
		touch(run, pad, MotionEvent.ACTION_CANCEL, 100, 100);
		events(run).clear();
		touch(run, pad, MotionEvent.ACTION_DOWN, 100, 100);
		touch(run, pad, MotionEvent.ACTION_UP, 100, 100);
		// The check follows a second of app time, so a tap sent after a delay has time to arrive.
		// It shows as a pointer event with no buttons, then button 1 pressed and released.
		run.host.pass(1000);
		assertEquals(Arrays.asList("pointer 0 0 0", "pointer 0 0 1", "pointer 0 0 0"), events(run));

		events(run).clear();
		touch(run, run.view(R.id.btn_left), MotionEvent.ACTION_DOWN, 5, 5);
		touch(run, run.view(R.id.btn_left), MotionEvent.ACTION_UP, 5, 5);
		touch(run, run.view(R.id.btn_right), MotionEvent.ACTION_DOWN, 5, 5);
		touch(run, run.view(R.id.btn_right), MotionEvent.ACTION_UP, 5, 5);
		// Left gives mask 1 and right gives mask 4, each followed by 0 on release.
		assertEquals(Arrays.asList("pointer 0 0 1", "pointer 0 0 0", "pointer 0 0 4", "pointer 0 0 0"), events(run));

		touch(run, pad, MotionEvent.ACTION_DOWN, 100, 100);
		touch(run, pad, MotionEvent.ACTION_UP, 100, 100);
		// Back comes straight after a tap, while the tap is still pending; a second later the
		// control screen must have closed.
		run.host.back();
		run.host.pass(1000);
		assertFalse("a tap still pending when the screen closes", run.host.isRunning(KBMouseControlActivity.class));
	}

	@Test
	public void twoFingersSendMultiPointer() {
		AppRun run = new AppRun().withServicesApp();
		control(run);
		View pad = run.view(R.id.touch_view);
		// Two pointers 200 px apart on the same row. The second goes down 100 ms later, with its
		// index, 1, in the action's pointer-index bits above bit 8.
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 100; coords[0].y = 100; coords[1].x = 300; coords[1].y = 100;
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		run.host.pass(0);
		String multi = events(run).get(events(run).size() - 1);
		// The back-reference \1 makes the two x values n and -n, with zero y values: the fingers
		// lie symmetric around their center at (100 + 300) / 2 = 200.
		assertTrue("fingers left and right of their center: " + multi,
				multi.matches("multi 2 \\[-(\\d+), \\1, 0, 0, 0\\] \\[0, 0, 0, 0, 0\\] 1"));
	}

	@Test
	public void scrollStripSendsTheWheel() throws InterruptedException {
		AppRun run = new AppRun().withServicesApp();
		control(run);
		View strip = run.view(R.id.touchpad_scroller);
		// A move down from y 100 to 120 gives mask 16, and after the pause a move up to 90 gives
		// mask 8, with a release in between.
		touch(run, strip, MotionEvent.ACTION_DOWN, 10, 100);
		touch(run, strip, MotionEvent.ACTION_MOVE, 10, 120);
		Thread.sleep(150); // the strip sends a step at most every 100 ms of the phone's clock
		touch(run, strip, MotionEvent.ACTION_MOVE, 10, 90);
		assertEquals(Arrays.asList("pointer 0 0 0", "pointer 0 0 16", "pointer 0 0 0", "pointer 0 0 8"), events(run));
	}

	@Test
	public void keyboardTextEnterAndDeleteGoOutAsKeysyms() {
		AppRun run = new AppRun().withServicesApp();
		KBMouseControlActivity control = control(run);
		TouchpadPanel panel = control.findViewById(R.id.control_touchpanel);
		// The input connection is taken straight from the panel, so text and keys enter the way a
		// soft keyboard sends them.
		InputConnection input = panel.onCreateInputConnection(new EditorInfo());
		input.commitText("aé", 1);
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		// The expected list ends with the Delete events, so DPAD_LEFT must send nothing;
		// key2RfbKeysym.keycode2keysym gives 0 for it.
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// 97 and 233 are the Latin-1 codes of a and é, which char2keysym keeps as keysyms. 65293
		// and 65288 are 0xff0d and 0xff08, which keycode2keysym gives for Enter and Del.
		assertEquals(Arrays.asList("key 97 down", "key 97 up", "key 233 down", "key 233 up",
				"key 65293 down", "key 65293 up", "key 65288 down", "key 65288 up"), events(run));
	}

	@Test
	public void hotkeysAndModifierToggles() {
		AppRun run = new AppRun().withServicesApp();
		KBMouseControlActivity control = control(run);
		// The hotkey menu button is selected after the tap; the hotkeys are then looked up from
		// the window's root view.
		run.tap(R.id.menu_hotkey);
		assertTrue(run.view(R.id.menu_hotkey).isSelected());
		View panel = control.getWindow().getDecorView().getRootView();
		run.host.tap(panel.findViewById(R.id.hotkey_windows));
		run.host.tap(panel.findViewById(R.id.hotkey_desktop));
		// The Windows hotkey alone gives a press and release of 65515. Desktop holds 65515 around
		// 100, the Latin-1 code of d.
		assertEquals(Arrays.asList("key 65515 down", "key 65515 up", "key 65515 down", "key 100 down",
				"key 100 up", "key 65515 up"), events(run));

		events(run).clear();
		run.host.tap(panel.findViewById(R.id.hotkey_search));
		// 115 is s by the same Latin-1 rule.
		assertEquals("Windows 10 searches with Win+S",
				Arrays.asList("key 65515 down", "key 115 down", "key 115 up", "key 65515 up"), events(run));

		events(run).clear();
		// Ctrl stays on after one tap: it wraps the Esc hotkey's key and then the Delete hotkey's
		// key, each in its own press and release of 65507.
		run.host.tap(panel.findViewById(R.id.hotkey_ctrl));
		run.host.tap(panel.findViewById(R.id.hotkey_esc));
		run.host.tap(panel.findViewById(R.id.hotkey_del));
		assertEquals(Arrays.asList("key 65507 down", "key 65307 down", "key 65307 up", "key 65507 up",
				"key 65507 down", "key 65535 down", "key 65535 up", "key 65507 up"), events(run));

		events(run).clear();
		// A second Ctrl tap turns it off, so the arrow hotkeys go out bare, without 65507 around
		// them.
		run.host.tap(panel.findViewById(R.id.hotkey_ctrl));
		for (int id : new int[] { R.id.hotkey_up, R.id.hotkey_down, R.id.hotkey_left, R.id.hotkey_right }) {
			run.host.tap(panel.findViewById(id));
		}
		assertEquals(Arrays.asList("key 65362 down", "key 65362 up", "key 65364 down", "key 65364 up",
				"key 65361 down", "key 65361 up", "key 65363 down", "key 65363 up"), events(run));

		events(run).clear();
		// Each modifier tap sends a key down and no key up, so the left-button press that follows
		// goes out with both still held.
		run.host.tap(panel.findViewById(R.id.hotkey_shift));
		run.host.tap(panel.findViewById(R.id.hotkey_alt));
		touch(run, run.view(R.id.btn_left), MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(Arrays.asList("key 65513 down", "key 65505 down", "pointer 0 0 1"), events(run));
	}

	@Test
	public void optionsMenuOpensSettingsOverTheControlScreen() {
		AppRun run = new AppRun().withServicesApp();
		control(run);
		run.tap(R.id.menu_settings);
		// The options menu is a popup window, so its list is taken from Robolectric's latest popup
		// rather than from the activity; row 2 is the entry that opens settings.
		ListView items = shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_option_listview);
		items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
		run.host.pass(0);
		assertTrue(run.host.top() instanceof SettingsActivity);
		// Settings opens on top, and the control screen keeps running beneath it.
		assertTrue(run.host.isRunning(KBMouseControlActivity.class));
	}

	@Test
	public void droppedSessionReconnectsAndTheTutorialShowsOnce() {
		AppRun run = new AppRun().withServicesApp();
		KBMouseControlActivity control = control(run);
		int requests = run.pc.received.size();
		// Dropping the session on the service side must lead through the connection screen back to
		// the same control activity, with the session connected again.
		run.vnc.drop(GlobalApp.getClientSession().getInstance());
		run.waitFor("the reconnect", () -> run.host.top() instanceof ConnectionActivity);
		run.waitFor("the control screen again", () -> run.host.top() == control
				&& GlobalApp.getClientSession().isConnected());
		// The first message the PC receives after the drop carries Status 2101.
		assertEquals("2101", run.pc.received.get(requests).get("Status"));

		// Back to the portal and into the control screen again; this time the tutorial does not
		// open.
		run.host.back();
		run.tap(R.id.ly_smartcontrol);
		assertFalse(run.host.top() instanceof TutorialActivity);
	}
}
