/*
 * Talks to a USB dongle matched by vendor and product ID. It asks for permission through a
 * broadcast, claims the interface that has both an IN and an OUT endpoint, and sends fixed command
 * packets. A background read thread decodes each incoming 32-byte report, sets shared fields such
 * as version, battery, ack flags and connection state, and fires the registered callbacks.
 * Requests for SN, versions, GATT enable and upgrades run on short-lived threads and retry through
 * a Handler by message code. An upgrade thread sends each stage and polls the ack flags that the
 * read thread sets. init must run before any request, and onRelease last.
 */
package com.android.NanoAppSet.Service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.android.NanoAppSet.BleBinFile;
import com.android.NanoAppSet.Commands;
import com.android.NanoAppSet.HexUtil;
import com.android.NanoAppSet.Logger;
import com.android.NanoAppSet.NanoSnCodeCallBack;
import com.android.NanoAppSet.NanoUsbActionCallBack;
import com.android.NanoAppSet.NanoUsbOtaCallBack;
import com.android.NanoAppSet.NanoUsbVersionCallBack;
import com.android.NanoAppSet.NanoUsbVoiceCallBack;
import com.android.NanoAppSet.UpgradeBinFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class NanoVoiceService {
    /**
     * Bound to the Looper of the thread that calls init. Retries and replays are posted here as
     * message codes and dispatched in handleMessage.
     */
    private ServiceHandler handler;  // 消息处理

    /**
     * Set by init and cleared by onRelease. Every lazy UsbManager lookup goes through getContext,
     * so those lookups need init to have run first.
     */
    private Context context;

    private NanoSnCodeCallBack snCodeCallBack;       // 获SN 的CallBack接口
    private NanoUsbActionCallBack actionCallBack; //Usb动作Callback 例如:插拔，有无权限
    private NanoUsbVersionCallBack versionCallBack; // 获取版本的CallBack
    private NanoUsbOtaCallBack otaCallBack; // OTA的Callback 接口
    private NanoUsbVoiceCallBack voiceCallBack; //语音的DataCallBack
    private UsbReceiver usbReceiver;
    private UpgradeThread upgradeThread;
    private DefaultThread defaultThread;
    /**
     * Fetched in init, and fetched again wherever it is still null.
     */
    private UsbManager usbManager;
    /**
     * The device in use. findDongleDevice replaces it in several request paths, the permission and
     * attach broadcasts set it, and detach clears it.
     */
    private UsbDevice usbDevice;
    /**
     * Set only by findEndpoints, once an interface with both directions is found. checkUsbDevice
     * treats null here as code 3, after one more lookup.
     */
    private UsbInterface usbInterface;
    /**
     * Opened by openUsbDevice and shared by the read, request and upgrade threads. closeUsbDevice
     * nulls it together with the interface and both endpoints.
     */
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    /**
     * When true, the next findEndpoints call logs the full device description once and then resets
     * this flag.
     */
    private boolean logDeviceInfo = true;            //打印输出USBDevice 信息
    /**
     * Set by DefaultThread.run as soon as it starts and cleared when it exits. The request methods
     * start a read thread only while this is false.
     */
    private boolean defaultRunning = false;  //数据线程的状态
    private boolean dongleReady = false;     //设备状态
    /**
     * Counts failed SN attempts. At 3 the error is reported and retries stop until a permission
     * grant or an attach posts message 3 again. A value of 0 also makes requestSnCode ask for
     * permission.
     */
    private int snCodeFailCount = 0;           //SN 信息失败计数器
    /**
     * Holds the version flag (1 or 2) that failed for lack of a usable device. The flags are also
     * handler message codes, so the permission broadcast can post this value directly to replay
     * the request.
     */
    private int pendingMessage = 0;            //缓存的 还未成功执行的message

    private boolean remoteConnected;            //同遥控器连接状态
    private boolean upgrading;                        //升级线程是否运行
    private boolean voiceStarted = false;     //语音开关
    /**
     * Set from the 0xF9 report and cleared before each remote version request. UpgradeThread waits
     * for it to become non-null.
     */
    private String remoteVersion; //遥控器版本信息
    /**
     * Set from the 0xF7 report. 0 means no report has arrived yet, which makes a BLE upgrade
     * request version and battery first.
     */
    private int batteryLevel = 0; //遥控器电量

    /**
     * Scratch buffer for outgoing upgrade packets. Each send allocates a fresh array, so bytes not
     * copied into it stay zero.
     */
    private  byte[] imagePacket = new byte[32];//升级的包 向下发送的要求 以32字节发送，多余0补
                                                                        //或者以32字节截取
    private byte[] readBuffer = new byte[32]; //读取数据缓存

    private BleBinFile bleBinFile; //BLE升级的文件
    /**
     * Package size sent by the dongle in the 0x81 0x5C 0x80 report. sendBleBinPackage uses it both
     * for the package count and for the number of frames per package.
     */
    private int packageLength; //BLE 包长度

    private UpgradeBinFile bin150File; // 150 升级的文件
    /**
     * Set from a valid 0x24/0x01 reply. The upgrade thread waits for it, and canUpgrade checks the
     * file against it.
     */
    private String version150;               // 150 旧的版本

                        //此处代表 状态机
    private boolean upgradeAck = false;    // 150 升级确认
    /**
     * Only the read thread writes these 150 ack flags, and only when a reply has state 0 and a
     * valid checksum. upgrade150Device polls them, and each run clears them before its first send.
     */
    private boolean headerAck = false;       // 150 包头数据确认
    private boolean binEndAck = false;      // 150 数据发送完毕确认
    private boolean upEndAck = false;       // 150 升级结束确认
    private boolean flashAck = false;         // 150 Flash
    private boolean resetAck150 = false;   // 150 复位确认

    /**
     * Same scheme for the BLE path. The read thread sets these from 0x81 0x5C reports and
     * upgradeBleDevice polls them.
     */
    private boolean bleImageAck = false;    // BLE 升级确认 第一阶段
    private boolean bleBinEndAck = false;  // BLE bin数据发送结束 第二阶段
    private boolean bleHeaderAck = false; // BLE 包头确认 第三阶段
    private boolean bleEntryAck = false;    // BLE 进入 第四阶段
    private boolean bleResetAck = false;  // BLE 复位 第五阶段

    //设备信息  [0-1] 遥控器VID PID  [2-3] 遥控器版本  [4-5] 遥控器电量
    private byte[] deviceInfo = new byte[6];

    public static native int NanoAesDecode(byte[] in, int len, byte[] key);

    /**
     * Called once from init; its return value is not checked.
     */
    private native int NanoOpen();
    /**
     * The read thread feeds it 20-byte blocks (report bytes 1 to 20) while voice mode is on; the
     * return value is ignored.
     */
    public native int NanoDecode(byte[] in, int inLen);

    static {
        // Both libraries load when the class is initialized, so before any native method can run.
        // If either one is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("nanoApp");
        System.loadLibrary("nanoApp_jni");
    }

    //NanoNative 的voice callback
    public void OnDataReceived(byte[] data, int len) {
        // Passes the array to voiceCallBack as it arrives. len is only logged.
        Logger.debug("OnDataReceived " + len);
        if(voiceCallBack != null)
            voiceCallBack.onVoiceData(data);
    }

    /**
     * Action 0 maps to onVoiceStop and 1 to onVoiceStart. Any other value is ignored, and nothing
     * happens without a voice callback.
     */
    public void OnVoiceKeyAction(int action) {
        Logger.debug("OnVoiceKeyAction " + action);
        if(voiceCallBack == null)
            return ;
        switch (action) {
            case 0: //TempEnd
                voiceCallBack.onVoiceStop();
                break;
            case 1: //TempStart
                voiceCallBack.onVoiceStart();
                break;
        }
    }

    /**
     * Only logs the length; the result bytes are not passed to any callback.
     */
    public void OnVoiceResult(byte[] data, int len) {
        Logger.debug("OnVoiceResult " + len);
    }

    /**
     * Runs on the Looper of the thread that created it, which is the init caller. It keeps only a
     * weak reference to the context and drops messages once that context has been collected.
     */
    private class ServiceHandler extends Handler {
        private final WeakReference<Context> contextRef;
        public ServiceHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Context context = contextRef.get();
            if(context == null) {
                return;
            }

            // Codes 1 and 2 are the same values as the getDeviceVersion flags and pendingMessage.
            // Code 5 expects a Bundle with an int "flag" and a String "binPath". Codes not listed
            // do nothing.
            switch (msg.what){
                case 0://启动数据线程
                    startUsbDefThread(true);
                    break;
                case 1:
                    getDeviceVersion(versionCallBack,1);
                    break;
                case 2:
                    getDeviceVersion(versionCallBack,2);
                    break;
                case 3:
                    getSnCodeInfo(snCodeCallBack);
                    break;
                case 5: //开始升级
                    int flag = msg.getData().getInt("flag");
                    String binPath = msg.getData().getString("binPath");
                    startUpgrade(flag,binPath);
                    break;
                case 6:    //使能Gatt
                    enableGatt();
                    break;
            }
        }
    }

    /**
     * Owns the read loop. It opens the device once, then blocks on bulk reads and dispatches each
     * 32-byte report by its leading bytes.
     */
    class DefaultThread extends Thread {
        private boolean stopRequested = false;
        /**
         * When true, each report is also checked for voice start or stop commands, and otherwise
         * handed to NanoDecode.
         */
        private boolean voiceMode = false;

        public DefaultThread(boolean enableVoice) {
            this.voiceMode = enableVoice;
        }
        @Override
        public void run() {
            Logger.debug("DefaultThread is runing");
            // Set before the device check, so concurrent start requests see a running thread even
            // while the device is still opening.
            defaultRunning = true;
            boolean startRead = false;
            // Code 0 means device, permission, interface and both endpoints are all present. This
            // thread never requests permission.
            if (checkUsbDevice(usbDevice,false) == 0) { //check权限
                startRead = openUsbDevice(usbDevice);
                if (!startRead) Logger.debug("DefaultThread Open UsbDevice Faild");
            } else {
                // The second checkUsbDevice call only supplies the code for the log. With a null
                // device it also stores a fresh findDongleDevice result.
                Logger.debug("DefaultThread UsbDevice Expection:" + checkUsbDevice(usbDevice,false));
            }

            if (startRead) { //一直读取 Usb传输的数据
                Logger.debug("--- Start get USB Data ---");
                // stopRequested is checked only between transfers, and each read can block for up
                // to 60 s, so a stop takes effect only after the current read returns.
                while (!stopRequested) {
                    // Checked again on every pass, so a detach or a lost permission ends the loop.
                    // defaultRunning is cleared so that the next request starts a new thread.
                    if (checkUsbDevice(usbDevice,false) != 0) { //check权限
                        Logger.debug("DefaultThread Usb Device Expection ,So Stop");
                        defaultRunning = false;
                        return;
                    }
                    // Reallocated before each read so that a short transfer cannot leave bytes
                    // from the previous report. A failed or timed-out read is skipped and the loop
                    // reads again.
                    readBuffer = new byte[32];
                    if (!transferPacket(usbConnection, readEndpoint, readBuffer)) {
                        continue;
                    }

                    // Each connection command is compared as a prefix of the report, over that
                    // command's own length.
                    if (readBuffer[0] == (byte) 0x5D) {//遥控器连接状态
                        int disconnLen = Commands.REMOTE_DISCONNECTED.length;
                        byte[] disconnBuf = new byte[disconnLen];
                        System.arraycopy(readBuffer, 0, disconnBuf, 0, disconnLen);
                        if (Arrays.equals(disconnBuf, Commands.REMOTE_DISCONNECTED)) { //处理断开信息
                            Logger.debug("USB with Remote disconnected");
                            remoteConnected = false;
                            if (actionCallBack != null)
                                actionCallBack.onUsbConnection(false);
                        }
                        int connLen = Commands.REMOTE_CONNECTED.length;
                        byte[] connBuf = new byte[connLen];
                        System.arraycopy(readBuffer, 0, connBuf, 0, connLen);
                        if (Arrays.equals(connBuf, Commands.REMOTE_CONNECTED)) { //连接成功信息
                            Logger.debug("USB with Remote connected");
                            remoteConnected = true;
                            if (actionCallBack != null)
                                actionCallBack.onUsbConnection(true);
                        }
                    }

                    // Reports starting 0x81 0x5C carry a sub-command in byte 2 and, for most
                    // sub-commands, a 16-bit little-endian value in bytes 3 and 4.
                    if (readBuffer[0] == (byte) 0x81 && readBuffer[1] == (byte) 0x5C) {
                        switch (readBuffer[2]) {
                            case (byte) 0x80: //BLE发来的包长度
                                // The mask keeps only the high byte after the sign-extended shift.
                                // For example, bytes 3 = 0x84 and 4 = 0x00 give a length of 132.
                                int result = ((readBuffer[4] << 8) & 0xFF00) + (readBuffer[3] & 0xFF);
                                packageLength = result;
                                Logger.debug("Recive Package Length:" + result);
                                break;
                            case (byte) 0xF0: //BLE发来的包序列号
                                // The dongle reports the package it has taken, and the next one
                                // (seqId + 1) is sent straight from this thread. So these reports
                                // pace the BLE bin transfer, not the upgrade thread.
                                int seqId = ((readBuffer[4] << 8) & 0xFF00) + (readBuffer[3] & 0xFF);
                                Logger.debug("Recive Bin Package Info:" + seqId);
                                sendBleBinPackage(bleBinFile,seqId + 1);
                                break;
                            case (byte) 0xF7: //电池的状态
                                // Example: bytes 3 = 0x10 and 4 = 0x0A give 0x0A10 = 2576. The raw
                                // two bytes are also kept in deviceInfo[4..5] for the upgrade
                                // battery check.
                                int level = ((readBuffer[4] << 8) & 0xFF00) + (readBuffer[3] & 0xFF);
                                String info = String.format("%d", level);
                                Logger.debug("Remote battery:" + info);
                                batteryLevel = level;
                                System.arraycopy(readBuffer, 3, deviceInfo, 4, 2); //[4-5]电池的内容
                                if (versionCallBack != null)
                                    versionCallBack.onUsbVersion(1, 14, "" + level);
                                break;
                            case (byte) 0xF8://BLE image/包头 ACK
                                // The first 0xF8 after a reset of bleImageAck counts as the image
                                // ack. Later ones count as the header ack only when byte 3 equals
                                // 3. upgradeBleDevice clears bleImageAck at the start of each run
                                // so that this order holds.
                                if (bleImageAck) { //已收到image ack
                                    if (readBuffer[3] == 3) {
                                        bleHeaderAck = true;
                                        Logger.debug("Recive Bin Header Info");
                                    }
                                } else { //没有收到image ack
                                    bleImageAck = true;
                                    Logger.debug("Recive Bin Image Info");
                                }
                                break;
                            case (byte) 0xF9://VID PID 以及版本
                                // VID/PID prints bytes 3 and 4 in report order, while the version
                                // swaps bytes 6 and 5. For example, bytes 5 = 0x02 and 6 = 0x01
                                // give the version string "0102".
                                String vidPid = String.format("%02x%02x", readBuffer[3], readBuffer[4]);
                                String version = String.format("%02x%02x", readBuffer[6], readBuffer[5]);
                                Logger.debug("Remote VID PID:" + vidPid);
                                Logger.debug("Remote version:" + version);
                                // deviceInfo[0..3] keeps the raw VID, PID and version bytes, which
                                // the BLE upgrade compares with the bin file.
                                System.arraycopy(readBuffer, 3, deviceInfo, 0, 4); //[0-3]VID PID以及版本的内容
                                remoteVersion = version;
                                if (versionCallBack != null) {
                                    // Reported with flag 1 and info codes 11 for version, 12 for
                                    // VID/PID and 13; the battery report above uses code 14.
                                    versionCallBack.onUsbVersion(1, 11, version);
                                    versionCallBack.onUsbVersion(1, 12, vidPid);
                                    versionCallBack.onUsbVersion(1, 13, "false");
                                }
                                break;
                            case (byte) 0xFA:  //BLE升级 进入ACK
                                bleEntryAck = true;
                                Logger.debug("Recive Bin Entry Info");
                                break;
                            case (byte) 0xFB: //BLE升级 复位ACK
                                bleResetAck = true;
                                Logger.debug("Recive Bin Reset Info");
                                break;
                        }
                    }

                    if (readBuffer[0] == (byte) 0x84) { //Sn code
                        // The SN is the converted report string with its first three characters
                        // removed.
                        String snCode = HexUtil.bytesToString(readBuffer).substring(3);
                        Logger.debug("Recive SN Code:" + snCode);
                        if (snCodeCallBack != null)
                            snCodeCallBack.onUsbSnCode(0, snCode);
                    }

                    // A 150 reply is accepted only when state byte 2 is 0 and byte 31 equals the
                    // byte sum of bytes 0 to 30. A failure is reported with code 21 (state) or 22
                    // (checksum), with the stage code as the second argument.
                    if (readBuffer[0] == 0x24) { //发送过来的是过程校验 升级150
                        switch (readBuffer[1]) { // CMD
                            case 0x01: //获取150版本号
                                if (readBuffer[2] != 0) {
                                    Logger.debug("Recive 150Version State Error");
                                    if(versionCallBack != null)
                                        versionCallBack.onUsbVersion(2, 21, "150 Version State Error");
                                } else if (!verifyChecksum(readBuffer, 0, 31, readBuffer[31])) {
                                    Logger.debug("Recive 150 Version check ERROR");
                                    if(versionCallBack != null)
                                        versionCallBack.onUsbVersion(2, 22, "150U Vsersion check ERROR");
                                } else {
                                    byte[] versionBytes = new byte[9];
                                    // The version is the nine bytes from offset 3, turned into
                                    // text by HexUtil.bytesToString.
                                    System.arraycopy(readBuffer, 3, versionBytes, 0, 9);
                                    String version = HexUtil.bytesToString(versionBytes);
                                    Logger.debug("Recive 150 Version:" + version);
                                    version150 = version;
                                    if(versionCallBack != null)
                                        versionCallBack.onUsbVersion(2, 11, version);
                                }
                                break;
                            case 0x02: //进入升级模式
                                if (readBuffer[2] != 0) {
                                    Logger.debug("Recive 150 UpMode/Image State Error:" + readBuffer[2]);
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,12,21,"150UpMode/Image State Error:" + readBuffer[2]);
                                } else if (!verifyChecksum(readBuffer, 0, 31, readBuffer[31])) {
                                    Logger.debug("Recive 150 UpMode/Image CheckSum Error");
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,12,22,"150UpMode/Image CheckSum Error");
                                } else {
                                    Logger.debug("Recive 150 UpMode/Image Success");
                                    upgradeAck = true;
                                }
                                break;
                            case 0x03: //发送包头
                                if (readBuffer[2] != 0) {
                                    Logger.debug("Recive 150 Header State Error");
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,13,21,"150Header State ERROR:" + readBuffer[2]);
                                } else if (!verifyChecksum(readBuffer, 0, 31, readBuffer[31])) {
                                    Logger.debug("Recive 150 Header check ERROR");
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,13,22,"150Header check ERROR");
                                } else {
                                    Logger.debug("Recive 150 Header Success");
                                    headerAck = true;
                                }
                                break;
                            case 0x04: //发送升级数据
                                if (readBuffer[2] != 0) {
                                    Logger.debug("Recive 150 BinData State Error");
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,14,21,"150BinData State ERROR");
                                } else if (!verifyChecksum(readBuffer, 0, 31, readBuffer[31])) {
                                    Logger.debug("Recive 150 BinData check ERROR");
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,14,22,"150BinData check ERROR");
                                } else {
                                    // Bytes 3 to 6 form a little-endian 32-bit value. The next
                                    // package index is value / 16 + 1: a value of 48 gives package
                                    // 4, which send150BinPackage reads from file offset 64.
                                    int seqId = ((readBuffer[6] << 24) & 0xFF000000) +
                                            ((readBuffer[5] << 16) & 0xFF0000) +
                                            ((readBuffer[4] << 8) & 0xFF00) +
                                            (readBuffer[3] & 0xFF);
                                    send150BinPackage(bin150File, seqId / 16 + 1);
                                }
                                break;
                            case 0x05: //发送升级结束
                                if (readBuffer[2] != 0) {
                                    Logger.debug("Recive 150UpEnd State Error");
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,15,21,"150UpEnd State ERROR");
                                } else if (!verifyChecksum(readBuffer, 0, 31, readBuffer[31])) {
                                    Logger.debug("Recive 150UpEnd check ERROR");
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,15,22,"150UpEnd check ERROR");
                                } else {
                                    Logger.debug("Recive 150UpEnd Success");
                                    upEndAck = true;
                                }
                                break;
                            case 0x06: //发送复位
                                if (readBuffer[2] != 0) {
                                    Logger.debug("Recive 150Resetd State Error");
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,17,21,"150Reset State ERROR");
                                } else if (!verifyChecksum(readBuffer, 0, 31, readBuffer[31])) {
                                    Logger.debug("Recive 150Reset check ERROR");
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,17,22,"150Reset check ERROR");
                                } else {
                                    Logger.debug("Recive 150Reset Success");
                                    resetAck150 = true;
                                }
                                break;
                            case 0x07: //发送upFlash
                                if (readBuffer[2] != 0) {
                                    Logger.debug("Recive 150Flash State Error");
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,16,21,"150Flash State Error");
                                } else if (!verifyChecksum(readBuffer, 0, 31, readBuffer[31])) {
                                    Logger.debug("Recive 150Flash check ERROR");
                                    if(otaCallBack != null)
                                        otaCallBack.onUsbOtaErrorInfo(2,16,22,"150Flash check ERROR");
                                } else {
                                    Logger.debug("Recive 150Flash Success");
                                    flashAck = true;
                                }
                                break;
                        }
                    }

                    // Runs for every report that reached this point, including ones already
                    // handled above, because none of the earlier branches skip the rest of the
                    // loop. The start/stop command is compared against the leading bytes of the
                    // same range that NanoDecode receives.
                    if (voiceMode) { //设置标识后 处理语音数据
                        int voiceCmdLength = Commands.VOICE_START.length;
                        byte[] cmdBuf = new byte[voiceCmdLength];
                        byte[] keyBuf = new byte[20];
                        System.arraycopy(readBuffer, 1, cmdBuf, 0, voiceCmdLength);
                        System.arraycopy(readBuffer, 1, keyBuf, 0, 20);

                        // A repeated start while voiceStarted is true is neither acked nor
                        // decoded.
                        if (Arrays.equals(cmdBuf, Commands.VOICE_START)) {
                            if (!voiceStarted) {
                                NanoDecode(keyBuf, keyBuf.length);
                                transferPacket(usbConnection, writeEndpoint, Commands.VOICE_START_ACK);
                                voiceStarted = true;
                                Logger.debug("Get Voice Start");
                            }
                            continue;
                        }
                        // A stop is decoded even when no start was seen. The ack and the flag
                        // change happen only after a start.
                        if (Arrays.equals(cmdBuf, Commands.VOICE_STOP)) {
                            NanoDecode(keyBuf, keyBuf.length);
                            if (voiceStarted) {
                                transferPacket(usbConnection, writeEndpoint, Commands.VOICE_STOP_ACK);
                                voiceStarted = false;
                                Logger.debug("Get Voice Stop");
                            }
                            continue;
                        }
                        // Decoded with the platform default charset. The GATT confirmation text is
                        // only logged and never reaches NanoDecode.
                        String response = new String(keyBuf);
                        if (response.startsWith("enable gatt voice ok") ) { //这条消息代表使能Gatt Voice成功
                            Logger.debug("The Device enable gatt voice ok");
                            continue;
                        }
                        NanoDecode(keyBuf, keyBuf.length);
                    }
                }
                Logger.debug("DefaultThread isStop");
                defaultRunning = false;
            } else {
                defaultRunning = false;
            }
        }

        /**
         * Sets the stop flag, clears the defaultThread field, blocks the caller for about 1 s,
         * then interrupts. The read loop only checks stopRequested, so the interrupt alone does
         * not end it.
         */
        private  void cancel() {
            stopRequested = true;
            Logger.debug("DefaultThread Stop");
            Thread thread = defaultThread;
            defaultThread = null;
            if (thread != null) {
                try {
                    Thread.sleep(1000);
                    thread.interrupt();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the bin file for flag 1 (BLE) or flag 2 (150), makes sure the needed version data is
     * present, then runs the matching upgrade on this thread.
     */
    class UpgradeThread extends Thread {
        private String binPath;
        private int flag;

        public UpgradeThread(int flag, String bin) {
            this.binPath = bin;
            this.flag = flag;
        }
        //OTA升级
        @Override
        public void run() {
            if (flag == 1) { //加载BLE文件
                bleBinFile = new BleBinFile(getContext(), binPath, 0);
                // Missing data triggers a fresh request, then a poll every 100 ms for up to 10 s.
                // The upgrade goes on even if the data never arrives, and its checks then use
                // whatever deviceInfo holds.
                if (remoteVersion == null || batteryLevel == 0) {
                    getDeviceVersion(versionCallBack, 1);
                    for (int i = 0; i < 100; i++) { //10秒超时
                        // An interrupt from cancel ends the thread here without any callback.
                        if (!NanoVoiceService.this.sleep(100)) return;
                        if (remoteVersion != null && batteryLevel != 0) break;
                    }
                }
            } else if (flag == 2) {//加载150文件
                bin150File = new UpgradeBinFile(getContext(), binPath, 2);
                // canUpgrade later receives version150, which may still be null after the 10 s
                // wait.
                if (version150 == null) {
                    getDeviceVersion(versionCallBack, 2);
                    for (int i = 0; i < 100; i++) {  //  10秒超时
                        if (!NanoVoiceService.this.sleep(100)) return;
                        if (version150 != null) break;
                    }
                }
            }

            // Checked without a permission request, since startUpgrade already asked for one
            // before starting this thread.
            if (checkUsbDevice(usbDevice,false) == 0) {
                openUsbDevice(usbDevice);
                upgrading = true;
                if (flag == 1) { //BLE升级
                    if (bleBinFile != null) {
                        upgradeBleDevice(bleBinFile);
                    } else {
                        if(otaCallBack != null)
                            otaCallBack.onUsbOtaErrorInfo(flag,11,6,"OTA File is null");
                    }
                } else if (flag == 2) { //150升级
                    if (bin150File != null) {
                        upgrade150Device(bin150File);
                    } else {
                        if(otaCallBack != null)
                            otaCallBack.onUsbOtaErrorInfo(flag,11,6,"OTA File is null");
                    }
                }
                upgrading = false;
                Logger.debug("UpgradeThread End");
            } else {
                Logger.debug("UpgradeThread Device Expection:" + checkUsbDevice(usbDevice,false));
                if(otaCallBack != null)
                    otaCallBack.onUsbOtaErrorInfo(flag,11, checkUsbDevice(usbDevice,false),"OTA USB Expection");
            }
        }

        /**
         * Same pattern as DefaultThread.cancel(): the field is cleared and the caller blocks about
         * 1 s before the interrupt. The interrupt ends the upgrade at its next wait, with no result
         * reported.
         */
        private void cancel() {
            upgrading = false;
            Logger.debug("UpgradeThread Stop");
            Thread thread = upgradeThread;
            upgradeThread = null;
            if (thread != null) {
                try {
                    Thread.sleep(1000);
                    thread.interrupt();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    /**
     * 接收USB广播的变化
     */
    class UsbReceiver extends BroadcastReceiver {
        /**
         * Handles the permission reply, attach and detach. Each branch acts only on a non-null
         * device that isSupportedDevice accepts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(" USB Receive Action:" + action);
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if ("com.nanosic.USB_PERMISSION".equals(action)) {
                if(device != null && isSupportedDevice(device)){
                    // This branch answers the requestPermission call made in checkPermission. A
                    // grant adopts this device, looks up its endpoints and replays work that
                    // failed for lack of permission.
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        Logger.debug(" USB device 有权限:" + device.getDeviceName());
                        if(actionCallBack != null)
                            actionCallBack.onUsbPermission(true);
                        usbDevice = device; // update mUsbDevice
                        logDeviceInfo = true;
                        findEndpoints(device);
                        // Message 3 runs getSnCodeInfo again only if the SN retries had run out
                        // (count 3). A pending version request (1 or 2) is posted the same way,
                        // 500 ms later.
                        if (snCodeFailCount == 3 && handler != null){
                            handler.sendEmptyMessageDelayed(3,500);
                        }
                        //获取Pending的数据
                        if(pendingMessage != 0 && handler != null)
                            handler.sendEmptyMessageDelayed(pendingMessage,500);
                    } else {
                        if(actionCallBack != null)
                            actionCallBack.onUsbPermission(false);
                        Logger.debug(" USB device 无权限:" + device.getDeviceName());
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Logger.debug(" USB device attached");
                if(device != null && isSupportedDevice(device)) {
                    // An attach marks the dongle ready. Permission is checked here but not
                    // requested, so without it nothing more happens until a request method asks
                    // for it.
                    dongleReady = true;
                    if (dongleReady) { //到这里 有感应usb的动作
                        if (actionCallBack != null)
                            actionCallBack.onUsbAttaced();
                        //在到这里 可以校验权限
                        if (checkPermission(device,false)) {
                            if (actionCallBack != null)
                                actionCallBack.onUsbPermission(true);
                            usbDevice = device; // update mUsbDevice
                            logDeviceInfo = true;
                            findEndpoints(device);
                            if (snCodeFailCount == 3 && handler != null)
                                handler.sendEmptyMessageDelayed(3, 500);
                        }
                    } else {
                        Logger.debug(" USB device is invalid");
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {//usb设备移除 进行异常处理
                Logger.debug(" USB device detached");
                // Detach clears the device and closes the connection before stopping the read
                // thread. That stop blocks this broadcast for about 1 s, and the read loop then
                // fails its device check.
                if(device != null && isSupportedDevice(device)){
                    if(actionCallBack != null)
                        actionCallBack.onUsbDetaced();
                    usbDevice = null;
                    dongleReady = false;
                    closeUsbDevice();
                    stopDefaultThread();
                }
            }
        }
    }

    /**
     * 获取SN以及版本信息
     */
    public void getSnCodeInfo(NanoSnCodeCallBack callBack) {
        // Uses the USB product name as the SN when it starts with "R". Otherwise it asks the
        // dongle, whose answer arrives later on the read thread as a 0x84 report.
        Logger.debug("--- Start GetSnCodeInfo: " + snCodeFailCount + " ---");
        if (!dongleReady) {
            Logger.debug("GetDeviceSnCode Dongle Check Faild");
            return;
        }
        if(callBack == null) {
            Logger.debug("GetSnCodeInfo the CallBack is null");
            return;
        }

        snCodeCallBack = callBack;

        // With no device yet, this waits 1 s on the caller's thread and then searches once more.
        if (usbDevice == null) {
            sleep(1000);
            usbDevice = findDongleDevice();
        }

        if (usbDevice != null) {//可用硬件
            boolean found = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String sn = usbDevice.getProductName();
                Logger.debug("GetSnCodeInfo:" + sn);
                if (sn != null && sn.startsWith("R")) {
                    snCodeCallBack.onUsbSnCode(0, sn);
                    snCodeFailCount = 0;
                    found = true;
                }
            }
            if (!found)
                requestSnCode(); // 通过下发命令获取SN
        } else {
            // Retries through message 3 every second. On the third failure the error goes to the
            // callback with the checkUsbDevice code. The counter stays at 3 until an SN is found
            // or a send succeeds.
            snCodeFailCount++;
            Logger.debug("Get SnCode 1 Device is Expection:" + checkUsbDevice(usbDevice,false));
            if (snCodeFailCount < 3) {
                if (handler != null)
                    handler.sendEmptyMessageDelayed(3,1000);
            }else {
                if(snCodeCallBack != null)
                    snCodeCallBack.onUsbSnCode(checkUsbDevice(usbDevice,false),"GetSnCode1 Device is Expection");
            }
        }
    }

    /**
     * 下发命令获取SN
     */
    private void requestSnCode() {
        // The 0x84 reply is only seen while the read thread runs, so the thread is started and
        // given 1 s before the command goes out.
        if (!defaultRunning) { //启动数据线程
            startUsbDefThread(true);//尝试发送消息前必须先开启 usb连接
            sleep(1000);
        }

        new Thread() {
            @Override
            public void run() {
                usbDevice = findDongleDevice();
                //首次获取时请求usb权限
                if (checkUsbDevice(usbDevice,snCodeFailCount == 0) == 0) {
                    openUsbDevice(usbDevice);
                    Logger.debug("Send SN Code Info:" + HexUtil.toHexString(Commands.GET_SN_CODE, Commands.GET_SN_CODE.length));
                    // A failed send retries after 500 ms without raising the fail counter.
                    if (!transferPacket(usbConnection, writeEndpoint, Commands.GET_SN_CODE)) {
                        Logger.debug("Send SN Code Faild");
                        if (handler != null)
                            handler.sendEmptyMessageDelayed(3, 500);
                    } else {
                        snCodeFailCount = 0;
                    }
                } else {
                    // Same retry rule as in getSnCodeInfo: retries every second through message 3,
                    // then one error callback at 3.
                    snCodeFailCount++;
                    Logger.debug("Get SnCode2 Device is Expection:" + checkUsbDevice(usbDevice,false));
                    if (snCodeFailCount < 3) {
                        if (handler != null)
                            handler.sendEmptyMessageDelayed(3,1000);
                    } else {
                        if (snCodeCallBack!= null)
                            snCodeCallBack.onUsbSnCode(checkUsbDevice(usbDevice,false), "GetSnCode2 Device is Expection");
                    }
                }
            }
        }.start();
    }


    /**
     * Order matters here. context must be set before any getContext lookup, the handler binds to
     * this thread's Looper, and dongleReady is forced true so requests work before any attach
     * broadcast.
     */
    public void init(Context context) {
        Logger.debug("---Android API:" + Build.VERSION.SDK_INT + " ---");
        Logger.debug("---NanoVoiceService onCreate:1.3.7 ---");
        this.context = context;
        handler = new ServiceHandler(context);
        NanoOpen();
        registerReceiver(context);
        usbManager = (UsbManager) this.getContext().getSystemService(Context.USB_SERVICE);//获取usb服务
        dongleReady = true;
    }

    /**
     * Closes the connection, unregisters the receiver and stops both threads; each stop sleeps
     * about 1 s on the caller's thread. Then it drops queued retries and releases the context.
     */
    public void onRelease() {
        Logger.debug("---NanoUsbService onRelease---");
        closeUsbDevice();
        unregisterReceiver(getContext());
        stopDefaultThread();
        stopUpgrade();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        this.context = null;
    }

    public void setUsbActionCallBack(NanoUsbActionCallBack callBack){
        this.actionCallBack = callBack;
    }

    public void setUsbOtaCallBack(NanoUsbOtaCallBack callBack){
        this.otaCallBack = callBack;
    }

    public void setUsbVoiceCallBack(NanoUsbVoiceCallBack callBack){
        this.voiceCallBack = callBack;
    }

    /**
     * 获取版本信息
     */
    public void getDeviceVersion(NanoUsbVersionCallBack callBack,final int flag){
        // Flag 1 asks the remote for its version and then its battery; flag 2 asks the 150 for its
        // version. Replies come back on the read thread, which calls versionCallBack. The callback
        // is stored even when the dongle is not ready.
        Logger.debug("--- Start GetDeviceVersion:" + flag);
        versionCallBack = callBack;

        if (!dongleReady) {
            Logger.debug("GetDeviceVersion Dongle Check Faild");
            return;
        }

        // Starts the read thread and waits 1 s on the caller's thread, because replies are only
        // seen while it reads.
        if (!defaultRunning) {
            startUsbDefThread(true);
            sleep(1000);
        }

        //跟着startUsbDefThread 一起执行
        new Thread() {
            @Override
            public void run() {
                usbDevice = findDongleDevice();
                // Cleared first so that the permission broadcast does not replay an attempt that
                // is now going ahead.
                pendingMessage = 0;//清除pending message信息
                if (checkUsbDevice(usbDevice,true) == 0) {
                    switch (flag){
                        case 1:
                            // Cleared so that UpgradeThread can tell a fresh 0xF9 reply from old
                            // data.
                            remoteVersion = null; //重置版本信息
                            Logger.debug("Send Remote Version:" + HexUtil.toHexString(Commands.GET_REMOTE_VERSION, Commands.GET_REMOTE_VERSION.length));
                            // A failed send posts the same flag as a handler message after 500 ms.
                            // The battery request below is still sent, but only once.
                            if (!transferPacket(usbConnection, writeEndpoint, Commands.GET_REMOTE_VERSION)) {
                                Logger.debug("Send Remote Version Faild");
                                if (handler != null)
                                    handler.sendEmptyMessageDelayed(flag,500);
                            }
                            // Waits 500 ms between the two commands. The battery request is not
                            // retried if it fails.
                            NanoVoiceService.this.sleep(500);
                            //发送电池请求
                            Logger.debug("Send Remote Battery:" + HexUtil.toHexString(Commands.GET_REMOTE_BATTERY, Commands.GET_REMOTE_BATTERY.length));
                            if (!transferPacket(usbConnection, writeEndpoint, Commands.GET_REMOTE_BATTERY)) {
                                Logger.debug("Send Remote Battery Faild");
                            }
                            break;
                        case 2:
                            version150 = null;
                            Logger.debug("Send 150 Version:"+HexUtil.toHexString(Commands.GET_150_VERSION, Commands.GET_150_VERSION.length));
                            if (!transferPacket(usbConnection, writeEndpoint, Commands.GET_150_VERSION)) {
                                Logger.debug("Send 150 Version Faild");
                                if (handler != null)
                                    handler.sendEmptyMessageDelayed(flag,500);
                            }
                            break;
                    }
                } else {
                    // Remembered so the permission broadcast can replay it. checkUsbDevice(…,
                    // true) above has already requested permission.
                    pendingMessage = flag;
                    Logger.debug("Get Version Device is Expection:" + checkUsbDevice(usbDevice, false));
                    if (versionCallBack != null)
                        versionCallBack.onUsbVersion(flag, checkUsbDevice(usbDevice, false), "UsbDevice is Expection:" + checkUsbDevice(usbDevice, false));
                }
            }
        }.start();
    }

    /**
     * 获取支持的Dongle设备列表
     */
    public List<UsbDevice> getDongleDevice(){
        // Returns a new list of all attached supported devices, which is empty when none match.
        if (usbManager == null) {
            usbManager = (UsbManager) this.getContext().getSystemService(Context.USB_SERVICE);//获取usb服务
        }
        HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceHashMap.values().iterator();

        List<UsbDevice> deviceList = new ArrayList<>();
        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            if (isSupportedDevice(usbDevice)) {
                deviceList.add(usbDevice);
            }
        }
        return deviceList;
    }

    /**
     *开始升级
     *
     * @param flag   1：BLE升级，2：150升级
     * @param binPath bin文件
     */
    public void startUpgrade(int flag,String binPath){
        // Needs a non-null binPath and a usable device, and asks for permission if it is missing.
        // A running upgrade is cancelled first, which blocks the caller for about 1 s.
        Logger.debug("--- Device is startUpgrade："+flag);
        if (!dongleReady) {
            Logger.debug("StartUpgrade Dongle Check Faild");
            return;
        }

        // The read thread must be running, because it is the one that sets the ack flags the
        // upgrade waits on.
        if (!defaultRunning) {
            startUsbDefThread(true);
            sleep(1000);
        }

        if (binPath == null){
            if(otaCallBack != null)
                otaCallBack.onUsbOtaErrorInfo(flag,11,6,"OTA Binpath is null");
        }else if(checkUsbDevice(usbDevice,true) == 0){
            if (upgradeThread != null) upgradeThread.cancel();
            upgradeThread = new UpgradeThread(flag, binPath);
            upgradeThread.start();
        }else{
            Logger.debug("OTA USB Deivce Expection:" + checkUsbDevice(usbDevice,false));
            if(otaCallBack != null)
                otaCallBack.onUsbOtaErrorInfo(flag,11,checkUsbDevice(usbDevice,false),"OTA USB Deivce Expection");
        }
    }

    /**
     *停止ota
     */
    private void stopUpgrade() {
        // Cancels only if an upgrade thread is stored; the cancel blocks the caller for about 1 s.
        Logger.debug("--- Device is stopUpgrade ---");
        if (upgradeThread != null)
            upgradeThread.cancel();
    }

    /**
     * 启动数据线程
     */
    public void startUsbDefThread(boolean isVoice) {
        // Starts a thread only when defaultRunning is false, cancelling any DefaultThread still
        // referenced first. Device errors go to voiceCallBack.onVoiceErrot with the checkUsbDevice
        // code.
        Logger.debug("--- Start Default Thread ---");
        if (!defaultRunning) {
            usbDevice = findDongleDevice();
            if (checkUsbDevice(usbDevice,true) == 0) {
                if (defaultThread != null) defaultThread.cancel();
                defaultThread = new DefaultThread(isVoice);
                defaultThread.start();
            } else {
                Logger.debug("StartDefThread Error: UsbDevice is"  + checkUsbDevice(usbDevice,false));
                if (voiceCallBack != null)
                    voiceCallBack.onVoiceErrot(checkUsbDevice(usbDevice,false), "USB Device is Expection");
            }
        } else {
            Logger.debug("Def GetInfoThread is Run");
        }
    }

    /**
     * 强制停止
     */
    private void stopDefaultThread() {
        // defaultRunning is cleared at once, before the old thread has actually left its read
        // loop.
        if (defaultThread != null) {
            defaultThread.cancel();
            defaultRunning = false;
        }
    }

    /**
     * Find the first supported USB Device
     * @return Device
     */
    private UsbDevice findDongleDevice() {
        // Returns the first supported device in getDeviceList iteration order, which a HashMap
        // does not fix, or null if none matches.
        if (usbManager == null) {
            usbManager = (UsbManager) this.getContext().getSystemService(Context.USB_SERVICE);//获取usb服务
        }

        HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceHashMap.values().iterator();
        Logger.debug("mUsbDevice Size: " + deviceHashMap.size());
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            if (isSupportedDevice(device)) {
                return device;
            }
        }
        return null;
    }

    /**
     * 使能Gatt
     */
    private void enableGatt() {
        // Sends the enable command from a new thread. A failed send posts message 6 again after
        // 500 ms, while an unusable device drops the request without a callback. The dongle's text
        // reply is recognized by the read loop only in voice mode.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (checkUsbDevice(usbDevice,false) == 0) {
                    Logger.debug("Send enable gatt:" + HexUtil.toHexString(Commands.ENABLE_GATT, Commands.ENABLE_GATT.length));
                    if (!transferPacket(usbConnection, writeEndpoint, Commands.ENABLE_GATT)) {
                        Logger.debug("Send enable gatt Faild");
                        if (handler != null)
                            handler.sendEmptyMessageDelayed(6, 500);
                    }
                }
            }
        }).start();
    }

    /**
     * 获取Context
     */
    public Context getContext() {
        return context;
    }


    /**
     * Opens a new connection and claims usbInterface with force set, so the system detaches a
     * kernel driver if one holds it. findEndpoints must have set usbInterface first. Returns false
     * if either step fails.
     */
    private boolean openUsbDevice(UsbDevice usbDevice) {
        if (usbManager == null) {
            usbManager = (UsbManager) this.getContext().getSystemService(Context.USB_SERVICE);//获取usb服务
        }

        usbConnection = usbManager.openDevice(usbDevice);
        boolean ok = false;
        if (usbConnection != null) {
            ok = usbConnection.claimInterface(usbInterface, true);
            Logger.debug("--- Open UsbDevice:" + ok);
        } else {
            Logger.debug("Open UsbDevice Faild: the mUsbConnection is null ");
        }

        return ok;
    }

    /**
     * Returns without doing anything when there is no connection or no interface.
     */
    private void closeUsbDevice() {
        Logger.debug("---- Close UsbDevice -----");
        if (usbConnection == null || usbInterface == null) {
            return;
        }

        usbConnection.releaseInterface(usbInterface);
        if (usbConnection != null) {
            usbConnection.close();
        }
        // Nulling the interface and endpoints makes the next checkUsbDevice call run findEndpoints
        // again.
        usbConnection = null;
        usbInterface = null;
        readEndpoint = null;
        writeEndpoint = null;
        // Only the 150 ack fields are cleared here. The BLE ack fields are cleared when an upgrade
        // starts.
        upgradeAck = false;
        headerAck = false;
        binEndAck = false;
        upEndAck = false;
        flashAck = false;
        resetAck150 = false;
    }

    /**反注册
     * @param context 注册此广播的注册器
     */
    private void unregisterReceiver(Context context) {
        // Only unregisters when a receiver was registered and a context is given.
        Logger.debug("--- NanoVoiceServiceReceiver unRegister ---");
        if (usbReceiver != null && context != null) {
            context.unregisterReceiver(usbReceiver);
        }
    }

    /**
     * 根据VID和PID 适配当前用到的Dongle
     */
    public boolean isSupportedDevice(UsbDevice device) {
        // Accepts exactly two VID/PID pairs and logs the IDs of any other device.
        if ((device.getVendorId() == 0x7545 && device.getProductId() == 0x2804) ||
                (device.getVendorId() == 0x7232 && device.getProductId() == 0x2608)) {
            return true;
        } else if (device != null) {
            Logger.debug("UsbDevice VIDPID:" + device.getVendorId() + "/" + device.getProductId());
        }
        return false;
    }

    /**
     * 找到端点
     */
    private boolean findEndpoints(UsbDevice usbDevice) {
        // Skips interfaces with fewer than two endpoints. Within an interface the last IN and the
        // last OUT endpoint win, and the first interface after which both endpoints are set
        // becomes usbInterface. Returns false when none qualifies.
        if (usbDevice == null)
            return false;
        if (logDeviceInfo) {
            logDeviceInfo = false;
            Logger.debug("UsbDevice:" + usbDevice.toString());
        }

        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            if (intf == null)
                continue;
            if (intf.getEndpointCount() <= 1)
                continue;

            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint == null)
                    continue;

                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    writeEndpoint = endpoint;
                }
            }
            if (readEndpoint != null && writeEndpoint != null) {
                usbInterface = intf;
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前用到的界面是否在前台
     */
    private boolean isTopActivity(String pkgName, String clsName)
    {
        // Compares the package and short class name of the top running task with the given pair.
        ActivityManager am = (ActivityManager) this.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        ComponentName cn = runningTasks.get(0).topActivity;
        return cn.getPackageName().equals(pkgName) && cn.getShortClassName().equals(clsName);
    }

    /**
     * 首先检查是否存在有效的Usb设备(有IN/OUT分别表示setPacket和GetPacket功能的端口)
     * 然后检查是否包含USB硬件权限
     */
    private int checkUsbDevice(UsbDevice usbDevice,boolean requestPer) {
        // Returns 0 when the device is usable, otherwise 1 (no device), 2 (no permission), 3 (no
        // interface), 4 (no write endpoint) or 5 (no read endpoint). These codes are passed on to
        // callbacks as error codes. With a null argument it also stores a fresh findDongleDevice
        // result, so a retry may succeed.
        if (usbDevice == null) {
            this.usbDevice = findDongleDevice();
            return 1;
        }

        if (!checkPermission(usbDevice,requestPer)) {//校验usb权限
            return 2;
        }
        
        // The lookup uses the usbDevice field, not the argument.
        if (usbInterface == null) {
            logDeviceInfo = true;
            findEndpoints(this.usbDevice);
        }

        if (usbInterface == null) { //经过Usb权限校验 二次去判断端点异常 一般不应该走到该异常
            return 3;
        }

        if (writeEndpoint == null) { //数据写端点异常 一般不应该走到该异常
            return 4;
        }

        if (readEndpoint == null) { //数据读端点异常 一般不应该走到该异常
            return 5;
        }

        return 0;
    }

    /**
     * 广播usb权限的监测
     *
     */
    private void registerReceiver(Context context) {
        // Listens for attach, detach and the permission action that checkPermission's
        // PendingIntent broadcasts.
        Logger.debug("--- NanoVoiceServiceReceiver register ---");
        usbReceiver = new UsbReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.nanosic.USB_PERMISSION");
        context.registerReceiver(usbReceiver, filter);
    }

    /**
     *检查usb权限 并发送权限申请，如果当前有权限 返回true，requestPer如果是true并且没有权限 发送权限申请,requestPer为false  不发送权限申请
     */
    private boolean checkPermission(UsbDevice usbDevice,boolean requestPer) {
        // requestPermission is asynchronous. This method still returns false, and the answer
        // arrives later in UsbReceiver. Below Lollipop, no request is made while the system
        // permission activity is in front.
        if (usbManager == null) {
            usbManager = (UsbManager) this.getContext().getSystemService(Context.USB_SERVICE);//获取usb服务
        }

        boolean ok = usbManager.hasPermission(usbDevice);
        if (ok) {
            return ok;
        } else {
            boolean isPermissionTop = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                isPermissionTop = isTopActivity("com.android.systemui","UsbPermissionActivity");
            }

            if (requestPer) {
                if (!isPermissionTop) {
                    // Request code 0 and no flags. The system adds EXTRA_DEVICE and
                    // EXTRA_PERMISSION_GRANTED to the broadcast, and UsbReceiver reads both.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(this.getContext(), 0, new Intent("com.nanosic.USB_PERMISSION"), 0);
                    usbManager.requestPermission(usbDevice, permissionIntent);
                }
            }
        }
        return ok; //返回无权限
    }

    //BLE升级
    private void upgradeBleDevice(BleBinFile binFile){
        // BLE upgrade. All three checks must pass (check == 3): battery at least 2500 from
        // deviceInfo[4..5] little-endian, matching VID/PID, and a different version. Example:
        // 0xC4, 0x09 gives 0x09C4 = 2500, which passes. Then come image, bin data, header, entry
        // and reset. Each stage runs only if the previous ack arrived, so acks of an earlier run
        // are cleared first.
        int check = 0;
        bleImageAck = bleBinEndAck = bleHeaderAck = bleEntryAck = bleResetAck = false;
        if (otaCallBack != null)
            otaCallBack.onUsbOtaStateChange(1,11);

        //判断电压
        if ((((deviceInfo[5] << 8) & 0xFF00) + (deviceInfo[4] & 0xFF)) < 2500) {
            Logger.debug("Check Battery is low 2500,Can't Upgrade");
            if(otaCallBack != null)
                otaCallBack.onUsbOtaErrorInfo(1,11,7,"Check Battery is low 2500,Can't Upgrade");
        } else {
            check++;
        }

        //判断  vid pid 是否相同
        if (!binFile.isSameVidPid(deviceInfo[0],deviceInfo[1])) {
            Logger.debug("Check VidPid is not Same ,Can't Upgrade");
            if(otaCallBack != null)
                otaCallBack.onUsbOtaErrorInfo(1,11,8,"Check VidPid is not Same ,Can't Upgrade");
        } else {
            check++;
        }

        //判断版本是否相同
        if (binFile.isSameVersion(deviceInfo[3],deviceInfo[2])) {
            Logger.debug("Check version is Same,Can't Upgrade");
            if(otaCallBack != null)
                otaCallBack.onUsbOtaErrorInfo(1,11,9,"Check version is Same,Can't Upgrade");
        } else {
            check++;
        }

        if (check == 3) {
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(1,12);
            // Two tries, each waiting up to 50 × 200 ms = 10 s for the image ack. 21 bytes are
            // copied into the packet and the remaining bytes of the 32 stay zero.
            for (int i = 0; i < 2; i++) {
                imagePacket = new byte[32];
                System.arraycopy(binFile.getImagePacket((byte) 0x5C), 0, imagePacket, 0, 21);
                if(transferPacket(usbConnection, writeEndpoint, imagePacket)){
                    Logger.debug("Send ImagePacket Info:"+HexUtil.toHexString(imagePacket,imagePacket.length));
                }else{
                    Logger.error("Send ImagePacket Failed");
                }
                for (int m = 0; m < 50; m++) {
                    // An interrupt from cancel returns at once, with no final state callback.
                    if (!sleep(200)) return;
                    if (bleImageAck)
                        break;
                }
                if (bleImageAck)
                    break;
            }
        }

        if (bleImageAck) {
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(1,14);
            // Sends package 0 only. The read thread sends each later package when a 0xF0 report
            // arrives, and this loop just waits up to 200 × 600 ms = 120 s for the end flag.
            sendBleBinPackage(binFile,0);
            for (int i = 0; i < 200; i++) {
                if (!sleep(600)) return;
                if (bleBinEndAck)
                    break;
            }
        }

        if (bleBinEndAck) {
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(1,13);
            // All four header packets go out back to back, followed by one wait of up to 300 × 100
            // ms = 30 s.
            for (int i = 0; i < 4; i++) {
                imagePacket = new byte[32];
                System.arraycopy(binFile.getFileHeadPacket((byte) 0x5C, i), 0, imagePacket, 0, 21);
                if (transferPacket(usbConnection, writeEndpoint, imagePacket)) {
                    Logger.debug("Send FileHead Package Info:"+HexUtil.toHexString(imagePacket,imagePacket.length));
                }else{
                    Logger.debug("send FileHead Package Faild:"+i);
                }
            }

            for (int m = 0; m < 300; m++) {
                if (!sleep(100)) return;
                if (bleHeaderAck)
                    break;
            }
        }

        if (bleHeaderAck) {
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(1,15);
            for (int i = 0; i < 2; i++) {
                imagePacket = new byte[32];
                System.arraycopy(binFile.getEntryPacket((byte) 0x5C), 0, imagePacket, 0, 21);
                if (transferPacket(usbConnection, writeEndpoint, imagePacket)) {
                    Logger.debug("Send EntryCmd Package Info:"+HexUtil.toHexString(imagePacket,imagePacket.length));
                }else{
                    Logger.debug("Send EntryCmd Package Faild");
                }

                for (int m = 0; m < 50; m++) {
                    if (!sleep(200)) return;
                    if (bleEntryAck)
                        break;
                }
                if (bleEntryAck)
                    break;
            }
        }

        if (bleEntryAck) {
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(1,17);
            for (int i = 0; i < 2; i++) {
                imagePacket = new byte[32];
                System.arraycopy(binFile.getResetPacket(), 0, imagePacket, 0, 21);
                if (transferPacket(usbConnection, writeEndpoint, imagePacket)) {
                    Logger.debug("Send Reset Package Info:"+HexUtil.toHexString(imagePacket,imagePacket.length));
                }else{
                    Logger.debug("Send Reset Package Faild");
                }
                for (int m = 0; m < 50; m++) {
                    if (!sleep(200)) return;
                    if (bleResetAck)
                        break;
                }
                if (bleResetAck)
                    break;
            }
        }

        // Success needs only the entry ack; the reset ack may be missing.
        if (bleEntryAck || bleResetAck) {
            Logger.debug("USB BLE Device OTA Success");
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(1,10);
        } else {
            Logger.debug("USB BLE Device OTA Faild");
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(1,20);
        }
        // Clears the field so a later startUpgrade finds no thread to cancel. The 150 path does
        // not clear it.
        upgradeThread = null;
    }

    /**
     * Sends package seqId as frames on the calling thread: the upgrade thread for package 0, the
     * read thread after that. It also reports progress. When seqId reaches the package count, it
     * sets bleBinEndAck instead of sending.
     */
    private void sendBleBinPackage(BleBinFile binFile,int seqId) {

        // Package 0 adds one to packageLength before the count is taken, and the new value stays
        // in the field for the later packages.
        if (seqId == 0) packageLength += 1;
        int maxSeq = binFile.getPackageCount(packageLength);

        if (seqId == maxSeq) { //全部包已发送
            Logger.debug("Remote Bin Package End");
            bleBinEndAck = true;
            return;
        }

        float current = (float) seqId / (float) maxSeq;

        // Whole-number percent. For example, package 50 of 200 gives 0.25 × 10000 / 100 = 25.
        float percent = Math.round(current * 10000 / 100.0f);

        if(otaCallBack != null)
            otaCallBack.onUsbOtaProgress(1,percent);
        int off = 0;
        byte[] binPackage = binFile.getBinPackage((byte) 0x5C, seqId, packageLength);

        // Each 22-byte frame holds the package's 5 header bytes, then the frame index, then 16
        // data bytes. With packageLength 133 that makes (133 − 5) / 16 = 8 frames.
        imagePacket = new byte[22];
        System.arraycopy(binPackage, off, imagePacket, 0, 5);
        //前5字节为包头, 第6字节为分包序号
        int frameCount = (packageLength - 5) / 16;
        off += 5;
        for (int j = 0; j < frameCount; j++) {
            imagePacket[5] = (byte) j;
            System.arraycopy(binPackage, off, imagePacket, 5 + 1, 16);
            // The result of each frame send is not checked.
            transferPacket(usbConnection, writeEndpoint, imagePacket);
            off += 16;
        }
    }

    //150升级
    private void upgrade150Device(UpgradeBinFile binFile){
        // 150 upgrade. It runs only if canUpgrade accepts version150. Stages are upgrade, header,
        // bin data, up-end, flash and reset. Each stage gets two sends with 10 s waits, except bin
        // data, which waits up to 120 s. Every packet is copied in full, 32 bytes. Acks of an
        // earlier run are cleared first.
        if(otaCallBack != null)
            otaCallBack.onUsbOtaStateChange(2,11);
        int check = 0;
        upgradeAck = headerAck = binEndAck = upEndAck = flashAck = resetAck150 = false;
        if (!binFile.canUpgrade(version150)) {
            Logger.debug("Check 150version is Same,Can't Upgrade");
            if(otaCallBack != null)
                otaCallBack.onUsbOtaErrorInfo(2,11,9,"Check version is Same,Can't Upgrade");
        } else {
            check++;
        }
        if (check == 1) {
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(2,12);
            for (int i = 0; i < 2; i++) {
                imagePacket = new byte[32];
                System.arraycopy(binFile.getUpgradePacket(), 0, imagePacket, 0, 32);
                if (transferPacket(usbConnection, writeEndpoint, imagePacket)) {
                    Logger.debug("Send Upgrade Package Info:"+ HexUtil.toHexString(imagePacket,imagePacket.length));
                } else {
                    Logger.error("Send Upgrade Expection");
                }
                for (int m = 0; m < 50; m++) {
                    if (!sleep(200)) return;
                    if (upgradeAck)
                        break;
                }
                if (upgradeAck)
                    break;
            }
        }

        if (upgradeAck) {
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(2,13);
            for (int i = 0; i < 2; i++) {
                imagePacket = new byte[32];
                System.arraycopy(binFile.getHeaderPacket(), 0, imagePacket, 0, 32);
                if (transferPacket(usbConnection, writeEndpoint, imagePacket)) {
                    Logger.debug("Send 150 Bin Hender Info:"+HexUtil.toHexString(imagePacket,imagePacket.length));
                } else {
                    Logger.error("Send 150 Bin Hender Expection");
                }
                for (int m = 0; m < 50; m++) {
                    if (!sleep(200)) return;
                    if (headerAck)
                        break;
                }
                if (headerAck)
                    break;
            }
        }

        if (headerAck) {
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(2,14);
            // Sends package 0. Each 0x24/0x04 reply makes the read thread send the next package,
            // and this loop waits up to 120 s for binEndAck.
            send150BinPackage(binFile,0);
            for (int i = 0; i < 200; i++) {
                if (!sleep(600)) return;
                if (binEndAck)
                    break;
            }
        }

        if (binEndAck) {
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(2,15);
            for (int i = 0; i < 2; i++) {
                imagePacket = new byte[32];
                System.arraycopy(binFile.getUpEndPacket(), 0, imagePacket, 0, 32);
                if (transferPacket(usbConnection, writeEndpoint, imagePacket)) {
                    Logger.debug("Send UpEndInfo Info:"+HexUtil.toHexString(imagePacket,imagePacket.length));
                } else {
                    Logger.error("Send UpEndInfor Expection");
                }
                for (int m = 0; m < 50; m++) {
                    if (!sleep(200)) return;
                    if (upEndAck)
                        break;
                }
                if (upEndAck)
                    break;
            }
        }

        if (upEndAck) {
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(2,16);
            for (int i = 0; i < 2; i++) {
                imagePacket = new byte[32];
                System.arraycopy(binFile.getFlashPacket(), 0, imagePacket, 0, 32);
                if (transferPacket(usbConnection, writeEndpoint, imagePacket)) {
                    Logger.debug("Send UpFlash Package Info:"+HexUtil.toHexString(imagePacket,imagePacket.length));
                }else{
                    Logger.debug("Send 150U UpFlash Failed");
                }
                for (int m = 0; m < 50; m++) {
                    if (!sleep(200)) return;
                    if (flashAck)
                        break;
                }
                if (flashAck)
                    break;
            }
        }

        if (flashAck) {
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(2,17);
            for (int i = 0; i < 2; i++) {
                imagePacket = new byte[32];
                System.arraycopy(binFile.getResetPacket(), 0, imagePacket, 0, 32);
                if (transferPacket(usbConnection, writeEndpoint, imagePacket)) {
                    Logger.debug("Send Reset Package Info:"+HexUtil.toHexString(imagePacket,imagePacket.length));
                }

                for (int m = 0; m < 50; m++) {
                    if (!sleep(200)) return;
                    if (resetAck150)
                        break;
                }
                if (resetAck150)
                    break;
            }
        }

        // Success needs only the flash ack; the reset ack may be missing.
        if (flashAck || resetAck150) {
            Logger.debug("USB 150U Device OTA Success");
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(2,10);
        } else {
            Logger.debug("USB 150U Device OTA Faild");
            if(otaCallBack != null)
                otaCallBack.onUsbOtaStateChange(2,20);
        }
    }

    /**
     * Package n is 32 bytes read at file offset n × 16. Reaching getPackageCount(32) sets
     * binEndAck instead of sending. A failed send pauses 100 ms and is not resent, and progress is
     * reported only after a successful send.
     */
    private void send150BinPackage(UpgradeBinFile binFile,int seqId) {
        int length = binFile.getPackageCount(32);

        if (seqId == binFile.getPackageCount(32)) { //全部包已发送
            Logger.debug("150U Bin Package End");
            binEndAck = true;
            return;
        }

        imagePacket = new byte[32];
        int off = seqId * 16;
        System.arraycopy(binFile.getBinPacket(off), 0, imagePacket, 0, 32);
        if (transferPacket(usbConnection, writeEndpoint, imagePacket)) {
            float current = (float) seqId / (float) length;
            // For example, package 3 of 12 gives 0.25 × 10000 / 100 = 25.
            float percent = Math.round(current * 10000 / 100.0f);
            if(otaCallBack != null)
                otaCallBack.onUsbOtaProgress(2,percent);
        } else {
            Logger.debug("Send 150U Bin failed:"+HexUtil.toHexString(imagePacket,imagePacket.length));
            sleep(100);
        }
    }

    /**
     * 计算累加和
     */
    private byte checksum(byte[] buf, int start, int len) {
        // Byte addition wraps modulo 256, so 0x80 + 0x90 gives 0x10.
        byte sum = 0;
        for (int i = start; i < start + len; i++) {
            sum += buf[i];
        }
        return sum;
    }

    /**
     * 根据checksum 进行校验
     */
    private boolean verifyChecksum(byte[] buf, int start, int count, byte cs) {
        // For a reply of 0x24, 0x01, 0x00 followed by zeros up to byte 30, the sum is 0x25, so
        // byte 31 must be 0x25.
        return checksum(buf, start, count) == cs;
    }

    /** 休眠
     */
    private boolean sleep(int millis) {
        // An interrupt cuts the sleep short, keeps the thread's interrupt flag set and returns
        // false, so an upgrade thread that is cancelled stops at its next wait.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    /**
     *批量传输数据(发送或读取)
     */
    private boolean transferPacket(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, byte[] src) {
        // Works in both directions: on an IN endpoint it fills src, on an OUT endpoint it sends
        // src. Each call may block for up to 60 s. Only -1 counts as failure, so a short or
        // zero-length transfer passes. A null connection or endpoint returns false without any
        // transfer.
        int status = -1;
        if (usbDeviceConnection != null && usbEndpoint != null) {
            status = usbDeviceConnection.bulkTransfer(usbEndpoint, src, src.length, 60000);
        }
        return status != -1;
    }
}
