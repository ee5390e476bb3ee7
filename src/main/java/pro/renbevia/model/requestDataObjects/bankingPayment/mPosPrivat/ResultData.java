/*
 * Result of an mPos operation: a receipt and refund data. Both fields are public and also have
 * setters, and both start null.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.mPosPrivat;

public class ResultData {

    public String receipt;
    public RefundData refundData;

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setRefundData(RefundData refundData) {
        this.refundData = refundData;
    }
}
