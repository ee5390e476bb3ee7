/*
 * Stand-in for felHR85's UsbSerial library (com.felhr.usbserial): not served by any registry.
 * Only the line-setting constants and the read callback the app uses; see UsbSerialDevice.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int FLOW_CONTROL_OFF = 0;

    /** Called on the device's read thread with each chunk of bytes that came in. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
