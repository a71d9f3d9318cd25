/*
 * Parses one scanned barcode string of the form "market link, one space, BTMAC:<mac>;Pin:<pin>"
 * into a store download link, a Bluetooth MAC and a pairing pin. All parsing runs in the
 * constructor, which stores the outcome in mParseRes. The getters then return the extracted parts,
 * or null for any part the parse did not reach.
 */
package com.galdador.android.smartcontrol.utils;

public class BarcodeScannerParser {

	private final String APP_DOWNLOAD_URL_PREFIX = "https://play.google.com/store/apps/";
	private final String MARKET_PREFIX = "market://";
	private final String BTMAC_PREFIX = "BTMAC:";
	private final String PAIR_PIN_PREFIX = "Pin:";

	private String mScanRes = null;
	private String mSmartControlDownloadLink = null;
	private String mPairPin = null;
	private String mRemoteBTMacAddress = null;
	public boolean mParseRes = false;

	// format: "market://... " + "BTMAC:<mac>;Pin:<pin>"
	public BarcodeScannerParser(String scanRes) {
		mScanRes = scanRes;
		mParseRes = startParse();
	}

	private boolean startParse() {
		boolean res = false;
		if (mScanRes.startsWith(MARKET_PREFIX)) {
			// step1. split "market://" and "BTMAC:..."
			String[] linkArray = mScanRes.split(" ");
			if (linkArray != null && linkArray.length == 2) {
				// step2. generate "https://play.google.com/store/apps/" url
				mSmartControlDownloadLink = APP_DOWNLOAD_URL_PREFIX
						+ (linkArray[0].substring(MARKET_PREFIX.length()));
				// step3. extract BT macaddress and pin
				res = extractDatas(linkArray[1]);
			}
		}
		return res;
	}

	// format: BTMAC:<mac>;Pin:<pin>
	private boolean extractDatas(String data) {
		int tmp = -1;
		boolean res = true;
		String[] btMacAndPinArray = data.split(";");
		if (btMacAndPinArray != null && btMacAndPinArray.length == 2) {
			String BTMacAddr = btMacAndPinArray[0];
			if (BTMacAddr.startsWith(BTMAC_PREFIX)) {
				tmp = BTMacAddr.indexOf(BTMAC_PREFIX);
				if (tmp != -1)
					mRemoteBTMacAddress = BTMacAddr.substring(tmp
							+ (BTMAC_PREFIX.length()), BTMacAddr.length());
				else
					res = false;
			}

			String pairPin = btMacAndPinArray[1];
			if (pairPin.startsWith(PAIR_PIN_PREFIX)) {
				tmp = pairPin.indexOf(PAIR_PIN_PREFIX);
				if (tmp != -1)
					mPairPin = pairPin.substring(tmp
							+ (PAIR_PIN_PREFIX.length()), pairPin.length());
				else
					res = false;
			}
		}
		return res && mRemoteBTMacAddress != null && mPairPin != null;
	}

	public String getSmartControlDownloadLink() {
		return mSmartControlDownloadLink;
	}

	public String getPairPin() {
		return mPairPin;
	}

	public String getRemoteBTMacAddress() {
		return mRemoteBTMacAddress;
	}

	/**
	 * Joins the three parts with '/'. Parts that were never set print as null.
	 */
	public String toString() {
		return mSmartControlDownloadLink + "/" + mRemoteBTMacAddress + "/"
				+ mPairPin;
	}
}
