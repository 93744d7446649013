/*
 * Receives broadcasts and applies the driver-distraction preference. It then hands the intent to
 * BackgroundService with its extras and original action, and aborts the broadcast when
 * KeyboardChanger asks for it.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

public class BroadcastReceiverTweaker extends BroadcastReceiver {
    private static final String TAG = "Funky-BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG,"onReceive !");
        // disable driver distraction
        PreferenceManager prefs = new PreferenceManager(context);
        if (prefs.getBoolean("disable_driver_distraction", false)) {
            // This only switches the setting off; with the preference off, the setting is left as
            // it is.
            Settings.Secure.putInt(context.getContentResolver(), "driver_distraction", 0);
        }
        // forward to the real service
        context.startService(new Intent(context, BackgroundService.class).putExtras(intent).putExtra("receiver_action",intent.getAction()));
        
        if (KeyboardChanger.shouldAbortBroadcast(intent)) {
            // This stops lower-priority receivers of an ordered broadcast from getting the intent.
            abortBroadcast();
        }
    }
}
