/*
 * SSI result: the amount, merchant index and rrn come either from a RefundData or from the single
 * setters, plus a receipt.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ssiPrivatBank;

public class ResultData {
    private double amount;
    private int merchIdx;
    private String rrn;
    private String receipt;

    /**
     * Copies the three values at call time, so later changes to refundData are not seen here; a
     * null argument throws NullPointerException.
     */
    public void setRefundData(RefundData refundData) {
        amount = refundData.getAmount();
        merchIdx = refundData.getMerchIdx();
        rrn = refundData.getRrn();
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setMerchIdx(byte merchIdx) {
        this.merchIdx = merchIdx;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }
}
