/*
 * Settings for the mPos variant: a command with payment and refund name constants, and optional
 * refund data.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.mPosPrivat;

public class MPosPrivat {

    public final static String CARD_PAYMENT = "cardPayment";
    public final static String CARD_REFUND = "cardRefund";

    public String command;
    public pro.renbevia.model.requestDataObjects.bankingPayment.mPosPrivat.RefundData refundData;
}
