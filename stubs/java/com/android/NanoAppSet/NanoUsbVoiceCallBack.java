// Stand-in for the dongle vendor SDK's NanoUsbVoiceCallBack interface (com.android.NanoAppSet), as NanoVoiceService calls it.
package com.android.NanoAppSet;

public interface NanoUsbVoiceCallBack {
    void onVoiceData(byte[] data);
    void onVoiceStart();
    void onVoiceStop();
    void onVoiceErrot(int code, String info);
}
