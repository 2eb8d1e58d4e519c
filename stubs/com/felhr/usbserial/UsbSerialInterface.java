/*
 * Stand-in for the USB serial driver's interface (the driver is not served): its read callback.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
