/*
 * Drives the app's services under Robolectric. Each test builds its services through
 * ServiceController and binds them as a client would, then feeds GPS fixes through the shadow
 * LocationManager. It then runs the main looper, plus any PrognosisQueryService the services
 * start, until a condition holds. Inbox handlers collect the messages the services send back, so
 * tests can check their order and content. Process-wide state is reset before and after each test,
 * and tearDown unbinds and destroys every controller kept in services.
 */
package de.quataro.android.ssp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.gps.PredictionResponse;
import app.gps.SignalPlan;
import app.model.MaintenanceLocation;
import app.model.MaintenanceParser;
import app.model.PredictionParser;
import app.prognosis.WorkerState;
import de.quataro.android.ssp.service.BackgroundModeService;
import de.quataro.android.ssp.service.GeoPositionService;
import de.quataro.android.ssp.service.MaintenanceService;
import de.quataro.android.ssp.service.PrognosisQueryService;
import de.quataro.android.ssp.service.ServerSelectionService;
import de.quataro.android.ssp.service.StartMessageService;
import de.quataro.android.ssp.service.UuidChangeService;
import de.quataro.android.ssp.service.VersionService;
import de.quataro.ssp.api.PredictionSignalgroup;
import de.quataro.ssp.client.ClientPosition5;

