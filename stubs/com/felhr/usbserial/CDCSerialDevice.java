/*
 * Stand-in for the USB serial driver's CDC device (the driver is not served): the loopback
 * adapter of UsbSerialDevice.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class CDCSerialDevice extends UsbSerialDevice {
    /**
     * Only passes its arguments on. The driver's CDC class opens the device's CDC interfaces and
     * endpoints.
     */
    public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
