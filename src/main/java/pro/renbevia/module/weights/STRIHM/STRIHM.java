/*
 * Polls a scale over UDP and pushes each weight reading into the web view as a script call. run
 * starts a supervisor thread that checks every two seconds and calls connect when there is no open
 * socket. connect opens the socket, resolves the host and port, and starts a poll thread. The two
 * volatile flags are shared by these threads and disconnect: isRunning keeps the poll loop going,
 * and isExit keeps the supervisor going.
 */
package pro.renbevia.module.weights.STRIHM;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.Device;
import pro.renbevia.module.weights.IWeight;
import pro.renbevia.utils.Utils;

public class STRIHM implements IWeight {
    private static final String TAG = "WeightCASListener";

    /**
     * This is the default port, replaced by the part after the colon in the device address. The
     * last parsed value stays in place for later connects.
     */
    private int port = 1111;

    private WebViewSender webViewSender = null;

    private volatile boolean isRunning = false;
    private volatile boolean isExit = false;

    private InetAddress ipAddress = null;


    SHTRIHMUtilsRequest shtrihmUtilsRequest = new SHTRIHMUtilsRequest();

    private Device device;

    public STRIHM() { }

    public STRIHM(WebViewSender webViewSender, Device device) {
        this.webViewSender = webViewSender;
        this.device = device;
    }

    public void run() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isExit) {
                    if (clientSocket == null || clientSocket.isClosed()) {
                        connect();
                    }
                    Utils.sleep(2000L);
                }
            }
        });
        thread.start();
    }

    DatagramSocket clientSocket;

    public void connect() {
        // Cleared first, so if socket creation or name lookup fails, the poll thread started below
        // ends at once. The supervisor then retries, because the socket is closed or still null.
        isRunning = false;

        try {
            clientSocket = new DatagramSocket();

            // The address has the form host or host:port; for example, "scale:5001" gives port
            // 5001. A port that is not a number throws NumberFormatException out of connect.
            String[] parser = device.data.connectionParams.ip.split(":");
            String ip = parser[0];

            System.out.println(ip);

            if (parser.length > 1) {
                port = Integer.parseInt(parser[1]);
            }

            ipAddress = InetAddress.getByName(ip);
            isRunning = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            clientSocket.close();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        startPolling();
    }

    private void startPolling() {
        Thread pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    System.out.println("SHTRIH run");
                    byte[] data = shtrihmUtilsRequest.getPrice("0030");
                    shtrihmUtilsRequest.getSignal();

                    // Each pass sends the price request to the address and port resolved in
                    // connect, then waits for the reply.
                    DatagramPacket sendPacket = new DatagramPacket(data, data.length, ipAddress, port);
                    try {
                        clientSocket.send(sendPacket);
                        System.out.println("send");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Replies longer than 55 bytes are cut to 55; the parsers read no further than
                    // offset 13.
                    byte[] readBuffer = new byte[55];

                    byte[] receiveData = new byte[readBuffer.length];

                    DatagramPacket receivePacket = new DatagramPacket(receiveData, readBuffer.length);
                    System.out.println("receive");

                    try {
                        System.out.println("time receive");
                        // No socket timeout is set, so this blocks until a datagram arrives. After
                        // an IOException the loop still parses the buffer, which is then all
                        // zeros, unless disconnect closed the socket.
                        clientSocket.receive(receivePacket);
                        System.out.println(Utils.bytesToHex(receivePacket.getData()));
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (!isRunning) break;
                    }
                    System.out.println(Utils.bytesToHex(receivePacket.getData()));

                    SHTRIHMUtilsResponse shtrihmUtilsResponse = new SHTRIHMUtilsResponse();
                    byte[] readByteMass = shtrihmUtilsResponse.getReadByteMass(receivePacket.getData());
                    shtrihmUtilsResponse.getReadBytePrice(receivePacket.getData());
                    shtrihmUtilsResponse.getReadByteCost(receivePacket.getData());
                    new String(receivePacket.getData());
                    // The two mass bytes, already reversed to most-significant first, are read as
                    // unsigned hex. For example, 0x27 0x10 gives "2710", which is 10000 and is
                    // sent as 10.0 after dividing by 1000, so the range is 0 to 65.535.
                    int decimal = Integer.parseInt(Utils.bytesToHex(readByteMass), 16);

                    System.out.println("decimal" + decimal);

                    webViewSender.sendResult("app.main.weight.set('" + (double) decimal / 1000 + "')");

                    // The pause between polls keeps the rate to at most about five requests per
                    // second.
                    Utils.sleep(200L);
                }
            }
        });

        pollThread.start();
    }

    /**
     * Both loops stop at their next check of the flags. The socket is closed, so a poll thread
     * blocked in receive is released.
     */
    public void disconnect() {
        isRunning = false;
        isExit = true;
        DatagramSocket socket = clientSocket;
        if (socket != null) {
            socket.close();
        }
    }
}
