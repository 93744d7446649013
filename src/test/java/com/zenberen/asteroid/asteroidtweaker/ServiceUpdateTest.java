/*
 * Robolectric tests drive BackgroundService, BroadcastReceiverTweaker and the OTA classes through
 * intents, broadcasts and direct calls, then read back Settings.Secure, shared preferences, shadow
 * notifications, toasts, started intents and the ctl.start system property. The main looper is
 * paused, so every step that posts work is followed by idle() or idleFor(ms) before anything is
 * asserted. AsyncTask background work is made to run inline on the calling thread, so a check has
 * finished by the time the looper is drained. Update checks talk to a local UpdateServer, whose
 * address goes into the updateChecker preferences, or to a raw HttpServer whose address is passed
 * in. tearDown stops whichever server a test started.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.zenberen.asteroid.asteroidtweaker.OTA.OTAChecker;
import com.zenberen.asteroid.asteroidtweaker.OTA.OTACheckerLoop;
import com.zenberen.asteroid.asteroidtweaker.OTA.OTAHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import updateserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceUpdateTest {
    /**
     * Settings.Secure key that the tests set to 1 and then expect to see put back to 0.
     */
    private static final String DD = "driver_distraction";
    /**
     * Action handed straight to onStartCommand to ask for an update check; the tests expect it to
     * act as a forced check, which always toasts its outcome.
     */
    private static final String UPDATE = "com.zenberen.update";
    /**
     * Download address the UpdateServer hands out, expected back as the data of the notification's
     * intent and of the view intent.
     */
    private static final String URL = "http://dl.example/tweaker.apk";
    /**
     * File whose presence the Unika test switches with HeadUnit.makeFile and File.delete.
     */
    private static final String UNIKA = "/data/misc/UnikaEnable";
    /**
     * One hour in milliseconds, used to age lastCheckedTime.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Each stays null unless the running test started it, which is what tearDown checks before
     * stopping it.
     */
    private UpdateServer server;
    private HttpServer raw;
    /**
     * Response text for the raw server: written on the test thread by answer() and read on the
     * HttpServer's handler thread, hence volatile.
     */
    private volatile String body;

    @Before
    public void setUp() {
        // Every test starts on firmware 2.3.38; tests that switch firmware rely on this being
        // restored before the next test.
        HeadUnit.firmware("2.3.38", "rnb5");
        // Makes AsyncTask background work run on the calling thread, so only the results posted to
        // the main looper are left for idle() to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        // stop() for UpdateServer and stop(0) for HttpServer, which closes at once without waiting
        // for open exchanges.
        if (server != null) {
            server.stop();
        }
        if (raw != null) {
            raw.stop(0);
        }
        HeadUnit.removeMade();
    }

    /** Job 2: at boot the receiver puts driver_distraction back to 0 while the box is on, and forwards to the service. */
    @Test
    public void bootResetsDriverDistractionAndForwardsToService() {
        // With disable_driver_distraction not set yet, the first boot broadcast must leave the
        // value at 1.
        Settings.Secure.putInt(app.getContentResolver(), DD, 1);
        new BroadcastReceiverTweaker().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, dd());
        box().edit().putBoolean("disable_driver_distraction", true).commit();
        new BroadcastReceiverTweaker().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, dd());
        // getNextStartedService consumes the intent the receiver passed to startService, so each
        // forward can be read only once.
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(Intent.ACTION_BOOT_COMPLETED, forwarded.getStringExtra("receiver_action"));
    }

    /** Job 2: the service puts driver_distraction back to 0 5 s after start and 2 s after an outside change, while the box is on. */
    @Test
    public void serviceResetsDriverDistractionAfterStartAndOutsideChange() {
        box().edit().putBoolean("disable_driver_distraction", true).commit();
        Settings.Secure.putInt(app.getContentResolver(), DD, 1);
        // Only create() is run and onStartCommand is never called, so the 5 s reset has to come
        // from service creation.
        Robolectric.buildService(BackgroundService.class).create();
        // 4900 ms and then 200 ms bracket the 5 s delay: still 1 at 4.9 s, 0 at 5.1 s.
        idleFor(4900);
        assertEquals(1, dd());
        idleFor(200);
        assertEquals(0, dd());
        // After 3 s of quiet, changeDd writes 1 as an outside change; the value is still 1 after
        // 1900 ms and 0 after 2100 ms, bracketing the 2 s delay.
        idleFor(3000);
        changeDd();
        idleFor(1900);
        assertEquals(1, dd());
        idleFor(200);
        assertEquals(0, dd());
        // With the box off, an outside change stays untouched even after 5 s.
        box().edit().putBoolean("disable_driver_distraction", false).commit();
        changeDd();
        idleFor(5000);
        assertEquals(1, dd());
    }

    /** Job 4: "update now" notifies a newer version (not with the update option off), the notification opens its address; com.zenberen.dl opens an address. */
    @Test
    public void updateNowNotifiesNewVersionAndDlOpensIt() throws IOException {
        // Release 2.6 counts as new here, so with update off the only result may be the up_to_date
        // toast and no notification.
        serve("2.6");
        BackgroundService service = service();
        box().edit().putBoolean("update", false).commit();
        command(service, new Intent(UPDATE));
        assertEquals(0, shadowOf(nm).size());
        assertEquals(app.getString(R.string.up_to_date), ShadowToast.getTextOfLatestToast());
        box().edit().putBoolean("update", true).commit();
        command(service, new Intent(UPDATE));
        // The notification is looked up by tag newversion and id 123; its contentIntent is a
        // PendingIntent whose saved intent the shadow exposes.
        Notification n = shadowOf(nm).getNotification("newversion", 123);
        assertNotNull(n);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(URL, open.getDataString());
        // The dl action carries the address in the uri extra; the started activity needs
        // FLAG_ACTIVITY_NEW_TASK because it is started from a service, not an activity.
        command(service, new Intent("com.zenberen.dl").putExtra("uri", URL));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Job 4: a forced check toasts up to date, network error and no network; an unforced one stays silent. */
    @Test
    public void forcedCheckToastsUpToDateAndErrors() throws IOException {
        // 1.0 is not newer, so the forced check ends in the up_to_date toast.
        serve("1.0");
        BackgroundService service = service();
        command(service, new Intent(UPDATE));
        assertEquals(app.getString(R.string.up_to_date), ShadowToast.getTextOfLatestToast());
        // With the server stopped, the request can no longer connect and the forced check must
        // toast network_error.
        server.stop();
        command(service, new Intent(UPDATE));
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Two no-network cases: no active network at all (null) and a disconnected Wi-Fi network.
        for (NetworkInfo ni : Arrays.asList(null, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))) {
            // Cleared each round so a toast left over from the previous round can't satisfy the
            // assertion.
            ShadowToast.reset();
            shadowOf(cm).setActiveNetworkInfo(ni);
            command(service, new Intent(UPDATE));
            assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // Clearing updateChecker drops lastCheckedTime, so the once-a-day rule cannot be why the
        // unforced, connectivity-triggered check on the still-disconnected network shows no toast.
        checker().edit().clear().commit();
        connectivityChange();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Job 4 rule: connectivity changes ask the server at most once a day; a forced check asks anyway. */
    @Test
    public void connectivityChangeChecksAtMostOnceADay() throws IOException {
        serve("2.6");
        BackgroundService service = service();
        // The first broadcast checks, notifies and records lastCheckedTime, which is saved as
        // last.
        connectivityChange();
        assertEquals(1, shadowOf(nm).size());
        long last = checker().getLong("lastCheckedTime", 0);
        nm.cancelAll();
        connectivityChange();
        assertEquals(0, shadowOf(nm).size());
        // Moving lastCheckedTime back 23 hours is still under a day, so the broadcast must not
        // check.
        checker().edit().putLong("lastCheckedTime", last - 23 * HOUR).commit();
        connectivityChange();
        assertEquals(0, shadowOf(nm).size());
        // A forced check ignores the 23-hour age and notifies.
        command(service, new Intent(UPDATE));
        assertEquals(1, shadowOf(nm).size());
        nm.cancelAll();
        // Overwrites whatever the forced check stored, so only the 25-hour age counts; that is
        // over a day, so the broadcast checks again.
        checker().edit().putLong("lastCheckedTime", last - 25 * HOUR).commit();
        connectivityChange();
        assertEquals(1, shadowOf(nm).size());
    }

    /** Job 4 rule: a new version is notified only when its major.minor is past the last checked one, else the app's "1.0". */
    @Test
    public void newVersionComparedByMajorMinor() {
        // With no stored value the baseline is 1.0: 1.1 is newer, while 1.0.9 has major.minor 1.0
        // and is not, so a third part is ignored.
        assertTrue(notifies(null, "1.1"));
        assertFalse(notifies(null, "1.0.9"));
        // 2.10 beats 2.9 because the minor part is compared as a number, not as text.
        assertTrue(notifies("2.9", "2.10"));
        assertTrue(notifies("2.9", "3.0"));
        assertFalse(notifies("2.6", "2.6"));
        assertFalse(notifies("3.0", "2.9"));
        // An unparsable stored value such as x still lets 0.1 through.
        assertTrue(notifies("x", "0.1"));
        // After that notification lastUpdateChecked holds 2.3.38, the firmware version set in
        // setUp, not the offered 0.1.
        assertEquals("2.3.38", checker().getString("lastUpdateChecked", null));
        checker().edit().clear().commit();
        // A version with no minor part, 2, does not notify, yet the attempt still records
        // lastCheckedTime.
        assertFalse(notifies(null, "2"));
        assertTrue(checker().contains("lastCheckedTime"));
    }

    /** Job 4 rule: the firmware version comes from Build.ID, the zone from the variant (INCREMENTAL on 2.0.0/2.0.1); without them nothing is asked. */
    @Test
    public void firmwareVersionAndZoneParsed() {
        // The expected results show a prefix such as V or DIRTY. and a tail after _ or - dropped,
        // and leading zeros stripped from each part (2.03.038 gives 2.3.38); an id with no version
        // gives null.
        assertEquals("2.1.3", version("V2.1.3_xxx"));
        assertEquals("2.3.38", version("DIRTY.2.3.38-foo_x"));
        assertEquals("2.3.38", version("2.03.038"));
        assertNull(version("_"));
        // Lower-case eu is accepted and returned as EU; EURO and an empty variant give null.
        assertEquals("EU", zone("2.3.38", "asteroid_user_eu"));
        assertNull(zone("2.3.38", "asteroid_user_EURO"));
        assertNull(zone("2.3.38", ""));
        // On 2.0.1 the zone comes from Build.VERSION.INCREMENTAL (FR), not from the variant's EU.
        ShadowBuild.setVersionIncremental("FR");
        assertEquals("FR", zone("2.0.1", "asteroid_user_EU"));
        // Leaves the device with no zone and no network; even a forced check must then show no
        // toast, not even no_network.
        zone("2.3.38", "asteroid_user_EURO");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new OTACheckerLoop(app).check(true);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Job 4 rule: OTAChecker reads "0", "2" and "1|V..|url|md5|size|factory", and reports malformed answers and HTTP errors. */
    @Test
    public void otaCheckerReadsAnswers() throws IOException {
        // Port 0 picks a free port; the handler replies with body itself, with status 404 when
        // body is 404 and 200 otherwise.
        raw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        raw.createContext("/", ex -> {
            byte[] b = body.getBytes();
            ex.sendResponseHeaders(body.equals("404") ? 404 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        raw.start();
        // Each answer lists the client callbacks made; a well-formed 1|V2.6|url|md5|42|fac becomes
        // newUpdate with the V dropped and the arguments reordered as version, url, md5, factory,
        // size.
        assertEquals("[invalidRqsterror]", answer("0"));
        assertEquals("[upToDate]", answer("2"));
        assertEquals("[newUpdate[2.6, http://u, md5, fac, 42]]", answer("1|V2.6|http://u|md5|42|fac"));
        assertEquals("[UnknownError]", answer("1|x"));
        // big in the size field is reported as UnknownError, the same as a short answer (1|x) or
        // an unknown code (7).
        assertEquals("[UnknownError]", answer("1|V2.6|u|m|big|f"));
        assertEquals("[UnknownError]", answer("7"));
        assertEquals("[networkError]", answer("404"));
    }

    /** Job 7: on 2.1.0/2.1.1 with the box on, uart_multicc starts at service start, boot and standby wake-up, only with /data/misc/UnikaEnable. */
    @Test
    public void unikaStartsOn21AtServiceStartBootAndWakeUp() throws IOException {
        // The file and startUnika are set up and the firmware is switched to 2.1.1 before the
        // service is built, because the start is expected during service creation.
        HeadUnit.makeFile(UNIKA, "");
        box().edit().putBoolean("startUnika", true).commit();
        HeadUnit.firmware("2.1.1", "rnb5");
        BackgroundService service = service();
        assertTrue(unikaStarted());
        // A standby intent with reason off must start nothing; one without a reason counts as the
        // wake-up.
        assertFalse(deliver(service, new Intent(AudioTweaker.ACTION_STANDBY_INTENT).putExtra("reason", "off")));
        assertTrue(deliver(service, new Intent(AudioTweaker.ACTION_STANDBY_INTENT)));
        assertTrue(deliver(service, new Intent(Intent.ACTION_BOOT_COMPLETED)));
        // Without the file, boot starts nothing even though startUnika is on.
        new File(UNIKA).delete();
        assertFalse(deliver(service, new Intent(Intent.ACTION_BOOT_COMPLETED)));
        HeadUnit.makeFile(UNIKA, "");
        // Each service() call builds a new instance, so creation is retried for 2.1.0 (starts),
        // 2.3.38 (does not) and 2.1.1 with startUnika off (does not).
        HeadUnit.firmware("2.1.0", "rnb5");
        service();
        assertTrue(unikaStarted());
        HeadUnit.firmware("2.3.38", "rnb5");
        service();
        assertFalse(unikaStarted());
        HeadUnit.firmware("2.1.1", "rnb5");
        box().edit().putBoolean("startUnika", false).commit();
        service();
        assertFalse(unikaStarted());
    }

    /**
     * Default shared-preferences file (package name plus _preferences) holding the options
     * disable_driver_distraction, update and startUnika.
     */
    private SharedPreferences box() {
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Holds updateScriptUrl, lastCheckedTime and lastUpdateChecked.
     */
    private SharedPreferences checker() {
        return app.getSharedPreferences("updateChecker", Context.MODE_PRIVATE);
    }

    /**
     * -1 when the key is absent, so a missing setting can't pass as 0 or 1.
     */
    private int dd() {
        return Settings.Secure.getInt(app.getContentResolver(), DD, -1);
    }

    private void changeDd() {
        Settings.Secure.putInt(app.getContentResolver(), DD, 1);
    }

    /**
     * idle() runs the tasks that are due now; idleFor also moves the looper clock forward so
     * delayed posts fire.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Port 0 lets UpdateServer choose a free port; storing its URL as updateScriptUrl points the
     * checker at it, and only the release varies between tests.
     */
    private void serve(String release) throws IOException {
        server = new UpdateServer(0, release, URL, "md5", 42, "no");
        server.start();
        checker().edit().putString("updateScriptUrl", server.getUrl()).commit();
    }

    /**
     * Runs create() only, then idle() so work posted during onCreate runs before the test goes on.
     */
    private static BackgroundService service() {
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        idle();
        return service;
    }

    /**
     * Calls onStartCommand directly with flags 0 and startId 1, bypassing startService, then
     * drains the looper.
     */
    private static void command(BackgroundService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Delivers CONNECTIVITY_ACTION to the registered and declared receivers, then drains the
     * looper so the check's result is posted.
     */
    private void connectivityChange() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * Putting null removes lastUpdateChecked, which tests the fallback; cancelAll clears earlier
     * notifications so the count reflects only this newUpdate call, which needs no server.
     */
    private boolean notifies(String last, String version) {
        checker().edit().putString("lastUpdateChecked", last).commit();
        nm.cancelAll();
        new OTACheckerLoop(app).newUpdate(version, URL, "md5", "no", 42);
        return shadowOf(nm).size() == 1;
    }

    /**
     * Resets the firmware first so every call starts from the same state, then overrides only
     * Build.ID.
     */
    private static String version(String id) {
        HeadUnit.firmware("2.3.38", "rnb5");
        ShadowBuild.setId(id);
        return OTAHelper.getProductVersion();
    }

    private static String zone(String version, String variant) {
        HeadUnit.firmware(version, "rnb5");
        // The variant is read from the system property ro.build.version.variant.
        ShadowSystemProperties.override("ro.build.version.variant", variant);
        return OTAHelper.getProductZone();
    }

    private String answer(String answer) {
        body = answer;
        List<String> calls = new ArrayList<>();
        // A dynamic proxy for OTACheckerClient records every callback; the OTAChecker constructor
        // alone must start the request, and idle() delivers its result, giving strings such as
        // [upToDate].
        OTAChecker.OTACheckerClient client = (OTAChecker.OTACheckerClient) Proxy.newProxyInstance(
                OTAChecker.OTACheckerClient.class.getClassLoader(), new Class<?>[] {OTAChecker.OTACheckerClient.class},
                (p, m, a) -> {
                    // Callbacks with no arguments log only their name, since the proxy gets a null
                    // argument array for them.
                    calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    return null;
                });
        new OTAChecker(client, app, "http://127.0.0.1:" + raw.getAddress().getPort() + "/");
        idle();
        return calls.toString();
    }

    private boolean deliver(BackgroundService service, Intent broadcast) {
        new BroadcastReceiverTweaker().onReceive(app, broadcast);
        // The intent the receiver forwarded is taken from the shadow and handed to onStartCommand
        // in place of the system doing so.
        command(service, shadowOf(app).getNextStartedService());
        return unikaStarted();
    }

    private static boolean unikaStarted() {
        // Writing a name to ctl.start is how Android's init is told to start a service, so this
        // reads which one was asked for.
        boolean started = "uart_multicc".equals(SystemProperties.get("ctl.start"));
        // Cleared so the next check only sees a start made after this one.
        ShadowSystemProperties.override("ctl.start", "");
        return started;
    }
}
