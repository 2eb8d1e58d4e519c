/*
 * Stand-in for the USB serial driver (the driver is not served and drives a device): a plain
 * loopback adapter that accepts any device, opens when it has a connection, and hands every
 * written block back to the read callback.
 */
package w0;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public abstract class i_2 {
    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    private p_2 callback;
    private boolean open;
    private int baudRate, dataBits, stopBits, parity, flowControl;

    protected i_2(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** Whether a driver supports the device. */
    public static boolean g(UsbDevice device) {
        return device != null;
    }

    /** The driver for the device. */
    public static i_2 c(UsbDevice device, UsbDeviceConnection connection) {
        return new b_2(device, connection);
    }

    /** Opens the line; it needs a connection. */
    public boolean j() {
        open = connection != null;
        return open;
    }

    /** Closes the line. */
    public void b() {
        open = false;
        callback = null;
    }

    public boolean isOpen() { return open; }

    public void n(int baudRate) { this.baudRate = baudRate; }
    public void o(int dataBits) { this.dataBits = dataBits; }
    public void r(int stopBits) { this.stopBits = stopBits; }
    public void q(int parity) { this.parity = parity; }
    public void p(int flowControl) { this.flowControl = flowControl; }

    public int getBaudRate() { return baudRate; }
    public int getDataBits() { return dataBits; }
    public int getStopBits() { return stopBits; }
    public int getParity() { return parity; }
    public int getFlowControl() { return flowControl; }

    /** Sets the callback that receives what the line reads. */
    public void k(p_2 callback) { this.callback = callback; }

    /** Writes a block; the loopback line reads it straight back. */
    public int t(byte[] data) {
        if (!open) return -1;
        if (callback != null) callback.a(data);
        return data.length;
    }
}
