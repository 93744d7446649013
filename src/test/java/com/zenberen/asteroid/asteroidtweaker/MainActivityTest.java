/*
 * Exercises MainActivity's settings screen under Robolectric. It checks which options the firmware
 * enables, how stored values are migrated or wiped, and what each action click sends as root
 * commands, files, settings, intents or reboots. Here AsyncTask work is queued in tasks rather
 * than run, so a test can see that a click only scheduled it; reboots() runs the queue before
 * counting. open() must come before pref or click, since both go through the activity it stores in
 * main.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;

import com.renrinix.hsti.router.GenericSystemEvt;
import com.zenberen.asteroid.asteroidtweaker.helpers.HSTIRoot;
import com.zenberen.asteroid.asteroidtweaker.helpers.Root;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Background work queued by the activity; only reboots() runs it.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private MainActivity main;

    @Before
    public void setUp() {
        // Tests that need another version call firmware again before open.
        HeadUnit.firmware("2.3.38", "rnb5");
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void tearDown() throws Exception {
        HeadUnit.removeMade();
    }

    /**
     * The package's default shared preferences file, which the settings screen reads and writes.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
    }

    /**
     * Builds the activity through onResume and keeps it in main for pref and click.
     */
    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        return c;
    }

    private Preference pref(int key) {
        return main.findPreference(app.getString(key));
    }

    private void click(int key) {
        pref(key).performClick(main.getPreferenceScreen());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int reboots() {
        // Queued background work runs first, since a reboot is requested from there, then the
        // looper is drained.
        tasks.forEach(Runnable::run);
        tasks.clear();
        idle();
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted();
    }

    private int driverDistraction() {
        // -1 means the setting was never written.
        return Settings.Secure.getInt(app.getContentResolver(), "driver_distraction", -1);
    }

    /** Job 1: the settings screen (xml/main) titled with the app version, and BackgroundService started. */
    @Test
    public void screenShowsVersionAndStartsService() {
        open();
        // The title carries the app version after its name.
        assertEquals("Asteroid Tweaker 1.0", main.getTitle().toString());
        assertNotNull(pref(R.string.key_about));
        assertEquals(BackgroundService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /** Job 1: music autostart, auto volume, hibernation, dynamic tuner and old font enabled by firmware and product. */
    @Test
    public void firmwareEnablesOptions() {
        // Each case lists version, product and one flag per key below, in the same order. For
        // example, 2.1.4 on rnb5 gives 11100: music autostart, auto volume and hibernation are
        // enabled, dynamic tuner and old font are not.
        String[][] cases = {{"2.0.1", "rnb5", "10000"}, {"2.0.2", "rnb5", "11000"}, {"2.1.3", "rnb5", "11000"},
                {"2.1.4", "rnb5", "11100"}, {"2.2.0", "rnb5", "01111"}, {"2.3.38", "fidji", "01101"}};
        int[] keys = {R.string.key_autostart_music, R.string.key_autoincrease_volume, R.string.key_changeHibernation,
                R.string.key_DynTuner, R.string.key_oldFont};
        for (String[] c : cases) {
            HeadUnit.firmware(c[0], c[1]);
            // Music autostart is stored checked every time, so a case with flag 0 shows the screen
            // overriding the stored value.
            prefs().edit().putBoolean(app.getString(R.string.key_autostart_music), true).commit();
            // A new activity is built for each case, after the identity changes.
            open();
            for (int i = 0; i < keys.length; i++) {
                assertEquals(c[0] + " " + i, c[2].charAt(i) == '1', pref(keys[i]).isEnabled());
            }
            CheckBoxPreference music = (CheckBoxPreference) pref(R.string.key_autostart_music);
            // A first flag of 0 means music autostart is unavailable. The box is shown unchecked,
            // its title gets the only21x suffix and the source timeout is disabled.
            boolean only21 = c[2].charAt(0) == '0';
            assertEquals(!only21, music.isChecked());
            assertEquals(only21, music.getTitle().toString().endsWith(app.getString(R.string.only21x)));
            assertEquals(!only21, pref(R.string.key_autostart_source_timeout).isEnabled());
        }
    }

    /** Job 1: media player and source timeout follow the music autostart box. */
    @Test
    public void mediaPlayerAndTimeoutFollowMusicAutostart() {
        HeadUnit.firmware("2.1.4", "rnb5");
        // 2.1.4 enables music autostart, so its box can be clicked. It starts unchecked, and each
        // click flips both dependants.
        open();
        for (boolean on : new boolean[] {false, true, false}) {
            assertEquals(on, pref(R.string.key_autostart_mediaplayer).isEnabled());
            assertEquals(on, pref(R.string.key_autostart_source_timeout).isEnabled());
            click(R.string.key_autostart_music);
        }
    }

    /** Job 1: a stored value of the wrong type wipes the stored values and the screen is rebuilt. */
    @Test
    public void wrongTypedValueWipesAndRebuilds() {
        // A string under a boolean key is the wrong type. key_update is stored false to see
        // whether the wipe reaches other keys.
        prefs().edit().putString(app.getString(R.string.key_autostart_music), "yes")
                .putBoolean(app.getString(R.string.key_update), false).commit();
        open();
        // key_update reads checked after being stored false, so the whole file was wiped and the
        // screen was rebuilt from defaults.
        assertTrue(((CheckBoxPreference) pref(R.string.key_update)).isChecked());
        assertFalse(((CheckBoxPreference) pref(R.string.key_autostart_music)).isChecked());
    }

    /** Rules: PreferenceManager carries old button keys over (button2 wins), drops a non-boolean auto volume, wipes wrong-typed reads. */
    @Test
    public void preferenceManagerMigratesAndWipes() {
        // Needed because the migration flag is static, and another test in the same sandbox may
        // already have set it.
        HeadUnit.forgetMigration();
        prefs().edit().putString("button1_behavior", "one").putString("button2_behavior", "two")
                .putString("autoincrease_volume", "on").putString("keypopup_remote", "x").commit();
        open();
        // Both old button keys map to the same new key, and button2's value is the one kept.
        assertEquals("two", prefs().getString(app.getString(R.string.key_button_Touch_App_behavior), null));
        // An absent key would return the default true, so false means a boolean false now stands
        // in place of the string.
        assertFalse(prefs().getBoolean("autoincrease_volume", true));
        for (String k : new String[] {"button1_behavior", "button2_behavior", "keypopup_remote"}) {
            assertFalse(k, prefs().contains(k));
        }
    }

    /** Job 2: the warning on checking; driver_distraction 0 while shown, on leaving 0 with the box on, 1 with it off. */
    @Test
    public void driverDistractionLock() {
        // Starts at 1, so the 0 after open shows that the screen wrote it.
        Settings.Secure.putInt(app.getContentResolver(), "driver_distraction", 1);
        ActivityController<MainActivity> c = open();
        assertEquals(0, driverDistraction());
        click(R.string.key_disable_driver_distraction);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(app.getString(R.string.WARNING_UC), shadowOf(warning).getTitle().toString());
        // With the box checked, leaving keeps driver_distraction at 0.
        c.pause().stop();
        assertEquals(0, driverDistraction());
        c.restart().resume();
        click(R.string.key_disable_driver_distraction);
        // Unchecking shows no new dialog: the latest one is still the first warning.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        c.pause().stop();
        // With the box unchecked, leaving sets the value back to 1.
        assertEquals(1, driverDistraction());
    }

    /** Job 3: reboot now reboots through PowerManager from a background task. */
    @Test
    public void rebootNow() {
        open();
        click(R.string.key_reboot);
        // The reboot is queued as one background task rather than run during the click.
        assertEquals(1, tasks.size());
        assertEquals(1, reboots());
    }

    /** Job 5: About shows the about dialog; Help and Donation open their web pages. */
    @Test
    public void aboutHelpDonation() {
        open();
        click(R.string.key_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.about_title), shadowOf(about).getTitle().toString());
        click(R.string.key_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://tweaker-site.example/HTML/Help.html", help.getDataString());
        click(R.string.key_donation);
        Intent donation = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donation.getAction());
        assertEquals("http://tweaker-site.example/donation.html", donation.getDataString());
    }

    /** Job 6: after the warning, wipe_reco_context goes to /cache/recovery/command and the unit reboots into recovery; a toast when it can't write. */
    @Test
    public void resetVoiceRecognition() throws Exception {
        // makeDirs creates command as a folder, so the app's write to it fails; the folder is also
        // recorded for teardown.
        File command = HeadUnit.makeDirs("/cache/recovery/command");
        open();
        click(R.string.key_resetReco);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.wipe_failed), ShadowToast.getTextOfLatestToast());
        // A failed write must not reboot.
        assertEquals(0, reboots());
        // Removing the folder lets the second attempt create the file.
        command.delete();
        click(R.string.key_resetReco);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("wipe_reco_context\n", new String(Files.readAllBytes(command.toPath())));
        // The reboot goes through PowerManager with the recovery reason.
        assertEquals(Arrays.asList("recovery"),
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons());
    }

    /** Job 7: checking Unika autostart starts uart_multicc only when /data/misc/UnikaEnable exists. */
    @Test
    public void unikaAutostart() throws Exception {
        open();
        // The first click checks the box while UnikaEnable is absent, so nothing starts; the
        // second click unchecks it.
        click(R.string.key_startUnika);
        assertNotEquals("uart_multicc", SystemProperties.get("ctl.start"));
        click(R.string.key_startUnika);
        File enable = new File("/data/misc/UnikaEnable");
        HeadUnit.makeDirs(enable.getParent());
        // Remembered before creation so teardown deletes it.
        HeadUnit.remember(enable);
        assertTrue(enable.createNewFile());
        // Checking the box again with the file present starts uart_multicc.
        click(R.string.key_startUnika);
        assertEquals("uart_multicc", SystemProperties.get("ctl.start"));
    }

    /** Job 8: Destroy Disco removes Disco and kills ck5050 as root with a success toast; without root an error toast. */
    @Test
    public void destroyDisco() {
        open();
        click(R.string.key_destroy_disco);
        // Both commands are sent, in this order.
        assertEquals(Arrays.asList("rm -r /data/CKSOFT/Disco", "killall ck5050"), HeadUnit.rootCommands());
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        ((HSTIRoot) Root.getRoot(app)).onSysEvt(new GenericSystemEvt(3));
        // Clearing the log leaves only what the next click sends.
        ShadowLog.clear();
        click(R.string.key_destroy_disco);
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(HeadUnit.rootCommands().isEmpty());
    }

    /** Job 10: dynamic tuner writes or removes TunerBehavior.cfg as root, syncs and reboots. */
    @Test
    public void dynamicTuner() {
        open();
        click(R.string.key_DynTuner);
        // The first click checks the box and writes 1 into the config; the second click unchecks
        // it and removes the file.
        assertEquals(Arrays.asList("echo 1 > /data/CKSOFT/tuner/TunerBehavior.cfg", "sync"), HeadUnit.rootCommands());
        assertEquals(1, reboots());
        ShadowLog.clear();
        click(R.string.key_DynTuner);
        assertEquals(Arrays.asList("rm /data/CKSOFT/tuner/TunerBehavior.cfg", "sync"), HeadUnit.rootCommands());
        // reboots() counts from the start of the test, so the second click brings the total to 2.
        assertEquals(2, reboots());
    }

    /** Job 11: old font copies the bundled fonts into /system/fonts as root (saving the originals once) or puts the originals back; reboots. */
    @Test
    public void oldFont() throws Exception {
        HeadUnit.makeDirs("/system/fonts");
        open();
        click(R.string.key_oldFont);
        // Bundled fonts are extracted to the app's fonts directory, then copied over /system/fonts
        // as root.
        String tmp = app.getDir("fonts", 0).getAbsolutePath() + "/";
        assertTrue(new File(tmp + "DroidSans-Bold.ttf").length() > 0);
        String f = "/system/fonts/DroidSans";
        // On checking, an original is saved only when its .original copy is missing, here both;
        // then the bundled fonts overwrite them.
        assertEquals(Arrays.asList("mount -o rw,remount /system /system",
                "cp " + f + ".ttf " + f + ".ttf.original", "cp " + f + "-Bold.ttf " + f + "-Bold.ttf.original",
                "cp " + tmp + "DroidSans.ttf " + f + ".ttf", "cp " + tmp + "DroidSans-Bold.ttf " + f + "-Bold.ttf",
                "sync", "mount -o ro,remount /system /system"), HeadUnit.rootCommands());
        assertEquals(1, reboots());
        File original = new File(f + ".ttf.original");
        HeadUnit.remember(original);
        // DroidSans.ttf.original now exists while the Bold one does not, so the next click saves
        // only the Bold original before restoring both.
        assertTrue(original.createNewFile());
        ShadowLog.clear();
        click(R.string.key_oldFont);
        assertEquals(Arrays.asList("mount -o rw,remount /system /system",
                "cp " + f + "-Bold.ttf " + f + "-Bold.ttf.original",
                "cp " + f + ".ttf.original " + f + ".ttf", "cp " + f + "-Bold.ttf.original " + f + "-Bold.ttf",
                "sync", "mount -o ro,remount /system /system"), HeadUnit.rootCommands());
        assertEquals(2, reboots());
    }
}
