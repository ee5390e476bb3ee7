package pro.renbevia.model.requestDataObjects.bankingPayment.mPosPrivat;

/**
 * What a refund (reverse) needs: the server's transaction id and the pinpad's serial number, as
 * returned in ResultData after a payment.
 */
public class RefundData {
    public String id;
    public String sn;

    public RefundData() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSn() {
        return this.sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
