/*
 * Carries three strings as public fields, set once by the constructor and then read directly by
 * whoever holds the object.
 */
package com.galdador.android.smartcontrol.net;

/**
 * The PC's wired network settings from a pair or reconnect response. Port and MAC may be null.
 */
public class LanConfigInfo {
	public String mLanIp;
	public String mLanPort;
	public String mLanMac;

	public LanConfigInfo(String lanIp, String lanPort, String lanMac) {
		mLanIp = lanIp;
		mLanPort = lanPort;
		mLanMac = lanMac;
	}
}
