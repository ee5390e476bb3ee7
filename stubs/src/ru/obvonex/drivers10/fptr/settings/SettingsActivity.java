/*
 * Stand-in for the Atol 10 driver's settings screen (ru.obvonex.drivers10.fptr.settings): not served by
 * any registry. It shows nothing and finishes at once with RESULT_OK, handing back the settings it was
 * given in the String extra DEVICE_SETTINGS.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SettingsActivity extends Activity {

    public static final String DEVICE_SETTINGS = "DEVICE_SETTINGS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(DEVICE_SETTINGS, getIntent().getStringExtra(DEVICE_SETTINGS)));
        finish();
    }
}
