/*
 * Builds the intents that open the app's screens. Each get method returns an explicit intent that
 * names one activity class, so the system starts that activity inside this app without resolving
 * an action. Only the connection screen is given extras. Only the store intent is implicit, which
 * leaves the choice of app to the system.
 */
package com.galdador.android.smartcontrol.application;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galdador.android.smartcontrol.presentation.ApplyThemeActivity;
import com.galdador.android.smartcontrol.presentation.AutoLoginInfoActivity;
import com.galdador.android.smartcontrol.presentation.AutoLoginSettingActivity;
import com.galdador.android.smartcontrol.presentation.ConnectionActivity;
import com.galdador.android.smartcontrol.presentation.DeviceListActivity;
import com.galdador.android.smartcontrol.presentation.KBMouseControlActivity;
import com.galdador.android.smartcontrol.presentation.PinCodeActivity;
import com.galdador.android.smartcontrol.presentation.PortalActivity;
import com.galdador.android.smartcontrol.presentation.SettingsActivity;
import com.galdador.android.smartcontrol.presentation.ThemeChangeActivity;
import com.galdador.android.smartcontrol.presentation.WallpaperActivity;

/**
 * The explicit intent of each screen the app opens.
 */
public class Intents {

	/**
	 * Like the other screen methods below, this names its activity class directly; the context
	 * only supplies the package for the component.
	 */
	public static Intent getPortalIntent(Context context) {
		return new Intent(context, PortalActivity.class);
	}

	public static Intent getDeviceListIntent(Context context) {
		return new Intent(context, DeviceListActivity.class);
	}

	public static Intent getKBMouseControlIntent(Context context) {
		return new Intent(context, KBMouseControlActivity.class);
	}

	public static Intent getLaunchPinCodeIntent(Context context) {
		return new Intent(context, PinCodeActivity.class);
	}

	/**
	 * The caller's bundle is copied into the intent's extras, so ConnectionActivity reads whatever
	 * keys the caller put there; this method adds none of its own.
	 */
	public static Intent getConnectionIntent(Context context, Bundle extras) {
		Intent intent = new Intent(context, ConnectionActivity.class);
		intent.putExtras(extras);
		return intent;
	}

	public static Intent getApplyThemeIntent(Context context) {
		return new Intent(context, ApplyThemeActivity.class);
	}

	public static Intent getThemeChangeIntent(Context context) {
		return new Intent(context, ThemeChangeActivity.class);
	}

	public static Intent getSettingsIntent(Context context) {
		return new Intent(context, SettingsActivity.class);
	}

	public static Intent getWallpaperIntent(Context context) {
		return new Intent(context, WallpaperActivity.class);
	}

	public static Intent getAutoLoginSettingIntent(Context context) {
		return new Intent(context, AutoLoginSettingActivity.class);
	}

	public static Intent getAutoLoginInfoIntent(Context context) {
		return new Intent(context, AutoLoginInfoActivity.class);
	}

	/**
	 * A view intent on a market:// uri, which the phone's app store answers.
	 */
	public static Intent getGooglePlayIntent(Context context, String uri) {
		// The intent carries only the action and the parsed uri, so any installed app that handles
		// that uri may answer. Starting it throws ActivityNotFoundException when no app does.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}
}
