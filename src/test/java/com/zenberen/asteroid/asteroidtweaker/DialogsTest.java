/*
 * Drives the settings app's preference dialogs and helper screens under Robolectric and checks
 * what reaches the head unit: delays sent over the extinction socket, root commands read back from
 * the log, files written, preferences stored and reboots counted. Each test builds an activity or
 * service and clicks through it with the static helpers at the bottom. Those helpers drain the
 * main looper after each step, so posted work has run before anything is asserted. setUp makes
 * AsyncTask work run inline and resets the firmware identity and preference migration. tearDown
 * deletes every file and mount that HeadUnit recorded, so a test must register what it or the app
 * creates.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrinix.asteroid.Manager;
import com.renrinix.asteroid.asteroidCom.AsteroidCom;
import com.renrinix.asteroid.audio.service.Source;
import com.renrinix.asteroid.media.MediaManagerFactory;
import com.renrinix.hsti.HSTIInterface;
import com.renrinix.hsti.data.HSTIArgId;
import com.renrinix.hsti.generated.Command;
import com.renrinix.hsti.generated.Event;
import com.zenberen.asteroid.asteroidtweaker.bootscreen.BootScreenChooser;
import com.zenberen.asteroid.asteroidtweaker.helpers.SpeedVolumeBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * JUnit creates a new instance for every test method, so both fields refer to that test's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceManager prefs = new PreferenceManager(app);

    @Before
    public void setUp() {
        // Background AsyncTask work runs on the calling thread at once, so its effects are visible
        // right after the click that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the static migration flag so each test starts with PreferenceManager able to
        // migrate old keys again.
        HeadUnit.forgetMigration();
        // Every test starts as firmware 2.3.38 on rnb5; a test that needs another identity calls
        // firmware again before opening any screen.
        HeadUnit.firmware("2.3.38", "rnb5");
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so mounts and files from one test never reach the next.
        HeadUnit.removeMade();
    }

    /** Job 9: without the patched binary it is installed as root, the delay (3 min at least) sent, the unit rebooted. */
    @Test
    public void hibernationInstallsBinarySendsAndReboots() throws Exception {
        // Presets the daemon's delay to 30 minutes. The label below still reads 10 min., so
        // without the patched binary the dialog does not start from the daemon's value.
        timer(30 * 60000);
        AlertDialog d = open(main(), R.string.key_changeHibernation);
        SeekBar bar = bar(d);
        TextView label = label(bar);
        assertEquals(599, bar.getMax());
        assertEquals("10 min.", label.getText().toString());
        // One step is one minute: 301 becomes 5 h 1 min, which is long enough to append the
        // battery warning and turn the label red.
        bar.setProgress(301);
        assertEquals("5h 1 min.\n" + app.getString(R.string.warning_battery), label.getText().toString());
        assertEquals(Color.RED, label.getCurrentTextColor());
        // Two minutes is below the floor, so the delay read back after OK is raised to 3 minutes.
        bar.setProgress(2);
        ok(d);
        assertEquals(3 * 60000, timer(null));
        // The asset is first extracted into the app's assets directory. It is then copied as root,
        // after the current binary is kept as .original, both under the versioned .2.3-2 name and
        // in place. Mode, capchecker and sync follow before /system goes read-only again and
        // extinctionSvc restarts.
        String tmp = app.getDir("assets", 0) + "/rnb5tb", x = "/system/xbin/rnb5tb";
        assertEquals(Arrays.asList("mount -o rw,remount /system /system", "cp " + x + " " + x + ".original",
                "cp " + tmp + " " + x + ".2.3-2", "cp " + tmp + " " + x, "chmod 777 " + x, "capchecker -all " + x,
                "sync", "mount -o ro,remount /system /system", "stop extinctionSvc", "start extinctionSvc"),
                HeadUnit.rootCommands());
        // The extracted file must match the bundled binaries/rnb5tb-2.3-2 asset byte for byte.
        assertEquals(new String(app.getAssets().open("binaries/rnb5tb-2.3-2").readAllBytes()), read(tmp));
        assertEquals(1, reboots());
    }

    /** Job 9: with the patched binary in place, the dialog shows the daemon's delay and sends the new one. */
    @Test
    public void hibernationReadsAndSendsDelay() throws Exception {
        // 2.1.4 with both rnb5tb.original and rnb5tb.2.1 present counts as already patched, so no
        // root command and no reboot are expected.
        HeadUnit.firmware("2.1.4", "rnb5");
        HeadUnit.makeFile("/system/xbin/rnb5tb.original", "");
        HeadUnit.makeFile("/system/xbin/rnb5tb.2.1", "");
        timer(75 * 60000);
        AlertDialog d = open(main(), R.string.key_changeHibernation);
        SeekBar bar = bar(d);
        // The maximum is 299 here against 599 above. The 75-minute preset shows as 1 h 15 min in
        // white, without the warning that 301 minutes brought.
        assertEquals(299, bar.getMax());
        assertEquals("1h 15 min.", label(bar).getText().toString());
        assertEquals(Color.WHITE, label(bar).getCurrentTextColor());
        bar.setProgress(45);
        ok(d);
        // Progress 45 is above the 3-minute floor, so it is sent unchanged as 45 minutes.
        assertEquals(45 * 60000, timer(null));
        assertTrue(HeadUnit.rootCommands().isEmpty());
        assertEquals(0, reboots());
    }

    /** Job 9: the service sends the timer the widget's "sleep now" saved, and forgets it. */
    @Test
    public void serviceRestoresSavedTimer() {
        // The daemon holds 1 minute before the service starts, so reading 20 minutes afterwards
        // proves the service sent the saved value.
        timer(60000);
        prefs.edit().putInt("oldextinctionTimer", 20).commit();
        // Only onCreate runs, so the restore must happen there.
        Robolectric.buildService(BackgroundService.class).create();
        assertEquals(20 * 60000, timer(null));
        // Reading the -1 default shows the key was removed rather than overwritten.
        assertEquals(-1, prefs.getInt("oldextinctionTimer", -1));
    }

    /** Job 12: the dialog shows the tuner source's range and volume and sends the new volume on OK. */
    @Test
    public void tunerVolumeReadAndSent() {
        // This test's own HSTIInterface sets S7's volume to -4 before the dialog opens and reads
        // it back after OK.
        HSTIInterface hsti = new HSTIInterface("test", app);
        hsti.startInternalInterface();
        MainActivity main = main();
        // With range -6..14 the bar has 20 steps. Volume -4 sits at step 2 (-4 minus -6), and step
        // 17 is sent as 17 + -6 = 11.
        HSTIInterface.setTunerRange(-6, 14);
        hsti.send(new Command.CSSV(new HSTIArgId("S7"), -4));
        // S1 of type 1 is added beside S7 of type 7; the volume read back shows that the dialog
        // works on S7.
        MediaManagerFactory.getMediaManager(app).addSource(source("S1", 1));
        MediaManagerFactory.getMediaManager(app).addSource(source("S7", 7));
        AlertDialog d = open(main, R.string.key_tuner_volume);
        SeekBar bar = bar(d);
        assertEquals(20, bar.getMax());
        assertEquals(2, bar.getProgress());
        bar.setProgress(17);
        ok(d);
        Command.CGSV get = new Command.CGSV(new HSTIArgId("S7"));
        get.setSynchronous();
        hsti.send(get);
        assertEquals(11, ((Event.CGSV) get.getAnswer()).Volume);
        // Reopening the dialog shows step 17 again, so the new volume survives a fresh read.
        assertEquals(17, bar(open(main, R.string.key_tuner_volume)).getProgress());
    }

    /** Job 12: without a tuner source, a toast and a disabled bar; once closed, the dialog hears the manager no more. */
    @Test
    public void tunerVolumeWithoutTuner() {
        MainActivity main = main();
        MediaManagerFactory.getMediaManager(app).addSource(source("S1", 1));
        // Only a type 1 source exists, and the dialog does not take it as a tuner.
        AlertDialog d = open(main, R.string.key_tuner_volume);
        assertEquals(app.getString(R.string.notuner), ShadowToast.getTextOfLatestToast());
        assertFalse(bar(d).isEnabled());
        // The looper is drained and old toasts are cleared after dismissing, so any later toast
        // can only come from the manager callback below.
        d.dismiss();
        idle();
        ShadowToast.reset();
        // setManagerReady is private, hence the reflection. A zero toast count afterwards shows
        // the dismissed dialog no longer reacts to the manager becoming ready.
        ReflectionHelpers.callInstanceMethod(Manager.class, MediaManagerFactory.getMediaManager(app), "setManagerReady",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Job 14: offset stored, 11 shifted ramp files written to /cache and moved as root, reboot. */
    @Test
    public void volumeOffsetWritesRamps() throws Exception {
        // Creates /cache up front so the app can write its ramp files there.
        HeadUnit.makeDirs("/cache");
        List<File> ramps = new ArrayList<>();
        for (String s : "SYSTEM RING MUSIC ALARM NOTIFY BT_SCO ENFORCED DTMF TTS MUSIC_OUT MUSIC_IN".split(" ")) {
            // Each ramp file is remembered before the app writes it, so tearDown deletes it. File
            // i in this order carries i + 1 on its third line.
            ramps.add(HeadUnit.remember(new File("/cache/volume_ramp_" + s + ".txt")));
        }
        prefs.edit().putInt("volume_offset", 3).commit();
        AlertDialog d = open(main(), R.string.key_volume_offset);
        SeekBar bar = bar(d);
        assertEquals(20, bar.getMax());
        // Stored offset 3 shows as step 13 on a 20-step bar, so step = offset + 10, and step 7
        // saves 7 - 10 = -3.
        assertEquals(13, bar.getProgress());
        bar.setProgress(7);
        ok(d);
        assertEquals(-3, prefs.getInt("volume_offset", 0));
        // For every file, the first five lines and line index 33 are compared; the rest of the
        // ramp is not checked.
        for (int i = 0; i < 11; i++) {
            List<String> lines = Files.readAllLines(ramps.get(i).toPath());
            assertEquals(Arrays.asList("#test ramp", "31", "" + (i + 1), "-200 0.0", "-73 0.000223872113856834"),
                    lines.subList(0, 5));
            assertEquals("9 2.818382931264453700", lines.get(33));
        }
        // All files move as root in one busybox mv, with /system writable only around that move.
        assertEquals(Arrays.asList("mount -o rw,remount /system /system",
                "busybox mv /cache/volume_ramp* /system/CKSOFT_RO/", "mount -o ro,remount /system /system", "sync"),
                HeadUnit.rootCommands());
        assertEquals(1, reboots());
    }

    /** Job 15: checking the auto volume box opens SpeedVolumeActivity, unchecking does not. */
    @Test
    public void autoVolumeOpensSpeedSteps() {
        MainActivity main = main();
        Preference cb = main.findPreference(main.getString(R.string.key_autoincrease_volume));
        // The first click checks the box and starts SpeedVolumeActivity. The second click unchecks
        // it, and getNextStartedActivity returning null shows it started nothing.
        cb.performClick(main.getPreferenceScreen());
        assertTrue(((CheckBoxPreference) cb).isChecked());
        assertEquals(SpeedVolumeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        cb.performClick(main.getPreferenceScreen());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Job 15: steps are added, removed, reset and saved on back; nothing saved while a speed is not a number. */
    @Test
    public void speedStepsEditedAndSaved() {
        // With no saved steps, the activity shows five default steps, each rendered by steps() as
        // speed text:volume.
        SpeedVolumeActivity a = Robolectric.buildActivity(SpeedVolumeActivity.class).setup().get();
        assertEquals("50km/h:1 90km/h:2 110km/h:3 120km/h:4 150km/h:5", steps(a));
        // Menu item 0 appends an empty step with volume 0, whose speed is not a number.
        shadowOf(a).clickMenuItem(0);
        assertEquals("50km/h:1 90km/h:2 110km/h:3 120km/h:4 150km/h:5 :0", steps(a));
        // Pressing back with that empty speed shows the error toast and saves nothing, so
        // volumeLenghtRamp stays at its 0 default.
        back(a);
        assertEquals(app.getString(R.string.error_speed_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getInt("volumeLenghtRamp", 0));
        // Pressing item 1 twice removes the last two steps, the empty one and 150km/h, which
        // leaves four.
        shadowOf(a).clickMenuItem(1);
        shadowOf(a).clickMenuItem(1);
        ((EditText) bars(a).getChildAt(0).findViewById(R.id.editText_limit)).setText("70km/h");
        back(a);
        // Speeds are saved as bare numbers, without the km/h suffix shown in the text field.
        assertEquals("70:1 90:2 110:3 120:4", saved());
        // A fresh activity rebuilds its steps from what was saved.
        a = Robolectric.buildActivity(SpeedVolumeActivity.class).setup().get();
        assertEquals("70km/h:1 90km/h:2 110km/h:3 120km/h:4", steps(a));
        // Item 2 restores the five defaults, which back then saves over the four edited steps.
        shadowOf(a).clickMenuItem(2);
        back(a);
        assertEquals("50:1 90:2 110:3 120:4 150:5", saved());
    }

    /** Job 15 rule: a speed reads as km/h, anything else as -1 with a toast. */
    @Test
    public void speedParsing() {
        // Builds the bar on its own, outside any activity.
        SpeedVolumeBar bar = new SpeedVolumeBar(app);
        EditText text = bar.findViewById(R.id.editText_limit);
        text.setText("90");
        // Finishing the edit with DONE appends km/h to a plain number.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("90km/h", text.getText().toString());
        assertEquals(90, bar.getSpeedValue());
        // Empty text and non-numeric text each give -1 and one toast, hence two toasts in all; the
        // valid 90 raised none.
        for (String s : new String[] {"", "abc"}) {
            text.setText(s);
            assertEquals(-1, bar.getSpeedValue());
        }
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_speed_limit), ShadowToast.getTextOfLatestToast());
    }

    /** Job 19: without USB boot animations, the help dialog; OK closes the chooser. */
    @Test
    public void bootAnimationNoneFound() {
        // With no USB disk mounted, the chooser finds nothing and shows its help dialog on start.
        BootScreenChooser c = Robolectric.buildActivity(BootScreenChooser.class).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.bootanim_not_found), shadowOf(d).getTitle().toString());
        ok(d);
        assertTrue(c.isFinishing());
    }

    /** Job 19: lists the USB .zip files, marks the current one, installs a clicked one; test and original menus. */
    @Test
    public void bootAnimationChosenTestedAndRemoved() throws Exception {
        // a and b have the same length, so the mark on b.zip below cannot come from size alone.
        // c.txt shares b's content but is not a .zip, so it stays out of the list.
        String usb = usb("sda1") + "/bootanimations/", a = "a".repeat(600), b = "b".repeat(600);
        HeadUnit.makeFile(usb + "a.zip", a);
        HeadUnit.makeFile(usb + "b.zip", b);
        HeadUnit.makeFile(usb + "c.txt", b);
        // The installed animation holds b's content, which is why b.zip is the checked entry.
        HeadUnit.makeFile("/data/misc/bootanimation.zip", b);
        BootScreenChooser c = chooser();
        ListView list = c.getListView();
        assertEquals(2, list.getCount());
        List<?> names = Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1));
        assertTrue(names.contains("a.zip") && names.contains("b.zip"));
        assertEquals(names.indexOf("b.zip"), list.getCheckedItemPosition());
        // Clicking a.zip copies it over /data/misc/bootanimation.zip and links it into /data/local
        // as root.
        shadowOf(list).performItemClick(names.indexOf("a.zip"));
        idle();
        assertEquals(a, read("/data/misc/bootanimation.zip"));
        assertEquals(Arrays.asList("ln -s /data/misc/bootanimation.zip /data/local/bootanimation.zip"),
                HeadUnit.rootCommands());
        // Menu.FIRST starts the bootanim service through ctl.start. Back then stops it instead of
        // closing the chooser.
        shadowOf(c).clickMenuItem(Menu.FIRST);
        idle();
        assertEquals("bootanim", SystemProperties.get("ctl.start"));
        back(c);
        assertEquals("bootanim", SystemProperties.get("ctl.stop"));
        assertFalse(c.isFinishing());
        // Menu.FIRST + 1 deletes the installed animation and closes the chooser.
        shadowOf(c).clickMenuItem(Menu.FIRST + 1);
        idle();
        assertFalse(new File("/data/misc/bootanimation.zip").exists());
        assertTrue(c.isFinishing());
    }

    /** Job 19: with two USB disks, an animation on the first one is still installed. */
    @Test
    public void bootAnimationFromFirstOfTwoDisks() throws Exception {
        HeadUnit.makeFile(usb("sda1") + "/bootanimations/a.zip", "a".repeat(600));
        // The second disk, sdb1, is mounted empty after the first; the chooser still lists and
        // installs a.zip from sda1.
        usb("sdb1");
        shadowOf(chooser().getListView()).performItemClick(0);
        idle();
        assertEquals("a".repeat(600), read("/data/misc/bootanimation.zip"));
    }

    /**
     * Runs every message posted to the main looper, so the results of clicks, dialogs and
     * callbacks are in place before asserting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds MainActivity through onResume and drains the looper so its startup work is done.
     */
    private static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Clicks the preference named by the key string resource and returns the latest dialog. A
     * click that opens no dialog would hand back an earlier one.
     */
    private static AlertDialog open(MainActivity main, int key) {
        main.findPreference(main.getString(key)).performClick(main.getPreferenceScreen());
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the positive button, then drains the looper so the button's handler has finished.
     */
    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static SeekBar bar(AlertDialog d) {
        return find(d.getWindow().getDecorView());
    }

    /**
     * A depth-first search that returns the first SeekBar in tree order. The loop stops as soon as
     * one is found, and the result is null when there is none.
     */
    private static SeekBar find(View v) {
        SeekBar bar = v instanceof SeekBar ? (SeekBar) v : null;
        for (int i = 0; bar == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            bar = find(((ViewGroup) v).getChildAt(i));
        }
        return bar;
    }

    /**
     * Assumes the label is the last child of the bar's parent layout.
     */
    private static TextView label(SeekBar bar) {
        ViewGroup g = (ViewGroup) bar.getParent();
        return (TextView) g.getChildAt(g.getChildCount() - 1);
    }

    /**
     * Talks to the extinction daemon's socket directly. null sends command 0 with no value;
     * anything else sends command 1 with those milliseconds. The tests use the first to read the
     * delay and the second to preset it, and both return the first integer of the reply.
     */
    private static int timer(Integer ms) {
        AsteroidCom com = new AsteroidCom();
        com.init("/dev/socket/extinction");
        com.sendEmptyCommand(ms == null ? 0 : 1, ms);
        return AsteroidCom.getFirstInteger(com.getResponse(0));
    }

    /**
     * Counts the reboots the shadow PowerManager recorded during this test.
     */
    private int reboots() {
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted();
    }

    /**
     * Passes id as both of the first two arguments. In these tests, type 7 is the one the tuner
     * dialog accepts.
     */
    private static Source source(String id, int type) {
        return new Source(id, id, type, 0, true, false, true, true, true, false, false, false, 0, 0, false);
    }

    private static ViewGroup bars(SpeedVolumeActivity a) {
        return a.findViewById(R.id.main_speedbar_screen);
    }

    /**
     * Renders each SpeedVolumeBar as speed text:volume, in layout order, joined by spaces.
     */
    private static String steps(SpeedVolumeActivity a) {
        List<String> s = new ArrayList<>();
        for (int i = 0; i < bars(a).getChildCount(); i++) {
            SpeedVolumeBar b = (SpeedVolumeBar) bars(a).getChildAt(i);
            s.add(((EditText) b.findViewById(R.id.editText_limit)).getText() + ":" + b.getVolumeValue());
        }
        return String.join(" ", s);
    }

    /**
     * Reads the count under volumeLenghtRamp, then volumeLimit<i>:volumeRamp<i> for each index; a
     * missing key shows as -1.
     */
    private String saved() {
        List<String> s = new ArrayList<>();
        for (int i = 0; i < prefs.getInt("volumeLenghtRamp", 0); i++) {
            s.add(prefs.getInt("volumeLimit" + i, -1) + ":" + prefs.getInt("volumeRamp" + i, -1));
        }
        return String.join(" ", s);
    }

    private static void back(Activity a) {
        // Sends only a key-down event for BACK, then drains the looper.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private BootScreenChooser chooser() {
        HeadUnit.makeDirs("/data/misc");
        HeadUnit.makeDirs("/cache");
        // Remembered because the app may create this file, and tearDown must remove it.
        HeadUnit.remember(new File("/cache/bootanimation.zip"));
        BootScreenChooser c = Robolectric.buildActivity(BootScreenChooser.class).setup().get();
        idle();
        return c;
    }

    private File usb(String dev) throws Exception {
        // The temp folder is remembered before it is mounted as /tmp/udev/dev/<dev>. removeMade
        // unmounts first, so by the time the folder is deleted it is plain again.
        File dir = HeadUnit.remember(Files.createTempDirectory("usb").toFile());
        return HeadUnit.mountTmpfs("/tmp/udev/dev/" + dev, dir);
    }

    private static String read(String path) throws Exception {
        // Reads the whole file as one string in the platform charset.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }
}
