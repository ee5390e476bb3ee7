/*
 * Host action ["@posin"]: a look at the POSIN terminal's built-in printer and cash drawer (the
 * com.posin.device stand-ins): shows what was printed (as servers.NetworkPrinter describes ESC/POS)
 * and the drawer's kicks since the last look.
 */
package page;

import com.google.gson.JsonArray;
import com.posin.device.CashDrawer;
import com.posin.device.Printer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import servers.NetworkPrinter;

public class Posin {

    public static void run(Page page, JsonArray args) {
        byte[] printed;
        synchronized (Printer.output) {
            printed = Printer.output.toByteArray();
            Printer.output.reset();
        }
        List<String> kicks;
        synchronized (CashDrawer.kicks) {
            kicks = new ArrayList<>(CashDrawer.kicks);
            CashDrawer.kicks.clear();
        }
        page.print("cash drawer kicks (pin:value): " + kicks);
        page.print("built-in printer: " + printed.length + " bytes");
        NetworkPrinter.describe(printed, StandardCharsets.UTF_8).forEach(line -> page.print("    " + line));
    }
}
