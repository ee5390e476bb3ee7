package ua.tallerex.dio.minipos.interfaces;

/**
 * Connection state of a pinpad or printer. onConnectionSuccess receives the device's serial number.
 */
public interface MiniPosConnectionListener {

    void onConnectionSuccess(String description);

    void onConnectionFailed();

    void onDeviceRelease();

    void onBluetoothRequest();
}
