/*
 * APOS settings: a command with its one payment constant, a currency string and optional refund
 * data.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ingenicoAPOS;

public class IngenicoAPOS {
    public final static String CARD_PAYMENT = "cardPayment";

    public String command;
    public String currency;
    public APOSRefundData aposRefundData;
}
