/* Stand-in for the serial port of the POSIN terminal SDK (com.posin.device): not served by any
   registry. The port is the path in the configuration (a device node, a file or a named pipe):
   reads come from it and writes are appended to it, so a run can feed or read back the line.
   The line settings are kept but not applied. Each stream is opened on first use. */
package com.posin.device;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final SerialPortConfiguration configuration;
    private InputStream inputStream;
    private OutputStream outputStream;

    private SerialPort(SerialPortConfiguration configuration) {
        this.configuration = configuration;
    }

    public static SerialPort open(SerialPortConfiguration configuration, boolean flag) throws IOException {
        if (configuration.port == null) {
            throw new IOException("no serial port given");
        }
        return new SerialPort(configuration);
    }

    public synchronized InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            inputStream = new FileInputStream(configuration.port);
        }
        return inputStream;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            outputStream = new FileOutputStream(configuration.port, true);
        }
        return outputStream;
    }

    public synchronized void close() {
        try {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
        } catch (IOException ignored) {
        }
        inputStream = null;
        outputStream = null;
    }
}
