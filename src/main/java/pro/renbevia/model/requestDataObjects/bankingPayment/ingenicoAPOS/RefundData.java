/*
 * Mutable holder for one transaction number, which is null until setTrxNumber is called.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ingenicoAPOS;

public class RefundData {
    private String trxNumber;

    public RefundData() {
    }

    public String getTrxNumber() {
        return this.trxNumber;
    }

    public void setTrxNumber(String trxNumber) {
        this.trxNumber = trxNumber;
    }
}
