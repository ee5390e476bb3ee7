package ua.tallerex.dio.minipos.interfaces;

/**
 * Errors of the REST service: onUnauthorized for HTTP 401, onError with a text for the rest.
 */
public interface MiniPosServiceErrorListener {

    void onError(String exception);

    void onUnauthorized();
}
