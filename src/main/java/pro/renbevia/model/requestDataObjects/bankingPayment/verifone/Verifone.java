/*
 * Request with a command string, a merchId that defaults to 0, and optional refundData, which
 * stays null unless supplied.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.verifone;

public class Verifone {
    public static final String CARD_PAYMENT = "cardPayment";
    public static final String CARD_REFUND = "cardRefund";
    public static final String CLOSE_SHIFT = "closeShift";
    public String command;
    public int merchId = 0;
    public RefundData refundData;
}
