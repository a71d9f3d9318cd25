package com.galdador.android.smartcontrol.services;

import com.galdador.android.smartcontrol.services.IVncEventListener;

/** The companion services app's VNC client (com.galdador.android.smartcontrol.services/.VncClientService). */
interface IVncClientService {
    void setEventListener(IVncEventListener listener);
    void removeEventListener();
    int newClientInstance();
    void setConnectionInfo(int instance, String ip, int port, String password);
    void establishConnection(int instance);
    boolean isConnected(int instance);
    void stopConnection(int instance);
    void sendKey(int instance, int keysym, boolean down);
    void sendDeltaPointer(int instance, int x, int y, int buttonMask);
    void sendMultiPointer(int instance, int count, in int[] x, in int[] y, int meta);
    int getConnScreenWidth(int instance);
    int getConnScreenHeight(int instance);
}
