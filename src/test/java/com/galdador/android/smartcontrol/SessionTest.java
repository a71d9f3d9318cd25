/*
 * Covers reconnecting to a saved PC, the portal screen and the session notification. saved stores
 * a pairing whose auth matches run.pc.key, run.pair() yields a connected session from a fresh
 * pairing, and notification waits for the notification with id 23. option opens the front screen's
 * options menu and clicks an item by position. Tests then steer the session through run.vnc, the
 * PC's key, notification actions and back presses. They check the screens shown, the messages the
 * PC received, the toasts and the notification titles.
 */
package com.galdador.android.smartcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.GlobalSettings;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.presentation.ConnectionActivity;
import com.galdador.android.smartcontrol.presentation.DeviceListActivity;
import com.galdador.android.smartcontrol.presentation.KBMouseControlActivity;
import com.galdador.android.smartcontrol.presentation.PortalActivity;
import com.galdador.android.smartcontrol.presentation.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/** Jobs 6, 7 and 8: reconnecting to a saved PC, the portal and the session notifications. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/**
	 * Stores "k1" as both the PC's key and the saved auth, along with the PC's lanMac and wifiMac;
	 * a test that later changes run.pc.key makes the stored auth stale.
	 */
	private static AppRun saved(AppRun run) {
		run.pc.key = "k1";
		BluetoothPairDataManager.savePairDeviceInfo(run.app,
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppRun.PC_ADDRESS), "k1", "pw",
				run.pc.lanMac, run.pc.wifiMac, 1);
		return run;
	}

	private static Notification notification(AppRun run) {
		NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The connected notice is posted on the VNC service's thread after the portal opens.
		run.waitFor("the notification", () -> shadowOf(manager).getNotification(23) != null);
		return shadowOf(manager).getNotification(23);
	}

	/**
	 * Reads the title from the extras; a notification without a title throws here.
	 */
	private static String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/** Taps the item at position of the options menu of the screen in front. */
	private static void option(AppRun run, int position) {
		run.tap(R.id.menu_settings);
		PopupWindow popup = shadowOf(run.app).getLatestPopupWindow();
		ListView items = popup.getContentView().findViewById(R.id.menu_option_listview);
		// Builds the item view afresh and passes the position as both position and id; pass(0)
		// then runs the work the click posted.
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		run.host.pass(0);
	}

	@Test
	public void tappingASavedPcWakesItAndReconnects() throws Exception {
		AppRun run = saved(new AppRun().withServicesApp());
		// Binds UDP port 9 before the tap so the packet the app sends there is not missed; the 5 s
		// timeout makes receive fail instead of hanging.
		try (DatagramSocket wol = new DatagramSocket(null)) {
			wol.setReuseAddress(true);
			wol.bind(new InetSocketAddress(9));
			wol.setSoTimeout(5000);
			run.host.start(Intents.getDeviceListIntent(run.app));
			run.tapRow(R.id.save_list, 0);
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			wol.receive(packet);
			// 102 bytes: six 0xff bytes, then a fixed six-byte sequence repeated sixteen times
			// from offset 6 up to 101.
			byte[] expected = new byte[102];
			Arrays.fill(expected, 0, 6, (byte) 0xff);
			for (int i = 6; i < 102; i += 6) {
				System.arraycopy(new byte[] { 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E }, 0, expected, i, 6);
			}
			// Compares only the bytes actually received, not the whole 200-byte buffer.
			assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
		}
		// After the packet, the reconnect reaches the portal, and its first message has status
		// "2101" and the saved key.
		run.waitFor("the portal", () -> run.host.top() instanceof PortalActivity);
		assertEquals("2101", run.pc.received.get(0).get("Status"));
		assertEquals("k1", run.pc.received.get(0).get("Auth"));
		run.waitFor("the toast", () -> ShadowToast.showedToast(run.app.getString(R.string.connected_to, AppRun.PC_NAME)));
	}

	@Test
	public void refusedReconnectDeletesThePairing() {
		AppRun run = saved(new AppRun().withServicesApp());
		// The PC's key no longer matches the saved "k1", so the reconnect is refused and the app
		// forgets both the pairing and the last device.
		run.pc.key = "another";
		GlobalSettings.setLastConnectedDevice(AppRun.PC_ADDRESS);
		run.host.start(Intents.getDeviceListIntent(run.app));
		run.tapRow(R.id.save_list, 0);
		run.waitForMessage(run.app.getString(R.string.error_1002_1007_unknown_user_or_info, AppRun.PC_NAME, AppRun.PC_NAME));
		assertNull(BluetoothPairDataManager.getSavedBluetoothInfo(run.app, AppRun.PC_ADDRESS));
		assertNull(GlobalSettings.getLastConnectedDevice());
	}

	@Test
	public void reconnectWithoutSavedPairingFails() {
		AppRun run = new AppRun().withServicesApp();
		// A last connected address with no saved pairing; the launch fails with a message
		// formatted with a fixed name.
		GlobalSettings.setLastConnectedDevice(AppRun.PC_ADDRESS);
		run.host.launch();
		run.waitForMessage(run.app.getString(R.string.error_1002_1007_unknown_user_or_info, "Revo", "Revo"));
	}

	@Test
	public void lostSessionReconnectsWithReconnectingNotice() {
		AppRun run = new AppRun().withServicesApp();
		run.pair();
		Notification connected = notification(run);
		assertEquals(run.app.getString(R.string.connected_to, AppRun.PC_NAME), title(connected));
		// The connected notification is ongoing, and its first action is the disconnect one.
		assertTrue((connected.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(run.app.getString(R.string.str_disconnect), connected.actions[0].title.toString());

		// Drops the session's current client through run.vnc, which sends the app back to the
		// connection screen under the reconnecting title.
		run.vnc.drop(GlobalApp.getClientSession().getInstance());
		run.waitFor("the reconnect", () -> run.host.top() instanceof ConnectionActivity);
		assertEquals(run.app.getString(R.string.notification_reconnecting_title), title(notification(run)));
		run.waitFor("the portal again", () -> run.host.top() instanceof PortalActivity
				&& GlobalApp.getClientSession().isConnected());
		// pair leaves three messages at indexes 0 to 2, so index 3 is the first message of the
		// reconnect.
		assertEquals("2101", run.pc.received.get(3).get("Status"));
	}

	@Test
	public void disconnectActionOfTheNotificationAsksToDisconnect() {
		AppRun run = new AppRun().withServicesApp();
		run.pair();
		// Starts the intent held by the action's PendingIntent, as tapping the action would.
		Intent action = shadowOf(notification(run).actions[0].actionIntent).getSavedIntent();
		run.host.start(action);
		Dialog dialog = run.waitForMessage(run.app.getString(R.string.disconnect_content));
		run.host.tap(dialog.findViewById(R.id.dialog_body_button_ok));
		// Gives the disconnect 3000 ms, then the session, the portal and the notification title
		// must all reflect it.
		run.host.pass(3000);
		assertFalse(GlobalApp.getClientSession().isConnected());
		assertFalse(run.host.isRunning(PortalActivity.class));
		assertEquals(run.app.getString(R.string.notification_disconnect_title), title(notification(run)));
	}

	@Test
	public void portalShowsThePcAndOpensItsTiles() {
		AppRun run = new AppRun().withServicesApp();
		PortalActivity portal = run.pair();
		assertEquals(AppRun.PC_NAME, ((TextView) run.view(R.id.menu_title)).getText().toString());
		// With the photo app not installed its tile shows the uninstall icon and opens the store.
		// The music app is then installed with a launcher activity, so its tile launches it
		// directly.
		assertEquals(R.drawable.ic_launcher_abphoto_uninstall,
				shadowOf(((ImageView) run.view(R.id.imageview_photo)).getDrawable()).getCreatedFromResId());
		run.tap(R.id.ly_abphoto);
		assertEquals("market://details?id=com.galdador.c5photo", run.host.outside().get(0).getDataString());

		PackageInfo music = new PackageInfo();
		music.packageName = "com.galdador.c5music";
		shadowOf(run.app.getPackageManager()).installPackage(music);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.galdador.c5music");
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.galdador.c5music";
		info.activityInfo.name = "Player";
		shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(launcher, info);
		run.host.pass(0);
		run.tap(R.id.ly_abmusic);
		assertEquals("com.galdador.c5music", run.host.outside().get(1).getComponent().getPackageName());

		run.tap(R.id.ly_smartcontrol);
		assertTrue(run.host.isRunning(KBMouseControlActivity.class));
		// The control screen opens over the portal, which is not finished.
		assertTrue(portal.isFinishing() == false);
	}

	@Test
	public void portalMenuOffersDisconnectDeviceListAndSettings() {
		AppRun run = new AppRun().withServicesApp();
		run.pair();
		// Item 0 asks to disconnect, item 2 opens settings and ends the portal, item 1 opens the
		// device list with keymouse_to_devicelist set.
		option(run, 0);
		Dialog dialog = run.waitForMessage(run.app.getString(R.string.disconnect_content));
		run.host.tap(dialog.findViewById(R.id.dialog_body_button_cancel));
		option(run, 2);
		assertTrue(run.host.top() instanceof SettingsActivity);
		assertFalse(run.host.isRunning(PortalActivity.class));

		// Restarted because opening settings finished the portal.
		run.host.start(Intents.getPortalIntent(run.app));
		option(run, 1);
		assertTrue(run.host.top() instanceof DeviceListActivity);
		assertTrue(run.host.top().getIntent().getBooleanExtra("keymouse_to_devicelist", false));
	}

	@Test
	public void backTwiceOnThePortalExits() throws Exception {
		AppRun run = new AppRun().withServicesApp();
		run.pair();
		// The first back only shows the exit toast; the second closes the portal, ends the session
		// and sets the Bluetooth status to 0.
		run.host.back();
		assertTrue(ShadowToast.showedToast(run.app.getString(R.string.exit_content)));
		assertTrue(run.host.isRunning(PortalActivity.class));
		run.host.back();
		assertFalse(run.host.isRunning(PortalActivity.class));
		assertFalse(GlobalApp.getClientSession().isConnected());
		assertEquals("Bluetooth stopped", 0, GlobalApp.getBluetoothManagerService().getConnectStatus());
	}
}
