/*
 * Outcome record for a payment operation. It can be filled field by field, or seeded from a
 * RefundData, and a receipt string can be added alongside. No getters are declared, so the values
 * are only read back by whatever serializes the object.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.sumUp;

public class ResultData {
    private int amount;
    private byte merchIdx;
    private String rrn;
    private String receipt;

    /**
     * Overwrites amount, merchIdx and rrn from the given RefundData and leaves receipt untouched.
     * A null argument throws NullPointerException on the first getter call.
     */
    public void setRefundData(RefundData data) {
        amount = data.getAmount();
        merchIdx = data.getMerchIdx();
        rrn = data.getRrn();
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
