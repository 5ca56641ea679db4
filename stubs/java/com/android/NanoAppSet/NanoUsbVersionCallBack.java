// Stand-in for the dongle vendor SDK's NanoUsbVersionCallBack interface (com.android.NanoAppSet), as NanoVoiceService calls it.
package com.android.NanoAppSet;

public interface NanoUsbVersionCallBack {
    void onUsbVersion(int flag, int code, String info);
}
