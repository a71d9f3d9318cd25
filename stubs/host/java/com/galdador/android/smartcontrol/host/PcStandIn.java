/*
 * Stand-in for a PC that runs the Smart Control server software: it answers the phone's requests
 * over the RFCOMM link as the protocol codes say, and listens for VNC connections on a loopback
 * port. Its name, address, PIN, model and states are set when it is built; its pairing key is made
 * when a phone pairs.
 */
package com.galdador.android.smartcontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PcStandIn {
	public final String name;
	public final String address;
	public final String pin;
	public String model;

	public String occupier = null;
	public boolean loggedIn = true;
	public boolean softwareReady = true;
	public boolean hasWifi = true;
	public boolean hasHotspot = true;
	/** Its hotspot is on: 3100 turns it on, 3101 off. */
	public volatile boolean hotspotOn = false;
	/** The phone can join its Wi-Fi network. */
	public boolean wifiInRange = true;
	public boolean hasLan = true;
	public boolean lanReachable = true;
	/** The protocol version its software speaks; it refuses requests of another (9201). */
	public String protocolVersion = "1.0";
	/** Its Bluetooth device class: a computer, unless set otherwise. */
	public int deviceClass = android.bluetooth.BluetoothClass.Device.COMPUTER_LAPTOP;
	public String os = "10.0";
	public int theme = 1;
	public String wifiSsid = "PC-Net";
	public String wifiEncryption = "WPA2";
	public String hotspotName = "PC-Hotspot";
	public String lanMac = "00-1A-2B-3C-4D-5E";
	public String wifiMac = "00-1A-2B-3C-4D-5F";
	/** Answers nothing to these request codes. */
	public final List<Integer> silentTo = new CopyOnWriteArrayList<Integer>();

	/** Every request the phone sent, in order, as "Status" then its fields. */
	public final List<Map<String, String>> received = new CopyOnWriteArrayList<Map<String, String>>();
	public volatile String key = null;
	private final String mVncPassword = UUID.randomUUID().toString().substring(0, 8);

	private final ServerSocket mVncServer;
	private final int mClosedPort;
	private volatile Link mLink;

	public PcStandIn(String name, String address, String pin, String model) {
		this.name = name;
		this.address = address;
		this.pin = pin;
		this.model = model;
		try {
			mVncServer = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
			ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
			mClosedPort = closed.getLocalPort();
			closed.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mVncServer.isClosed()) {
					try {
						// Accepted connections are never read, answered or closed, so a client
						// gets no data here. A real VNC server sends its RFB protocol version
						// first.
						mVncServer.accept();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, name + "-vnc");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int vncPort() {
		return mVncServer.getLocalPort();
	}

	/** A phone opened an RFCOMM socket to this PC; the PC serves it once it connects. */
	void attach(BluetoothSocket socket) {
		Link link = new Link(socket);
		mLink = link;
		link.start();
	}

	/** The PC's side of the Bluetooth link goes away, as when it walks out of range. */
	public void dropLink() {
		Link link = mLink;
		if (link != null) {
			link.close();
		}
	}

	/** The user closes the PIN screen on the PC. */
	public void closePinScreen() {
		Link link = mLink;
		if (link != null) {
			link.send("Status:9203;");
		}
	}

	void shutDown() {
		dropLink();
		try {
			mVncServer.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private String settings() {
		StringBuilder s = new StringBuilder();
		s.append("Key:").append(key).append(';');
		s.append("VNCPW:").append(mVncPassword).append(';');
		s.append("ModelName:").append(model).append(';');
		s.append("OS:").append(os).append(';');
		s.append("Theme:").append(theme).append(';');
		if (hasLan) {
			s.append("LANIP:127.0.0.1;");
			s.append("LANPort:").append(lanReachable ? vncPort() : mClosedPort).append(';');
			s.append("LANMAC:").append(lanMac).append(';');
		}
		if (hasWifi) {
			s.append("SSID:").append(wifiSsid).append(';');
			s.append("PW:secret;");
			s.append("Encryption:").append(wifiEncryption).append(';');
			s.append("WiFiIP:127.0.0.1;");
			s.append("WiFiPort:").append(vncPort()).append(';');
			s.append("WiFiMAC:").append(wifiMac).append(';');
		}
		if (hotspotOn) {
			if (!hasWifi) {
				s.append("SSID:").append(hotspotName).append(";PW:secret;Encryption:").append(wifiEncryption).append(';');
			}
			s.append("HotspotIP:127.0.0.1;HotspotPort:").append(vncPort()).append(';');
		}
		return s.toString();
	}

	/** The answer to one request, or null for none. */
	private String answer(Map<String, String> request) {
		int status = Integer.parseInt(request.get("Status"));
		if (silentTo.contains(status)) {
			return null;
		}
		if (!protocolVersion.equals(request.get("SCP"))) {
			return "Status:9201;";
		}
		switch (status) {
		case 1101:
			if (!loggedIn) {
				return "Status:9204;";
			}
			if (!softwareReady) {
				return "Status:9205;";
			}
			if (occupier != null) {
				return "Status:9202;Occupier:" + occupier + ";";
			}
			return "Status:9200;ModelName:" + model + ";";
		case 1102:
			if (!pin.equals(request.get("Pin"))) {
				return "Status:1201;";
			}
			key = UUID.randomUUID().toString().replace("-", "");
			return "Status:1200;" + settings();
		case 2101:
			if (key == null || !key.equals(request.get("Auth"))) {
				return "Status:2201;";
			}
			return "Status:2200;" + settings();
		case 3100:
			hotspotOn = hasHotspot;
			return hasHotspot ? "Status:3200;HotSpotName:" + hotspotName + ";" : "Status:3202;";
		case 3101:
			hotspotOn = false;
			return hasHotspot ? "Status:3201;" : "Status:3202;";
		default:
			return null;
		}
	}

	/** Splits what arrived into requests, each a map of its "Key:Value;" fields. */
	private void handle(String data, OutputStream out) throws IOException {
		for (String chunk : data.split("SCP:")) {
			if (chunk.trim().length() == 0) {
				continue;
			}
			Map<String, String> request = new LinkedHashMap<String, String>();
			for (String field : ("SCP:" + chunk).split(";")) {
				int colon = field.indexOf(':');
				if (colon > 0) {
					request.put(field.substring(0, colon), field.substring(colon + 1));
				}
			}
			received.add(request);
			String answer = answer(request);
			if (answer != null) {
				write(out, answer);
			}
		}
	}

	private synchronized void write(OutputStream out, String answer) throws IOException {
		out.write(("SCP:" + protocolVersion + ";" + answer).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private class Link extends Thread {
		private final BluetoothSocket mSocket;
		private volatile boolean mClosed;

		Link(BluetoothSocket socket) {
			super(name + "-rfcomm");
			setDaemon(true);
			mSocket = socket;
		}

		void close() {
			mClosed = true;
		}

		void send(String message) {
			try {
				write(shadowOf(mSocket).getInputStreamFeeder(), message);
			} catch (IOException e) {
				// the link is gone
			}
		}

		@Override
		public void run() {
			InputStream in = shadowOf(mSocket).getOutputStreamSink();
			OutputStream out = shadowOf(mSocket).getInputStreamFeeder();
			boolean connected = false;
			byte[] buffer = new byte[1024];
			try {
				// Serves until the phone closes its socket or the PC drops the link.
				while (!mClosed && (!connected || mSocket.isConnected())) {
					connected |= mSocket.isConnected();
					if (in.available() > 0) {
						int count = in.read(buffer);
						handle(new String(buffer, 0, count, StandardCharsets.UTF_8), out);
					} else {
						Thread.sleep(10);
					}
				}
			} catch (IOException | InterruptedException e) {
				// the link is gone
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
	}
}
