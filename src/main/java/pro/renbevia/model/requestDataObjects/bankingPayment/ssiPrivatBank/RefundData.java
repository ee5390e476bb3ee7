/*
 * Mutable SSI refund details: a double amount, an int merchant index and an rrn.
 * ResultData.setRefundData copies these three values field by field.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ssiPrivatBank;

public class RefundData {
    /**
     * A new instance holds 0.0, 0 and null, and those defaults are what gets copied if nothing was
     * set.
     */
    private double amount;
    private int merchIdx;
    private String rrn;

    public RefundData() {
    }

    public double getAmount() {
        return this.amount;
    }

    public int getMerchIdx() {
        return this.merchIdx;
    }

    public String getRrn() {
        return this.rrn;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setMerchIdx(int merchIdx) {
        this.merchIdx = merchIdx;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }
}
