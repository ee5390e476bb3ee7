package pro.renbevia.module.banking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pro.renbevia.module.banking.Scripts.await;
import static pro.renbevia.module.banking.Scripts.json;
import static pro.renbevia.module.banking.Scripts.receipt;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import page.Page;
import page.RecordingWebView;
import servers.VerifoneTerminal;

/** B1/B2: Verifone terminals (STX/ETX/LRC frames) over TCP and USB serial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class VerifoneTest {
    private static final String IP = "app.banking.protocols.android_verifone_ip.";
    private VerifoneTerminal terminal;

    @After
    public void stop() throws Exception {
        terminal.close();
    }

    private Page startTcp(String... settings) throws Exception {
        terminal = VerifoneTerminal.start("127.0.0.1", 0, settings);
        Page page = Page.start(null);
        page.call("init", "{\"verifone\":{\"isUsage\":true,\"isPrivatBank\":false,\"ip\":\"127.0.0.1\",\"port\":\""
                + terminal.port() + "\",\"model\":\"vx675\",\"currency\":980}}");
        return page;
    }

    private static String pay(double amount) {
        return "{\"protocol\":\"verifone\",\"cashless\":" + amount + ",\"verifone\":{\"command\":\"cardPayment\",\"merchId\":1}}";
    }

    @Test
    public void tcpPaymentIsApprovedWithTheTerminalsFields() throws Exception {
        Page page = startTcp();

        page.call("bankingPayment", pay(12.5));

        assertEquals(IP + "status('\u0412\u0441\u0442\u0430\u0432\u0442\u0435 \u043a\u0430\u0440\u0442\u043a\u0443');", await(page, IP + "status("));
        JsonObject result = json(await(page, IP + "success("));
        assertEquals(1250, result.get("amount").getAsInt());
        assertEquals(1, result.get("merchIdx").getAsInt());
        assertEquals("400000000001", result.get("rrn").getAsString());
        assertEquals("424242******4242", result.get("cardNumber").getAsString());
        assertEquals("MERCHANT01", result.get("merchantID").getAsString());
        assertEquals("T0000001", result.get("terminalID").getAsString());
        assertEquals(false, result.get("isSignature").getAsBoolean());
        String receipt = receipt(result, "cp1251");
        assertTrue(receipt, receipt.startsWith("MERCHANT01\nT0000001\n\u041e\u041f\u041b\u0410\u0422\u0410 12.50\n"));
        assertTrue(receipt, receipt.trim().endsWith("APPROVED"));
    }
}
