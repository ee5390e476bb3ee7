/* Stand-in for the POSIN terminal SDK (com.posin.device): not served by any registry. The real
   SDK binds the device's built-in hardware; this one records the context it was given. */
package com.posin.device;

import android.content.Context;

public class SDK {
    public static volatile Context context;

    public static void init(Context ctx) {
        context = ctx;
    }
}
