// Stand-in for the dongle vendor SDK's NanoUsbOtaCallBack interface (com.android.NanoAppSet), as NanoVoiceService calls it.
package com.android.NanoAppSet;

public interface NanoUsbOtaCallBack {
    void onUsbOtaStateChange(int flag, int state);
    void onUsbOtaErrorInfo(int flag, int state, int code, String info);
    void onUsbOtaProgress(int flag, float percent);
}
