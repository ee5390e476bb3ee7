/*
 * SSI settings: a command with three command-name constants, an int merchant id that starts at 0,
 * a numeric currency, and optional refund data.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ssiPrivatBank;

public class SSIPrivatBank {
    public final static String CARD_PAYMENT = "cardPayment";
    public final static String CARD_REFUND = "cardRefund";
    public final static String CLOSE_SHIFT = "closeShift";

    public String command;
    public int merchId = 0;
    public int currency;
    public RefundData refundData;
}
