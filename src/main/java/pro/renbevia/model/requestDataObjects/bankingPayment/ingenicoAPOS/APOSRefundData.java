/*
 * Mutable holder for the purchase UUID carried as refund data in the APOS settings. The UUID is
 * null until setPurchaseUUID is called.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ingenicoAPOS;

public class APOSRefundData {
    private String purchaseUUID;

    public APOSRefundData() {
    }

    public String getPurchaseUUID() {
        return this.purchaseUUID;
    }

    public void setPurchaseUUID(String purchaseUUID) {
        this.purchaseUUID = purchaseUUID;
    }
}
