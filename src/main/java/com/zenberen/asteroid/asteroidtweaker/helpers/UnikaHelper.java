/*
 * Asks init to start the uart_multicc service by setting the ctl.start system property when the
 * flag file exists, and only logs otherwise.
 */
package com.zenberen.asteroid.asteroidtweaker.helpers;

import android.os.SystemProperties;
import android.util.Log;

import java.io.File;

public class UnikaHelper {
    private static final String TAG = "Funky - UnikaHelper";
    private static final File UNIKA_ENABLE = new File("/data/misc/UnikaEnable");

    public static void startUnika() {
        // Unika is only started when its enable flag file exists
        if (UNIKA_ENABLE.exists()) {
            Log.i(TAG, "Startup Unika !");
            SystemProperties.set("ctl.start", "uart_multicc");
        } else {
            Log.i(TAG, "Unika was not activated");
        }
    }
}
