/* Stand-in for the cash drawer of the POSIN terminal SDK (com.posin.device): not served by any
   registry. Every kick is recorded in CashDrawer.kicks as "pin:value", e.g. "2:255". */
package com.posin.device;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

public class CashDrawer {
    public static final List<String> kicks = Collections.synchronizedList(new ArrayList<>());

    public static CashDrawer newInstance() {
        return new CashDrawer();
    }

    public void kickOutPin2(int value) {
        kicks.add("2:" + value);
    }

    public void kickOutPin5(int value) {
        kicks.add("5:" + value);
    }
}
