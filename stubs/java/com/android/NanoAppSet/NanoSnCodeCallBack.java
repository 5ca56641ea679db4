// Stand-in for the dongle vendor SDK's NanoSnCodeCallBack interface (com.android.NanoAppSet), as NanoVoiceService calls it.
package com.android.NanoAppSet;

public interface NanoSnCodeCallBack {
    void onUsbSnCode(int state, String snCode);
}