/**
 * Issue 6: location, server selection, prognosis queries and the background services, bound and
 * started as MainActivity does, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServicesTest {

    /**
     * A class rule wraps the whole class, so all tests share one server instance; the
     * unreachable-server test stops it and calls before() to bring it back for the tests after it.
     */
    @ClassRule
    public static StubServerRule stub = new StubServerRule();

    /**
     * The prognosis address that area selection must store for Düsseldorf; several tests set it
     * directly so they can skip selection.
     */
    private static final String DUESSELDORF = "https://server.example/duesseldorf/ssp-apha/rest/position/v17";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Every controller built here is collected so tearDown can unbind and destroy it; a service
     * left running would keep its worker threads and handlers alive in the shared sandbox.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Intents of the prognosis queries run so far; its size is also the start id given to each new
     * query, and tests use it to count requests.
     */
    private final List<Intent> queries = new ArrayList<>();

    /** Keeps copies of the messages a service sends, on the main looper. */
    private static class Inbox extends Handler {
        final List<Message> got = new ArrayList<>();

        Inbox() {
            // Bound to the main looper, so messages arrive only when a test idles it, as await and
            // fix do.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message m) {
            // The looper recycles a message after handleMessage returns, so a copy is kept;
            // holding m itself would let its what and data be overwritten by later messages.
            got.add(Message.obtain(m));
        }

        /** The values under key of the messages with this what, in order of arrival. */
        List<String> values(int what, String key) {
            List<String> v = new ArrayList<>();
            for (Message m : got) {
                // Messages whose Bundle lacks the key are skipped, so another message with the
                // same what adds no null.
                if (m.what == what && m.getData().getString(key) != null) {
                    v.add(m.getData().getString(key));
                }
            }
            return v;
        }

        /** "what errortext" of the status messages, in order. */
        List<String> statuses() {
            List<String> v = new ArrayList<>();
            for (Message m : got) {
                if (m.getData().getString("errortext") != null) {
                    // For example, what 2 with errortext NO_LOCATION becomes "2 NO_LOCATION", the
                    // form the start-message test compares against.
                    v.add(m.what + " " + m.getData().getString("errortext"));
                }
            }
            return v;
        }

        /** The errors (what 1) that source has reported, in order. */
        List<String> errors(String source) {
            List<String> v = new ArrayList<>();
            for (Message m : got) {
                // Only what 1 counts; calling equals on source means a message without errorsource
                // simply doesn't match.
                if (m.what == 1 && source.equals(m.getData().getString("errorsource"))) {
                    v.add(m.getData().getString("errortext"));
                }
            }
            return v;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppLauncher.createProviders(app);
        // Fine location is granted so that location permission checks in the services succeed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Reset in setUp as well as tearDown, so a test starts clean even when an earlier test
        // class left this state set.
        resetAppState();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> s : services) {
            // Unbind comes before destroy, in the order a client leaves before the service ends.
            s.unbind().destroy();
        }
        resetAppState();
    }

    /** Process-wide state of the app that one test would pass on to the next. */
    private static void resetAppState() {
        // Address -1 with null clears the selected server; tests that need Düsseldorf set it again
        // themselves.
        ServerAddressStore.getInstance().setAddress(-1, null);
        ServerSelectionService.setLastLocation(null);
        VersionService.setServerAddress(null);
        AppConstants.currentCity = null;
        AppConstants.areaName = null;
        // The maintenance test waits for ready to turn true, so it has to start false.
        AppConstants.ready.set(false);
        AppConstants.paused.set(false);
    }

    /** Creates, binds and starts a service as MainActivity does; bindService then finds it. */
    @SuppressWarnings("unchecked")
    private <B extends IBinder> B bind(Class<? extends Service> c) {
        Intent intent = new Intent(app, c);
        // Only create() runs here; onBind is then called by hand, and the binder it returns is
        // registered with the shadow application, so a later bindService for this intent gets that
        // same binder.
        ServiceController<? extends Service> s = Robolectric.buildService(c, intent).create();
        services.add(s);
        B binder = (B) s.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), binder);
        // Bound first, then started with start id 1.
        s.startCommand(0, 1);
        return binder;
    }

    /** Runs the prognosis queries the services have started, as the system would. */
    private void runQueries() {
        // Drains the shadow's list of started-service intents; intents for other services are
        // dropped, and each prognosis query gets its own controller so tearDown destroys it.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (PrognosisQueryService.class.getName().equals(i.getComponent().getClassName())) {
                queries.add(i);
                ServiceController<PrognosisQueryService> q = Robolectric.buildService(PrognosisQueryService.class, i);
                services.add(q);
                // The start id is the query count so far: the first query gets 1, the second 2.
                q.create().startCommand(0, queries.size());
            }
        }
    }

    /** Runs the main looper and the started queries until the condition holds (at most 60 s). */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 1200 rounds of 50 ms give the 60 s limit; each round starts pending queries and idles
        // the looper, and the sleep gives real worker threads time to post their replies.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            runQueries();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // done is called once more here, so a condition with side effects runs one extra time; the
        // last idle delivers anything posted in the final round.
        assertTrue(done.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix through the shadow LocationManager, one second after the last. */
    private void fix(JsonObject rec) {
        // Advancing the looper clock first spaces fixes one second apart; at the 8.33 m/s set
        // below (30 km/h), that is 8.33 m per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(rec.get("latitude").getAsDouble());
        l.setLongitude(rec.get("longitude").getAsDouble());
        l.setSpeed(8.33f);
        l.setBearing(0);
        l.setAccuracy(5);
        // Track records carry utcTime; a hand-built record without it takes the wall clock.
        l.setTime(rec.has("utcTime") ? rec.get("utcTime").getAsLong() : System.currentTimeMillis());
        // Robolectric's SystemClock follows the idled looper clock, so the fix's age matches the
        // advanced time.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The idle after simulateLocation delivers the fix to listeners on the main looper.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(JsonArray track, int i) {
        fix(track.get(i).getAsJsonObject());
    }

    private static boolean logged(String tag, String msg) {
        // Matches whole log messages exactly, not substrings.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> msg.equals(l.msg));
    }

    /** True once the service's worker waits without a timeout, i.e. sleeps. */
    private static boolean asleep(Class<?> service) {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // A thread counts when its name matches, it is in WAITING (an untimed wait; a timed
            // one shows TIMED_WAITING), and onHandleIntent is on its stack, so the worker is
            // inside a job rather than idle in its looper.
            if (t.getKey().getName().equals("IntentService[" + service.getSimpleName() + "]")
                    && t.getKey().getState() == Thread.State.WAITING
                    && Arrays.stream(t.getValue()).anyMatch(s -> s.getMethodName().equals("onHandleIntent"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fixesAlongTheStreetSelectTheAreaAndBringPrognosesForTheLightsAhead() throws Exception {
        GeoPositionService.GeoPositionBinder geo = bind(GeoPositionService.class);
        ServerSelectionService.ServiceBinder selection = bind(ServerSelectionService.class);
        Inbox prognoses = new Inbox();
        // The prognoses inbox receives what the geo service sends to the prediction page.
        geo.setFragmentHandler(prognoses);
        JsonArray track = StubServerRule.track();

        Inbox centre = new Inbox();
        fix(track, 0);
        // The callback is registered after the first fix; the centre's answer then reaches it, and
        // await waits for that.
        selection.registerCallback(centre);
        await(() -> !centre.got.isEmpty());
        assertTrue(centre.got.get(0).getData().getBoolean("qpserver1"));
        assertEquals(DUESSELDORF, ServerAddressStore.getInstance().getServerAddress());
        assertEquals(MaintenanceLocation.DÜSSELDORF, AppConstants.currentCity);
        assertEquals("Düsseldorf", prefs.getString(SettingsFragment.prognosisArea, null));

        // Every second fix is 16.7 m on; the third one kept fills the buffer and asks.
        for (int i = 1; i <= 4; i++) {
            fix(track, i);
        }
        // Messages with what 6 carry the prognosis reply under "prognosis".
        await(() -> !prognoses.values(6, "prognosis").isEmpty());
        // The first query started carries a ClientPosition5 as its "data" extra.
        assertTrue(queries.get(0).getSerializableExtra("data") instanceof ClientPosition5);
        PredictionResponse r = new PredictionParser().parsePredictionResult(prognoses.values(6, "prognosis").get(0));
        // TreeSet sorts the uids, so the comparison doesn't depend on the order of the reply.
        TreeSet<String> ids = new TreeSet<>();
        for (Object g : r.getSignalGroups()) {
            ids.add(((PredictionSignalgroup) g).getSgUid());
        }
        // Of the street's lights only K101 is within the 300 m ahead.
        assertEquals("[101001, 101002]", ids.toString());
        // 13.89 m/s is 50 km/h (50 / 3.6).
        assertEquals(13.89f, r.getSpeed(), 1e-3);
    }

    /** All clients leave and one binds and starts it again: its watchdog and fixes come back. */
    @Test
    public void aClientBindingAgainAfterAllHaveLeftGetsFixesAgain() throws Exception {
        bind(GeoPositionService.class);
        // The only controller so far sits at index 0.
        ServiceController<?> s = services.get(0);
        // After unbind no client is left; onBind is called again by hand and startCommand gives
        // start id 2, as a returning client would.
        s.unbind();
        Inbox fixes = new Inbox();
        ((GeoPositionService.GeoPositionBinder) s.get().onBind(new Intent(app, GeoPositionService.class)))
                .setFragmentHandler(fixes);
        s.startCommand(0, 2);
        fix(StubServerRule.track(), 0);
        // Exactly one message, with what 5, for the single fix.
        assertEquals(List.of(5), fixes.got.stream().map(m -> m.what).toList());
    }

    /** Virtual signs on: the stand-in sends its message in each reply, its sign once. */
    @Test
    public void drivingPastAMessageAndASignGivesOneRowOfEach() throws Exception {
        TrafficMessageStore.getInstance().clearAll();
        prefs.edit().putBoolean(SettingsFragment.showVirtualVms, true).commit();
        // The address is set directly, so the geo service queries Düsseldorf without server
        // selection.
        ServerAddressStore.getInstance().setAddress(MaintenanceLocation.DÜSSELDORF.getCode(), DUESSELDORF);
        bind(GeoPositionService.class);
        StartScreensTest.unbindable(app, VersionService.class, ServerSelectionService.class, UuidChangeService.class,
                MaintenanceService.class, StartMessageService.class);
        // The activity's prediction page gets a 1080 by 1920 DeviceSurface when the pager creates
        // its view, so the page has a surface before its start-up work runs.
        RecyclerView rows = new DeviceSurface(1080, 1920).attachTo(Robolectric.buildActivity(MainActivity.class))
                .setup().get().findViewById(R.id.messagelist);
        JsonArray track = StubServerRule.track();

        // From fix 14 on, message M1 and the sign are both within 300 m; each reply brings M1 again.
        int[] at = {0};
        // done feeds the next fix before checking, so the loop plays fixes 0 to 30 and await's
        // final check plays fix 31; the track needs at least 32 records.
        await(() -> {
            fix(track, at[0]++);
            return at[0] > 30;
        });
        // More than five queries means replies kept coming along the drive.
        assertTrue(queries.size() > 5);
        // Two rows: message M1 once, though every reply brings it again, plus the sign once.
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void aFixOutsideEveryAreaIsNotInRangeAndAStoppedServerIsUnreachable() throws Throwable {
        GeoPositionService.GeoPositionBinder geo = bind(GeoPositionService.class);
        ServerSelectionService.ServiceBinder selection = bind(ServerSelectionService.class);
        Inbox banner = new Inbox();
        geo.setFragmentHandler(new Inbox());
        geo.registerMessenger(new Messenger(banner));

        // A fix outside every area; initErrorHandling comes after it, so the status it reports
        // reaches banner.
        fix(JsonParser.parseString("{latitude: 50.11, longitude: 8.68}").getAsJsonObject());
        selection.initErrorHandling(new Messenger(banner));
        // The area shown in the settings goes back to "none" after the status is reported.
        String none = app.getString(R.string.pref_prognosis_area_summary);
        // The area preference falls back to the summary string after the status is reported, so
        // waiting for it ensures the error is already in the inbox.
        await(() -> none.equals(prefs.getString(SettingsFragment.prognosisArea, null)));
        assertEquals(List.of("NOT_IN_RANGE"), banner.errors("ServerSelectionService"));
        assertNull(ServerAddressStore.getInstance().getServerAddress());

        // In Düsseldorf again, with its prognosis server gone.
        ServerAddressStore.getInstance().setAddress(MaintenanceLocation.DÜSSELDORF.getCode(), DUESSELDORF);
        // Stopped inside try; the finally block restarts it, so later tests have a server even if
        // await fails here.
        stub.stop();
        try {
            JsonArray track = StubServerRule.track();
            for (int i = 0; i <= 4; i++) {
                fix(track, i);
            }
            await(() -> banner.errors("GeoPositionService").contains("ERROR_LOCAL_NO_CONNECTION"));
        } finally {
            stub.before();
        }
    }

    @Test
    public void maintenancePollGetsTheServiceWindowOfTheArea() throws Exception {
        // Pinning the parser's static offset to UTC keeps the maintenance window's day boundaries
        // independent of the host zone.
        MaintenanceParser.zoneOffset = ZoneOffset.UTC;
        AppConstants.currentCity = MaintenanceLocation.HANNOVER;
        Inbox main = new Inbox();
        ((MaintenanceService.MaintenanceBinder) bind(MaintenanceService.class)).setCallback(main);

        // The first poll comes after 30 s; the app then holds back position requests.
        await(() -> !main.got.isEmpty() && AppConstants.ready.get());
        // Only the first message is read; it holds the window for the area.
        Bundle b = main.got.get(0).getData();
        assertTrue(b.getBoolean("mt_state"));
        assertEquals("Wartungsarbeiten am Prognoseserver", b.getString("mt_text"));
        // Today and tomorrow: it ends at the coming midnight.
        assertTrue(b.getBoolean("mt_midnight"));
    }

    /** The notice shows 10 s, without holding up the user who turns notices off or the unbinding. */
    @Test
    public void turningNoticesOffWhileOneShowsDoesNotWait() throws Exception {
        MaintenanceParser.zoneOffset = ZoneOffset.UTC;
        AppConstants.currentCity = MaintenanceLocation.SALZBURG;
        Inbox main = new Inbox();
        ((MaintenanceService.MaintenanceBinder) bind(MaintenanceService.class)).setCallback(main);
        ((MaintenanceService) services.get(0).get()).setState(WorkerState.WORK);
        await(() -> !main.got.isEmpty());

        // Timed from the first notice: turning notices off and unbinding together must take under
        // 5 s, well short of the 10 s the notice shows.
        long shown = System.nanoTime();
        prefs.edit().putBoolean(SettingsFragment.maintenanceIgnore, true).commit();
        services.get(0).unbind();
        assertTrue(System.nanoTime() - shown < 5_000_000_000L);
        // Moving the looper clock 10 s delivers the second message, which ends the notice with
        // mt_state false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Prognosen in der Altstadt gestört", main.got.get(1).getData().getString("mt_text"));
        assertFalse(main.got.get(1).getData().getBoolean("mt_state"));
    }

    /** The live worker threads of an IntentService. */
    private static List<Thread> workers(Class<?> service) {
        // A snapshot of the threads alive at the moment of the call, found by name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("IntentService[" + service.getSimpleName() + "]")).collect(Collectors.toList());
    }

    @Test
    public void destroyedServicesEndTheirWorkerThreads() throws Exception {
        for (Class<? extends Service> c : List.of(UuidChangeService.class, MaintenanceService.class)) {
            List<Thread> before = workers(c);
            ServiceController<? extends Service> s = Robolectric.buildService(c).create().startCommand(0, 1);
            List<Thread> started = workers(c);
            // Removing the threads that were already there leaves only those this start made; if
            // none are left, the await condition stays false and the test fails rather than
            // passing on an empty list.
            started.removeAll(before);
            s.destroy();
            await(() -> !started.isEmpty() && started.stream().noneMatch(Thread::isAlive));
        }
    }

    @Test
    public void backgroundModeLetsGoOfItsWakeLock() {
        Intent start = new Intent(app, BackgroundModeService.class).setAction("start");
        ServiceController<BackgroundModeService> s = Robolectric.buildService(BackgroundModeService.class, start).create();
        // Turned on twice, then off.
        s.startCommand(0, 1);
        // The lock taken by the first "start"; after a second "start" and one "stop", this lock
        // must be released.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // Start id 2 repeats "start", then the controller's intent becomes "stop" for id 3.
        s.startCommand(0, 2).withIntent(new Intent(start).setAction("stop")).startCommand(0, 3);
        assertFalse(first.isHeld());
        // On again, then swiped away from the recent apps.
        s.withIntent(start).startCommand(0, 4).get().onTaskRemoved(null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        s.destroy();
    }

    @Test
    public void versionDocumentPassesMainActivitysCheck() throws Exception {
        VersionService.setServerAddress("https://server.example/duesseldorf/ssp-apha/rest/version/v2");
        VersionService.LocalBinder version = bind(VersionService.class);
        Inbox main = new Inbox();
        version.attachHandler(main);
        version.setMessenger(new Messenger(new Inbox()));

        // The first fetch comes after 10 s.
        await(() -> !main.values(0, "versioninfo").isEmpty());
        // The activity is built but not set up; only its parseVersionInfo is used.
        SignalPlan plan = Robolectric.buildActivity(MainActivity.class).get()
                .parseVersionInfo(main.values(0, "versioninfo").get(0));
        // The interface versions this build needs: prognosis 17, server selection 11, file
        // transfer 2, position transfer 2, map query 1, version service 2.
        assertArrayEquals(new int[][] {{17}, {11}, {2}, {2}, {1}, {2}}, new int[][] {plan.getSgIds(),
                plan.getLanes(), plan.getPhases(), plan.getRanges(), plan.getStates(), plan.getCodes()});
    }

    @Test
    @Config(instrumentedPackages = "de.quataro.android.ssp.service") // its clock is Robolectric's
    public void uuidIsRenewedAfterThirtyMinutesWhenAllowed() throws Exception {
        prefs.edit().putString(SettingsFragment.uuidKey, "alte-uuid")
                .putBoolean(SettingsFragment.privacyChangeUuid, true).commit();
        UuidChangeService.UuidBinder uuid = bind(UuidChangeService.class);

        // The app goes to the background for 30 minutes and comes back.
        uuid.requestSleep();
        // Waits until the worker is in an untimed wait, so moving the clock 30 minutes happens
        // while it sleeps.
        await(() -> asleep(UuidChangeService.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        uuid.requestWake();
        await(() -> !"alte-uuid".equals(prefs.getString(SettingsFragment.uuidKey, "")));
        // 36 characters is the length of a UUID's standard text form: 32 hex digits and 4 hyphens.
        assertEquals(36, prefs.getString(SettingsFragment.uuidKey, "").length());
    }

    @Test
    public void startMessagesFollowLocationCentreAndPrognosisServer() throws Exception {
        bind(GeoPositionService.class);
        bind(ServerSelectionService.class);
        // Connected at once, before its worker waits.
        StartMessageService.LocalBinder start = bind(StartMessageService.class);
        Inbox banner = new Inbox();
        start.attach(new Messenger(banner));
        JsonArray track = StubServerRule.track();

        // Standing at the start until the centre has found the prognosis server, then driving on:
        // the first request for prognoses ends the sequence.
        int[] at = {0};
        await(() -> {
            // Math.min holds the last fix once the track runs out; at stays 0, standing at the
            // start, until "1 PROGNOSISSERVER_CONNECTING" has been reported, then moves one fix
            // per round.
            fix(track, Math.min(at[0], track.size() - 1));
            at[0] += banner.statuses().contains("1 PROGNOSISSERVER_CONNECTING") ? 1 : 0;
            // Nine statuses end the wait; the full list is compared below.
            return banner.statuses().size() == 9;
        });
        assertEquals(List.of("2 SERVER_CONNECTING", "2 PROGNOSISSERVER_CONNECTING", "2 DRIVEDIRECTION_UNKNOWN",
                "1 NO_LOCATION", "2 NO_LOCATION", "1 SERVER_CONNECTING", "2 SERVER_CONNECTING",
                "1 PROGNOSISSERVER_CONNECTING", "2 PROGNOSISSERVER_CONNECTING"), banner.statuses());
    }

    @Test
    public void recordingATestDriveSendsItsPositionsBetweenBeginAndEnd() throws Exception {
        JsonArray track = StubServerRule.track();
        // The stub.work system property names the directory; the file is deleted first so the read
        // sees only this drive.
        Path drive = Paths.get(System.getProperty("stub.work"), "drives/aufgezeichnet/20231114-221316");
        Files.deleteIfExists(drive);
        prefs.edit().putString(SettingsFragment.uuidKey, "aufnahme").commit();
        ServerAddressStore.getInstance().setAddress(MaintenanceLocation.DÜSSELDORF.getCode(), DUESSELDORF);
        bind(GeoPositionService.class);

        prefs.edit().putBoolean(SettingsFragment.testDriveRecord, true).commit();
        // Each step is awaited by its exact log line before the next preference change, so begin,
        // send and end happen in that order.
        await(() -> logged("PrognosisQueryService", "Testfahrt - starten...fertig"));
        for (int i = 0; i < 10; i++) {
            fix(track, i);
        }
        await(() -> logged("PrognosisQueryService", "Testfahrt - versende Positionen...fertig"));
        prefs.edit().putBoolean(SettingsFragment.testDriveRecord, false).commit();
        await(() -> logged("PrognosisQueryService", "Testfahrt - beenden...fertig"));

        JsonArray recorded = JsonParser.parseString(Files.readString(drive)).getAsJsonArray();
        // One recorded position per fix; each one must match its track record in latitude (within
        // 1e-9) and utcTime, in order.
        assertEquals(10, recorded.size());
        for (int i = 0; i < 10; i++) {
            JsonObject rec = recorded.get(i).getAsJsonObject(), sent = track.get(i).getAsJsonObject();
            assertEquals(sent.get("latitude").getAsDouble(), rec.get("latitude").getAsDouble(), 1e-9);
            assertEquals(sent.get("utcTime").getAsLong(), rec.get("utcTime").getAsLong());
        }
    }
}
