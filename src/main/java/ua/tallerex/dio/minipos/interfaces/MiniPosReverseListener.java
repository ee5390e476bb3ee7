/*
 * Outcome of a reverse request: success, or failure with a localized message.
 */
package ua.tallerex.dio.minipos.interfaces;

public interface MiniPosReverseListener {

    void onSuccess();

    void onFailure(String errorLocalizedMessage);
}
