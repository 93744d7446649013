/*
 * Receives broadcasts that control the boot animation service and move an animation archive
 * between the cache slot and the system location. Start and stop ask init to run or halt the
 * bootanim service. Change copies the cache file into /data/misc, then makes sure a symbolic link
 * at /data/local exists, creating it through the root shell if needed. Get copies in the opposite
 * direction, and remove deletes the /data/misc copy.
 */
package com.zenberen.asteroid.asteroidtweaker.bootscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

import com.zenberen.asteroid.asteroidtweaker.helpers.Root;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BootScreenChanger extends BroadcastReceiver {
    private static final String TAG = "Funky - "
            + BootScreenChanger.class.getSimpleName();

    /**
     * Path of the symbolic link that the change action creates, pointing at
     * BOOT_ANIMATION_LOCATION; whether it exists decides if the link is made.
     */
    private static final String BOOT_ANIMATION_REAL_LOCATION = "/data/local/bootanimation.zip";
    /**
     * Target of change, source of get and the file deleted by remove.
     */
    private static final String BOOT_ANIMATION_LOCATION = "/data/misc/bootanimation.zip";
    /**
     * Exchange slot shared with the chooser screen, which writes the selected archive here before
     * sending change and reads it after get.
     */
    private static final String BOOT_ANIMATION_CACHE_LOCATION = "/cache/bootanimation.zip";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Obtained before any action is dispatched; the change branch calls it again and checks
        // isReady before running a shell command.
        Root.getRoot(context);

        if (intent.getAction().equals("com.zenberen.bootchanger.start")) {
            Log.i(TAG, "start bootanim");
            // Writing a service name to ctl.start asks init to start that service; ctl.stop in the
            // next branch stops it.
            SystemProperties.set("ctl.start", "bootanim");
        } else if (intent.getAction().equals("com.zenberen.bootchanger.stop")) {
            Log.i(TAG, "stop bootanim");
            SystemProperties.set("ctl.stop", "bootanim");
        } else if (intent.getAction().equals("com.zenberen.bootchanger.change")) {
            Log.i(TAG, "copy " + BOOT_ANIMATION_CACHE_LOCATION + " to " + BOOT_ANIMATION_LOCATION);
            // A failed copy returns here, so the link step never runs against a partial file.
            if (!copyFile(BOOT_ANIMATION_CACHE_LOCATION, BOOT_ANIMATION_LOCATION)) {
                Log.e(TAG, "copy failed");
                return;
            }
            Log.i(TAG, "copy finished");

            // File.exists follows symbolic links, so a link whose target is missing also counts as
            // absent here.
            if (!new File(BOOT_ANIMATION_REAL_LOCATION).exists()) {
                Log.w(TAG, "No link!");
                if (Root.getRoot(context).isReady()) {
                    // The result of exec is not inspected, so the link is checked again on disk
                    // afterwards.
                    Root.getRoot(context).exec("ln -s " + BOOT_ANIMATION_LOCATION + " " + BOOT_ANIMATION_REAL_LOCATION);
                    if (!new File(BOOT_ANIMATION_REAL_LOCATION).exists())
                        Log.e(TAG, "Still No link!");
                } else {
                    Log.e(TAG, "Not Ready!");
                }
            } else {
                Log.i(TAG, "Link ok!");
            }

        } else if (intent.getAction().equals("com.zenberen.bootchanger.get")) {
            Log.i(TAG, "copy " + BOOT_ANIMATION_LOCATION + " to " + BOOT_ANIMATION_CACHE_LOCATION);
            // The boolean result is not checked, so "copy finished" is logged even after a
            // failure.
            copyFile(BOOT_ANIMATION_LOCATION, BOOT_ANIMATION_CACHE_LOCATION);
            Log.i(TAG, "copy finished");
        } else if (intent.getAction().equals("com.zenberen.bootchanger.remove")) {
            Log.i(TAG, "remove from " + BOOT_ANIMATION_LOCATION);
            removeFile(BOOT_ANIMATION_LOCATION);
            Log.i(TAG, "remove finished finished");
        }
    }

    private void removeFile(String file) {
        File f = new File(file);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Creates dest, opens it to read and write for all users, then streams src into it in 500-byte
     * chunks; returns true only after every byte is written and flushed, false on any open, read
     * or write error.
     */
    private boolean copyFile(String src, String dest) {

        File f = new File(dest);

        try {
            // A failure here is only printed; FileOutputStream below still creates or truncates
            // the file.
            f.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        f.setReadable(true, false);
        f.setWritable(true, false);

        OutputStream out = null;
        InputStream in = null;

        try {
            out = new FileOutputStream(dest);
            in = new FileInputStream(src);

            // Transfer bytes from in to out
            byte[] buf = new byte[500];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            out.flush();

            // The finally block still closes both streams before this value is returned.
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }
}
