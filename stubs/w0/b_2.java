/*
 * Stand-in for the USB serial driver's CDC device (the driver is not served): the loopback
 * adapter of i_2.
 */
package w0;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class b_2 extends i_2 {
    public b_2(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
