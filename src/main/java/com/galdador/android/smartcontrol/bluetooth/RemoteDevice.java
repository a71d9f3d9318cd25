package com.galdador.android.smartcontrol.bluetooth;

/**
 * Plain holder for a paired remote device. No setter checks its argument, so nulls are stored as
 * given.
 */
public class RemoteDevice {
	private String mPairBluetoothName;
	private String mBluetoothAddress;
	private String mAuth;
	private String mVncPwd;
	private String mLanMacAddress;
	private String mWifiMacAddress;
	private boolean mConnectStatus = false;
	private boolean mScanStatus = false;
	/**
	 * Stays 0 unless it is set through the seven-argument constructor or setDeviceType.
	 */
	private int mDeviceType = 0;
	
	/**
	 * Leaves all strings null, both status flags false and the device type 0.
	 */
	public RemoteDevice() {
	}
	
	/**
	 * Same as the seven-argument constructor with device type 0. Connect and scan status start
	 * false.
	 */
	public RemoteDevice(String name, String bluetoothAddress, String auth,
			String vncPwd, String LanMacAddress, String WifiMacAddress) {
		mPairBluetoothName = name;
		mBluetoothAddress = bluetoothAddress;
		mAuth = auth;
		mVncPwd = vncPwd;
		mLanMacAddress = LanMacAddress;
		mWifiMacAddress = WifiMacAddress;
	}
	/**
	 * Constructor of RemoteDevice 
	 * 
	 * @param name Pair device name
	 * @param bluetoothAddress Bluetooth MAC address.
	 * @param auth authentication information
	 * @param vncPwd VNC server password
	 * @param LanMacAddress LAN MAC address.
	 * @param WifiMacAddress Wifi MAC address.
	 * @param DeviceType device Type.
	 */
	public RemoteDevice(String name, String bluetoothAddress, String auth,
			String vncPwd, String LanMacAddress, String WifiMacAddress,int DeviceType) {
		mPairBluetoothName = name;
		mBluetoothAddress = bluetoothAddress;
		mAuth = auth;
		mVncPwd = vncPwd;
		mLanMacAddress = LanMacAddress;
		mWifiMacAddress = WifiMacAddress;
		mDeviceType = DeviceType;
	}	
	
	/**
	 * Set device name 
	 * @param name device name 
	 */
	public void setPairDeviceName(String name) {
		mPairBluetoothName = name;
	}

	/**
	 * Set authentication information
	 * @param auth authentication information
	 */	
	public void setAuth(String auth) {
		mAuth = auth;
	}

	/**
	 * Set Bluetooth MAC address
	 * @param BluetoothAddress Bluetooth MAC address.
	 */	
	public void setBluetoothAddress(String BluetoothAddress) {
		mBluetoothAddress = BluetoothAddress;
	}

	/**
	 * Set VNC server password
	 * @param vncPwd VNC server password
	 */	
	public void setVncPassword(String vncPwd) {
		mVncPwd = vncPwd;
	}

	/**
	 * Set LAN MAC address
	 * @param lanMacAddress LAN MAC address.
	 */	
	public void setLANMac(String lanMacAddress) {
		mLanMacAddress = lanMacAddress;
	}
	/**
	 * Set WIFI MAC address
	 * @param wifiMacAddress WIFI MAC address.
	 */		
	public void setWifiMac(String wifiMacAddress) {
		mWifiMacAddress = wifiMacAddress;
	}
	
	/**
	 * Set connect status
	 * @param status connect status
	 */			
	public void setConnectStatus(boolean status){
		mConnectStatus = status;
	}
	
	/**
	 * Set scan status
	 * @param status scan status
	 */		
	public void setScanStatus(boolean status){
		mScanStatus = status;
	}
	
	/**
	 * Set device type
	 * @param deviceType the type of device to be operated.
	 */
	public void setDeviceType(int deviceType){
		mDeviceType = deviceType;
	}
	
	/**
	 * get pair device name 
	 * @return pair device name
	 */	
	public String getPairDeviceName() {
		return mPairBluetoothName;
	}

	/**
	 * get bluetooth MAC address
	 * @return bluetooth MAC address
	 */		
	public String getBluetoothAddress() {
		return mBluetoothAddress;
	}

	/**
	 * get authentication information
	 * @return authentication information
	 */		
	public String getAuth() {
		return mAuth;
	}

	/**
	 * get VNC server password
	 * @return the vncPwd VNC server password
	 */		
	public String getVncPwd() {
		return mVncPwd;
	}

	/**
	 * get LAN MAC address
	 * @return LAN MAC address
	 */	
	public String getLANMac() {
		return mLanMacAddress;
	}

	/**
	 * get WIFI MAC address
	 * @return WIFI MAC address
	 */	
	public String getWifiMac() {
		return mWifiMacAddress;
	}
	
	/**
	 * get connection status 
	 * @return whether the device is connected.  
	 */	
	public boolean getConnectStatus(){
		return mConnectStatus;
	}
	
	
	/**
	 * Reports the flag last passed to setScanStatus, or false for a new instance.
	 */
	public boolean getScanStatus(){
		return mScanStatus;
	}
	
	/**
	 * get device type  
	 * @return the type of device the operated.  
	 */	
	public int getDeviceType(){
		return mDeviceType;
	}
}
