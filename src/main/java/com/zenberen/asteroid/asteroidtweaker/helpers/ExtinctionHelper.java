/*
 * Two static device actions: a reboot through PowerManager, run either inline or on an AsyncTask,
 * and a shell command chosen by Build.PRODUCT and started through Runtime.exec.
 */
package com.zenberen.asteroid.asteroidtweaker.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

public class ExtinctionHelper {

    private static final String TAG = "Funky - ExtinctionHelper";

    /**
     * When sleep is true, PowerManager.reboot runs on an AsyncTask background thread and this
     * method returns at once. Otherwise it runs on the caller's thread. The reason is
     * handed on to it.
     */
    public static void reboot(Context context, boolean sleep, String reason) {
        Log.i(TAG, "Rebooting!");

        if(sleep) {
            // The context and reason are passed as execute arguments and cast back by position in
            // doInBackground, so the order must stay context first, then reason.
            new AsyncTask<Object, Integer, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    Context ctx = (Context) params[0];
                    String reason = (String) params[1];

                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    pm.reboot(reason);
                    return null;
                }
            }.execute(context, reason);
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            pm.reboot(reason);
        }
    }

    public static void debugExtinction(){
        Log.i(TAG, "Reduce Extinction!");

        String command;
        // Only these two product names map to a command; any other product logs an error and runs
        // nothing.
        if (Build.PRODUCT.equals("fidji")) {
            command = "/system/xbin/fidjitb 108";
        } else if (Build.PRODUCT.equals("rnb5")) {
            command = "/system/xbin/rnb5tb 108";
        } else { // unkown type
            Log.e(TAG, "unkown product");
            return;
        }
        try {
            // exec starts the process without waiting for it or reading its output; only a failure
            // to start is caught, and it is just printed.
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
