package pro.renbevia.classes;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class InetAddressMananger {

    /** Setting that names the address to use instead of the one found (e.g. 127.0.0.1 for runs). */
    public static final String ADDRESS_PROPERTY = "renbevia.lan.address";

    /**
     * This device's LAN address: the setting when given, else the first IPv4 address of an
     * interface that is up and not loopback; null when there is none.
     */
    public static InetAddress getInetAddress() {
        try {
            String address = System.getProperty(ADDRESS_PROPERTY);
            if (address != null) {
                return InetAddress.getByName(address);
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
                    if (ia instanceof Inet4Address) {
                        return ia;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
