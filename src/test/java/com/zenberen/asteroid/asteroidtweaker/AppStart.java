/*
 * Runs one whole start-up and prints its outcome. The firmware identity is set before MainActivity
 * is built. The service is created from the very intent the activity asked for, and the main
 * looper is drained. Only then is the preference tree walked, so the printout shows what the
 * service changed.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part under Robolectric. The device gets the head unit's identity,
 * MainActivity opens, the BackgroundService it starts is created, and the settings screen is
 * printed as shown. Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        HeadUnit.firmware("2.3.38", "rnb5");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        // Without this, work posted by the activity or the service would not have run yet.
        ShadowLooper.idleMainLooper();

        System.out.println(main.getTitle());
        print(main.getPreferenceScreen(), "");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // Groups never get the disabled mark, so it appears only on leaf preferences.
            System.out.println(indent + "- " + p.getTitle() + (p.isEnabled() || p instanceof PreferenceGroup ? "" : "  [disabled]"));
            if (p instanceof PreferenceGroup) {
                // Each level of nesting adds four spaces to the indent.
                print((PreferenceGroup) p, indent + "    ");
            }
        }
    }
}
