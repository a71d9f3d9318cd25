/*
 * Covers a saved device's settings screen, its auto-login account screen and the manual address
 * entry on the home screen. Tests reach the screens through the device list's setting button, or
 * by starting intents that carry the auto_login_bt_address extra. They then check the stored
 * pairing, the auto-login record, the last connected device and the session through
 * BluetoothPairDataManager, GlobalSettings and GlobalApp. Unpairing is checked both with a live
 * session, where it must also drop the connection, and without one, where cancel must leave the
 * saved data untouched. The manual connection test first connects to the PC's VNC port, then frees
 * the client and tries an unusable port to reach the error path.
 */
package com.galdador.android.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.galdador.android.smartcontrol.application.GlobalApp;
import com.galdador.android.smartcontrol.application.GlobalSettings;
import com.galdador.android.smartcontrol.application.Intents;
import com.galdador.android.smartcontrol.bluetooth.BluetoothPairDataManager;
import com.galdador.android.smartcontrol.presentation.AutoLoginInfoActivity;
import com.galdador.android.smartcontrol.presentation.AutoLoginSettingActivity;
import com.galdador.android.smartcontrol.presentation.DeviceListActivity;
import com.galdador.android.smartcontrol.presentation.HomeActivity;
import com.galdador.android.smartcontrol.presentation.KBMouseControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15 to 17: a saved device's settings, its auto-login account and the manual connection. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
	@Test
	public void unpairingAConnectedPcDisconnectsAndForgetsIt() throws Exception {
		AppRun run = new AppRun().withServicesApp();
		// pair leaves a connected session and a saved pairing, so the connected wording of the
		// unpair message is expected.
		run.pair();
		BluetoothPairDataManager.saveAutoLoginAccount(run.app, AppRun.PC_ADDRESS, "me", "pw");
		run.host.start(Intents.getDeviceListIntent(run.app));
		ListView saved = run.view(R.id.save_list);
		// Taps the setting button inside the first save-list row rather than the row itself, which
		// opens the settings screen instead of connecting.
		run.host.tap(saved.getAdapter().getView(0, null, saved).findViewById(R.id.btn_setting));
		run.waitForScreen(AutoLoginSettingActivity.class);

		run.tap(R.id.unpair);
		Dialog dialog = run.waitForMessage(run.app.getString(R.string.unpair_connected_message, AppRun.PC_NAME));
		run.host.tap(dialog.findViewById(R.id.dialog_body_button_ok));
		assertFalse(run.host.isRunning(AutoLoginSettingActivity.class));
		// After OK every trace is gone: the saved pairing, the account, the last connected address
		// and the session, and the Bluetooth manager's connect status reads 0.
		assertNull(BluetoothPairDataManager.getSavedBluetoothInfo(run.app, AppRun.PC_ADDRESS));
		assertNull(BluetoothPairDataManager.getAutoLoginInfo(run.app, AppRun.PC_ADDRESS));
		assertNull(GlobalSettings.getLastConnectedDevice());
		assertFalse(GlobalApp.getClientSession().isConnected());
		assertEquals(0, GlobalApp.getBluetoothManagerService().getConnectStatus());
	}

	@Test
	public void unpairDialogOfADisconnectedPcSaysSoAndCancelKeepsIt() {
		AppRun run = new AppRun().withServicesApp();
		// Saved but never connected in this run, so the dialog must use the disconnected wording.
		BluetoothPairDataManager.savePairDeviceInfo(run.app,
				android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppRun.PC_ADDRESS),
				"k", "pw", null, null, 1);
		run.host.start(Intents.getAutoLoginSettingIntent(run.app).putExtra("auto_login_bt_address", AppRun.PC_ADDRESS));
		run.tap(R.id.unpair);
		Dialog dialog = run.waitForMessage(run.app.getString(R.string.unpair_disconnected_message, AppRun.PC_NAME));
		run.host.tap(dialog.findViewById(R.id.dialog_body_button_cancel));
		assertTrue(run.host.isRunning(AutoLoginSettingActivity.class));
		// Cancel keeps the stored auth key "k" that was saved above.
		assertEquals("k", BluetoothPairDataManager.getSavedBluetoothInfo(run.app, AppRun.PC_ADDRESS).getAuth());
	}

	@Test
	public void autoLoginSavesAnAccountOnlyWithBothFields() {
		AppRun run = new AppRun().withServicesApp();
		Intent intent = Intents.getAutoLoginInfoIntent(run.app).putExtra("auto_login_bt_address", AppRun.PC_ADDRESS);
		run.host.start(intent);
		EditText account = run.view(R.id.account_info);
		EditText password = run.view(R.id.password_info);
		// Save is enabled only while both fields are non-empty. The steps below fill each field in
		// turn and then clear the account again to prove it.
		assertFalse(run.view(R.id.btn_save).isEnabled());
		account.setText("me");
		assertFalse(run.view(R.id.btn_save).isEnabled());
		password.setText("secret");
		assertTrue(run.view(R.id.btn_save).isEnabled());
		account.setText("");
		assertFalse(run.view(R.id.btn_save).isEnabled());
		account.setText("me");
		run.tap(R.id.btn_save);
		assertFalse(run.host.isRunning(AutoLoginInfoActivity.class));
		assertEquals("me", BluetoothPairDataManager.getAutoLoginInfo(run.app, AppRun.PC_ADDRESS).getAutoLoginAccount());

		// Starting the same intent again shows the saved account prefilled, and skip closes the
		// screen.
		run.host.start(intent);
		assertEquals("me", ((EditText) run.view(R.id.account_info)).getText().toString());
		run.tap(R.id.btn_skip);
		assertFalse(run.host.isRunning(AutoLoginInfoActivity.class));
	}

	@Test
	public void manualConnectionOpensTheControlScreenOrTheErrorDialog() {
		AppRun run = new AppRun().withServicesApp();
		run.host.start(new Intent(run.app, HomeActivity.class));
		run.tap(R.id.btn_keyboard);
		// With no port entered the tap does nothing: the home screen stays in front and no dialog
		// opens.
		assertTrue("no port, no connect", run.host.top() instanceof HomeActivity && run.host.dialog() == null);
		((EditText) run.view(R.id.edit_ip)).setText("127.0.0.1");
		((EditText) run.view(R.id.edit_port)).setText(String.valueOf(run.pc.vncPort()));
		((EditText) run.view(R.id.edit_password)).setText("pw");
		run.tap(R.id.btn_keyboard);
		run.waitFor("the control screen", () -> run.host.isRunning(KBMouseControlActivity.class));

		// Frees the client left by the first connection so the second attempt starts without it.
		GlobalApp.freeClientInstance();
		android.app.Activity home = run.host.start(new Intent(run.app, HomeActivity.class));
		((EditText) run.view(R.id.edit_ip)).setText("127.0.0.1");
		((EditText) run.view(R.id.edit_port)).setText("1");
		run.tap(R.id.btn_keyboard);
		// This message is formatted with a fixed device name rather than PC_NAME.
		Dialog dialog = run.waitForMessage(run.app.getString(R.string.error_2004_2005_network_conn_fail, "ReveOne"));
		run.host.tap(dialog.findViewById(R.id.dialog_body_button_ok));
		// OK on the error leaves the device list on top and destroys the home screen it came from.
		assertTrue(run.host.top() instanceof DeviceListActivity);
		assertTrue(home.isDestroyed());
	}
}
