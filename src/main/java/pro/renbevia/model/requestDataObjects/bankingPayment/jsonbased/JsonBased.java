/*
 * Settings for the JSON-based variant: a command with three command-name constants, a string
 * merchant id that starts as an empty string rather than null, and optional refund data.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased;

public class JsonBased {

    public final static String CARD_PAYMENT = "cardPayment";
    public final static String CARD_REFUND = "cardRefund";
    public final static String CLOSE_SHIFT = "closeShift";

    public String command;
    public String merchId = "";
    public pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.RefundData refundData;
}
