package pro.renbevia.module.escpos.ethernet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain TCP client of a network printer. Every connect() opens a new socket, so the printer can be
 * reconnected after close(); nothing is read back.
 */
public class EthernetPrinter {
    private static Logger log = LoggerFactory.getLogger(EthernetPrinter.class);
    private final String host;
    private final int port;
    private Socket socket;
    private OutputStream outputStream;

    public EthernetPrinter(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect() throws IOException {
        socket = new Socket(host, port);
        outputStream = socket.getOutputStream();
    }

    public void write(byte[] data) throws IOException {
        outputStream.write(data);
        outputStream.flush();
    }

    /**
     * Called from catch blocks too, so errors are only logged.
     */
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.error(e.toString());
        }
        socket = null;
        outputStream = null;
    }
}
