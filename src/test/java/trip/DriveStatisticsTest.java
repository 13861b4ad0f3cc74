/*
 * Robolectric tests of trip recording, the DriveFinalizeWorker and the achievement targets, each
 * run against a freshly opened DriveDatabase and an AchievementManager built from the
 * tab-separated CSV. DriveDatabase, AchievementManager and TripRecorder keep static instances, so
 * reset() clears them by reflection both before and after each test, along with the current city
 * and the server address. TripRecorder.executor and the manager's executor do their work on pool
 * threads, so the tests call drain() before reading any result. Every fix lies on longitude 8.0
 * and differs only in latitude, so each distance follows from the latitude steps at about 111195 m
 * per degree.
 */
package trip;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.achievement.AchievementManager;
import app.achievement.AchievementTracker;
import app.achievement.EventRecorder;
import app.achievement.Target;
import app.achievement2.AchievementType;
import app.achievement2.Trip;
import app.model.MaintenanceLocation;
import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.ServerAddressStore;
import de.quataro.android.ssp.database.DriveDatabase;
import de.quataro.android.ssp.drive.DriveFinalizeWorker;

/**
 * Drives, achievements and the hourly evaluation, on the Room database as MainActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveStatisticsTest {

    // 1 needs two lights, 2 follows 1 and needs 1 km by car, 3 is for the bike only
    private static final String CSV = "id\tpredecessor\tmode\ttarget\ttype\ttext\n"
            + "1\t0\tBOTH\t2\tTL_COUNT\tgoal_tl\n"
            + "2\t1\tCAR\t1\tSUM_DRIVE\tgoal_km\n"
            + "3\t0\tBIKE\t1\tUSE_MAP\tgoal_map\n";

    private Application app;

    @Before
    public void setUp() {
        // Clearing here as well as in @After means setUp does not depend on what ran earlier in
        // the same sandbox.
        reset();
        app = RuntimeEnvironment.getApplication();
        DriveDatabase.openDatabase(app);
        // Target 2 names 1 as its predecessor, so a fresh manager starts with 1 as its only active
        // target in car mode.
        AchievementManager.createInstance(new ByteArrayInputStream(CSV.getBytes()));
    }

    /** The singletons outlive a test in the sandbox. */
    @After
    public void reset() {
        try {
            // Each class must declare a static field named exactly "instance"; a missing field
            // raises a ReflectiveOperationException, which is rethrown as an AssertionError.
            for (Class<?> c : new Class<?>[] {DriveDatabase.class, AchievementManager.class, TripRecorder.class}) {
                field(c, "instance").set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppConstants.currentCity = null;
        ServerAddressStore.getInstance().setAddress(-1, null);
    }

    @Test
    public void driveWithLightIsStoredAndEvaluatedByTheWorker() throws Exception {
        AppConstants.currentCity = MaintenanceLocation.KASSEL;
        ServerAddressStore.getInstance().setAddress(-1, "server");
        long t0 = System.currentTimeMillis();
        TripListener recorder = TripRecorder.getInstance();
        // Starts a trip; the drain lets its queued start work finish before the first fix arrives.
        recorder.setTracking(false, false);
        drain(TripRecorder.executor);
        // The fixes climb 0.0009 degrees, about 100 m, per step; 50.0019 minus 50.0 is 0.0019
        // degrees, or 211.3 m, which is the distance asserted below.
        recorder.onLocation(fix(t0, 50.0, 10));
        recorder.onLocation(fix(t0 + 10000, 50.0009, 10));
        recorder.onStopRecorded("sg1", "K1", t0 + 15000);
        recorder.onLocation(fix(t0 + 20000, 50.0018, 0.5f));
        recorder.onLocation(fix(t0 + 30000, 50.0018, 0));
        recorder.onLocation(fix(t0 + 40000, 50.0019, 5));
        TripData data = recorder.buildTripData(true);
        assertEquals(1, data.getStopsBeforeLsa());
        assertEquals(10, data.getStopTimeBeforeLsa(), 0.01);
        assertEquals(211, data.getDistance(), 1);

        // the app starts anew during the drive and resumes it
        drain(TripRecorder.executor);
        // Setting the instance to null imitates an app restart: getInstance builds a new recorder,
        // which must continue the open trip.
        TripRecorder.instance = null;
        recorder = TripRecorder.getInstance();
        recorder.onEventRecorded("sg1", "K1", t0 + 41000);
        // These fixes carry the trip to 50.0037, which is 0.0037 × 111195 ≈ 411.4 m, the value
        // checked as calories.
        recorder.onLocation(fix(t0 + 50000, 50.0028, 10));
        recorder.onLocation(fix(t0 + 60000, 50.0037, 10));
        recorder.stopTrip();
        drain(TripRecorder.executor);

        // The worker is constructed and its doWork is called directly, with no WorkManager
        // involved, so most parameters can be null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                null, 0, null, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new DriveFinalizeWorker(app, params).doWork());
        // The DAO query runs on the recorder's executor, and the test thread waits for it with
        // get().
        Trip drive = TripRecorder.executor.submit(() -> DriveDatabase.getInstance().getTripDao().getById(1)).get();
        assertEquals(2, drive.getActive());
        // Column names per Trip field: lapCount passedLsas, heartRate passedLsasWithoutStop,
        // minAltitude stopsWithLsa, pauseTime stopTimeWithLSA, calories distance
        assertEquals(1, drive.getLapCount());
        assertEquals(0, drive.getHeartRate());
        assertEquals(1, drive.getMinAltitude());
        assertEquals(10, drive.getPauseTime(), 0.01);
        assertEquals(411, drive.getCalories(), 2);
    }

    @Test
    public void tripStoppedBeforeItsQueuedWritesRunIsStoredWithItsMode() throws Exception {
        AppConstants.currentCity = MaintenanceLocation.KASSEL;
        TripListener recorder = TripRecorder.getInstance();
        // The cast assumes the executor is a ThreadPoolExecutor, because the test reads its queue
        // below.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) TripRecorder.executor;
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Tasks passed to execute() report exceptions to the uncaught handler. Only those whose
        // stack trace mentions TripRecorder are collected, and the original handler is restored
        // afterwards.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (Arrays.toString(e.getStackTrace()).contains("TripRecorder")) {
                thrown.add(e);
            }
        });
        // both pool threads wait; the first is freed for the trip number and then waits again,
        // so the trip's insert and mode change stay queued until after the stop
        CountDownLatch busy = new CountDownLatch(2), first = new CountDownLatch(1), second = new CountDownLatch(1);
        pool.execute(() -> pass(busy, first));
        pool.execute(() -> pass(busy, second));
        busy.await();
        // setTracking runs on its own thread because it waits for the trip number from the blocked
        // pool.
        Thread start = new Thread(() -> recorder.setTracking(false, false));
        start.start();
        // Polls until setTracking has queued its task behind the two blockers.
        while (pool.getQueue().isEmpty()) {
            Thread.sleep(10);
        }
        // Queued behind the trip-number task, so the thread that first frees runs that task and
        // then blocks here on second.
        pool.execute(() -> pass(new CountDownLatch(0), second));
        first.countDown();
        start.join(10000);
        // Bike mode and the stop happen while the trip's insert is still queued, so the stored row
        // must still end up with mode 1.
        recorder.setBikeMode(true);
        recorder.stopTrip();
        second.countDown();
        drain(pool);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Collections.emptyList(), thrown);
        Trip drive = pool.submit(() -> DriveDatabase.getInstance().getTripDao().getById(1)).get();
        assertEquals(1, drive.getMode());
    }

    /**
     * Counts down running, then waits at most 10 s on gate, so a gate that is never opened ends
     * the task instead of hanging the pool.
     */
    private static void pass(CountDownLatch running, CountDownLatch gate) {
        running.countDown();
        try {
            gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void targetsMoveFromActiveToReached() throws Exception {
        AchievementTracker tracker = AchievementManager.getInstance();
        ExecutorService pool = (ExecutorService) field(AchievementManager.class, "executor").get(null);
        tracker.start();
        // Target 3 is bike only and target 2 waits for 1, so only 1 is active; the full list
        // leaves out 3 in car mode.
        assertEquals(Arrays.asList(1), ids(tracker.getActiveTargets()));
        assertEquals(Arrays.asList(1, 2), ids(tracker.getAllTargets()));

        EventRecorder.getInstance().recordEvent(AchievementType.TL_PASSED);
        // progress saved while stopped is continued and completed
        tracker.stop();
        // Lets the progress saved by stop() reach the database before start() reads it back.
        drain(pool);
        tracker.start();
        // This second light completes target 1, which needs two lights, and that makes 2 active.
        EventRecorder.getInstance().recordEvent(AchievementType.TL_PASSED);
        assertEquals(Arrays.asList(1), ids(tracker.getAchievements()));
        assertEquals(Arrays.asList(2), ids(tracker.getActiveTargets()));

        // the km event fires once the first kilometre is passed, not before
        TripTracker trip = new TripTracker(1, fix(0, 50.0, 10));
        // At i = 9 the latitude is 50.0081, about 900.7 m from the start, so the 1 km target must
        // stay open.
        for (int i = 1; i <= 9; i++) {
            trip.onLocationUpdate(fix(i * 10000, 50.0 + i * 0.0009, 10));
        }
        assertEquals(Arrays.asList(2), ids(tracker.getActiveTargets()));
        // 50.009 is about 1000.8 m from the start, which passes the first kilometre.
        trip.onLocationUpdate(fix(100000, 50.009, 10));
        assertEquals(Arrays.asList(2, 1), ids(tracker.getAchievements()));
        assertEquals(Collections.emptyList(), ids(tracker.getAllTargets()));
        tracker.setBikeMode(true);
        assertEquals(Arrays.asList(3), ids(tracker.getActiveTargets()));

        // The database is not reset here, so a new manager built from the same CSV finds both
        // reached targets.
        drain(pool);
        field(AchievementManager.class, "instance").set(null, null);
        AchievementManager.createInstance(new ByteArrayInputStream(CSV.getBytes())).start();
        assertEquals(2, AchievementManager.getInstance().getAchievements().size());
    }

    /** A predecessor below 0 means none; two targets waiting for each other are left out. */
    @Test
    public void oddPredecessorsNeitherHangTheStartNorHideARoot() throws Exception {
        field(AchievementManager.class, "instance").set(null, null);
        // Target 4 names -1 as its predecessor; targets 5 and 6 each name the other.
        String csv = CSV + "4\t-1\tBOTH\t1\tUSE_MAP\tgoal_map\n5\t6\tBOTH\t1\tUSE_MAP\tgoal_map\n"
                + "6\t5\tBOTH\t1\tUSE_MAP\tgoal_map\n";
        // Built on another thread with a 20 s timeout, so a manager that loops on the 5–6 cycle
        // fails the test instead of blocking the run.
        AchievementTracker tracker = Executors.newSingleThreadExecutor()
                .submit(() -> AchievementManager.createInstance(new ByteArrayInputStream(csv.getBytes()))).get(20, TimeUnit.SECONDS);
        tracker.start();
        // 4 counts as a root next to 1, 3 is bike only, and 5 and 6 stay out.
        assertEquals(Arrays.asList(1, 4), ids(tracker.getActiveTargets()));
    }

    private static Location fix(long time, double latitude, float speed) {
        Location location = new Location("gps");
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(8.0);
        location.setSpeed(speed);
        return location;
    }

    /**
     * Each element must be a Target; any other element throws a ClassCastException.
     */
    private static List<Integer> ids(List<?> targets) {
        List<Integer> ids = new ArrayList<>();
        for (Object t : targets) {
            ids.add(((Target) t).getId());
        }
        return ids;
    }

    private static Field field(Class<?> c, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on c itself, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Returns once both threads of the pool have finished the work queued before. */
    private static void drain(ExecutorService pool) throws Exception {
        // The two tasks each wait until both have started, which needs both pool threads at once.
        // With a FIFO queue, that means everything queued earlier has already run. The pool must
        // have exactly two threads: with one, invokeAll never returns, and with more, earlier work
        // could still be running on a third thread.
        CountDownLatch latch = new CountDownLatch(2);
        Callable<Object> task = () -> {
            latch.countDown();
            latch.await();
            return null;
        };
        pool.invokeAll(Arrays.asList(task, task));
    }
}
