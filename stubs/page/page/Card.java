/*
 * Host action ["@card", "PIN"]: when the connected pinpad (@pinpad) asks for a card in a payment,
 * the cardholder holds a chip card to it (VISA 4111 1111 1111 1111, online PIN) and types that PIN.
 * Waits up to 30 s for the pinpad to ask, the app working meanwhile.
 */
package page;

import com.datecs.tlv.BerTlv;
import com.google.gson.JsonArray;

import java.util.Arrays;

import ua.tallerex.dio.minipos.pinpad.PinpadManager;

public class Card {

    /** The card's TLVs: PAN and track 2; C2 01: the PIN is checked online; C3 01: chip (contact). */
    public static byte[] chipCard() {
        return BerTlv.listToByteArray(Arrays.asList(new BerTlv(0x5A, "4111111111111111"),
                new BerTlv(0x57, "4111111111111111D2512201000000000000"), new BerTlv(0xC2, "01"), new BerTlv(0xC3, "01")));
    }

    public static void run(Page page, JsonArray args) throws InterruptedException {
        byte[] card = chipCard();
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; page.waitFor(20)) {
            com.datecs.pinpad.Pinpad pinpad = PinpadManager.instance.pinpad();
            if (pinpad != null && pinpad.presentCard(card, args.get(0).getAsString())) {
                page.show();
                page.print("card held to the pinpad, PIN typed");
                return;
            }
        }
        page.print("the pinpad asked for no card");
    }
}
