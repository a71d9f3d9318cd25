/*
 * Starts every screen from the intent its callers use, once for each app theme, and asserts each
 * start returns an activity. A second test reads public.xml and checks that each declared id
 * equals the R field of the same name. It also checks that the id resolves back to that type and
 * name in the packaged resources.
 */
package com.galdador.android.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.presentation.HomeActivity;
import com.galdador.android.smartcontrol.presentation.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every screen opens under both themes, and R.java's ids name the packaged resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/**
	 * Adds the extras each screen reads, so screens open as they would from within the app; the
	 * first intent comes from the package manager's launch intent.
	 */
	private static Intent[] callerIntents(AppRun run) {
		Bundle connection = new Bundle();
		connection.putInt("request_type", 1);
		connection.putString("bt_device", AppRun.PC_ADDRESS);
		connection.putString("bt_pin", "0000");
		return new Intent[] {
				run.app.getPackageManager().getLaunchIntentForPackage(run.app.getPackageName()),
				Intents.getDeviceListIntent(run.app).putExtra("keymouse_to_devicelist", true),
				Intents.getLaunchPinCodeIntent(run.app).putExtra("bt_device", AppRun.PC_ADDRESS).putExtra("model_name", "M"),
				Intents.getConnectionIntent(run.app, connection),
				Intents.getPortalIntent(run.app),
				Intents.getKBMouseControlIntent(run.app).putExtra("device_name", AppRun.PC_NAME),
				new Intent(run.app, TutorialActivity.class),
				Intents.getApplyThemeIntent(run.app).putExtra("bt_device", AppRun.PC_ADDRESS),
				Intents.getSettingsIntent(run.app),
				Intents.getThemeChangeIntent(run.app),
				Intents.getWallpaperIntent(run.app),
				Intents.getAutoLoginSettingIntent(run.app).putExtra("auto_login_bt_address", AppRun.PC_ADDRESS),
				Intents.getAutoLoginInfoIntent(run.app).putExtra("auto_login_bt_address", AppRun.PC_ADDRESS),
				new Intent(run.app, HomeActivity.class) };
	}

	private static void openEveryScreen(int theme) {
		AppRun run = new AppRun().withServicesApp();
		// A saved pairing for PC_ADDRESS gives the screens that look up that device something to
		// find.
		BluetoothPairDataManager.savePairDeviceInfo(run.app,
				android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppRun.PC_ADDRESS),
				"k", "pw", null, null, 0);
		// Sets the static device type and theme before any screen starts, so every screen in the
		// loop reads the requested theme.
		GlobalApp.mDeviceType = 0;
		GlobalApp.mAppTheme = theme;
		for (Intent intent : callerIntents(run)) {
			Activity activity = run.host.start(intent);
			assertNotNull(intent.toString(), activity);
			// Lets 100 ms of posted work run before the next screen opens.
			run.host.pass(100);
		}
	}

	@Test
	public void everyScreenOpensInTheNormalTheme() {
		openEveryScreen(0);
	}

	@Test
	public void everyScreenOpensInTheHelloKittyTheme() {
		openEveryScreen(1);
	}

	@Test
	public void rJavaIdsNameThePackagedResources() throws Exception {
		Resources resources = new AppRun().app.getResources();
		String publicXml = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
		// Captures type, name and hex id of each entry; it only matches attributes in this order
		// with lowercase hex.
		Matcher entry = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-f]+)\"").matcher(publicXml);
		int checked = 0;
		while (entry.find()) {
			String rClass = entry.group(1);
			// Each resource type maps to a nested R class, for example type "string" to R$string.
			Class<?> r = Class.forName((R.class.getName()) + "$" + rClass);
			Field field = r.getField(entry.group(2));
			int id = field.getInt(null);
			assertEquals(Integer.parseInt(entry.group(3), 16), id);
			assertEquals(rClass + "/" + entry.group(2), resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
			checked++;
		}
		// Counting "<public " pieces cross-checks the pattern: an entry written in another
		// attribute order or with uppercase hex is counted here but never matched, so the counts
		// differ.
		assertEquals("every entry was read", publicXml.split("<public ").length - 1, checked);
	}
}
