package pro.renbevia.module.banking;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;

import page.Page;
import pro.renbevia.Waits;

/** Waits for the page scripts of the card-terminal tests and reads their argument. */
final class Scripts {

    static String await(Page page, String prefix) throws InterruptedException {
        return await(page, prefix, 1);
    }

    /** The n-th script sent to the page that starts with prefix, waiting up to 30 s. */
    static String await(Page page, String prefix, int n) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            int seen = 0;
            for (String s : new ArrayList<>(page.scripts())) {
                if (s.startsWith(prefix) && ++seen == n) return s;
            }
            page.waitFor(20);
        }
        throw new AssertionError("no " + prefix + " #" + n + " in " + page.scripts());
    }

    /** Waits until no thread runs the card terminals' code, the last command ended, up to 30 s. */
    static void settle(Page page) throws InterruptedException {
        Waits.until(page, () -> !Waits.running("pro.renbevia.module.banking.", null));
    }

    /** The text a call like x.success('...') or x.success("...") hands the page, as JavaScript reads it. */
    static String arg(String script) {
        String a = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        if (a.startsWith("\"")) return JsonParser.parseString(a).getAsString();
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < a.length() - 1; i++) {
            char c = a.charAt(i);
            if (c == '\\') {
                c = a.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            text.append(c);
        }
        return text.toString();
    }

    static JsonObject json(String script) {
        return JsonParser.parseString(arg(script)).getAsJsonObject();
    }

    static String receipt(JsonObject result, String charset) throws Exception {
        return new String(Base64.getDecoder().decode(result.get("receipt").getAsString()), charset);
    }
}
