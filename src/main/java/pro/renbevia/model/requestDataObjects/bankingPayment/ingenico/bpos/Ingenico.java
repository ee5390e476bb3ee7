/*
 * Settings for the bpos variant: a command, three command-name constants for it, a merchant id
 * that starts at 0, and refund data that stays null until assigned.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bpos;

public class Ingenico {
    public final static String CARD_PAYMENT = "cardPayment";
    public final static String CARD_REFUND = "cardRefund";
    public final static String CLOSE_SHIFT = "closeShift";

    public String command;
    public int merchId = 0;
    public pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bpos.RefundData refundData;
}
