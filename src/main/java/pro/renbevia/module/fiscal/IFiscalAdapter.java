package pro.renbevia.module.fiscal;

import pro.renbevia.model.Device;

/**
 * FiscalAdapter calls destroy() (disconnect() on a TCP miniFP adapter) before it drops an adapter
 * from its map.
 */
public interface IFiscalAdapter {
    void processJson(String json);
    void destroy();
    Device getDevice();
}
