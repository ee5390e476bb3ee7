/*
 * Transaction progress: errors as text, status texts for the screen, and the finished Transaction.
 */
package ua.tallerex.dio.minipos.interfaces;

import ua.tallerex.dio.minipos.models.Transaction;

public interface MiniPosTransactionListener {

    void onExeption(String errorMessage);

    void onUpdateUserInterface(String statusMessage);

    void onTransactionFinish(Transaction transaction);
}
