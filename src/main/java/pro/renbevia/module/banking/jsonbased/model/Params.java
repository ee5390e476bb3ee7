/*
 * Union of the parameter fields used by terminal requests and replies; each message fills only
 * some, and Gson leaves null ones out of the JSON.
 */
package pro.renbevia.module.banking.jsonbased.model;

public class Params {

	public String amount;
	public String discount;
	public String approvalCode;
	public String merchant;
	public String receipt;
	public String merchantId;
	public String rrn;
	public String pan;
	public String invoiceNumber;
	public String terminalId;
	public String bankaquirer;
	public String issuerName;
	public String signVerif;

	public String responseCode;
	public String msgType;
	public String code;
	public String LastStatMsgCode;


}
