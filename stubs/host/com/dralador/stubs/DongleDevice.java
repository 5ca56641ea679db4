/*
 * Stand-in for the USB dongle (VID/PID 0x7545/0x2804) and its paired voice remote, which can't be
 * had here. It plugs into Robolectric's UsbManager (one interface with a bulk IN and a bulk OUT
 * endpoint; permission granted as the host grants it to the app) and answers, through
 * DongleConnectionShadow's bulkTransfer, the frames that NanoVoiceService writes, in the frame
 * layout of the SDK stand-ins (stubs/java/com/android/NanoAppSet: Commands, BleBinFile,
 * UpgradeBinFile). It keeps its own state: SN, dongle (150 chip) version, remote version, battery;
 * flashing a firmware changes the version.
 *
 * Firmware files it takes (stubs/host/files/remote.bin is version 2, dongle.bin "DGL150V02"):
 *   remote: 64-byte head [0..1] remote VID/PID bytes, [2..3] version low/high, [4..7] image length,
 *           [8..9] 16-bit additive image sum (little-endian), zeros; then the image.
 *   dongle: 16-byte head, [0..8] the 9-character version ("DGL150V" + 2 hex digits); then the image.
 */
package com.dralador.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DongleDevice {
    public static final int VENDOR_ID = 0x7545;
    public static final int PRODUCT_ID = 0x2804;
    /** The remote's own VID/PID bytes, as it reports them and as its firmware must name them. */
    public static final byte[] REMOTE_ID = {0x12, 0x08};
    /** Payload bytes the remote takes per BLE package, announced when an image starts. */
    static final int REMOTE_PACKAGE_LENGTH = 84;

    private static final Map<String, DongleDevice> PLUGGED = new ConcurrentHashMap<>();

    /** Answered to GET_SN_CODE; null or "" answers an empty SN. */
    public volatile String sn;
    /** The 150 chip's 9-character version, e.g. "DGL150V01". */
    public volatile String dongleVersion;
    /** The remote's 16-bit version. */
    public volatile int remoteVersion;
    /** The remote's battery in mV. */
    public volatile int battery;

    private final String name;
    private UsbDevice device;
    private volatile boolean plugged;
    /** Counts plug-ins; a connection opened before the last one is dead. */
    private volatile int generation;
    private boolean announced;
    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();

    // remote (BLE) upgrade
    private int bleLength = -1;
    private byte[] bleImage;
    private int bleNextSeq;
    private final byte[] bleHead = new byte[64];
    private boolean bleVerified;
    // dongle (150) upgrade
    private boolean upgrading150;
    private byte[] image150;
    private String headVersion150;
    private int headLength150;
    private int headSum150;
    private boolean verified150;

    public DongleDevice(String sn, String dongleVersion, int remoteVersion, int battery) {
        this.sn = sn;
        this.dongleVersion = dongleVersion;
        this.remoteVersion = remoteVersion;
        this.battery = battery;
        this.name = "/dev/bus/usb/001/00" + (PLUGGED.size() + 2);
    }

    /** The dongle the stand-in server's data knows: SN R103190300000, versions 1, battery 2.9 V. */
    public static DongleDevice standard() {
        return new DongleDevice("R103190300000", "DGL150V01", 0x0001, 2900);
    }

    /** Plugs the dongle in: the host lists it, grants the app its permission and announces it. */
    public UsbDevice plugIn(Context context) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "nano", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "nano", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        device = new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Nanosic", "Nano Voice Dongle",
                "1.0", new UsbConfiguration[]{config}, "NV0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return "NV0001";
                    }
                });
        plugged = true;
        generation++;
        announced = false;
        toHost.clear();
        PLUGGED.put(name, this);
        usbManager(context).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Pulls the dongle out: open connections fail from now on and the host announces it. */
    public void unplug(Context context) {
        plugged = false;
        PLUGGED.remove(name);
        usbManager(context).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static ShadowUsbManager usbManager(Context context) {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    static DongleDevice find(UsbDevice device) {
        return device == null ? null : PLUGGED.get(device.getDeviceName());
    }

    int generation() {
        return generation;
    }

    boolean isPlugged(int generation) {
        return plugged && generation == this.generation;
    }

    /** A connection claimed the interface: the remote's link state is announced once a plug-in. */
    synchronized void claimed() {
        if (!announced) {
            announced = true;
            toHost.add(Arrays.copyOf(new byte[]{0x5D, 0x01}, 32));
        }
    }

    /** Bulk IN: the next frame for the host, waiting up to timeoutMs; -1 when none or shut. */
    int read(DongleConnectionShadow conn, byte[] buf, int offset, int length, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (conn.isOpen()) {
            try {
                byte[] frame = toHost.poll(Math.max(1, Math.min(50, end - System.currentTimeMillis())), TimeUnit.MILLISECONDS);
                if (frame != null) {
                    int n = Math.min(length, frame.length);
                    System.arraycopy(frame, 0, buf, offset, n);
                    return n;
                }
            } catch (InterruptedException e) {
                return -1;
            }
            if (System.currentTimeMillis() >= end) break;
        }
        return -1;
    }

    /** Bulk OUT: takes one frame from the host and queues the answers. */
    synchronized int write(byte[] buf, int offset, int length) {
        byte[] f = Arrays.copyOfRange(buf, offset, offset + length);
        if (f.length >= 3 && f[0] == 0x01) {
            remote(f);
        } else if (f.length >= 2 && f[0] == 0x04 && f[1] == 0x01) {
            byte[] snBytes = sn == null ? new byte[0] : sn.getBytes(StandardCharsets.ISO_8859_1);
            byte[] r = frame(0x84, 0x01, snBytes.length);
            System.arraycopy(snBytes, 0, r, 3, Math.min(29, snBytes.length));
            toHost.add(r);
        } else if (f.length == 32 && f[0] == 0x24) {
            chip150(f);
        }
        // 0x03 voice acks need no answer
        return length;
    }

    private void remote(byte[] f) {
        switch (f[2] & 0xFF) {
            case 0x79: // version
                toHost.add(frame(0x81, 0x5C, 0xF9, REMOTE_ID[0], REMOTE_ID[1], remoteVersion, remoteVersion >> 8));
                break;
            case 0x77: // battery
                toHost.add(frame(0x81, 0x5C, 0xF7, battery, battery >> 8));
                break;
            case 0x7E: // gatt voice
                byte[] r = frame(0x5E);
                byte[] ok = "enable gatt voice ok".getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(ok, 0, r, 1, ok.length);
                toHost.add(r);
                break;
            case 0x71: // image: a remote image (type 0) starts
                if (!sum21(f) || f[3] != 0) break;
                bleLength = getInt(f, 4);
                bleImage = new byte[bleLength];
                bleNextSeq = 0;
                bleVerified = false;
                toHost.add(frame(0x81, 0x5C, 0x80, REMOTE_PACKAGE_LENGTH, 0));
                toHost.add(frame(0x81, 0x5C, 0xF8, 0));
                break;
            case 0x70: // one 16-byte frame of a package
                if (bleImage == null || f.length < 22) break;
                int seq = (f[3] & 0xFF) | (f[4] & 0xFF) << 8;
                int per = (REMOTE_PACKAGE_LENGTH + 1 - 5) / 16;
                if (seq != bleNextSeq) break;
                int at = seq * per * 16 + (f[5] & 0xFF) * 16;
                if (at < bleLength) System.arraycopy(f, 6, bleImage, at, Math.min(16, bleLength - at));
                if ((f[5] & 0xFF) == per - 1) {
                    bleNextSeq++;
                    toHost.add(frame(0x81, 0x5C, 0xF0, seq, seq >> 8));
                }
                break;
            case 0x72: // a quarter of the file head; the last one checks the whole image
                if (bleImage == null || !sum21(f)) break;
                int index = f[3] & 0xFF;
                System.arraycopy(f, 4, bleHead, index * 16, 16);
                if (index == 3) {
                    bleVerified = bleHead[0] == REMOTE_ID[0] && bleHead[1] == REMOTE_ID[1]
                            && getInt(bleHead, 4) == bleLength
                            && ((bleHead[8] & 0xFF) | (bleHead[9] & 0xFF) << 8) == (sum(bleImage) & 0xFFFF);
                    toHost.add(frame(0x81, 0x5C, 0xF8, bleVerified ? 3 : 0x7F));
                } else {
                    toHost.add(frame(0x81, 0x5C, 0xF8, index));
                }
                break;
            case 0x7A: // entry: the checked image becomes the remote's firmware
                if (!bleVerified) break;
                remoteVersion = (bleHead[2] & 0xFF) | (bleHead[3] & 0xFF) << 8;
                bleImage = null;
                toHost.add(frame(0x81, 0x5C, 0xFA));
                break;
            case 0x7B: // reset: the remote restarts and links again
                toHost.add(frame(0x81, 0x5C, 0xFB));
                toHost.add(frame(0x5D, 0x00));
                toHost.add(frame(0x5D, 0x01));
                break;
        }
    }

    private void chip150(byte[] f) {
        int cmd = f[1];
        if (sumOf(f, 31) != f[31]) {
            toHost.add(reply150(cmd, 0x0E));
            return;
        }
        switch (cmd) {
            case 0x01: { // version
                byte[] r = reply150(cmd, 0);
                byte[] v = dongleVersion.getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(v, 0, r, 3, Math.min(9, v.length));
                toHost.add(sum150(r));
                break;
            }
            case 0x02: // upgrade mode for a dongle image (type 2)
                upgrading150 = f[2] == 2;
                verified150 = false;
                image150 = upgrading150 ? new byte[getInt(f, 3)] : null;
                toHost.add(reply150(cmd, upgrading150 ? 0 : 1));
                break;
            case 0x03: // header
                if (!upgrading150) {
                    toHost.add(reply150(cmd, 2));
                    break;
                }
                headVersion150 = new String(f, 2, 9, StandardCharsets.ISO_8859_1);
                headLength150 = getInt(f, 11);
                headSum150 = (f[15] & 0xFF) | (f[16] & 0xFF) << 8;
                toHost.add(reply150(cmd, 0));
                break;
            case 0x04: { // 16 bytes at an offset
                int off = getInt(f, 2);
                int n = f[22];
                if (!upgrading150 || off < 0 || off + n > image150.length) {
                    toHost.add(reply150(cmd, 2));
                    break;
                }
                System.arraycopy(f, 6, image150, off, n);
                byte[] r = reply150(cmd, 0);
                System.arraycopy(f, 2, r, 3, 4);
                toHost.add(sum150(r));
                break;
            }
            case 0x05: // up-end: the image must match the header
                verified150 = upgrading150 && getInt(f, 2) == headLength150 && image150.length == headLength150
                        && (sum(image150) & 0xFFFF) == headSum150;
                toHost.add(reply150(cmd, verified150 ? 0 : 3));
                break;
            case 0x07: // flash: the checked image becomes the dongle's firmware
                if (verified150) dongleVersion = headVersion150;
                toHost.add(reply150(cmd, verified150 ? 0 : 4));
                break;
            case 0x06: // reset
                upgrading150 = false;
                image150 = null;
                toHost.add(reply150(cmd, 0));
                break;
        }
    }

    private static byte[] frame(int... bytes) {
        byte[] f = new byte[32];
        for (int i = 0; i < bytes.length; i++) f[i] = (byte) bytes[i];
        return f;
    }

    private static byte[] reply150(int cmd, int status) {
        return sum150(frame(0x24, cmd, status));
    }

    private static byte[] sum150(byte[] f) {
        f[31] = sumOf(f, 31);
        return f;
    }

    private static byte sumOf(byte[] f, int n) {
        byte s = 0;
        for (int i = 0; i < n; i++) s += f[i];
        return s;
    }

    private static boolean sum21(byte[] f) {
        return f.length >= 21 && sumOf(f, 20) == f[20];
    }

    private static int sum(byte[] data) {
        int s = 0;
        for (byte b : data) s += b & 0xFF;
        return s;
    }

    private static int getInt(byte[] f, int off) {
        return (f[off] & 0xFF) | (f[off + 1] & 0xFF) << 8 | (f[off + 2] & 0xFF) << 16 | (f[off + 3] & 0xFF) << 24;
    }
}
