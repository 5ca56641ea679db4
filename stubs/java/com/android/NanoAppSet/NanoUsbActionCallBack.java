// Stand-in for the dongle vendor SDK's NanoUsbActionCallBack interface (com.android.NanoAppSet), as NanoVoiceService calls it.
package com.android.NanoAppSet;

public interface NanoUsbActionCallBack {
    void onUsbAttaced();
    void onUsbDetaced();
    void onUsbPermission(boolean granted);
    void onUsbConnection(boolean connected);
}
