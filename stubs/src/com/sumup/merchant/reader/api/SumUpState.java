/*
 * Stand-in for the SumUp merchant SDK's set-up call (com.sumup.merchant.reader.api): not served by
 * any registry reached here. Keeps the application context it is given; see SumUpAPI.
 */
package com.sumup.merchant.reader.api;

import android.content.Context;

public class SumUpState {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
