package com.galdador.android.smartcontrol.services;

/** Session events from the companion services app's VNC client. */
interface IVncEventListener {
    void OnConnectionSuccess(int instance);
    void OnConnectionFailure(int instance);
    void OnConnectionTimeout(int instance);
    void OnDisconnecting(int instance);
    void OnDisconnected(int instance);
    void OnSocketError(int instance);
}
