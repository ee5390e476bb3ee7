/*
 * Routes a card-payment JSON request to the terminal adapter registered for its protocol. The
 * request is parsed here only to read protocol, and the unchanged JSON string is then handed to
 * the matching adapter, which parses it again. Adapters are injected through the setters after
 * construction, and a protocol whose adapter was never set is skipped silently. destroy releases
 * the Verifone and Ingenico adapters.
 */
package pro.renbevia.module.banking;

import android.app.Activity;

import com.google.gson.Gson;

import pro.renbevia.classes.WebViewSender;
import pro.renbevia.model.requestDataObjects.InitComponents;
import pro.renbevia.model.requestDataObjects.bankingPayment.CardPaymentRequest;
import pro.renbevia.module.banking.ingenico.bpos.IngenicoUaAdapter;
import pro.renbevia.module.banking.ingenico.bposlight.IngenicoAdapter;
import pro.renbevia.module.banking.ingenicoAPOS.IngenicoAPOSAdapter;
import pro.renbevia.module.banking.miniPosPrivat.MPosPrivatAdapter;
import pro.renbevia.module.banking.smartPos.SmartPosAdapter;
import pro.renbevia.module.banking.ssiPrivatBank.SSIPrivatBankAdapter;
import pro.renbevia.module.banking.sumUp.SumUpAdapter;
import pro.renbevia.module.banking.verifone.VerifoneAdapter;

public class BankingPaymentAdapter {

    private Activity activity;
    private WebViewSender webViewSender;
    private Gson gson;
    private InitComponents init;

    private VerifoneAdapter verifoneAdapter;
    private SSIPrivatBankAdapter ssiPrivatBankAdapter;
    private IngenicoAdapter ingenicoAdapter;
    private IngenicoAPOSAdapter ingenicoAPOSAdapter;
    private SmartPosAdapter smartPosAdapter;
    private MPosPrivatAdapter mPosPrivatAdapter;
    private IngenicoUaAdapter ingenicoUaAdapter;
    private SumUpAdapter sumUpAdapter;

    /**
     * Setters may be called in any order; passing null makes routing for that protocol a no-op.
     */
    public void setIngenicoUaAdapter(IngenicoUaAdapter ingenicoUaAdapter) {
        this.ingenicoUaAdapter = ingenicoUaAdapter;
    }

    public void setmPosPrivatAdapter(MPosPrivatAdapter mPosPrivatAdapter) { this.mPosPrivatAdapter = mPosPrivatAdapter; }

    public void setSumUpAdapter(SumUpAdapter sumUpAdapter){ this.sumUpAdapter = sumUpAdapter; };

    public void setSmartPosAdapter(SmartPosAdapter smartPosAdapter){ this.smartPosAdapter = smartPosAdapter; };

    public void setIngenicoAPOSAdapter(IngenicoAPOSAdapter ingenicoAPOSAdapter){ this.ingenicoAPOSAdapter = ingenicoAPOSAdapter; };

    public void setVerifoneAdapter(VerifoneAdapter verifoneAdapter){ this.verifoneAdapter = verifoneAdapter; };

    public void setSSIPrivatBankAdapter(SSIPrivatBankAdapter ssiPrivatBankAdapter){ this.ssiPrivatBankAdapter = ssiPrivatBankAdapter; };

    public void setIngenicoAdapter(IngenicoAdapter ingenicoAdapter){ this.ingenicoAdapter = ingenicoAdapter; };

    public BankingPaymentAdapter(Activity instance, WebViewSender webViewSenderInstance, InitComponents initComponents){
        activity = instance;
        webViewSender = webViewSenderInstance;
        init = initComponents;
        gson = new Gson();
    }

    /**
     * Returns false only for an unrecognised protocol; a known protocol counts as parsed even when
     * its adapter is missing and nothing runs.
     */
    public boolean processJson (String jsonData) {
        boolean isParsed = true;

        // A request without a protocol field leaves it null, and switching on a null String throws
        // NullPointerException.
        String protocol = gson.fromJson(jsonData, CardPaymentRequest.class).protocol;
        // Matching is exact and case-sensitive, e.g. "Verifone" falls through to default and
        // returns false.
        switch (protocol){
            case "smart_pos":
                if(smartPosAdapter != null)
                    smartPosAdapter.processJson(jsonData);
                break;
            case "sumup_sdk":
                if(sumUpAdapter != null)
                    sumUpAdapter.processJson(jsonData);
                break;
            case "ingenico_ua":
                if(ingenicoUaAdapter != null)
                    ingenicoUaAdapter.processJson(jsonData);
                break;
            case "ingenico":
                if(ingenicoAdapter != null)
                    ingenicoAdapter.processJson(jsonData);
                break;
            case "verifone":
                if(verifoneAdapter != null)
                    verifoneAdapter.processJson(jsonData);
                break;
            case "ssi_privatbank":
                if(ssiPrivatBankAdapter != null)
                    ssiPrivatBankAdapter.processJson(jsonData);
                break;
            case "ingenico_apos":
                if(ingenicoAPOSAdapter != null)
                    ingenicoAPOSAdapter.processJson(jsonData);
                break;
            case "minipos_privat":
                if( mPosPrivatAdapter!= null)
                    mPosPrivatAdapter.processJson(jsonData);
                break;
            default:
                isParsed = false;
        }

        return isParsed;
    }

    /**
     * Calls destroy on the Verifone and Ingenico adapters when they are set; the other six
     * adapters are not called here.
     */
    public void destroy(){

        if (verifoneAdapter != null){
            verifoneAdapter.destroy();
        }
        if (ingenicoAdapter != null){
            ingenicoAdapter.destroy();
        }
    }
}
