package ua.tallerex.dio.minipos.events;

/**
 * What a BusEvent carries: TRANSACTION_MESSAGE a status text, TRANSACTION_FINISH the Transaction,
 * RESPONSE_ERROR the failed net.Result; the others carry nothing of use.
 */
public enum BusEventType {
    TRANSACTION_MESSAGE,
    TRANSACTION_FINISH,
    TRANSACTION_RESTART,
    PINPAD_INIT_SUCCESS,
    PINPAD_INIT_FAIL,
    PINPAD_EXCEPTION,
    RESPONSE_ERROR
}
