package pro.renbevia.module.banking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.datecs.pinpad.DeviceInfo;
import com.datecs.pinpad.Pinpad;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import de.greenrobot.event.EventBus;
import page.Card;
import page.Page;
import page.RecordingWebView;
import servers.MiniPosBank;
import ua.tallerex.dio.minipos.MiniPosManager;
import ua.tallerex.dio.minipos.pinpad.PinpadManager;

/** minipos_privat through the mini-POS library, the pinpad stand-in and the bank stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MiniPosPrivatTest {
    static final String PAGE = "app.banking.protocols.android_privatreader_sdk.";
    static final String INIT = "{\"mPosPrivat\":{\"isUsage\":true,\"token\":\"t0k3n\",\"mac\":\"00:11:22:33:44:66\"}}";

    MiniPosBank bank;
    Page page;

    @Before
    public void start() throws Exception {
        bank = MiniPosBank.start("127.0.0.1", 0);
        System.setProperty("minipos.base_url", bank.url());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Pinpad.identity = new DeviceInfo("DP0042", "fw", "emv", "1.0");
        page = Page.start(null);
    }

    @After
    public void stop() {
        page.controller.pause().stop().destroy();
        PinpadManager.instance.release();
        EventBus.getDefault().removeAllStickyEvents();
        System.clearProperty("minipos.base_url");
        bank.close();
    }

    /** Makes the request and returns the script that ends it; a card is presented when one is asked for. */
    String pay(String mPosPrivat, double cashless, String pin) throws Exception {
        int from = page.scripts().size();
        page.call("bankingPayment", "{\"protocol\":\"minipos_privat\",\"cashless\":" + cashless + ",\"mPosPrivat\":" + mPosPrivat + "}");
        for (int i = 0; i < 1500; i++) {
            Pinpad pinpad = PinpadManager.instance.pinpad();
            if (pin != null && pinpad != null && pinpad.presentCard(Card.chipCard(), pin)) {
                pin = null;
            }
            for (String s : page.scripts().subList(from, page.scripts().size())) {
                if (s.startsWith(PAGE)) {
                    return s;
                }
            }
            page.waitFor(20);
        }
        throw new AssertionError("no result in " + page.scripts().subList(from, page.scripts().size()));
    }

    @Test
    public void paysAndRefunds() throws Exception {
        page.call("init", INIT);

        String paid = pay("{\"command\":\"cardPayment\"}", 12.5, "1234");
        assertTrue(paid, paid.startsWith(PAGE + "success(\""));
        JsonObject result = JsonParser.parseString(JsonParser.parseString(paid.substring(PAGE.length() + 8, paid.length() - 2)).getAsString()).getAsJsonObject();
        String receipt = new String(Base64.getDecoder().decode(result.get("receipt").getAsString()), StandardCharsets.UTF_8);
        assertTrue(receipt, receipt.contains("Payment 12.50 UAH"));
        assertTrue(page.scripts().contains("app.main.message(\"З\\u0027єднання встановлено\");"));

        String refunded = pay("{\"command\":\"cardRefund\",\"refundData\":" + result.get("refundData") + "}", 0, null);
        assertEquals(PAGE + "success(\"\");", refunded);
    }

    @Test
    public void declinedAndCancelledPaymentsAreReportedAsCancelled() throws Exception {
        page.call("init", INIT);

        // the bank refuses the amount: the pinpad declines
        assertEquals(PAGE + "error(\"Оплата скасована\");", pay("{\"command\":\"cardPayment\"}", 20000, "1234"));
        assertTrue(page.scripts().contains("app.banking.modules.status(\"Transaction cancelled\");"));

        // no card comes before the pinpad's timeout (cut to 1 s)
        ReflectionHelpers.setStaticField(MiniPosManager.class, "DEFAULT_TIMEOUT", 1000);
        try {
            assertEquals(PAGE + "error(\"Оплата скасована\");", pay("{\"command\":\"cardPayment\"}", 12.5, null));
        } finally {
            ReflectionHelpers.setStaticField(MiniPosManager.class, "DEFAULT_TIMEOUT", 30000);
        }
    }

    @Test
    public void aRefusedRefundGetsTheBanksMessage() throws Exception {
        page.call("init", INIT);
        assertEquals(PAGE + "error(\"Transaction not found\");",
                pay("{\"command\":\"cardRefund\",\"refundData\":{\"id\":\"1\",\"sn\":\"DP0042\"}}", 0, null));
    }

    @Test
    public void aPinpadTheBankDidNotBindIsNotUsed() throws Exception {
        page.call("init", INIT.replace("t0k3n", ""));

        assertEquals(PAGE + "error(\"Необхідна авторизація\");", pay("{\"command\":\"cardPayment\"}", 12.5, "1234"));
        Scripts.await(page, PAGE + "error(\"Terminal use error\");");
    }

    @Test
    public void aSecondInitKeepsPaymentsGoingToTheMiniPos() throws Exception {
        page.call("init", INIT);
        page.call("init", INIT);

        assertTrue(pay("{\"command\":\"cardPayment\"}", 12.5, "1234").startsWith(PAGE + "success("));
    }
}
