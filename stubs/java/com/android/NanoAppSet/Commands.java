// Stand-in for the dongle vendor SDK's Commands (com.android.NanoAppSet): the fixed frames of this
// stand-in protocol. The dongle stand-in (stubs/host) answers with the same bytes.
//
// Frames to the dongle:  0x04 .. (dongle info), 0x01 0x5C <cmd> .. (relayed to the remote),
//                        0x24 <cmd> .. [31]=sum (the 150 chip), 0x03 <voice ack>.
// Frames from the dongle (32 bytes): 0x5D <state> (remote link), 0x81 0x5C <reply> .. (remote),
//                        0x84 0x01 <len> <sn> (SN), 0x24 <cmd> <status> .. [31]=sum (150 chip),
//                        <any> 0xA5 0x01|0x00 (voice key in bytes 1..2).
package com.android.NanoAppSet;

public class Commands {
    /** The remote's link to the dongle, first bytes of a 0x5D frame. */
    public static final byte[] REMOTE_CONNECTED = {0x5D, 0x01};
    public static final byte[] REMOTE_DISCONNECTED = {0x5D, 0x00};

    /** Voice key frames carry these in bytes 1..2; the acks go back to the dongle. */
    public static final byte[] VOICE_START = {(byte) 0xA5, 0x01};
    public static final byte[] VOICE_STOP = {(byte) 0xA5, 0x00};
    public static final byte[] VOICE_START_ACK = {0x03, (byte) 0xA5, 0x01};
    public static final byte[] VOICE_STOP_ACK = {0x03, (byte) 0xA5, 0x00};

    /** Answered by an 0x84 frame. */
    public static final byte[] GET_SN_CODE = {0x04, 0x01};

    /** Relayed to the remote: answered by 0x81 0x5C 0xF9 (VID/PID, version) and 0xF7 (battery). */
    public static final byte[] GET_REMOTE_VERSION = {0x01, 0x5C, 0x79};
    public static final byte[] GET_REMOTE_BATTERY = {0x01, 0x5C, 0x77};
    /** Answered with "enable gatt voice ok" in bytes 1..20. */
    public static final byte[] ENABLE_GATT = {0x01, 0x5C, 0x7E};

    /** The 150 chip's version request: 0x24 0x01, answered by 0x24 0x01 0x00 and 9 version bytes. */
    public static final byte[] GET_150_VERSION = frame150(0x01);

    /** A 32-byte 150 frame: 0x24, the command, zeros, and the additive checksum of bytes 0..30 at 31. */
    static byte[] frame150(int cmd) {
        byte[] f = new byte[32];
        f[0] = 0x24;
        f[1] = (byte) cmd;
        return sum150(f);
    }

    static byte[] sum150(byte[] f) {
        byte sum = 0;
        for (int i = 0; i < 31; i++) sum += f[i];
        f[31] = sum;
        return f;
    }
}
