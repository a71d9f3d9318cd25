/*
 * The host's part of a run under Robolectric: the PCs in Bluetooth range, the phone's Wi-Fi and
 * the companion services app. A run sets them up before it starts the app from its launcher.
 */
package com.galdador.android.smartcontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Host {
	public static final String SERVICES_PACKAGE = "com.galdador.android.smartcontrol.services";

	/** The PCs whose Bluetooth the phone can reach. */
	static final List<PcStandIn> PCS = new CopyOnWriteArrayList<PcStandIn>();
	/** Every PC the phone has seen, in range or not: the phone remembers their names. */
	static final List<PcStandIn> KNOWN = new CopyOnWriteArrayList<PcStandIn>();
	/** The Wi-Fi networks the phone can join: the one it is on and those of the PCs in range. */
	static final List<String> WIFI_IN_RANGE = new CopyOnWriteArrayList<String>();
	static Application sApp;
	/** Where the stand-ins tell what they do, when set. */
	public static java.io.PrintStream sLog;

	private Host() {
	}

	static void reset(Application app) {
		for (PcStandIn pc : PCS) {
			pc.shutDown();
		}
		PCS.clear();
		KNOWN.clear();
		StubWallpaperManager.sWallpaper = null;
		WIFI_IN_RANGE.clear();
		sApp = app;
		sLog = null;
	}

	static void log(String line) {
		if (sLog != null) {
			sLog.println(line);
		}
	}

	/** The phone's Bluetooth is on before the app starts. */
	public static void bluetoothOn() {
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setState(
				android.bluetooth.BluetoothAdapter.STATE_ON);
	}

	public static PcStandIn addPc(PcStandIn pc) {
		PCS.add(pc);
		KNOWN.add(pc);
		return pc;
	}

	static boolean wifiInRange(String ssid) {
		if (WIFI_IN_RANGE.contains(ssid)) {
			return true;
		}
		for (PcStandIn pc : PCS) {
			if ((pc.hasWifi && pc.wifiInRange && pc.wifiSsid.equals(ssid))
					|| (pc.hotspotOn && pc.hotspotName.equals(ssid))) {
				return true;
			}
		}
		return false;
	}

	/** The PC leaves Bluetooth range: it is no longer found and no link to it connects. */
	public static void outOfRange(PcStandIn pc) {
		PCS.remove(pc);
		pc.dropLink();
	}

	static PcStandIn pcAt(String address) {
		return find(PCS, address);
	}

	static PcStandIn knownAt(String address) {
		return find(KNOWN, address);
	}

	private static PcStandIn find(List<PcStandIn> pcs, String address) {
		for (PcStandIn pc : pcs) {
			if (pc.address.equalsIgnoreCase(address)) {
				return pc;
			}
		}
		return null;
	}

	/**
	 * Wi-Fi on and connected to ssid, with this machine's loopback address from DHCP, so that a
	 * broadcast on the phone's subnet stays on this machine.
	 */
	public static void connectWifi(String ssid) {
		WifiManager wifi = (WifiManager) sApp.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WIFI_IN_RANGE.clear();
		WIFI_IN_RANGE.add(ssid);
		setConnectedSsid(wifi, ssid);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, first octet in the lowest byte
		dhcp.netmask = 0x000000ff; // 255.0.0.0
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	static void setConnectedSsid(WifiManager wifi, String ssid) {
		// Only the SSID is set, so the connection info keeps a zero IP address and its default
		// network id. On Android, WifiInfo of a joined network reports the address DHCP gave.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
	}

	public static void setWifiEnabled(boolean enabled) {
		((WifiManager) sApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
	}

	/** Installs the companion services app, whose VNC client is vnc. */
	public static VncServiceStandIn installServicesApp(VncServiceStandIn vnc) {
		PackageInfo info = new PackageInfo();
		info.packageName = SERVICES_PACKAGE;
		shadowOf(sApp.getPackageManager()).installPackage(info);
		Intent intent = new Intent();
		intent.setClassName(SERVICES_PACKAGE, SERVICES_PACKAGE + ".VncClientService");
		shadowOf(sApp).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(SERVICES_PACKAGE, SERVICES_PACKAGE + ".VncClientService"), vnc);
		return vnc;
	}
}
