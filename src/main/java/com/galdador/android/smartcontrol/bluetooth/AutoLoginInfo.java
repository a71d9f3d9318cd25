/*
 * Holds one device's auto-login account, password and on/off flag as plain mutable fields set
 * through its setters; the flag starts off until setAutoLoginEnable turns it on.
 */
package com.galdador.android.smartcontrol.bluetooth;

/**
 * The auto-login account and password stored for one paired device.
 */
public class AutoLoginInfo {
	private String mAutoLoginAccount;
	private String mAutoLoginPassword;
	private boolean mAutoLoginEnable = false;

	public void setAutoLoginAccount(String account) {
		mAutoLoginAccount = account;
	}

	public void setAutoLoginPassword(String password) {
		mAutoLoginPassword = password;
	}

	public void setAutoLoginEnable(boolean enable) {
		mAutoLoginEnable = enable;
	}

	public String getAutoLoginAccount() {
		return mAutoLoginAccount;
	}
}
