/*
 * Drives BackgroundService through preferences and the events it reacts to: GPS fixes, rear-gear
 * broadcasts, standby intents, media sources and device nodes. Assertions then check the music
 * volume, the saved last source and the root commands HeadUnit records. setUp fixes the head-unit
 * identity. tearDown turns MountUSB off and removes what HeadUnit made, so a test does not leave
 * files or that flag behind. Time moves by SystemClock.sleep and ShadowLooper idling, which
 * advance Robolectric's clock without real waiting; only awaitRoot sleeps for real.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.widget.SeekBar;

import com.renrinix.asteroid.audio.service.PlayerInfo;
import com.renrinix.asteroid.audio.service.Source;
import com.renrinix.asteroid.media.MediaManager;
import com.renrinix.asteroid.media.MediaManagerFactory;
import com.renrinix.asteroid.media.MediaObserverInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioVolumeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Raised by 0.001 for every fix, so each simulated location is at a new position.
     */
    private double latitude;

    @Before
    public void setUp() {
        HeadUnit.firmware("2.1.4", "rnb5");
    }

    @After
    public void tearDown() throws Exception {
        prefs().putBoolean("MountUSB", false).commit();
        HeadUnit.removeMade();
    }

    /** Job 13: the boot volume limits stored by their dialogs clamp the music volume at service start. */
    @Test
    public void bootVolumeClampedToDialogLimits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        setByDialog(main, "boot_volume_min", 4);
        setByDialog(main, "boot_volume_max", 9);
        // The service intent MainActivity requested is reused, so both creations below run from
        // the same start request.
        Intent start = shadowOf(app).getNextStartedService();
        // 12 is above the stored maximum 9, so creation must bring it down to 9; later 1 is below
        // the minimum 4 and must come up to 4.
        audio.setStreamVolume(STREAM_MUSIC, 12, 0);
        Robolectric.buildService(BackgroundService.class, start).create();
        assertEquals(9, music());
        audio.setStreamVolume(STREAM_MUSIC, 1, 0);
        Robolectric.buildService(BackgroundService.class, start).create();
        assertEquals(4, music());
    }

    /** Job 15: with auto volume on, a GPS speed crossing a stored limit shifts the music volume by the ramp. */
    @Test
    public void gpsSpeedRaisesMusicVolume() {
        ShadowLocationManager gps = startSpeedVolume();
        // Times 3.6, the speeds used here land on the limits 36, 72 and 108 set by
        // startSpeedVolume: 10 m/s is 36, 20 is 72 and 30 is 108.
        speed(gps, 20, 5);
        assertEquals(9, music());
    }

    /** Job 15 rule: speed bands (at/above the last limit, between, at the first, below), the 5 s gap, a ramp made shorter. */
    @Test
    public void speedBands() {
        ShadowLocationManager gps = startSpeedVolume();
        // Expected volumes, starting from 7: 12 at or above 108, 9 between 72 and 108, 7 at 36 and
        // 6 below it.
        speed(gps, 30, 5);
        assertEquals(12, music());
        // Only a second after the last change, so the 5 s gap keeps 12 even though 90 is below the
        // last limit.
        speed(gps, 25, 5);
        assertEquals(12, music());
        SystemClock.sleep(5000);
        speed(gps, 24, 5);
        assertEquals(9, music());
        SystemClock.sleep(5000);
        // An accuracy of 30 leaves 9. The next fix, a second later, still changes the volume, so
        // the rejected fix did not restart the gap.
        speed(gps, 10, 30);
        assertEquals(9, music());
        speed(gps, 10, 5);
        assertEquals(7, music());
        SystemClock.sleep(5000);
        speed(gps, 5, 5);
        assertEquals(6, music());
        SystemClock.sleep(5000);
        speed(gps, 30, 5);
        assertEquals(12, music());
        // With volumeLenghtRamp set to 2, the same 24 m/s fix that gave 9 earlier keeps 12.
        prefs().putInt("volumeLenghtRamp", 2).commit();
        SystemClock.sleep(5000);
        speed(gps, 24, 5);
        assertEquals(12, music());
    }

    /** Job 16: the rear gear lowers the music volume by the chosen steps or mutes it; it comes back 10 s after release. */
    @Test
    public void rearGearLowersThenRestores() {
        // The attenuation is stored as a string: "4" is a number of steps, and "-1" below means
        // mute.
        prefs().putString("autodecrease_volume_on_rear", "4").commit();
        service();
        audio.setStreamVolume(STREAM_MUSIC, 10, 0);
        rear(true);
        assertEquals(6, music());
        rear(false);
        // Nine seconds after release the lowered volume still holds; the tenth second brings back
        // 10.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(6, music());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(10, music());
        prefs().putString("autodecrease_volume_on_rear", "-1").commit();
        rear(true);
        assertTrue(audio.isStreamMute(STREAM_MUSIC));
        rear(false);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(audio.isStreamMute(STREAM_MUSIC));
    }

    /** Job 16 rule: a volume below the attenuation is restored as it was; a repeated engage changes nothing and stops a pending restore. */
    @Test
    public void rearGearSteps() {
        prefs().putString("autodecrease_volume_on_rear", "4").commit();
        service();
        audio.setStreamVolume(STREAM_MUSIC, 3, 0);
        rear(true);
        // 3 minus 4 stops at 0, and the restore below gives back the saved 3, not 0 + 4.
        assertEquals(0, music());
        rear(false);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(3, music());
        audio.setStreamVolume(STREAM_MUSIC, 10, 0);
        rear(true);
        // A second engage while already engaged leaves 6, not 2.
        rear(true);
        assertEquals(6, music());
        rear(false);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Engaging again 5 s into the 10 s restore delay cancels the restore, so 6 still holds 10
        // s later.
        rear(true);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(6, music());
        rear(false);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(10, music());
    }

    /** Job 17: the source saved at standby comes back after wake-up played, paused as it was, with the media player. */
    @Test
    public void lastSourceRestartsAfterWakeUp() {
        prefs().putBoolean("autostart_music", true).commit();
        BackgroundService svc = service();
        MediaManager mm = MediaManagerFactory.getMediaManager(app);
        int[] state = {-1};
        // A dynamic proxy serves as the listener. It records the state of every onStateChanged
        // call and answers equals by identity, so the manager can tell this listener apart.
        mm.addListener((MediaObserverInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MediaObserverInterface.class}, (p, m, a) -> {
                    if (m.getName().equals("onStateChanged")) {
                        state[0] = ((PlayerInfo) a[0]).getState();
                    }
                    return m.getName().equals("equals") ? p == a[0] : null;
                }));
        Source tuner = source("S1", "Tuner", 7, true);
        Source usb = source("S3", "USB", 3, true);
        mm.addSource(tuner);
        mm.addSource(usb);
        // USB is launched and then paused, so the standby must save it with STATE_PAUSED.
        mm.launchSource(usb, false);
        mm.pause(true);
        ShadowLooper.idleMainLooper();
        standby(svc, "sleep");
        SharedPreferences saved = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        assertEquals("USB", saved.getString("lastSourceName", null));
        assertEquals(3, saved.getInt("lastSourceType", -1));
        assertEquals(PlayerInfo.STATE_PAUSED, saved.getInt("lastState", -1));
        // USB is re-added as disconnected before the wake-up; the tuner then plays, and
        // reconnecting USB must switch back to it, still paused, and open the media player.
        mm.addSource(source("S3", "USB", 3, false));
        standby(svc, null);
        mm.launchSource(tuner, false);
        ShadowLooper.idleMainLooper();
        mm.addSource(usb);
        ShadowLooper.idleMainLooper();
        assertEquals(usb, mm.getCurrentSource());
        assertEquals(PlayerInfo.STATE_PAUSED, state[0]);
        assertEquals("com.renrinix.mediaplayer", shadowOf(app).getNextStartedActivity().getAction());
    }

    /** Job 17 rule: the last source is forgotten after the timeout, kept with "0", and a fixed source is kept whatever plays. */
    @Test
    public void lastSourceForgetting() {
        prefs().putBoolean("autostart_music", true).putString("autostart_source_timeout", "60000").commit();
        BackgroundService svc = service();
        MediaManager mm = MediaManagerFactory.getMediaManager(app);
        Source usb = source("S3", "USB", 3, true);
        mm.addSource(usb);
        mm.launchSource(usb, false);
        ShadowLooper.idleMainLooper();
        // 61000 ms is just past the 60000 ms timeout, so USB must not come back.
        assertFalse(comesBack(svc, mm, 61000));
        prefs().putString("autostart_source_timeout", "0").commit();
        mm.launchSource(usb, false);
        ShadowLooper.idleMainLooper();
        // With "0", even an hour asleep still brings USB back.
        assertTrue(comesBack(svc, mm, 3600000));
        prefs().putString("autostart_source_timeout", "60000").putString("autostart_source_behavior", "fixed").commit();
        Source bt = source("S5", "BT", 4, true);
        mm.addSource(bt);
        mm.launchSource(bt, false);
        ShadowLooper.idleMainLooper();
        // With "fixed", USB comes back although BT was playing at standby.
        assertTrue(comesBack(svc, mm, 61000));
        assertEquals(usb, mm.getCurrentSource());
    }

    /** Job 17 rule: a tuner coming on more than 10 s after start is kept as the last source. */
    @Test
    public void tunerKeptAfterTheFirstSeconds() {
        prefs().putBoolean("autostart_music", true).commit();
        BackgroundService svc = service();
        // Idling 10 s first puts the tuner's launch past the service's first seconds, so the saved
        // type is the tuner's 7, not USB's 3.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        MediaManager mm = MediaManagerFactory.getMediaManager(app);
        Source usb = source("S3", "USB", 3, true), tuner = source("S1", "Tuner", 7, true);
        mm.addSource(usb);
        mm.addSource(tuner);
        mm.launchSource(usb, false);
        mm.launchSource(tuner, false);
        ShadowLooper.idleMainLooper();
        standby(svc, "sleep");
        assertEquals(7, app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getInt("lastSourceType", -1));
    }

    /** Job 18: with MountUSB on, disks mounted from /tmp/udev/dev/sd* are linked into /mnt/obb as root, at start and when plugged, and unlinked when gone. */
    @Test
    public void usbDisksLinkedAndUnlinked() throws Exception {
        File dev = HeadUnit.makeDirs("/tmp/udev/dev");
        File a = HeadUnit.makeDirs("/tmp/avt_usb/avtdiska");
        File b = HeadUnit.makeDirs("/tmp/avt_usb/avtdiskb");
        // Only disk a is mounted before the service starts, so its link must exist right after
        // creation. Disk b is mounted later and announced by creating its node under the watched
        // directory.
        HeadUnit.mountTmpfs("/tmp/udev/dev/sdy1", a);
        prefs().putBoolean("MountUSB", true).commit();
        service();
        assertTrue(HeadUnit.rootCommands().contains("busybox ln -s " + a + " /mnt/obb/avtdiska"));
        HeadUnit.mountTmpfs("/tmp/udev/dev/sdy2", b);
        File node = HeadUnit.remember(new File(dev, "sdy2"));
        assertTrue(node.createNewFile());
        // Polled with real sleeps, since the reaction to the node appears asynchronously rather
        // than after a single looper drain.
        awaitRoot("busybox ln -s " + b + " /mnt/obb/avtdiskb");
        HeadUnit.unmount(b);
        assertTrue(node.delete());
        awaitRoot("rm /mnt/obb/avtdiskb");
    }

    private SharedPreferences.Editor prefs() {
        // This is the package's own PreferenceManager, built on the application, not the
        // android.preference class.
        return new PreferenceManager(app).edit();
    }

    private int music() {
        return audio.getStreamVolume(STREAM_MUSIC);
    }

    private BackgroundService service() {
        // Created without a start intent; draining the looper lets the work posted from onCreate
        // run before any assertion.
        BackgroundService s = Robolectric.buildService(BackgroundService.class).create().get();
        ShadowLooper.idleMainLooper();
        return s;
    }

    /**
     * Goes through the real dialog: open the preference, move its seekbar, press OK. The value is
     * then stored by the dialog's own save path.
     */
    private void setByDialog(MainActivity main, String key, int value) {
        DialogPreference p = (DialogPreference) main.findPreference(key);
        p.performClick(main.getPreferenceScreen());
        AlertDialog d = (AlertDialog) p.getDialog();
        ((SeekBar) d.findViewById(R.id.seekbar)).setProgress(value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Music starts at 7, with three limits of 36, 72 and 108 and ramps of 1, 3 and 6, and auto
     * volume on. The clock is moved 5 s after the service starts, before any fix is sent.
     */
    private ShadowLocationManager startSpeedVolume() {
        HeadUnit.makeDirs("/dev/socket");
        SharedPreferences.Editor e = prefs().putBoolean("autoincrease_volume", true).putInt("volumeLenghtRamp", 3);
        int[] ramp = {1, 3, 6};
        for (int i = 0; i < 3; i++) {
            e.putInt("volumeLimit" + i, 36 * (i + 1)).putInt("volumeRamp" + i, ramp[i]);
        }
        e.commit();
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        audio.setStreamVolume(STREAM_MUSIC, 7, 0);
        service();
        SystemClock.sleep(5000);
        return gps;
    }

    private void speed(ShadowLocationManager gps, float metersPerSecond, float accuracy) {
        // Each fix comes one second after the previous one; this second is what the 5 s gap in
        // speedBands is counted against.
        SystemClock.sleep(1000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude += 0.001);
        l.setSpeed(metersPerSecond);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    private void rear(boolean engaged) {
        app.sendBroadcast(new Intent(VolumeManager.REAR_GEAR_STATUS_ACTION)
                .putExtra(VolumeManager.REAR_GEAR_STATUS_EXTRA, engaged));
        ShadowLooper.idleMainLooper();
    }

    private static Source source(String id, String name, int type, boolean connected) {
        // Only the id, name, type and connection vary; a connected source also gets 2 in the field
        // that is otherwise 0.
        return new Source(id, name, type, 0, connected, false, false, false, false, false, false, false,
                connected ? 2 : 0, 1, false);
    }

    private void standby(BackgroundService svc, String reason) {
        svc.onStartCommand(new Intent(AudioTweaker.ACTION_STANDBY_INTENT).putExtra("reason", reason), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Puts the service to sleep, drops USB, wakes it, waits sleptMs, then reconnects USB. Returns
     * whether any activity was started, which is taken as USB being brought back.
     */
    private boolean comesBack(BackgroundService svc, MediaManager mm, long sleptMs) {
        standby(svc, "sleep");
        mm.addSource(source("S3", "USB", 3, false));
        standby(svc, null);
        ShadowLooper.idleMainLooper(sleptMs, TimeUnit.MILLISECONDS);
        mm.addSource(source("S3", "USB", 3, true));
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity() != null;
    }

    private void awaitRoot(String command) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s, with the looper drained each round; the final
        // assert carries the command as its message.
        for (int i = 0; i < 200 && !HeadUnit.rootCommands().contains(command); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(command, HeadUnit.rootCommands().contains(command));
    }
}
