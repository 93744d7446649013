/*
 * Covers the button remapping screen, the source popup and both widget providers. Key choices are
 * checked against the root commands HeadUnit records. sed builds the exact rewrite line expected,
 * and one test runs those lines on a real file. Custom apps are bound by driving
 * ApplicationChooser and handing its result back to the button screen. The popup is driven by
 * newIntent presses and the main looper's clock. Widgets are driven through the shadow
 * AppWidgetManager, with each widget's type stored under its id in the "widgets" preferences
 * before every update and click.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.asteroid.asteroidCom.AsteroidCom;
import com.renrinix.asteroid.audio.service.Source;
import com.renrinix.asteroid.media.MediaManager;
import com.renrinix.asteroid.media.MediaManagerFactory;
import com.zenberen.asteroid.asteroidtweaker.widget.AsteroidWidget;
import com.zenberen.asteroid.asteroidtweaker.widget.AsteroidWidgetConfigure;
import com.zenberen.asteroid.asteroidtweaker.widget.MediaWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ButtonsWidgetsTest {

    /**
     * A relative path, so the real file in keyChoiceRewritesItsKeyFileAsRoot is read against the
     * working directory.
     */
    private static final String KL = "system/usr/keylayout/";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        HeadUnit.removeMade();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ButtonBehaviorActivity buttons(String version) {
        // The firmware is set before the screen is built, because it decides which button lists
        // appear; the log is cleared afterwards.
        HeadUnit.firmware(version, "rnb5");
        ButtonBehaviorActivity a = Robolectric.buildActivity(ButtonBehaviorActivity.class).setup().get();
        idle();
        ShadowLog.clear();
        return a;
    }

    /**
     * Calls the change listener directly, as a user choice would, and stores the value only if the
     * listener accepts it, so a refused choice leaves the preference as it was. Returns the
     * listener's verdict.
     */
    private boolean choose(ButtonBehaviorActivity a, int key, String value) {
        ListPreference p = (ListPreference) a.findPreference(app.getString(key));
        boolean ok = p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
        if (ok) {
            p.setValue(value);
        }
        return ok;
    }

    /**
     * Choosing the custom-app entry starts ApplicationChooser for a result. The chooser is built
     * from that intent and its row is clicked; a negative row clicks nothing, which acts as a
     * cancel. Its result code and intent are handed back to onActivityResult. Returns the key
     * extra the chooser was given, or null when the choice was refused.
     */
    private String bindCustom(ButtonBehaviorActivity a, int key, int row) {
        if (!choose(a, key, app.getString(R.string.button_custom_app_behavior))) {
            return null;
        }
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(ApplicationChooser.class, r.intent).setup().get();
        if (row >= 0) {
            ((ListView) chooser.findViewById(android.R.id.list)).performItemClick(null, row, row);
        }
        shadowOf(a).callOnActivityResult(r.requestCode, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(app).clearNextStartedActivities();
        return r.intent.getStringExtra(KeyboardChanger.KEY_CUSTOM_KEYEVENT);
    }

    private static String sed(String key, String value, String file) {
        // The key matches only when followed by whitespace or line end, and becomes value_NEW with
        // that character kept: "key 115   VOLUME_UP" becomes "key 115   VOLUME_DOWN_NEW". A
        // renamed key is then followed by "_", so no later substitution in the same run can match
        // it again.
        return "sed -i 's/" + key + "\\(\\s\\|$\\)/" + value + "_NEW\\1/' " + KL + file;
    }

    private void pressKey(int code) {
        // Hands the key code to a freshly created service as an extra of the custom-button intent.
        Robolectric.buildService(BackgroundService.class).create().withIntent(new Intent(KeyboardChanger.ACTION_CUSTOM_BUTTON_VOLUME_INTENT)
                .putExtra(Intent.EXTRA_KEY_EVENT, code)).startCommand(0, 1);
    }

    private static Source source(String id, String name, int type, int subType) {
        return new Source(id, name, type, subType, true, false, true, true, true, false, false, false, 0, 1, false);
    }

    private static int icon(View row) {
        // The drawable resource the row's icon was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.source_icon)).getDrawable()).getCreatedFromResId();
    }

    private String startedAction() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Explicit intents give their target class, implicit ones their action. Each call consumes
        // one started activity, which must exist.
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    /** Job 20: the button screen shows TouchOem lists on 2.3 and a key choice rewrites oemVTK.kl as root, a key last on its line too. */
    @Test
    public void keyChoiceRewritesItsKeyFileAsRoot() throws Exception {
        ButtonBehaviorActivity a = buttons("2.3.38");
        assertNull(a.findPreference(app.getString(R.string.key_button_Touch_behavior)));
        assertNotNull(a.findPreference(app.getString(R.string.key_button_TouchOem_behavior)));

        // The expected list, in order: remount /system read-write, copy .old back, then save a new
        // .old, one sed per key of that file, strip _NEW, sync, remount read-only, then kill and
        // restart the processes.
        assertTrue(choose(a, R.string.key_button_TouchOem_Volume_behavior, "VOLUME_DOWN"));
        String f = KL + "oemVTK.kl";
        assertEquals(Arrays.asList("mount -o rw,remount /system /system", "cp " + f + ".old " + f, "cp " + f + " " + f + ".old",
                sed("VOLUME_UP", "VOLUME_DOWN", "oemVTK.kl"), sed("HOME", "HOME", "oemVTK.kl"), "sed -i 's/_NEW//' " + f,
                "sync", "mount -o ro,remount /system /system", "killall parrotVTK", "killall oemvtk", "stop uart_muticc",
                "start uart_muticc"), HeadUnit.rootCommands());
        // A real file with VOLUME_UP last on its line and HOME followed by another word. Running
        // every recorded sed line through sh must rename the first through the $ branch and keep
        // the second as HOME.
        HeadUnit.makeFile(f, "key 115   VOLUME_UP\nkey 102 HOME WAKE\n");
        for (String c : HeadUnit.rootCommands()) {
            if (c.startsWith("sed ")) {
                assertEquals(0, new ProcessBuilder("sh", "-c", c).start().waitFor());
            }
        }
        assertEquals("key 115   VOLUME_DOWN\nkey 102 HOME WAKE\n", new String(Files.readAllBytes(Paths.get(f))));
    }

    /** Job 20: a custom app bound from the chooser is launched by its key, from any device; a HEADSETHOOK media button is aborted. */
    @Test
    public void customAppIsLaunchedByItsKey() {
        ButtonBehaviorActivity a = buttons("2.3.38");
        // Row 1 is bound; the returned name is the free slot given to it, and HOME in oemVTK.kl is
        // rewritten to that slot.
        assertEquals("VOLUME_MASTER_UP", bindCustom(a, R.string.key_button_TouchOem_App_behavior, 1));
        assertTrue(HeadUnit.rootCommands().contains(sed("HOME", "VOLUME_MASTER_UP", "oemVTK.kl")));

        pressKey(KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
        assertEquals(MainActivity.class.getName(), startedAction());

        List<Integer> passed = new ArrayList<>();
        // At priority -1 this receiver sees only the media-button broadcasts that no
        // higher-priority receiver aborted, since ordered broadcasts reach higher priorities
        // first.
        IntentFilter low = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        low.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                passed.add(((KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
            }
        }, low);
        ServiceController<BackgroundService> s = Robolectric.buildService(BackgroundService.class).create();
        // BRIGHTNESS_DOWN and HEADSETHOOK come from a device named MultiCC, and the last press has
        // no device. The start intent that each press produces is run through the same service.
        for (int code : new int[] {KeyEvent.KEYCODE_BRIGHTNESS_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, -KeyEvent.KEYCODE_BRIGHTNESS_DOWN}) {
            KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, Math.abs(code));
            if (code > 0) { // a negative code comes from no known device
                shadowOf(e).setDevice(ShadowInputDevice.makeInputDeviceNamed("MultiCC"));
            }
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, e), null);
            idle();
            s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        }
        // Both brightness presses pass down the chain and HEADSETHOOK is aborted. Each brightness
        // press starts MainActivity once, and nothing else is started.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_BRIGHTNESS_DOWN, KeyEvent.KEYCODE_BRIGHTNESS_DOWN), passed);
        assertEquals(MainActivity.class.getName(), startedAction());
        assertEquals(MainActivity.class.getName(), startedAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Job 20 rules: Touch lists on 2.1, a cancelled chooser, slot choice (first free, own), key files per button, "No more room". */
    @Test
    public void slotsAndKeyFilesFollowTheButton() {
        ButtonBehaviorActivity a = buttons("2.1.3");
        assertNotNull(a.findPreference(app.getString(R.string.key_button_Touch_behavior)));
        assertNull(a.findPreference(app.getString(R.string.key_button_TouchOem_behavior)));

        // Row -1 closes the chooser without a pick, which must leave the preference unset.
        bindCustom(a, R.string.key_button_Touch_App_behavior, -1);
        assertNull(new PreferenceManager(app).getString(app.getString(R.string.key_button_Touch_App_behavior)));
        assertTrue(choose(a, R.string.key_button_Touch_App_behavior, "HOME"));

        int[] keys = {R.string.key_button_Touch_App_behavior, R.string.key_button_Unika_call_behavior,
                R.string.key_button_Remote_call_behavior, R.string.key_button_Touch_Volume_behavior};
        // Each row holds the key rewritten, the slot name expected and the key file. The four
        // buttons take the slots in turn, and each rewrites its own file.
        String[][] want = {{"HOME", "VOLUME_MASTER_UP", "parrotVTK"}, {"CALL", "VOLUME_MASTER_DOWN", "MultiCC_KBD"},
                {"CALL", "VOLUME_MUTE", "samos_kbd"}, {"VOLUME_UP", "HEADSETHOOK", "parrotVTK"}};
        for (int i = 0; i < 4; i++) {
            assertEquals(want[i][1], bindCustom(a, keys[i], 0));
            assertTrue(HeadUnit.rootCommands().contains(sed(want[i][0], want[i][1], want[i][2] + ".kl")));
        }
        // Binding the first button again gives back its own slot instead of taking a new one.
        assertEquals("VOLUME_MASTER_UP", bindCustom(a, keys[0], 0));

        // With every slot taken, a fifth button gets a toast, and no chooser is opened.
        assertNull(bindCustom(a, R.string.key_button_Unika_Source_behavior, 0));
        assertEquals("No more room", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Choosing BACK for the first button frees VOLUME_MASTER_UP, so the next binding takes
        // that slot.
        assertTrue(choose(a, keys[0], "BACK"));
        assertTrue(HeadUnit.rootCommands().contains(sed("HOME", "BACK", "parrotVTK.kl")));
        assertEquals("VOLUME_MASTER_UP", bindCustom(a, R.string.key_button_Unika_Source_behavior, 0));
        assertTrue(choose(a, R.string.key_button_Unika_Source_behavior, "MUSIC"));

        // HEADSETHOOK is the slot held by the Touch volume button; its press must start the media
        // player activity.
        pressKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("com.renrinix.mediaplayer.MediaPlayerActivity", startedAction());
    }

    /** Job 21: the proxy box switches the popup on/off; the popup lists entries with icons, cycles and launches. */
    @Test
    public void sourcePopupLaunchesTheCheckedEntry() {
        ButtonBehaviorActivity a = buttons("2.3.38");
        Preference box = a.findPreference(app.getString(R.string.key_SourceButtonProxy));
        ComponentName popup = new ComponentName(app, SourceListActivity.class);
        // Each click on the proxy box flips the SourceListActivity component: first enabled, then
        // disabled.
        box.performClick(a.getPreferenceScreen());
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(popup));
        box.performClick(a.getPreferenceScreen());
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(popup));

        MediaManager mm = MediaManagerFactory.getMediaManager(app);
        Source usb = source("S1", "USB", 4, 0);
        mm.addSource(usb);
        mm.addSource(source("S2", "Phone", 2, 0));
        ActivityController<SourceListActivity> c = Robolectric.buildActivity(SourceListActivity.class).setup();
        idle();
        ListView list = c.get().getListView();
        // Three fixed entries come first, then the sources in the order they were added, each with
        // its icon.
        String[] names = {"Media player", "Contact voice recognition", "Music voice recognition", "USB", "Phone"};
        int[] icons = {R.drawable.icon110, R.drawable.vr_icon_contact, R.drawable.vr_icon_music,
                R.drawable.ic_sourcesaudio_usb, R.drawable.ic_sourcesaudio_bt};
        assertEquals(5, list.getCount());
        for (int i = 0; i < 5; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.text1)).getText().toString());
            assertEquals(icons[i], icon(row));
        }

        // Three presses move the check from row 0 to row 3, USB. The launch comes 3000 ms later,
        // so at 2999 ms nothing has started yet.
        for (int i = 0; i < 3; i++) {
            c.newIntent(new Intent());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.renrinix.mediaplayer", started.getAction());
        // The checked source goes along as an extra and becomes current, and the popup finishes.
        assertEquals(usb, started.getParcelableExtra(SourceListActivity.EXTRA_MEDIAPLAYER_SWITCH_SOURCE));
        assertEquals(usb, mm.getCurrentSource());
        assertTrue(c.get().isFinishing());

        // A direct click on a fixed row starts its action at once and closes the popup.
        String[] actions = {"com.renrinix.mediaplayer", "com.renrinix.voicereco.CONTACT", "com.renrinix.voicereco.MUSIC"};
        for (int i = 0; i < 3; i++) {
            SourceListActivity s = Robolectric.buildActivity(SourceListActivity.class).setup().get();
            s.getListView().performItemClick(null, i, i);
            idle();
            assertEquals(actions[i], startedAction());
            assertTrue(s.isFinishing());
        }
    }

    /** Job 21 rules: icons by type, sub type and name with defaults; each press checks the next row, wrapping to 0. */
    @Test
    public void sourceIconsAndCheckCycling() {
        MediaManagerFactory.getMediaManager(app).addSource(source("S1", "Car stereo", 1, 0));
        ActivityController<SourceListActivity> c = Robolectric.buildActivity(SourceListActivity.class).setup();
        SourceListActivity s = c.get();
        // Each case holds type, sub type, name and expected icon. Within one type, only the listed
        // name or sub type gets the specific icon, and other ones fall back to the default, as
        // does the unlisted type 6.
        Object[][] cases = {{1, 0, "Car stereo", R.drawable.ic_sourcesaudio_carradio}, {1, 0, "AUX", R.drawable.ic_sourcesaudio_default_source},
                {8, 7, "FM", R.drawable.ic_sourcesaudio_carradio}, {8, 6, "FM", R.drawable.ic_sourcesaudio_default_source},
                {12, 0, "Deezer", R.drawable.ic_sourcesaudio_deezer}, {12, 0, "Radio X", R.drawable.ic_sourcesaudio_default_source},
                {11, 0, "UPnP", R.drawable.ic_sourcesaudio_upnp}, {6, 0, "?", R.drawable.ic_sourcesaudio_default_source}};
        for (Object[] k : cases) {
            assertEquals(k[2] + " " + k[0], k[3], s.getIconId(source("S9", (String) k[2], (Integer) k[0], (Integer) k[1])));
        }

        idle();
        List<Integer> checked = new ArrayList<>();
        // Three fixed rows plus one source make four rows, so four presses check 1, 2, 3 and then
        // wrap to 0.
        for (int i = 0; i < 4; i++) {
            c.newIntent(new Intent());
            checked.add(s.getListView().getCheckedItemPosition());
        }
        assertEquals(Arrays.asList(1, 2, 3, 0), checked);
    }

    /** Job 22: the widgets entry opens the configuration; without an id a hint, with one the type is stored and drawn. */
    @Test
    public void widgetConfigurationStoresAndDrawsTheType() {
        HeadUnit.firmware("2.3.38", "rnb5");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findPreference(app.getString(R.string.key_widgets)).performClick(m.getPreferenceScreen());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AsteroidWidgetConfigure.class.getName(), open.getComponent().getClassName());
        // Opened from the settings entry, the intent has no widget id, so picking a type only
        // shows the hint and finishes.
        Activity conf = Robolectric.buildActivity(AsteroidWidgetConfigure.class, open).setup().get();
        ((ListView) conf.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        assertEquals("Go to your HomeScreen and long press on a free space to add widgets", ShadowToast.getTextOfLatestToast());
        assertTrue(conf.isFinishing());

        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        // With a real widget id, picking type 12 stores it under the id as a string key. The
        // result is RESULT_OK with that id, and the widget is drawn with the sleep image.
        int id = shadowOf(awm).createWidget(AsteroidWidget.class, R.layout.widget_layout);
        conf = Robolectric.buildActivity(AsteroidWidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((ListView) conf.findViewById(R.id.listview)).performItemClick(null, 12, 12);
        assertEquals(12, app.getSharedPreferences("widgets", 0).getInt("" + id, -1));
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(R.drawable.sleep, shadowOf(((ImageView) shadowOf(awm).getViewFor(id).findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
    }

    private void pressWidget(AppWidgetManager awm, int id, int type) {
        // The type is stored before onUpdate, which draws the views from it; the click broadcast
        // is handled once the looper is drained.
        app.getSharedPreferences("widgets", 0).edit().putInt("" + id, type).commit();
        shadowOf(awm).getAppWidgetProviderFor(id).onUpdate(app, awm, new int[] {id});
        shadowOf(awm).getViewFor(id).performClick();
        idle();
    }

    /** Job 23: each shortcut type does its action on its click broadcast. */
    @Test
    public void shortcutWidgetTypesDoTheirAction() throws Exception {
        HeadUnit.firmware("2.3.38", "rnb5");
        // Static state is reset to known values: no mute, unset backlights and a 30-minute standby
        // timer.
        HeadUnit.setStatic(AsteroidWidget.class, "sMute", false);
        HeadUnit.setStatic(AsteroidWidget.class, "sBacklightDay", -1);
        HeadUnit.setStatic(AsteroidWidget.class, "sBacklightNight", -1);
        HeadUnit.setStatic(AsteroidCom.class, "sStandbyTimer", 30 * 60000);
        // AsyncTasks run inline, so their effects are visible as soon as each press returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioManager am = app.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        UiModeManager ui = app.getSystemService(UiModeManager.class);
        ui.setNightMode(UiModeManager.MODE_NIGHT_AUTO);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(AsteroidWidget.class, R.layout.widget_layout);

        // Type 0 reboots, 1 and 2 start voice recognition, and 3 sends the long-press-call
        // broadcast as the second broadcast after the click.
        pressWidget(awm, id, 0);
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        pressWidget(awm, id, 1);
        assertEquals("com.renrinix.voicereco.MUSIC", startedAction());
        pressWidget(awm, id, 2);
        assertEquals("com.renrinix.voicereco.CONTACT", startedAction());
        shadowOf(app).clearBroadcastIntents();
        pressWidget(awm, id, 3);
        assertEquals("com.renrinix.action.LONG_PRESS_ON_CALL", shadowOf(app).getBroadcastIntents().get(1).getAction());
        // Each row holds type, stream and expected volume. From 5, types 4 and 6 raise music and
        // notification to 6, and types 5 and 7 lower them back to 5.
        int[][] volumes = {{4, AudioManager.STREAM_MUSIC, 6}, {5, AudioManager.STREAM_MUSIC, 5},
                {6, AudioManager.STREAM_NOTIFICATION, 6}, {7, AudioManager.STREAM_NOTIFICATION, 5}};
        for (int[] v : volumes) {
            pressWidget(awm, id, v[0]);
            assertEquals(v[2], am.getStreamVolume(v[1]));
        }
        // Type 8 mutes both streams together, and pressing it again unmutes both.
        pressWidget(awm, id, 8);
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC) && am.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        pressWidget(awm, id, 8);
        assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC) || am.isStreamMute(AudioManager.STREAM_NOTIFICATION));

        // Starting from AUTO, type 9 goes to NO, then YES, then AUTO again, with a toast for each
        // mode.
        int[] modes = {UiModeManager.MODE_NIGHT_NO, UiModeManager.MODE_NIGHT_YES, UiModeManager.MODE_NIGHT_AUTO};
        int[] toasts = {R.string.day_mode, R.string.night_mode, R.string.auto_mode};
        for (int i = 0; i < 3; i++) {
            pressWidget(awm, id, 9);
            assertEquals(modes[i], ui.getNightMode());
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }

        // From 100, type 10 raises the brightness to 110 and type 11 lowers it back. With night
        // mode and night brightness turned on in the secure settings, type 10 sets 60 instead.
        pressWidget(awm, id, 10);
        assertEquals(110, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        pressWidget(awm, id, 11);
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        Settings.Secure.putInt(app.getContentResolver(), "ui_night_mode", UiModeManager.MODE_NIGHT_YES);
        Settings.Secure.putInt(app.getContentResolver(), "night_mode_brightness_enable", 1);
        pressWidget(awm, id, 10);
        assertEquals(60, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // Without the two files under /system/xbin, the standby press only shows a toast. With
        // them, the old timer is saved as 30 (30 * 60000 ms in minutes), and the standby timer
        // becomes 600000.
        pressWidget(awm, id, 12);
        assertEquals("Please set an hibernation time first in the app", ShadowToast.getTextOfLatestToast());
        for (String name : new String[] {"rnb5tb.original", "rnb5tb.2.3-2"}) {
            HeadUnit.makeFile("/system/xbin/" + name, "");
        }
        pressWidget(awm, id, 12);
        assertEquals(30, new PreferenceManager(app).getInt("oldextinctionTimer", -1));
        assertEquals(600000, (int) ReflectionHelpers.getStaticField(AsteroidCom.class, "sStandbyTimer"));
    }

    /** Job 24: the media widget gets its buttons even before the media manager exists; they drive it. */
    @Test
    public void mediaWidgetDrivesTheMediaManager() {
        // Clearing the factory's cached manager makes the update run before any manager exists;
        // the play button must still get its click listener.
        HeadUnit.setStatic(MediaManagerFactory.class, "sManager", null);
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        shadowOf(awm).bindAppWidgetId(7, new ComponentName(app, MediaWidget.class));
        new MediaWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
        assertTrue(shadowOf(awm).getViewFor(7).findViewById(R.id.play).hasOnClickListeners());

        MediaManager mm = MediaManagerFactory.getMediaManager(app);
        Source[] srcs = {source("S1", "USB", 4, 0), source("S2", "Phone", 2, 0), source("S3", "SD", 5, 0)};
        for (Source s : srcs) {
            mm.addSource(s);
        }
        idle();
        MediaWidget w = new MediaWidget();
        // Each step sends one widget action, then checks the current source index, mState and
        // mTrack. Source presses go 0, 1, 2 and wrap to 0; play flips mState between 2 and 3; next
        // raises mTrack and previous lowers it.
        String[] acts = {"source", "source", "source", "source", "play", "play", "next", "next", "previous"};
        int[][] want = {{0, 2, 0}, {1, 2, 0}, {2, 2, 0}, {0, 2, 0}, {0, 3, 0}, {0, 2, 0}, {0, 2, 1}, {0, 2, 2}, {0, 2, 1}};
        for (int i = 0; i < acts.length; i++) {
            w.onReceive(app, new Intent("com.zenberen.asteroidTweaker.widget." + acts[i]));
            assertEquals(srcs[want[i][0]], mm.getCurrentSource());
            assertEquals(want[i][1], (int) ReflectionHelpers.getField(mm, "mState"));
            assertEquals(want[i][2], (int) ReflectionHelpers.getField(mm, "mTrack"));
        }
    }
}
