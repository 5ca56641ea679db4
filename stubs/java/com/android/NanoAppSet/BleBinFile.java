// Stand-in for the dongle vendor SDK's BleBinFile (com.android.NanoAppSet): reads a remote (BLE)
// firmware file and cuts it into the packets NanoVoiceService sends through the dongle.
//
// File: a 64-byte head, then the image. Head: [0..1] the remote's VID/PID bytes as the remote
// reports them, [2..3] version (low, high), [4..7] image length and [8..9] additive 16-bit sum of
// the image (little-endian); the rest zero.
// Packets (21 bytes used, [20] = sum of bytes 0..19): 0x01 <id> <cmd> ..., cmd 0x71 image,
// 0x72 file head (index, 16 head bytes), 0x7A entry, 0x7B reset. A bin package is
// 0x01 <id> 0x70 <seq low> <seq high> followed by its data, 16 bytes a frame.
package com.android.NanoAppSet;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class BleBinFile {
    public static final int HEAD_LENGTH = 64;

    private final int imageType;
    private byte[] head = new byte[HEAD_LENGTH];
    private byte[] image = new byte[0];
    private byte reportId = 0x5C;

    public BleBinFile(Context context, String path, int imageType) {
        this.imageType = imageType;
        byte[] all = readFile(path);
        System.arraycopy(all, 0, head, 0, Math.min(HEAD_LENGTH, all.length));
        if (all.length > HEAD_LENGTH) {
            image = Arrays.copyOfRange(all, HEAD_LENGTH, all.length);
        }
    }

    static byte[] readFile(String path) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) break;
                off += n;
            }
        } catch (IOException e) {
            Logger.error("Read bin file failed: " + path + " " + e);
            return new byte[0];
        }
        return data;
    }

    /** True when the file is built for the remote that reported these VID/PID bytes. */
    public boolean isSameVidPid(byte vid, byte pid) {
        return head[0] == vid && head[1] == pid;
    }

    /** True when the file holds the version the remote already runs (high byte, low byte). */
    public boolean isSameVersion(byte high, byte low) {
        return head[3] == high && head[2] == low;
    }

    public byte[] getImagePacket(byte id) {
        reportId = id;
        byte[] p = packet(id, 0x71);
        p[3] = (byte) imageType;
        putInt(p, 4, image.length);
        System.arraycopy(head, 0, p, 8, 4);
        return sum(p);
    }

    /** Packages needed for the image when each package carries (packageLength - 5) / 16 frames of 16 bytes. */
    public int getPackageCount(int packageLength) {
        int per = dataPerPackage(packageLength);
        return per <= 0 ? 0 : (image.length + per - 1) / per;
    }

    public byte[] getBinPackage(byte id, int seqId, int packageLength) {
        int per = dataPerPackage(packageLength);
        byte[] p = new byte[5 + per];
        p[0] = 0x01;
        p[1] = id;
        p[2] = 0x70;
        p[3] = (byte) seqId;
        p[4] = (byte) (seqId >> 8);
        Arrays.fill(p, 5, p.length, (byte) 0xFF);
        int start = seqId * per;
        if (start < image.length) {
            System.arraycopy(image, start, p, 5, Math.min(per, image.length - start));
        }
        return p;
    }

    /** One quarter (16 bytes) of the file head; index 0..3. */
    public byte[] getFileHeadPacket(byte id, int index) {
        byte[] p = packet(id, 0x72);
        p[3] = (byte) index;
        System.arraycopy(head, index * 16, p, 4, 16);
        return sum(p);
    }

    public byte[] getEntryPacket(byte id) {
        return sum(packet(id, 0x7A));
    }

    public byte[] getResetPacket() {
        return sum(packet(reportId, 0x7B));
    }

    static int dataPerPackage(int packageLength) {
        return (packageLength - 5) / 16 * 16;
    }

    private static byte[] packet(byte id, int cmd) {
        byte[] p = new byte[21];
        p[0] = 0x01;
        p[1] = id;
        p[2] = (byte) cmd;
        return p;
    }

    private static byte[] sum(byte[] p) {
        byte s = 0;
        for (int i = 0; i < 20; i++) s += p[i];
        p[20] = s;
        return p;
    }

    static void putInt(byte[] p, int off, int v) {
        for (int i = 0; i < 4; i++) p[off + i] = (byte) (v >> (8 * i));
    }
}
