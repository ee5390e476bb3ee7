/*
 * Smart POS settings: a command with its one payment constant, a numeric currency, and optional
 * refund data.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.smartPos;

public class SmartPos {
    public final static String CARD_PAYMENT = "cardPayment";

    public String command;
    public int currency;
    public pro.renbevia.model.requestDataObjects.bankingPayment.smartPos.RefundData refundData;
}
