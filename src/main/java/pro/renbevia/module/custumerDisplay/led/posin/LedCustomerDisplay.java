package pro.renbevia.module.custumerDisplay.led.posin;

import com.posin.device.SerialPort;
import com.posin.device.SerialPortConfiguration;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The built-in LED customer display on the device's serial port (2400 baud, 8N1). Clear is 0x0C; a
 * value is sent as its text, CR, then ESC 's' n, where n selects the indicator: '1' price,
 * '2' total, '3' payment, '4' change.
 */
public class LedCustomerDisplay {
    private final SerialPort serialPort;
    private final OutputStream outputStream;

    public LedCustomerDisplay(String port) throws IOException {
        SerialPortConfiguration sp = new SerialPortConfiguration();
        sp.port = port;
        sp.baudrate = 2400;
        sp.databits = 8;
        sp.stopbits = 1;
        sp.parity = 0;
        sp.flowControl = 0;
        serialPort = SerialPort.open(sp, true);
        outputStream = serialPort.getOutputStream();
    }

    public void clear() throws IOException {
        outputStream.write(0x0C);
        outputStream.flush();
    }

    public void displayPrice(String str) throws IOException {
        display(str, '1');
    }

    public void displayTotal(String str) throws IOException {
        display(str, '2');
    }

    public void displayPayment(String str) throws IOException {
        display(str, '3');
    }

    public void displayChange(String str) throws IOException {
        display(str, '4');
    }

    private void display(String str, char n) throws IOException {
        outputStream.write(str.getBytes());
        outputStream.write(new byte[]{'\r', 0x1b, 's', (byte) n});
        outputStream.flush();
    }

    /**
     * Called in finally blocks, so it throws nothing.
     */
    public void close() {
        serialPort.close();
    }
}
