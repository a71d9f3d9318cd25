/*
 * Checks that ClientSession numbers its instances and forwards listener events only for the
 * instance that is current when an event arrives. It also checks that a service listener can call
 * newInstance as soon as the bind completes. The host installs the VNC services app with an
 * 800x600 screen and adds a PC. Idling the main looper lets the service binding started by
 * GlobalApp.getClientSession finish.
 */
package com.galdador.android.smartcontrol.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galdador.android.smartcontrol.host.Host;
import com.galdador.android.smartcontrol.host.PcStandIn;
import com.galdador.android.smartcontrol.host.VncServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** ClientSession passes on only the events of its current instance. */
@RunWith(RobolectricTestRunner.class)
public class ClientSessionTest {
	@Test
	public void eventsOfOtherInstancesAreIgnored() throws Exception {
		VncServiceStandIn vnc = Host.installServicesApp(new VncServiceStandIn(800, 600));
		PcStandIn pc = Host.addPc(new PcStandIn("PC", "00:11:22:33:44:55", "1", "M"));
		ClientSession session = GlobalApp.getClientSession();
		shadowOf(Looper.getMainLooper()).idle();
		// Session callbacks may arrive on other threads while the test thread reads the list,
		// hence a copy-on-write list.
		List<String> events = new CopyOnWriteArrayList<String>();
		session.addSessionStateListener(ClientSession.CONN_LISTENER_ID, new ClientSession.SessionStateListener() {
			public void OnSessionConnected(int instance) { events.add("connected " + instance); }
			public void OnSessionDisconnected(int instance) { events.add("disconnected " + instance); }
			public void OnSessionError(int instance) { events.add("error " + instance); }
			public void OnSessionConnectFailure(int instance) { events.add("failure " + instance); }
			public void OnSessionConnectTimeout(int instance) { events.add("timeout " + instance); }
		});

		int first = session.newInstance();
		session.connect("127.0.0.1", pc.vncPort(), "pw");
		// Polls for at most about one second until the first instance is connected.
		for (int i = 0; i < 100 && !session.isConnected(); i++) {
			Thread.sleep(10);
		}
		// Once a new instance is current, dropping the first instance's link must add no
		// disconnect event, so only the earlier connect is listed.
		int second = session.newInstance();
		assertTrue(second != first);
		vnc.drop(first);
		assertEquals("[connected " + first + "]", events.toString());
		// The screen width still comes from the connection made under the first instance.
		assertEquals(800, session.getConnScreenWidth());

		// Nothing listens on port 1, so the connect fails, and the failure is reported with the
		// second instance's number.
		session.connect("127.0.0.1", 1, "pw");
		for (int i = 0; i < 100 && events.size() < 2; i++) {
			Thread.sleep(10);
		}
		assertEquals("failure " + second, events.get(1));
	}

	@Test
	public void theServiceListenerCanUseTheNewlyBoundService() {
		Host.installServicesApp(new VncServiceStandIn(800, 600));
		// The app-wide session is bound and then unbound, so the new session's own bind delivers a
		// fresh onServiceConnected.
		GlobalApp.getClientSession();
		shadowOf(Looper.getMainLooper()).idle();
		GlobalApp.getClientSession().unbind(RuntimeEnvironment.getApplication());
		ClientSession session = new ClientSession();
		int[] instance = { ClientSession.INSTANCE_DEFAULT_VALUE };
		session.setSessionServiceListener(new ClientSession.SessionServiceListener() {
			// newInstance succeeds only if the service is already usable inside this callback;
			// otherwise the slot keeps INSTANCE_DEFAULT_VALUE and the assertion fails.
			public void onServiceConnected() { instance[0] = session.newInstance(); }
			public void onServiceDisconnected() { }
		});
		session.bind(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(instance[0] != ClientSession.INSTANCE_DEFAULT_VALUE);
	}
}
