/*
 * Stand-in for the host's USB transfers (a Robolectric shadow of UsbDeviceConnection, registered in
 * src/test/resources/robolectric.properties): bulk transfers on a connection to the DongleDevice
 * stand-in go to it, IN endpoints reading its answers and OUT endpoints writing frames to it.
 * Robolectric's own shadow only pipes writes out and never reads.
 */
package com.dralador.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class DongleConnectionShadow {
    private DongleDevice dongle;
    private int generation;
    private volatile boolean closed;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        dongle = DongleDevice.find(device);
        if (dongle != null) generation = dongle.generation();
    }

    /** Open while not closed and the dongle has stayed plugged in since it was opened. */
    boolean isOpen() {
        return dongle != null && !closed && dongle.isPlugged(generation);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        if (!isOpen()) return false;
        dongle.claimed();
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return isOpen();
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (!isOpen()) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return dongle.read(this, buffer, offset, length, timeout);
        }
        return dongle.write(buffer, offset, length);
    }
}
