package com.galdador.android.smartcontrol.bluetooth;

/** Events of the Bluetooth link that BluetoothManagerService holds. */
interface IBluetoothManagerListener {
    void onResponseMessage(String message);
    void onConnectStatusChange(int status);
    void onConnectLost();
    void onConnectFailed();
}
