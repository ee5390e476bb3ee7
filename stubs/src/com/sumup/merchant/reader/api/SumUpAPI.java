/*
 * Stand-in for the SumUp merchant SDK (com.sumup.merchant.reader.api): not served by any registry
 * reached here. A payment service, so a plain stand-in: each call starts its screen for result with
 * startActivityForResult, as an Intent with one of the actions below and the call's data as extras.
 * No screen of this stand-in exists, logs anyone in or approves anything: whatever plays the screen
 * answers with the result Intent (extras "smp-result-code", "smp-message") that the app reads.
 */
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

public class SumUpAPI {
    public static final String ACTION_LOGIN = "com.sumup.merchant.reader.api.LOGIN";
    public static final String ACTION_PAYMENT_SETTINGS = "com.sumup.merchant.reader.api.PAYMENT_SETTINGS";
    public static final String ACTION_CHECKOUT = "com.sumup.merchant.reader.api.CHECKOUT";

    /** Nothing here logs in, so there is never a session. */
    public static boolean isLoggedIn() {
        return false;
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        Intent intent = new Intent(ACTION_LOGIN).putExtra("affiliate-key", login.affiliateKey);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void logout() {
    }

    public static void openPaymentSettingsActivity(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_PAYMENT_SETTINGS), requestCode);
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Intent intent = new Intent(ACTION_CHECKOUT)
                .putExtra("total", payment.total == null ? null : payment.total.toPlainString())
                .putExtra("currency", payment.currency == null ? null : payment.currency.name())
                .putExtra("title", payment.title)
                .putExtra("foreign-tx-id", payment.foreignTransactionId)
                .putExtra("skip-success-screen", payment.skipSuccessScreen);
        activity.startActivityForResult(intent, requestCode);
    }
}
