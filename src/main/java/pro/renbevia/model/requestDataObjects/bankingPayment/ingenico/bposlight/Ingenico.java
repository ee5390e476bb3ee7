/*
 * Settings for the bposlight variant: a command whose constants name a void where the bpos variant
 * names a refund, a string merchant id, and optional refund data.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bposlight;

public class Ingenico {

    public final static String CARD_PAYMENT = "cardPayment";
    public final static String CARD_VOID = "cardVoid";
    public final static String CLOSE_SHIFT = "closeShift";

    public String command;
    public String merchantID;
    public pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bposlight.RefundData refundData;

}
