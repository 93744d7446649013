/*
 * Derives the values the update check sends: the app's version name, a product version normalised
 * from Build.ID, and a short zone code. The product version and zone are cached in static fields.
 * getProductZone calls getProductVersion, because two specific versions take the zone from
 * Build.VERSION.INCREMENTAL instead of the build variant property.
 */
package com.zenberen.asteroid.asteroidtweaker.OTA;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class OTAHelper {
    private static final String DIRTY_PREFIX = "DIRTY.";

    private static final String TAG = "Funky - OTAHelper";

    private static String sVersion = null;

    private static String sZone = null;

    public static final String getAppversion(Context ctx) {
        // Returned unchanged when the package manager does not know the app's own package.
        String versionName = "9.9.9";
        try {
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static final String getProductVersion() {
        String version = null;

        // The cache is used only when it is non-null. A Build.ID with no token leaves it null, so
        // that case is recomputed on every call.
        if (sVersion != null) {
            version = sVersion;
        }
        else {
            // Only the text before the first underscore is used, upper-cased.
            StringTokenizer strtok_ver = new StringTokenizer(Build.ID, "_");
            try {
                version = strtok_ver.nextToken().toUpperCase(Locale.ENGLISH);
                StringBuilder versionBuilder = new StringBuilder();
                /* handle DIRTY build number */
                if (version.startsWith(DIRTY_PREFIX)) {
                    Log.w(TAG, "DIRTY version! :" + version);
                    /* extract version number */
                    int end = version.indexOf("-");
                    // The DIRTY. prefix is cut off together with everything from the first hyphen,
                    // so "DIRTY.V2.1-ABC" becomes "V2.1".
                    int length = DIRTY_PREFIX.length();
                    if (end == -1) {
                        end = version.length();
                    }
                    version = version.subSequence(length, end).toString();
                }

                // Every V is dropped and each dot-separated field is rewritten as an integer,
                // which removes leading zeros: "V02.01.003" becomes "2.1.3".
                for (String versionField : version.replace("V", "").split("\\.")) {
                    if (versionBuilder.length() > 0) {
                        versionBuilder.append('.');
                    }
                    versionBuilder.append(Integer.parseInt(versionField));
                }
                version = versionBuilder.toString();
                Log.i(TAG, "Version :" + version);
            } catch (NoSuchElementException e) {
                Log.e(TAG, "Malformed Build Id:" + Build.ID);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Malformed version number:" + version);
            }

            // After a non-numeric field, version still holds the string reached before the loop,
            // and that string is cached and returned.
            sVersion = version;
        }

        return version;
    }

    public static final String getProductZone() {
        String zone = null;

        if (sZone != null) {
            zone = sZone;
        }
        else {
            String version = getProductVersion();
            // For these two versions the zone is Build.VERSION.INCREMENTAL and sZone is not set,
            // so it is read again on every call.
            if ("2.0.0".equals(version) || "2.0.1".equals(version)) {
                zone = Build.VERSION.INCREMENTAL;
            }
            else {
                try {
                    // The zone is the last underscore-separated token of the variant property,
                    // upper-cased, so "abc_eu" gives "EU". A token longer than three characters is
                    // replaced by null.
                    StringTokenizer strtok_zone = new StringTokenizer(SystemProperties.get("ro.build.version.variant"), "_");
                    while (strtok_zone.hasMoreTokens()) {
                        zone = strtok_zone.nextToken().toUpperCase(Locale.ENGLISH);
                    }
                    if (zone != null && zone.length() > 3) {
                        // Invalid code
                        zone = null;
                    }
                } catch (NoSuchElementException e) {
                    zone = null;
                } catch (NoSuchFieldError e) {
                    zone = null;
                }
                if (zone == null) {
                    Log.e(TAG, "Malformed VARIANT:" + SystemProperties.get("ro.build.version.variant"));
                }

                // A null zone is stored too, but the null test above treats it as uncached, so the
                // property is read again next time.
                sZone = zone;
            }
        }

        return zone;
    }
}
