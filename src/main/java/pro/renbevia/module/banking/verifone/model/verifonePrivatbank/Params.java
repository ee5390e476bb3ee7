/*
 * Plain holder of the string fields that travel inside a Message: amounts, identifiers, response
 * codes and receipt text. Every value, amount included, is kept as a string, and nothing here
 * parses or checks it.
 */
package pro.renbevia.module.banking.verifone.model.verifonePrivatbank;

public class Params {
    public String issuerName;
    public String amount;
    public String code;
    public String msgType;
    public String merchantId;
    public String terminalId;
    public String responseCode;
    public String merchant;
    public String invoiceNumber;
    public String bankaquirer;
    public String pan;
    public String rrn;
    public String LastStatMsgCode;
    public String signVerif;
    public String approvalCode;
    public String receipt;
    public String discount;

}
