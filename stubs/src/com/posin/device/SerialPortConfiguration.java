/* Stand-in for the serial port settings of the POSIN terminal SDK (com.posin.device): not served by
   any registry. */
package com.posin.device;

public class SerialPortConfiguration {
    public String port;
    public int baudrate;
    public int databits;
    public int stopbits;
    public int parity;
    public int flowControl;
}
