// Stand-in for the dongle vendor SDK's UpgradeBinFile (com.android.NanoAppSet): reads a dongle
// (150 chip) firmware file and cuts it into the 32-byte packets NanoVoiceService sends.
//
// File: a 16-byte head holding the 9-character version (ASCII, rest zero), then the image.
// Packets: 0x24 <cmd> ... [31] = additive sum of bytes 0..30; cmd 0x02 upgrade (image type, image
// length), 0x03 header (version, length, 16-bit image sum), 0x04 data (offset, 16 bytes, count),
// 0x05 up-end (length), 0x07 flash, 0x06 reset. Numbers are little-endian.
package com.android.NanoAppSet;

import android.content.Context;

import java.util.Arrays;

public class UpgradeBinFile {
    public static final int HEAD_LENGTH = 16;
    public static final int VERSION_LENGTH = 9;

    private final int imageType;
    private String version;
    private byte[] image = new byte[0];

    public UpgradeBinFile(Context context, String path, int imageType) {
        this.imageType = imageType;
        byte[] all = BleBinFile.readFile(path);
        if (all.length >= HEAD_LENGTH) {
            version = HexUtil.bytesToString(Arrays.copyOfRange(all, 0, VERSION_LENGTH));
            image = Arrays.copyOfRange(all, HEAD_LENGTH, all.length);
        }
    }

    /** True when the file holds a version other than the one the chip reported. */
    public boolean canUpgrade(String deviceVersion) {
        return version != null && !version.equals(deviceVersion);
    }

    /** Packets for the image when each carries (packetLength - 5) / 16 blocks of 16 bytes. */
    public int getPackageCount(int packetLength) {
        int per = BleBinFile.dataPerPackage(packetLength);
        return per <= 0 ? 0 : (image.length + per - 1) / per;
    }

    public byte[] getUpgradePacket() {
        byte[] p = Commands.frame150(0x02);
        p[2] = (byte) imageType;
        BleBinFile.putInt(p, 3, image.length);
        return Commands.sum150(p);
    }

    public byte[] getHeaderPacket() {
        byte[] p = Commands.frame150(0x03);
        for (int i = 0; i < VERSION_LENGTH; i++) p[2 + i] = (byte) version.charAt(i);
        BleBinFile.putInt(p, 11, image.length);
        int sum = 0;
        for (byte b : image) sum += b & 0xFF;
        p[15] = (byte) sum;
        p[16] = (byte) (sum >> 8);
        return Commands.sum150(p);
    }

    /** The 16 image bytes from off (0xFF past the end); [22] holds how many are real. */
    public byte[] getBinPacket(int off) {
        byte[] p = Commands.frame150(0x04);
        BleBinFile.putInt(p, 2, off);
        Arrays.fill(p, 6, 22, (byte) 0xFF);
        int n = Math.max(0, Math.min(16, image.length - off));
        if (n > 0) System.arraycopy(image, off, p, 6, n);
        p[22] = (byte) n;
        return Commands.sum150(p);
    }

    public byte[] getUpEndPacket() {
        byte[] p = Commands.frame150(0x05);
        BleBinFile.putInt(p, 2, image.length);
        return Commands.sum150(p);
    }

    public byte[] getFlashPacket() {
        return Commands.frame150(0x07);
    }

    public byte[] getResetPacket() {
        return Commands.frame150(0x06);
    }
}
