/*
 * Stand-in for the USB serial driver's read callback (the driver is not served).
 */
package w0;

public interface p_2 {
    void a(byte[] data);
}
