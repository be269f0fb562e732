/*
 * Supplies the intent that opens the system's Wi-Fi settings screen, building a new intent on each
 * call.
 */
package com.talvelor.Controllers;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class WifiController {
    public WifiController(Context context) {
    }

    /** The system's Wi-Fi settings screen. */
    public Intent getIntent() {
        return new Intent(Settings.ACTION_WIFI_SETTINGS);
    }
}
