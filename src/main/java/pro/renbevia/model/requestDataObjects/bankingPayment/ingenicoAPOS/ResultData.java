package pro.renbevia.model.requestDataObjects.bankingPayment.ingenicoAPOS;

/**
 * The transaction as the Ingenico APOS driver app reports it. It is read from the driver's JSON
 * answer and written back to the page unchanged, so only the fields named here pass through;
 * purchaseUUID is what a later refund sends back in APOSRefundData.
 */
public class ResultData {
    private String purchaseUUID;
    private int amount;
    private String rrn;
    private String invoice;
    private String merchantID;
    private String terminalID;
    private String cardNumber;
    private String authorizationCode;
    private String issuerName;
    private Boolean isSignature;
    private String receipt;

    public ResultData() {
    }
}
