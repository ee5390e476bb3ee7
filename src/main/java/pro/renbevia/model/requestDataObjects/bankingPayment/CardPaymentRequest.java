/*
 * Carries one card payment request: the protocol and device id, the total and its cash and
 * cashless parts, one settings object per terminal variant, and the product lines. The variant
 * settings are separate public fields, so any of them may be set or left null.
 */
package pro.renbevia.model.requestDataObjects.bankingPayment;

import pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bpos.Ingenico;
import pro.renbevia.model.requestDataObjects.bankingPayment.ingenicoAPOS.IngenicoAPOS;
import pro.renbevia.model.requestDataObjects.bankingPayment.jsonbased.JsonBased;
import pro.renbevia.model.requestDataObjects.bankingPayment.mPosPrivat.MPosPrivat;
import pro.renbevia.model.requestDataObjects.bankingPayment.smartPos.SmartPos;
import pro.renbevia.model.requestDataObjects.bankingPayment.ssiPrivatBank.SSIPrivatBank;
import pro.renbevia.model.requestDataObjects.bankingPayment.sumUp.SumUp;
import pro.renbevia.model.requestDataObjects.bankingPayment.verifone.Verifone;

public class CardPaymentRequest {
    public String protocol;
    public String deviceId;
    public double sum;
    public double cash;
    public double cashless;
    public Ingenico ingenico;
    public IngenicoAPOS ingenico_apos;
    public pro.renbevia.model.requestDataObjects.bankingPayment.ingenico.bposlight.Ingenico ingenico_bposlight;
    public SumUp sumup_sdk;
    public MPosPrivat mPosPrivat;
    public SmartPos smart_pos;
    public SSIPrivatBank ssi_privatbank;
    public JsonBased jsonBased;
    public Verifone verifone;

    public Products[] products;

    /**
     * Products is an inner class, not a static one, so Java code must create it through an
     * enclosing request, as in request.new Products().
     */
    public class Products {
        public String name;
        public double price;
        public double quantity;
    }
}
