/*
 * Writes one ramp file per audio stream into /cache, built from a fixed table with each entry
 * shifted by diff, and then, if root is available, moves them into a directory on /system. Each
 * file has a comment line, a row count, the stream number, a fixed -200 row, and then one row per
 * table entry with the shifted value and 10 raised to that value over 20.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.Context;

import com.zenberen.asteroid.asteroidtweaker.helpers.Root;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Locale;

public class VolumeRampChanger {

    /**
     * Base values that are shifted by diff; the 30 entries make the row count written in the
     * header 31.
     */
    private static int[] ramp = {
            -70,
            -63,
            -57,
            -51,
            -45,
            -40,
            -37,
            -34,
            -31,
            -29,
            -28,
            -27,
            -26,
            -25,
            -24,
            -22,
            -20,
            -18,
            -16,
            -14,
            -12,
            -10,
            -8,
            -6,
            -3,
            0,
            3,
            6,
            9,
            12

    };

    /**
     * Streams are numbered 1 to 11 in this fixed order; if root is not ready or allowed, the files
     * stay in /cache.
     */
    public static void changeRamp(Context context, int diff) {
        write(diff, 1, "/cache/volume_ramp_SYSTEM.txt");
        write(diff, 2, "/cache/volume_ramp_RING.txt");
        write(diff, 3, "/cache/volume_ramp_MUSIC.txt");
        write(diff, 4, "/cache/volume_ramp_ALARM.txt");
        write(diff, 5, "/cache/volume_ramp_NOTIFY.txt");
        write(diff, 6, "/cache/volume_ramp_BT_SCO.txt");
        write(diff, 7, "/cache/volume_ramp_ENFORCED.txt");
        write(diff, 8, "/cache/volume_ramp_DTMF.txt");
        write(diff, 9, "/cache/volume_ramp_TTS.txt");
        write(diff, 10, "/cache/volume_ramp_MUSIC_OUT.txt");
        write(diff, 11, "/cache/volume_ramp_MUSIC_IN.txt");

        Root root = Root.getRoot(context);
        if (root.isReady() && root.allowed()) {
            // The partition is remounted read-write only for the move and then returned to
            // read-only, and sync flushes the change to storage.
            root.exec("mount -o rw,remount /system /system");
            root.exec("busybox mv /cache/volume_ramp* /system/CKSOFT_RO/");
            root.exec("mount -o ro,remount /system /system");
            root.exec("sync");
        }
    }

    private static void write(int diff, int stream, String path) {
        File file = new File(path);
        try {
            PrintWriter pw = new PrintWriter(file);
            pw.write("#test ramp\n");
            // Addition is evaluated left to right, so this is the integer ramp.length + 1,
            // counting the -200 row, before the newline is appended.
            pw.write(ramp.length + 1 + "\n");
            pw.write(stream + "\n");
            pw.write("-200 0.0\n");
            for (int i = 0; i < ramp.length; i++) {
                // Locale.ENGLISH keeps the decimal point a dot; with diff 0, entry -20 writes
                // "-20" and 0.1, and entry 0 writes "0" and 1.0.
                pw.format(Locale.ENGLISH, "%d %1.18f\n", ramp[i] + diff,
                        Math.pow(10, (ramp[i] + diff) / 20.0));
            }
            pw.flush();
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Made readable by all users, and this still runs when writing failed.
        file.setReadable(true, false);

    }

}
