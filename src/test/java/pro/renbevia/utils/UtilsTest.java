/*
 * Checks that Utils.isJson accepts only a single complete strict JSON object or array, with
 * surrounding spaces allowed. It rejects unquoted or single-quoted keys, trailing text, a second
 * value, trailing commas, truncation, bare scalars, empty text and null.
 */
package pro.renbevia.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void isJsonTakesOnlyOneWholeStrictObjectOrArray() {
        assertTrue(Utils.isJson("{\"status\":\"ok\",\"sum\":[1,2]}"));
        assertTrue(Utils.isJson(" [ {} ] "));
        for (String text : new String[]{"{status:\"ok\"}", "{'status':'ok'}", "{\"a\":1} tail", "{\"a\":1}{}",
                "[1,]", "{\"a\":1", "42", "\"ok\"", "null", "", null}) {
            assertFalse(text, Utils.isJson(text));
        }
    }
}
