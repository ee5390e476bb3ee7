/*
 * Starts the activity through the Page helper and checks that the JavaScript bridge object exists.
 * It then calls getdevicelist: with no USB devices the result is an empty product list with count
 * 0, and the same JSON goes to the page's usb callback inside single quotes.
 */
package pro.renbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import page.Page;
import page.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

    @Test
    public void startsAndAnswersThePage() throws Exception {
        Page page = Page.start(null);
        assertNotNull(page.bridge);

        Object json = page.call("getdevicelist");

        assertEquals("{\"products\":[],\"count\":0}", json);
        assertTrue(page.scripts().contains("app.settings.device.list.edit.getdevicelist.usb('" + json + "')"));
    }
}
