/*
 * Wraps the WifiManager queries the app needs and sends Wake-on-LAN packets. loadLocalNetInfo must
 * run first: it caches the phone's address and netmask in static fields. getBroadcast turns those
 * into the subnet's broadcast address, which is the target makeWakeUpServer sends to.
 */
package com.galdador.android.smartcontrol.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.galdador.android.smartcontrol.utils.WifiUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The phone's Wi-Fi state and the Wake-on-LAN packet that wakes a sleeping PC.
 */
public class ConnectionManager {
	private static final String TAG = "ConnectionManager";
	private static final int WAKE_ON_LAN_PORT = 9;

	/**
	 * The phone's Wi-Fi address and netmask as DhcpInfo holds them: the first octet in the lowest
	 * byte.
	 */
	private static int mLocalIp;
	private static int mNetmask;

	private static WifiManager getWifiManager(Context context) {
		// The application context is used so the service lookup does not hold on to an activity.
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static boolean isWifiOn(Context context) {
		return getWifiManager(context).isWifiEnabled();
	}

	/**
	 * The connected network's SSID without its quotes, or "" when there is none.
	 */
	public static String getCurrentSSID(Context context) {
		return WifiUtils.removeDoubleQuotes(getWifiManager(context).getConnectionInfo().getSSID());
	}

	/**
	 * Returns false when the phone has no DHCP address.
	 */
	public static boolean loadLocalNetInfo(Context context) {
		DhcpInfo dhcpInfo = getWifiManager(context).getDhcpInfo();
		// An address of 0 means Wi-Fi has no lease yet. The cached values then keep whatever they
		// held before.
		if (dhcpInfo == null || dhcpInfo.ipAddress == 0) {
			return false;
		}
		mLocalIp = dhcpInfo.ipAddress;
		mNetmask = dhcpInfo.netmask;
		return true;
	}

	/**
	 * The broadcast address of the subnet loadLocalNetInfo read, for example 192.168.1.255 for
	 * 192.168.1.20 with 255.255.255.0.
	 */
	public static String getBroadcast() {
		int broadcast = (mLocalIp & mNetmask) | ~mNetmask;
		StringBuilder address = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			if (i > 0) {
				address.append('.');
			}
			// Octets are taken from the lowest byte up, because DhcpInfo stores the first octet
			// lowest. The arithmetic shift drags the sign bit down, but & 0xff drops it.
			address.append((broadcast >> (i * 8)) & 0xff);
		}
		return address.toString();
	}

	/**
	 * Sends the magic packet (six 0xFF bytes, then the MAC 16 times) to the broadcast address on a
	 * thread of its own.
	 */
	public static void makeWakeUpServer(final String broadcast, final String mac) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {
					byte[] macBytes = getMacBytes(mac);
					// Six 0xFF bytes followed by sixteen copies of the six-byte MAC: 6 + 16 × 6 =
					// 102 bytes.
					byte[] packet = new byte[6 + 16 * macBytes.length];
					for (int i = 0; i < 6; i++) {
						packet[i] = (byte) 0xff;
					}
					for (int i = 6; i < packet.length; i += macBytes.length) {
						System.arraycopy(macBytes, 0, packet, i, macBytes.length);
					}
					// Broadcast must be enabled on the socket before sending to a broadcast
					// address.
					socket = new DatagramSocket();
					socket.setBroadcast(true);
					socket.send(new DatagramPacket(packet, packet.length,
							InetAddress.getByName(broadcast), WAKE_ON_LAN_PORT));
					Log.d(TAG, "magic packet sent to " + broadcast);
				} catch (IOException | IllegalArgumentException e) {
					Log.e(TAG, "magic packet not sent", e);
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		}).start();
	}

	private static byte[] getMacBytes(String mac) {
		// Colons or hyphens may separate the six pairs, as in 00:11:22:AA:BB:CC. Each pair is
		// parsed as hex, so AA becomes the byte -86.
		String[] hex = mac.split("[:\\-]");
		if (hex.length != 6) {
			throw new IllegalArgumentException("Invalid MAC address: " + mac);
		}
		byte[] bytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			bytes[i] = (byte) Integer.parseInt(hex[i], 16);
		}
		return bytes;
	}
}
