/*
 * Stand-in for the USB serial driver (the driver is not served and drives a device): a plain
 * loopback adapter that accepts any device, opens when it has a connection, and hands every
 * written block back to the read callback.
 */
package w0;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public abstract class i_2 {
    protected final UsbDeviceConnection connection;
    private p_2 callback;
    private boolean open;

    protected i_2(UsbDevice device, UsbDeviceConnection connection) {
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

    // A loopback line has no baud rate, data bits, stop bits, parity or flow control
    public void n(int baudRate) { }
    public void o(int dataBits) { }
    public void r(int stopBits) { }
    public void q(int parity) { }
    public void p(int flowControl) { }

    /** Sets the callback that receives what the line reads. */
    public void k(p_2 callback) { this.callback = callback; }

    /** Writes a block; the loopback line reads it straight back. */
    public int t(byte[] data) {
        if (!open) return -1;
        if (callback != null) callback.a(data);
        return data.length;
    }
}
