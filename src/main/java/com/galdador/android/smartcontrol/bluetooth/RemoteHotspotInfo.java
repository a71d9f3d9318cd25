package com.galdador.android.smartcontrol.bluetooth;

/**
 * The class definition of the RemoteHotspotInfo.
 * 
 * <p>
 * The class provides the setting/getting of the RemoteHotspotInfo.
 * </p>
 */
public class RemoteHotspotInfo {

	/**
	 * Status values for mStatus. These are different numbers from the BluetoothParse hotspot
	 * Status codes such as 3200.
	 */
	public static final int REVO_STATUS_OFF = 0;
	public static final int REVO_STATUS_ON = 1;
	public static final int REVO_STATUS_NOT_SUPPORT = -1;

	private String mMacAddress;
	private String mName;
	/**
	 * The constructor always overwrites this default.
	 */
	private int mStatus = REVO_STATUS_OFF;

	/**
	 * Constructor of RemoteHotspotInfo.
	 * 
	 * @param name
	 *            device name of Hotspot
	 * @param macAddress
	 *            MAC address of Hotspot
	 * @param status
	 *            status of Hotspot
	 */
	public RemoteHotspotInfo(String name, String macAddress, int status) {
		mName = name;
		mMacAddress = macAddress;
		mStatus = status;
	}

	/**
	 * Set the value of the device name of Hotspot.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * Set the value of the MAC address of Hotspot.
	 * 
	 * @param macAddress
	 */
	public void setMacAddress(String macAddress) {
		mMacAddress = macAddress;
	}

	/**
	 * Set the value of the status of Hotspot.
	 * 
	 * @param status
	 */
	public void setStatus(int status) {
		// Any int is stored. It is not checked against the REVO_STATUS values.
		mStatus = status;
	}

	/**
	 * Get the value of the MAC address of Hotspot.
	 * 
	 * @return mMacAddress.
	 */	
	public String getMacAddress() {
		return mMacAddress;
	}

	/**
	 * Get the value of the name of Hotspot.
	 * 
	 * @return mName.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Get the value of the status of Hotspot.
	 * 
	 * @return mStatus.
	 */
	public int getStatus() {
		return mStatus;
	}
}
