/*
 * Drives the app under Robolectric from pairing to the settings screen, then checks the hotspot
 * switch, the version and privacy rows, the theme and wallpaper screens, and the apply-theme
 * prompt. Each test builds an AppRun, which holds the app, the paired PC and the host. The
 * settings helper opens the screen through the portal's popup menu, and each test then reads views
 * through run.view. The hotspot test depends on timing: it sleeps on the wall clock while moving
 * the phone's clock forward with run.host.pass, so the app's 15 s wait for the PC can run out.
 */
package com.galdador.android.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.presentation.ApplyThemeActivity;
import com.galdador.android.smartcontrol.presentation.ConnectionActivity;
import com.galdador.android.smartcontrol.presentation.PortalActivity;
import com.galdador.android.smartcontrol.presentation.SettingsActivity;
import com.galdador.android.smartcontrol.presentation.ThemeChangeActivity;
import com.galdador.android.smartcontrol.presentation.TutorialActivity;
import com.galdador.android.smartcontrol.presentation.WallpaperActivity;
import com.galdador.android.smartcontrol.host.StubWallpaperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 to 14: settings, the theme screens and the wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Pairs with a PC of this model and opens settings from the portal's menu. */
	private static SettingsActivity settings(AppRun run, String model) {
		// The model and theme are set on the PC before run.pair(). The model decides which rows
		// settings shows, as the later tests check.
		run.pc.model = model;
		run.pc.theme = 0;
		run.pair();
		run.tap(R.id.menu_settings);
		// The menu button opens a PopupWindow rather than a screen, so its list is reached through
		// Robolectric's latest popup.
		PopupWindow popup = shadowOf(run.app).getLatestPopupWindow();
		ListView items = popup.getContentView().findViewById(R.id.menu_option_listview);
		// performItemClick needs a row view, so one is built from the adapter for position 2, the
		// settings entry.
		items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
		return run.waitForScreen(SettingsActivity.class);
	}

	@Test
	public void hotspotSwitchAsksThePcAndShowsItsAnswer() throws InterruptedException {
		AppRun run = new AppRun().withServicesApp();
		settings(run, "S1-600");
		Switch hotspot = run.view(R.id.switch_wifi_hotspot);
		// The status row stays hidden until the PC has answered a hotspot request.
		assertEquals("no status yet", View.GONE, run.view(R.id.revo_wifi_hotspot_layout).getVisibility());

		hotspot.setChecked(true);
		// Turning the switch on sends a request and disables the switch until the PC's reply
		// arrives.
		assertFalse("waits for the answer", hotspot.isEnabled());
		run.waitFor("the answer", hotspot::isEnabled);
		// The last message the PC received carries Status 3100, which BluetoothParse builds as the
		// hotspot-open request.
		assertEquals("3100", run.pc.received.get(run.pc.received.size() - 1).get("Status"));
		assertTrue(hotspot.isChecked());
		assertEquals(View.VISIBLE, run.view(R.id.revo_wifi_hotspot_layout).getVisibility());
		// The row shows the content string followed by the hotspot name that the PC reported.
		assertEquals(run.app.getString(R.string.settings_hotspot_content) + "PC-Hotspot",
				((TextView) run.view(R.id.hotspot_name)).getText().toString());

		// The PC leaves requests with status 3101, the close request, unanswered, so the app's
		// wait for a reply has to time out.
		run.pc.silentTo.add(3101);
		hotspot.setChecked(false);
		Thread.sleep(3000);
		// Leaving for TutorialActivity and coming back rebuilds the switch from the stored state,
		// so the pending off request no longer holds it disabled.
		run.host.start(new Intent(run.app, TutorialActivity.class));
		run.host.back();
		assertTrue("the stored state again", hotspot.isChecked() && hotspot.isEnabled());
		hotspot.setChecked(false);
		long start = System.currentTimeMillis();
		// Each round moves the phone's clock 100 ms and sleeps 100 ms of wall time, for at most 20
		// s. The switch comes back once the app's 15 s wait has passed.
		while (!hotspot.isEnabled() && System.currentTimeMillis() - start < 20000) {
			run.host.pass(100); // the answer is awaited 15 s on the phone's clock
			Thread.sleep(100);
		}
		// Both clocks advance together, so the loop cannot end before 15 s have passed.
		assertTrue("waited at least 15 s", System.currentTimeMillis() - start >= 15000);
		assertTrue("put back", hotspot.isChecked() && hotspot.isEnabled());

		// A third off request is left pending across a leave and return. Running 16 s then shows
		// that its timeout does not overwrite the checked state restored on return.
		hotspot.setChecked(false);
		run.host.start(new Intent(run.app, TutorialActivity.class));
		run.host.back();
		for (start = System.currentTimeMillis(); System.currentTimeMillis() - start < 16000;) {
			run.host.pass(100);
			Thread.sleep(100);
		}
		assertTrue("a timeout after a return keeps the stored state", hotspot.isChecked());
	}

	@Test
	public void settingsShowVersionPrivacyAndGoBackByReconnecting() {
		AppRun run = new AppRun().withServicesApp();
		settings(run, "M1-601");
		// M1-601 maps to a device type that shows neither the hotspot row nor the theme row.
		assertEquals("a PC of type 1 has no hotspot row", View.GONE,
				run.view(R.id.revo_wifi_hotspot_layout).getVisibility());
		assertEquals(View.GONE, run.view(R.id.theme_item).getVisibility());
		assertEquals("1.0", ((TextView) run.view(R.id.settings_vetsion_name)).getText().toString());
		run.tap(R.id.settings_privacy);
		// host.outside() collects intents that leave the app; the privacy row opens a web page
		// through ACTION_VIEW with an http URI.
		Intent privacy = run.host.outside().get(0);
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("http", privacy.getData().getScheme());

		// Back ends settings. Because the session is still up, the connection screen that comes
		// next passes straight on to the portal.
		run.host.back();
		assertFalse(run.host.isRunning(SettingsActivity.class));
		assertTrue("the session is up, so the connection screen hands on to the portal",
				run.host.top() instanceof PortalActivity);
	}

	@Test
	public void settingsCloseWithoutASession() {
		AppRun run = new AppRun().withServicesApp();
		// Without a paired session, the settings screen finishes as soon as it starts.
		run.host.start(Intents.getSettingsIntent(run.app));
		assertFalse(run.host.isRunning(SettingsActivity.class));
	}

	@Test
	public void revoOneWithThemesChangesThemeAndWallpaper() {
		AppRun run = new AppRun().withServicesApp();
		// Theme 1 is recorded as supported before pairing, so settings shows the theme row for
		// this model.
		BluetoothPairDataManager.isNewSupportTheme(run.app, 1);
		settings(run, "Revo One RL85");
		// The current theme 0 is shown with theme_name_array_1, and theme 1 later with
		// theme_name_array_2, so the names are numbered from one.
		assertEquals(run.app.getString(R.string.theme_name_array_1),
				((TextView) run.view(R.id.theme_name)).getText().toString());

		run.tap(R.id.settings_wallpaper);
		WallpaperActivity wallpaper = run.waitForScreen(WallpaperActivity.class);
		// Setting the wallpaper finishes the wallpaper screen and hands an image to the wallpaper
		// manager, which records it in sWallpaper.
		run.tap(R.id.set_wallpaper);
		assertTrue(wallpaper.isFinishing() || wallpaper.isDestroyed());
		assertNotNull(StubWallpaperManager.sWallpaper);

		run.tap(R.id.theme_item);
		ThemeChangeActivity themes = run.waitForScreen(ThemeChangeActivity.class);
		// The current theme 0 preselects the normal entry; tapping hello_kitty moves the selection
		// to it.
		assertTrue(run.view(R.id.normal).isSelected());
		run.tap(R.id.hello_kitty);
		assertTrue(run.view(R.id.hello_kitty).isSelected());
		// Apply stores theme 1 both in the preferences and in GlobalApp.mAppTheme, then returns to
		// settings with the new name.
		run.tap(R.id.menu_apply);
		assertEquals(1, BluetoothPairDataManager.getApplyTheme(run.app));
		assertEquals(1, GlobalApp.mAppTheme);
		run.waitForScreen(SettingsActivity.class);
		assertEquals(run.app.getString(R.string.theme_name_array_2),
				((TextView) run.view(R.id.theme_name)).getText().toString());
	}

	@Test
	public void applyThemePromptAppliesOrDefers() {
		AppRun run = new AppRun().withServicesApp();
		// Later is tried first and then apply: the stored theme stays 0 after later and becomes 1
		// after apply. Either button closes the prompt and leaves the portal running.
		for (int button : new int[] { R.id.btn_later, R.id.btn_apply }) {
			// The bt_device extra carries the paired PC's address.
			run.host.start(Intents.getApplyThemeIntent(run.app).putExtra("bt_device", AppRun.PC_ADDRESS));
			run.tap(button);
			assertEquals(button == R.id.btn_apply ? 1 : 0, BluetoothPairDataManager.getApplyTheme(run.app));
			assertFalse(run.host.isRunning(ApplyThemeActivity.class));
			assertTrue(run.host.isRunning(PortalActivity.class));
		}
	}
}
