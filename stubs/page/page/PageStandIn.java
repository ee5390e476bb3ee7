/*
 * Runs a page script against the app (see Page): one page call per line as a JSON array
 * ["method", arg, ...]; ["@wait", ms] lets the app work that long; any other ["@name", arg, ...] is a
 * host action (what Android, a person or a device does), run by the class page.Name (first letter
 * upper-cased) through its static run(Page, JsonArray args).
 * Blank lines and lines starting with # are skipped. Run it with the README's start command:
 *   mvn -B -ntp test -Dtest=PageStandIn -Dsurefire.failIfNoSpecifiedTests=false -Dpage.script=FILE
 */
package page;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, UsbPrinter.class, SystemPrinter.class})
public class PageStandIn {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("page.script", "stubs/page/example.page");
        String device = System.getProperty("page.device"); // the device's make/model, e.g. POSIN/JAW-A102L
        if (device != null) {
            ShadowBuild.setManufacturer(device.split("/")[0]);
            ShadowBuild.setModel(device.split("/")[1]);
        }
        System.out.println("== start MainActivity");
        Page page = Page.start(System.out);
        page.show();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            JsonArray call = JsonParser.parseString(line).getAsJsonArray();
            String name = call.get(0).getAsString();
            Object[] args = new Object[call.size() - 1];
            for (int i = 1; i < call.size(); i++) {
                args[i - 1] = call.get(i);
            }
            System.out.println("== " + line);
            if (name.equals("@wait")) {
                page.waitFor(call.get(1).getAsLong());
            } else if (name.startsWith("@")) {
                String host = "page." + Character.toUpperCase(name.charAt(1)) + name.substring(2);
                JsonArray hostArgs = new JsonArray();
                call.asList().subList(1, call.size()).forEach(hostArgs::add);
                Class.forName(host).getMethod("run", Page.class, JsonArray.class).invoke(null, page, hostArgs);
            } else {
                Object result = page.call(name, args);
                if (result != null) {
                    System.out.println("  returned: " + result);
                }
            }
            page.show();
        }
    }
}
