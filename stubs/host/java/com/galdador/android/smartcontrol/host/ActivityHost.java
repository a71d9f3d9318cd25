/*
 * Stand-in for Android's activity manager under Robolectric, which records the activities an app
 * starts but runs none. This host starts each one the app asks for, keeps them in a back stack,
 * destroys those that finish and hands their result to the activity that asked for it, hands a
 * FLAG_ACTIVITY_SINGLE_TOP intent to the activity on top when it is of that class, and lets
 * time pass as a user waits. Intents for other apps (the store, the browser, Wi-Fi settings) are
 * kept in outside(); the user's key presses and touches reach the top window.
 */
package com.galdador.android.smartcontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ActivityHost {
	private static final long STEP_MS = 50;

	private static class Record {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final Record resultTo;
		final int requestCode;
		/** An activity that finishes in onCreate is destroyed without being started. */
		boolean started;

		Record(ActivityController<? extends Activity> controller, Intent intent, Record resultTo, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.resultTo = resultTo;
			this.requestCode = requestCode;
		}
	}

	private final Context mApp;
	private final List<Record> mStack = new ArrayList<Record>();
	private final List<Intent> mOutside = new ArrayList<Intent>();
	private final PrintStream mOut;
	private String mLastScreen = "";
	private int mToasts;
	private String mLastDialog = "";
	private Activity mAnyActivity;

	/** out, when not null, is told each screen, dialog and toast as it comes up. */
	public ActivityHost(Context app, PrintStream out) {
		mApp = app;
		mOut = out;
		mToasts = ShadowToast.shownToastCount();
		// What the app's start set going (its service bindings) is done before a screen opens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app as the launcher does, from its MAIN/LAUNCHER intent. */
	public Activity launch() {
		return start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
	}

	public Activity start(Intent intent) {
		startRecord(intent, null, -1);
		settle();
		return top();
	}

	@SuppressWarnings("unchecked")
	private void startRecord(Intent intent, Record resultTo, int requestCode) {
		// An intent with no component, or whose class cannot be loaded, goes to outside() even
		// when one of this app's activities declares a filter for it. Android would resolve such
		// an intent to that activity.
		ComponentName component = intent.getComponent();
		Class<? extends Activity> cls = null;
		if (component != null && component.getPackageName().equals(mApp.getPackageName())) {
			try {
				cls = (Class<? extends Activity>) Class.forName(component.getClassName());
			} catch (ClassNotFoundException e) {
				cls = null;
			}
		}
		if (cls == null) {
			mOutside.add(intent);
			print("-> leaves the app: " + intent);
			return;
		}
		Record below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		if (below != null && !below.controller.get().isFinishing()) {
			below.controller.pause();
			// Launch flags other than FLAG_ACTIVITY_SINGLE_TOP, such as FLAG_ACTIVITY_CLEAR_TOP,
			// are ignored here, unlike Android, which acts on them.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && below.controller.get().getClass() == cls) {
				below.controller.newIntent(intent).resume();
				return;
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		Record record = new Record(controller, intent, resultTo, requestCode);
		mStack.add(record);
		mAnyActivity = controller.get();
		controller.create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
			record.started = true;
		}
		if (below != null && !below.controller.get().isFinishing()) {
			below.controller.stop();
		}
	}

	/** Runs what is due now, then starts and finishes what the app asked for, until nothing is left. */
	private void settle() {
		boolean changed = true;
		while (changed) {
			shadowOf(Looper.getMainLooper()).idle();
			changed = false;
			IntentForResult started;
			while ((started = nextStarted()) != null) {
				Record top = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
				startRecord(started.intent, started.requestCode >= 0 ? top : null, started.requestCode);
				changed = true;
			}
			for (int i = mStack.size() - 1; i >= 0; i--) {
				Record record = mStack.get(i);
				if (record.controller.get().isFinishing()) {
					finishRecord(i);
					changed = true;
					break;
				}
			}
		}
		printScreen();
	}

	/** Robolectric keeps one list of started activities for the whole app. */
	private IntentForResult nextStarted() {
		return mAnyActivity == null ? null : shadowOf(mAnyActivity).getNextStartedActivityForResult();
	}

	private void finishRecord(int index) {
		Record record = mStack.remove(index);
		boolean wasTop = index == mStack.size();
		Activity activity = record.controller.get();
		if (record.started) {
			record.controller.pause().stop();
		}
		// The finished activity is destroyed before the caller gets its result and the activity
		// below resumes. Android instead resumes the activity below first, with its result, and
		// stops and destroys the finished one afterwards.
		record.controller.destroy();
		if (record.resultTo != null && mStack.contains(record.resultTo)) {
			shadowOf(record.resultTo.controller.get()).receiveResult(record.intent,
					shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
		if (wasTop && !mStack.isEmpty()) {
			Record top = mStack.get(mStack.size() - 1);
			if (!top.controller.get().isFinishing()) {
				top.controller.restart().resume();
			}
		}
	}

	/** Lets ms of time pass, as a user waits, with the app's threads running meanwhile. */
	public void pass(long ms) {
		for (long passed = 0; passed < ms; passed += STEP_MS) {
			settle();
			try {
				Thread.sleep(5); // the app's threads get a tenth of the time that passes
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		}
		settle();
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	public boolean isRunning(Class<? extends Activity> cls) {
		for (Record record : mStack) {
			if (cls.isInstance(record.controller.get())) {
				return true;
			}
		}
		return false;
	}

	public List<Intent> outside() {
		return mOutside;
	}

	/** The dialog in front, if one shows. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The user presses and releases the Back key on the window in front. */
	public void back() {
		Dialog dialog = dialog();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		if (dialog != null) {
			dialog.dispatchKeyEvent(down);
			dialog.dispatchKeyEvent(up);
		} else {
			top().dispatchKeyEvent(down);
			top().dispatchKeyEvent(up);
		}
		settle();
	}

	/** The user taps a view. */
	public void tap(View view) {
		// performClick calls the click listener without the checks a real touch goes through. So a
		// tap here also clicks a disabled view, or one that is hidden or covered by another.
		view.performClick();
		settle();
	}

	/** Every text shown in a window, in layout order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private void print(String line) {
		if (mOut != null) {
			mOut.println(line);
		}
	}

	private void printScreen() {
		if (mOut == null) {
			return;
		}
		Activity top = top();
		String screen = top == null ? "(no screen)"
				: "== " + top.getClass().getSimpleName() + ": " + texts(top.getWindow().getDecorView());
		if (!screen.equals(mLastScreen)) {
			mLastScreen = screen;
			print(screen);
		}
		Dialog dialog = dialog();
		String shown = dialog == null ? "" : "   [dialog] " + texts(dialog.getWindow().getDecorView());
		if (!shown.equals(mLastDialog)) {
			mLastDialog = shown;
			if (dialog != null) {
				print(shown);
			}
		}
		if (ShadowToast.shownToastCount() > mToasts) {
			mToasts = ShadowToast.shownToastCount();
			print("   [toast] " + ShadowToast.getTextOfLatestToast());
		}
	}
}
