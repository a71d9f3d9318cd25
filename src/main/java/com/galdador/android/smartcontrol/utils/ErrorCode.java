package com.galdador.android.smartcontrol.utils;

import android.content.Context;
import android.util.Log;

import com.galdador.android.smartcontrol.R;

/**
 * Error codes: 1xxx for pairing and Bluetooth, 2xxx for network, Wi-Fi and server, 3001 for not
 * logged in. Maps a code to a localized dialog title and body.
 */
public class ErrorCode {
	private static final String TAG = "ErrorCode";
	public static final boolean SHOW = false;

	// ====================
	// Error Code define
	// ====================
	// 1001: pin code error
	public final static int PIN_CODE_ERROR = 1001;
	// 1002: unauthenticated user
	public final static int UNAUTHENTICATED_USER = 1002;
	// 1003: invalid request
	public final static int INVALID_REQUEST = 1003;
	// 1004: invalid response data
	public final static int INVALID_RESPONSE_DATA = 1004;
	// 1005: bluetooth response timeout
	public final static int BT_RESPONSE_TIMEOUT = 1005;
	// 1006: bluetooth connection fail
	public final static int BT_CONNECT_FAIL = 1006;
	// 1007: no device info
	public final static int NO_DEVICE_INFO = 1007;
	// 1008: device is occupied
	public final static int DEVICE_OCCUPIED = 1008;
	// 1009: bluetooth connection fail (timeout)
	public final static int BT_CONNECT_TIMEOUT = 1009;
	// 1010: bluetooth connection lost
	public final static int BT_CONNECT_LOST = 1010;
	// 2001: no network info
	public static final int NO_NETWORK_INFO = 2001;
	// 2002: wifi encryption fail
	public final static int WIFI_ENCRYPTION_FAIL = 2002;
	// 2003: wifi connection timeout
	public final static int WIFI_CONNECT_TIMEOUT = 2003;
	// 2004: fail to connect server
	public final static int VNC_CONNECT_FAIL = 2004;
	// 2005: server connection timeout
	public final static int VNC_CONNECT_TIMEOUT = 2005;
	// 3001: not logged in
	public final static int SERVER_NOT_LOGIN = 3001;

	/**
	 * Only PIN_CODE_ERROR has its own title. Every other code gets its title from mRequestType: 1
	 * gives pairing timeout, INVALID_REQUEST (1003) gives setup failed, and any other value gives
	 * connection failure.
	 */
	public static String getFailTitle(Context ctx, int errorCode,
			int mRequestType) {
		Log.d(TAG, "errorCode : " + errorCode + " , mRequestType : "
				+ mRequestType);

		String tmp = "", getFailTitle = "";

		tmp = ctx.getResources().getString(R.string.error_title_connection);

		switch (errorCode) {
		case ErrorCode.PIN_CODE_ERROR:
			// "Pairing fail"
			tmp = ctx.getResources().getString(
					R.string.error_title_pairing_pin_code_error);
			break;
		default:
			if (mRequestType == 1) {
				// Pairing timeout fail
				tmp = ctx.getResources().getString(
						R.string.error_title_pairing_timeout_fail);
			} else if (mRequestType == ErrorCode.INVALID_REQUEST) {
				// "Setup failed"
				tmp = ctx.getResources().getString(
						R.string.error_title_setup_failed);
			} else {
				// Connections fail
				tmp = ctx.getResources().getString(
						R.string.error_title_connection);
			}
			break;
		}

		getFailTitle = tmp;

		Log.d(TAG, "get fail title : " + getFailTitle);
		return getFailTitle;
	}

	public static String getFailBody(Context ctx, int errorCode,
			String deviceBtName, String devSSID) {
		Log.d(TAG, "errorCode : " + errorCode + " , device BT Name : "
				+ deviceBtName);

		// The default body is the network connection failure text. Codes without a case, such as
		// BT_CONNECT_LOST, DEVICE_OCCUPIED and SERVER_NOT_LOGIN, fall back to it. A null device
		// name is formatted as "null".
		String tmp = String.format(ctx.getResources().getString(
				R.string.error_2004_2005_network_conn_fail), deviceBtName), getFailBody = "";

		String preferSSID = devSSID;

		switch (errorCode) {
		// 1001: pin code error
		case ErrorCode.PIN_CODE_ERROR:
			tmp = String.format(ctx.getResources().getString(
					R.string.error_1001_pin_code_error), deviceBtName);
			break;
		// 1002: unauthenticated user
		// 1007: no device info
		case ErrorCode.UNAUTHENTICATED_USER:
		case ErrorCode.NO_DEVICE_INFO:
			// This format string takes the device name twice.
			tmp = String.format(ctx.getResources().getString(
					R.string.error_1002_1007_unknown_user_or_info), deviceBtName, deviceBtName);
			break;
		// 1003: invalid request
		// 1004: invalid response data
		// 1005: bluetooth response timeout
		case ErrorCode.INVALID_REQUEST:
		case ErrorCode.INVALID_RESPONSE_DATA:
		case ErrorCode.BT_RESPONSE_TIMEOUT:
			tmp = String.format(ctx.getResources().getString(
					R.string.error_1003_1004_1005_invalid_request_or_response), deviceBtName);
			break;
		// 1006: bluetooth connection fail
		// 1009: bluetooth connection fail (timeout)
		case ErrorCode.BT_CONNECT_FAIL:
		case ErrorCode.BT_CONNECT_TIMEOUT:
			tmp =  String.format(ctx.getResources().getString(
					R.string.error_1006_1009_bt_conn_fail_or_timeout), deviceBtName);
			break;
		// 2001: no network info
		case ErrorCode.NO_NETWORK_INFO:
			tmp = String.format(ctx.getResources().getString(
					R.string.error_2001_no_network_info), deviceBtName);
			break;
		// 2002: wifi encryption fail
		case ErrorCode.WIFI_ENCRYPTION_FAIL:
			// This is the only body that takes no format argument.
			tmp = ctx.getResources().getString(
					R.string.error_2002_wifi_encryption_fail);
			break;
		// 2003: connect wifi fail
		case ErrorCode.WIFI_CONNECT_TIMEOUT:
			Log.d(TAG, "getPrefered SSID :" + preferSSID + ".");
			if (preferSSID == null
					|| (preferSSID != null && preferSSID.equals(""))) {
				// fall back to a generic name when no SSID is known
				preferSSID = "Wi-Fi";
			}
			// devSSID is used only here, and it fills the text in place of the device name.
			tmp = String.format(ctx.getResources().getString(
					R.string.error_2003_wifi_conn_timeout), preferSSID);
			break;
		// 2004: server connect fail
		// 2005: server connect timeout
		case ErrorCode.VNC_CONNECT_FAIL:
		case ErrorCode.VNC_CONNECT_TIMEOUT:
			tmp = String.format(ctx.getResources().getString(
					R.string.error_2004_2005_network_conn_fail), deviceBtName);
			break;
		default:
			break;
		}

		getFailBody = tmp;

		Log.d(TAG, "get Fail Body : " + getFailBody);
		return getFailBody;
	}

}
