package com.galdador.android.smartcontrol.bluetooth;

import com.galdador.android.smartcontrol.bluetooth.IBluetoothManagerListener;

/** The Bluetooth link to one PC, held by BluetoothManagerService. */
interface IBluetoothManagerService {
    void addListener(IBluetoothManagerListener listener);
    void removeListener(IBluetoothManagerListener listener);
    void setConnect(String address);
    void setConnectDevName(String name);
    void setRequirementInfo(String message);
    void setStop();
    int getConnectStatus();
    String getConnectedBluetoothDevAddress();
    String getConnectedBluetoothDevName();
}
