/*
 * Result of a bpos operation, filled through one setter per field. The class has no getters, so
 * its values cannot be read back through its own methods.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bpos;

public class ResultData {
    private int amount;
    /**
     * merchIdx is a byte, so it holds -128 to 127; 200 must be cast to fit and then reads as -56.
     */
    private byte merchIdx;
    private String rrn;
    private String invoice;
    private String merchantID;
    private String terminalID;
    private String cardNumber;
    private String authorizationCode;
    private String bankAcquirer;
    private String issuerName;
    /**
     * isSignature is a boxed Boolean, so it is null until setSignature is called, and passing null
     * to that setter clears it again.
     */
    private Boolean isSignature;
    private String receipt;

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setMerchIdx(byte merchIdx) {
        this.merchIdx = merchIdx;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setBankAcquirer(String bankAcquirer) {
        this.bankAcquirer = bankAcquirer;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public void setSignature(Boolean signature) {
        isSignature = signature;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }
}
