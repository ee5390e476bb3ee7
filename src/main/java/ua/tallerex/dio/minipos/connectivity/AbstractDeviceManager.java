/*
 * Sets the device manager contract: init with a connector (may throw IOException), query
 * isConnected, and release.
 */
package ua.tallerex.dio.minipos.connectivity;

import java.io.IOException;
import java.io.Serializable;

public abstract class AbstractDeviceManager implements Serializable {

    abstract public void init(AbstractConnector connectorInterface) throws IOException;

    abstract public void release();

    abstract public boolean isConnected();
}
