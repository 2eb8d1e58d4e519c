/*
 * Stand-in for the USB serial driver (the driver is not served and drives a device): a plain
 * loopback adapter that accepts any device, opens when it has a connection, and hands every
 * written block back to the read callback.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public abstract class UsbSerialDevice {
    protected final UsbDeviceConnection connection;
    private UsbSerialInterface.UsbReadCallback callback;
    private boolean open;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.connection = connection;
    }

    /** Whether a driver supports the device. */
    public static boolean isSupported(UsbDevice device) {
        // Any non-null device passes here, where the driver accepts only the chips it supports.
        return device != null;
    }

    /** The driver for the device. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Always a CDCSerialDevice here; the driver picks the class by chip.
        return new CDCSerialDevice(device, connection);
    }

    /** Opens the line; it needs a connection. */
    public boolean open() {
        open = connection != null;
        return open;
    }

    /** Closes the line. */
    public void close() {
        open = false;
        callback = null;
    }

    // A loopback line has no baud rate, data bits, stop bits, parity or flow control
    public void setBaudRate(int baudRate) { }
    public void setDataBits(int dataBits) { }
    public void setStopBits(int stopBits) { }
    public void setParity(int parity) { }
    public void setFlowControl(int flowControl) { }

    /** Sets the callback that receives what the line reads. */
    public void read(UsbSerialInterface.UsbReadCallback callback) { this.callback = callback; }

    /** Writes a block; the loopback line reads it straight back. */
    public int write(byte[] data) {
        if (!open) return -1;
        // What is written returns synchronously on the caller's thread, through the read callback.
        if (callback != null) callback.onReceivedData(data);
        return data.length;
    }
}
