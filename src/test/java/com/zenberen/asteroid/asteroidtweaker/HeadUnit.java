package com.zenberen.asteroid.asteroidtweaker;

import com.renrinix.hsti.HSTIInterface;
import com.zenberen.asteroid.asteroidtweaker.OTA.OTAHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.Root;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: gives the device a head unit's identity, as its firmware would, and forgets what the
 * app keeps in statics across the tests of one sandbox (firmware version, zone, the Root instance).
 */
public final class HeadUnit {

    /** e.g. firmware("2.3.38", "rnb5"). */
    public static void firmware(String version, String product) {
        ShadowBuild.setId(version + "_release");
        ShadowBuild.setProduct(product);
        ShadowSystemProperties.override("ro.build.version.variant", "asteroid_user_EU");
        setStatic(OTAHelper.class, "sVersion", null);
        setStatic(OTAHelper.class, "sZone", null);
        setStatic(Root.class, "sHSTIRoot", null);
    }

    /** Lets PreferenceManager migrate old keys again. */
    public static void forgetMigration() {
        setStatic(PreferenceManager.class, "mCompat", false);
    }

    /** The root commands the HSTI stand-in logged, in order. */
    public static List<String> rootCommands() {
        List<String> commands = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HSTIInterface.STEC_TAG)) {
            commands.add(item.msg);
        }
        return commands;
    }

    static void setStatic(Class<?> c, String name, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
