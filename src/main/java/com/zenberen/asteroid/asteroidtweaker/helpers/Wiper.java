/*
 * Writes one wipe_reco_context line to /cache/recovery/command, then reboots into recovery on the
 * calling thread.
 */
package com.zenberen.asteroid.asteroidtweaker.helpers;

import android.content.Context;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Wiper {

    private static File RECOVERY_DIR = new File("/cache/recovery");
    private static File COMMAND_FILE = new File(RECOVERY_DIR, "command");

    public static void wipeReco(Context ctx) {
        // The result of mkdir is ignored. If the file still cannot be written, FileWriter throws,
        // the toast is shown and no reboot happens.
        RECOVERY_DIR.mkdir();
        try {
            FileWriter command = new FileWriter(COMMAND_FILE);
            try {
                command.write("wipe_reco_context");
                command.write("\n");
            } finally {
                command.close();
            }
            ExtinctionHelper.reboot(ctx, false, "recovery");

        } catch (IOException e) {
            Toast.makeText(ctx, ctx.getString(R.string.wipe_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

}
