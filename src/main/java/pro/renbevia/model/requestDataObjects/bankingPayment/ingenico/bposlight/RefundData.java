/*
 * Read-only bposlight refund details: the class has no setters, so invoice and merchantID stay
 * null unless filled from outside.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bposlight;

public class RefundData {
    private String invoice;
    private String merchantID;

    public String getInvoice() {
        return this.invoice;
    }

    public String getMerchantID() {
        return this.merchantID;
    }
}
