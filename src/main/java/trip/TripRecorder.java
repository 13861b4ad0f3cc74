/*
 * Records trips from location fixes and crossing callbacks and keeps each trip's positions, stops
 * and crossing rows (Lsa) in the drive database. Location fixes go through a live TripTracker that
 * detects stops. The stop and event callbacks create Lsa rows with stop id -1 (approach) or 0
 * (passed). Database writes are queued on a shared executor, so callbacks return at once unless
 * they must wait for a queued task. A stored trip's active flag moves from 0 (running) to 1
 * (ended, via endTrip) to 2 (evaluated by processTrip), and initDatabase uses it to resume, end or
 * leave the last trip. tripNumber, currentTrip and the totals are read and written both by callers
 * and by executor tasks.
 */
package trip;

import android.location.Location;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.ServerAddressStore;
import de.quataro.android.ssp.database.DriveDatabase;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import app.achievement2.GpsPosition;
import app.achievement2.Lsa;
import app.achievement2.Stop;
import app.achievement2.Trip;
import app.model.MaintenanceLocation;
import log.Logger;

/**
 * Singleton that records trips from location and crossing callbacks and hands database writes to
 * the executor. Construction, trip start and getState wait on a private monitor until their
 * executor task has set it to true and signalled. The task is queued while the monitor is held, so
 * it cannot signal before the wait.
 */
public class TripRecorder implements TripListener {
    /**
     * Lazily created by getInstance; volatile so a reference assigned on one thread is seen by
     * others.
     */
    public static volatile TripListener instance;
    /**
     * Compared with Location.getSpeed, which Android reports in metres per second. A fix below it
     * counts as standing still, both for the stop timeout in onLocation and for trimming trailing
     * positions in processTrip.
     */
    public static float stopSpeed = 1.25f;
    /**
     * Milliseconds of uninterrupted slow fixes after which onLocation ends the trip: 3 * 60 * 1000
     * = 180000. This equals the resume cutoff used in initDatabase.
     */
    public static float stopTimeoutMillis = 3f * 60 * 1000;
    public static float minAccuracy = 200;
    /**
     * Seconds added after a crossing's timestamp when processTrip looks for its stop; 10 widens
     * the window by 10000 ms.
     */
    public static long stopWindowSeconds = 10;
    private static final String TAG = "TripRecorder";
    private Object tripLock = new Object();
    private Object crossingLock = new Object();
    /**
     * Returned by buildTripData when no tracker exists yet, so each such call writes trip count
     * and total km into this one shared object.
     */
    private TripData emptyStats = new TripData(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    /**
     * Timestamp of the first fix in the current run of slow fixes, or 0 while moving; 0 is read as
     * "no run started".
     */
    private AtomicLong lastStopTime = new AtomicLong(0);
    private int tripCount;
    /**
     * Highest stored trip id, incremented by setTracking for a new trip and stamped as drive id on
     * every position and Lsa row created.
     */
    private int tripNumber;
    /**
     * False in test mode; then callbacks update only the in-memory tracker and queue no database
     * work.
     */
    private boolean writeToDatabase;
    private float totalKm;
    private Trip currentTrip;
    /**
     * currentInfo follows the running trip and is created on its first fix. lastInfo keeps the
     * previous trip's tracker so buildTripData can still report it after the trip stops.
     */
    private TripTracker currentInfo, lastInfo;
    /**
     * Static, so it is shared by all instances and outlives them; both worker threads take tasks
     * from one queue.
     */
    final static ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Stores a passed-crossing row (stop id 0) under crossingLock, the same lock
     * addCrossingDelayed holds, so the two Lsa insert paths never write at once.
     */
    private void insertCrossing(Lsa input) {
        Logger.info(TAG, "Lsa Kreuzung betreten hinzu=" + input);
        synchronized (crossingLock) {
            DriveDatabase.getInstance().getLsaDao().insertLsas(input);
        }
    }

    /**
     * Runs on the executor for getState: each stored trip goes through processTrip, then totalKm
     * and tripCount are reloaded, because processTrip may have deleted trips. The finally block
     * sets and signals the flag even when the database is null or processing throws, so getState's
     * wait always ends.
     */
    private void evaluateTrips(AtomicBoolean sync) {
        synchronized (sync) {
            Logger.info(TAG, "Fahrten auswerten");
            try {
                DriveDatabase instance = DriveDatabase.getInstance();
                if (instance != null) {
                    if (instance.getTripDao() != null) {
                        List<Trip> tl = instance.getTripDao().getAll();
                        int counter = 0;
                        for (Trip t : tl) {
                            processTrip(t);
                            counter++;
                        }
                        totalKm = instance.getTripDao().getAverageSpeed() / 1000.0f;
                        tripCount = instance.getTripDao().getCount();
                        Logger.info(TAG, "Fahrten auswerten " + counter + " Stück...fertig");
                    }
                }
            } finally {
                sync.set(true);
                sync.notify();
            }
        }
    }

    /**
     * Also holds tripLock, so a setTracking call cannot start a trip while the last stored trip is
     * being resumed or ended. With an empty table tripNumber stays at its current value and
     * getById looks that id up.
     */
    private void initDatabase(AtomicBoolean sync) {
        synchronized (sync) {
            synchronized (tripLock) {
                try {
                    Logger.info(TAG, "Fahrdatenbank Initialisierung");
                    DriveDatabase instance = DriveDatabase.getInstance();
                    if (instance == null) {
                        Logger.error(TAG, "Fehler: Fahrtdatenbank ist null");
                        return;
                    }
                    if (instance.getTripDao() == null) {
                        Logger.error(TAG, "Fehler: Fahrt-DAO ist null");
                    }
                    tripCount = instance.getTripDao().getCount();
                    if (tripCount > 0) {
                        tripNumber = instance.getTripDao().getMaxId();
                        totalKm = instance.getTripDao().getAverageSpeed() / 1000.0f;
                    }
                    // Example: the last trip has active 0 and its newest position is 240000 ms
                    // old, which is over 180000, so endTrip marks it 1. At 120000 ms old it
                    // becomes currentTrip again and writing resumes.
                    Trip t = instance.getTripDao().getById(tripNumber);
                    if (t != null) {
                        if (t.getActive() == 0) {
                            Logger.info(TAG, "letzte Fahrt aktiv=" + t);
                            long ts = instance.getPositionDao().getMaxTimestamp(t.getTripId());
                            Logger.info(TAG, "Zeitstempel letzte Position=" + ts);
                            long delta = System.currentTimeMillis() - ts;
                            if (delta > 180000L) {
                                endTrip(t);
                            } else {
                                currentTrip = t;
                                writeToDatabase = true;
                            }
                        }
                        // endTrip sets the flag on t itself, so a trip ended just above also
                        // passes this check and is updated a second time.
                        if (t.getActive() == 1) {
                            Logger.info(TAG, "letzte Fahrt beendet=" + t);
                            endTrip(t);
                        }
                        if (t.getActive() == 2) {
                            Logger.info(TAG, "letzte Fahrt abgeschlossen=" + t);
                        }
                    } else {
                        Logger.info(TAG, "keine Fahrt vorhanden");
                    }
                    Logger.info(TAG, "Fahrdatenbank Initialisierung...fertig");
                } finally {
                    sync.set(true);
                    sync.notify();
                }
            }
        }
    }

    /**
     * Queued by setBikeMode after the in-memory mode changed; passes the trip id and new mode to
     * the DAO.
     */
    private void updateMode(Trip trip) {
        DriveDatabase.getInstance().getTripDao().deleteRange(trip.getTripId(), trip.getMode());
    }

    /**
     * Run before setTracking increments tripNumber, so the new id follows the highest stored id.
     * With no stored trips the field keeps its value.
     */
    private void recalcTripNumber(AtomicBoolean sync) {
        synchronized (sync) {
            try {
                DriveDatabase instance = DriveDatabase.getInstance();
                if (instance != null) {
                    if (instance.getTripDao().getCount() > 0) {
                        Logger.info(TAG, "Fahrtnummer neu berechnet");
                        tripNumber = instance.getTripDao().getMaxId();
                    }
                }
            } finally {
                sync.set(true);
                sync.notify();
            }
        }
    }

    private void insertTrip(Trip trip) {
        DriveDatabase.getInstance().getTripDao().insert(trip);
    }

    /**
     * Cleans one stored trip's crossings and stops, then recomputes its summary from the stored
     * positions and stores it with active 2.
     */
    private void processTrip(Trip t) {
        int tripId = t.getTripId();
        DriveDatabase instance = DriveDatabase.getInstance();
        List<Lsa> passed = instance.getLsaDao().getLsasForDrive(tripId);
        // Keeps only an approach row directly followed by a non-approach row of the same name,
        // skipping past the pair. Example: [A(-1), A(0), B(-1), C(-1), C(0)] keeps both A rows and
        // both C rows and deletes B, because B is followed by another approach.
        for (int idx = 0; idx < passed.size(); idx++) {
            Lsa crossing1 = passed.get(idx);
            // wir haben nur eine Kreuzung erreicht?
            if (crossing1.getStopId() == -1) {
                // haben wir noch eine weitere Kreuzung?
                if (idx < passed.size() - 1) {
                    int next = idx + 1;
                    Lsa crossing2 = passed.get(next);
                    if (crossing2.getStopId() != -1 && crossing1.getLsaName().equals(crossing2.getLsaName())) {
                        // Annäherung und Überquerung derselben Ampel: beide behalten
                        idx = next;
                    } else if (crossing2.getStopId() == -1) {
                        Logger.info(TAG, "Lösche Lsa=" + crossing1);
                        instance.getLsaDao().deleteLsas(crossing1);
                    } else {
                        Logger.info(TAG, "Lösche Lsa=" + crossing1);
                        instance.getLsaDao().deleteLsas(crossing1);
                        Logger.info(TAG, "Lösche Lsa=" + crossing2);
                        instance.getLsaDao().deleteLsas(crossing2);
                    }
                } else {
                    Logger.info(TAG, "Lösche Lsa=" + crossing1);
                    instance.getLsaDao().deleteLsas(crossing1);
                }
            } else {
                Logger.info(TAG, "Lösche Lsa=" + crossing1);
                instance.getLsaDao().deleteLsas(crossing1);
            }
        }
        // Whatever remains after the pairing pass; a trip with none is deleted and gets no
        // summary.
        passed = instance.getLsaDao().getLsasForStop(tripId);
        if (passed == null || passed.size() == 0) {
            Logger.info(TAG, "Keine Lsa überquert - lösche Fahrt");
            instance.getTripDao().delete(t);
        } else {
            for (Lsa l : passed) {
                // Reset to 0 first, so a crossing with no matching stop in the window ends up with
                // stop id 0.
                l.setStopId(0);
                // match lsa with stop for additional info
                Lsa station = instance.getLsaDao().findLsa(l.getDriveId(), l.getLsaName(), l.getTimeStamp());
                if (station != null) {
                    // Example: the matched row is at 95000 and the crossing at 100000; stops
                    // between 95000 and 110000 are searched, and the last one returned supplies
                    // the stop id.
                    List<Stop> possibleStops = instance.getStopDao().getStopsBetween(tripId, station.getTimeStamp(), l.getTimeStamp() + (stopWindowSeconds * 1000));
                    if (possibleStops.size() > 0) {
                        l.setStopId(possibleStops.get(possibleStops.size() - 1).getId());
                    }
                }
                Logger.info(TAG, "Lsa aktualisiert=" + l);
                instance.getLsaDao().updateLsas(l);
            }
            // remove slow GPS positions after last LSA
            long ts = passed.get(passed.size() - 1).getTimeStamp();
            List<GpsPosition> i = instance.getPositionDao().getPositionsSince(tripId, ts);
            for (int c = 0; c < i.size(); c++) {
                GpsPosition g = i.get(c);
                if (g.getSpeed() < stopSpeed) {
                    Logger.info(TAG, "Position gelöscht:=" + g);
                    instance.getPositionDao().delete(g);
                } else {
                    break;
                }
            }
            List<Stop> sl = instance.getStopDao().getStopsEndingAfter(tripId, ts);
            for (Stop stop : sl) {
                Logger.info(TAG, "Halt gelöscht=" + stop);
                instance.getStopDao().delete(stop);
            }
            List<GpsPosition> trip = instance.getTripDao().getSummary(tripId).getSortedPositions();
            // Fewer than two positions leaves the summary fields as they were and only sets the
            // flag. Otherwise the positions are replayed through a fresh tracker: the first
            // creates it, the rest go to onLocationUpdate, and updateEnd runs before any value is
            // read.
            if (trip.size() >= 2) {
                t.setStartTime(trip.get(0).getTimestamp());
                t.setEndTime(trip.get(trip.size() - 1).getTimestamp());
                t.setAscent(trip.get(0).getAltitude());
                t.setSpeed(trip.get(trip.size() - 1).getAltitude());
                TripTracker fi = null;
                boolean firstFix = true;
                for (GpsPosition item : trip) {
                    Location loc = createLocation(item.getTimestamp(), item.getLatitude(), item.getLongitude(), item.getAltitude(), item.getSpeed(), item.getHeading());
                    if (!firstFix) {
                        fi.onLocationUpdate(loc);
                    } else {
                        fi = new TripTracker(99, loc);
                        firstFix = false;
                    }
                }
                fi.updateEnd();
                t.setMaxSpeed(fi.getAscent());
                t.setAvgSpeed(fi.getDescent());
                t.setCalories(fi.getDistance());
                t.setDistance(fi.getAverageSpeed());
                t.setLapCount(instance.getLsaDao().getStopCount(tripId));
                t.setHeartRate(instance.getLsaDao().getLsaCount(tripId));
                t.setMinAltitude(instance.getStopDao().countWithLsa(tripId));
                t.setMaxAltitude(instance.getStopDao().countWithoutLsa(tripId));
                t.setPauseTime(instance.getStopDao().sumDurationWithLsa(tripId));
                t.setRideTime(instance.getStopDao().sumDurationWithoutLsa(tripId));
                t.setTemperature(fi.toTripData(true).getSpread());
            }
            // Set whether or not a summary was computed, so initDatabase later neither resumes nor
            // re-ends this trip.
            t.setActive((short) 2);
            instance.getTripDao().update(t);

        }
    }

    /**
     * Synchronized on the class, so concurrent first callers create one instance. The first caller
     * blocks until initDatabase has finished on the executor.
     */
    public synchronized static TripListener getInstance() {
        Logger.info(TAG, "hole Instanz, Zeiger=" + instance);
        if (instance == null) {
            instance = new TripRecorder();
        }
        Logger.info(TAG, "hole Instanz=" + instance + "...fertig");
        return instance;
    }

    /**
     * An interrupt is caught and ignored, which ends the wait, so the constructor can then return
     * before initialization is done.
     */
    protected TripRecorder() {
        Logger.info(TAG, "Konstruktor");
        final AtomicBoolean sync = new AtomicBoolean();
        synchronized (sync) {
            executor.execute(() -> initDatabase(sync));
            try {
                while (!sync.get()) {
                    sync.wait();
                }
            } catch (InterruptedException e) {
            }
        }
        Logger.info(TAG, "Konstruktor...fertig");
    }

    /**
     * The stop is present only when the tracker reported one for this fix; the position is always
     * inserted.
     */
    private static void addStopAndPosition(Stop s, GpsPosition g) {
        if (s != null) {
            Logger.info(TAG, "Halt hinzu=" + s);
            DriveDatabase.getInstance().getStopDao().insert(s);
        }
        DriveDatabase.getInstance().getPositionDao().insert(g);
    }

    /**
     * Stores an approach row (stop id -1) that processTrip later pairs with the matching passed
     * row.
     */
    private void addCrossingDelayed(Lsa input) {
        Logger.info(TAG, "Lsa Mindestabstand erreicht, hinzu=" + input);
        synchronized (crossingLock) {
            DriveDatabase.getInstance().getLsaDao().insertLsas(input);
        }
    }

    /**
     * Acts only while a trip is running (active 0). The tracker is told even in test mode; the row
     * is written only when writeToDatabase is set.
     */
    @Override
    public void onStopRecorded(String eventGroup, String eventName, long timeStamp) {
        Trip trip = currentTrip;
        if (trip != null && trip.getActive() == 0) {
            final Lsa lsa = new Lsa(tripNumber, timeStamp, eventName, eventGroup, -1);
            TripTracker info = currentInfo;
            if (info != null) {
                info.onLsaApproaching(eventName);
            }
            if (writeToDatabase) {
                executor.execute(() -> addCrossingDelayed(lsa));
            }
        }
    }

    @Override
    public float getTotalKm() {
        return totalKm;
    }

    /**
     * Boxed trip number while the current trip is running, otherwise null.
     */
    @Override
    public Integer getActiveTripNumber() {
        Trip trip = currentTrip;
        return trip != null && trip.getActive() == 0 ? new Integer(tripNumber) : null;
    }

    /**
     * Creates the passed-crossing row (stop id 0) that completes an approach pair in processTrip.
     */
    @Override
    public void onEventRecorded(String eventGroup, String eventName, long timeStamp) {
        Trip trip = currentTrip;
        if (trip != null && trip.getActive() == 0) {
            final Lsa lsa = new Lsa(tripNumber, timeStamp, eventName, eventGroup, 0);
            TripTracker info = currentInfo;
            if (info != null) {
                info.onLsaPassed(eventName);
            }
            if (writeToDatabase) {
                executor.execute(() -> insertCrossing(lsa));
            }
        }
    }


    /**
     * Does nothing while a trip exists or no current city is set. Example: the highest stored id
     * is 12, recalcTripNumber sets 12, and the new trip becomes 13 with allowed stored as 1 or 0,
     * the city code and mode 0.
     */
    @Override
    public void setTracking(boolean allowed, boolean test) {
        MaintenanceLocation city = AppConstants.currentCity;
        if (currentTrip == null && city != null) {
            synchronized (tripLock) {
                // Set before the trip starts, so in test mode neither the trip insert nor any
                // later callback touches the database.
                writeToDatabase = !test;
                if (currentInfo != null) {
                    currentInfo.updateEnd();
                    lastInfo = currentInfo;
                    currentInfo = null;
                }
                final AtomicBoolean sync = new AtomicBoolean();
                synchronized (sync) {
                    executor.execute(() -> recalcTripNumber(sync));
                    try {
                        while (!sync.get()) {
                            sync.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }

                tripNumber++;
                Logger.info(TAG, "Starte Fahrt=" + tripNumber + (writeToDatabase ? " mit" : " ohne") + " Datenbankschreiben");
                currentTrip = new Trip(tripNumber, (short) (allowed ? 1 : 0), (short) city.getCode(), (short) 0);
                if (writeToDatabase) {
                    final Trip trip = currentTrip;
                    executor.execute(() -> insertTrip(trip));
                }
                // Cleared so slow fixes from before this trip don't count toward its stop timeout.
                lastStopTime.set(0);
            }
        }
    }


    /**
     * currentTrip is cleared first, so callbacks arriving afterwards ignore input. Returns the
     * ended trip's id, or 0 when no trip was running.
     */
    @Override
    public int stopTrip() {
        int num = 0;
        if (currentTrip != null) {
            num = currentTrip.getTripId();
            Trip tl = currentTrip;
            currentTrip = null;
            TripTracker ti = currentInfo;
            if (ti != null) {
                currentInfo = null;
                ti.updateEnd();
                lastInfo = ti;
            }
            if (writeToDatabase) {
                executor.execute(() -> stopTripAsync(tl));
            }
        }
        return num;
    }

    private void stopTripAsync(Trip tl) {
        endTrip(tl);
    }

    /**
     * With no server address the trip is stopped instead of recorded. The first fix only creates
     * the tracker; later fixes may yield a Stop, which is queued together with the position.
     */
    @Override
    public void onLocation(Location location) {
        Trip trip = currentTrip;
        if (trip != null && trip.getActive() == 0) {
            if (ServerAddressStore.getInstance().getServerAddress() == null) {
                stopTrip();
            } else {
                GpsPosition g = new GpsPosition(tripNumber, location.getTime(), (float) location.getLongitude(), (float) location.getLatitude(), (float) location.getAltitude(), location.getSpeed(), location.getBearing());
                Logger.info(TAG, "Standort hinzu=" + g);
                Stop s = null;
                synchronized (crossingLock) {
                    if (currentInfo == null) {
                        Logger.info(TAG, "Fahrtinfo mit Fahrtnr.=" + tripNumber);
                        currentInfo = new TripTracker(tripNumber, location);
                    } else {
                        s = currentInfo.onLocationUpdate(location);
                    }
                }
                if (writeToDatabase) {
                    final Stop s2 = s;
                    executor.execute(() -> addStopAndPosition(s2, g));
                }
                // Example: a slow fix at 1000000 starts the run. A slow fix at 1180001 gives dt
                // 180001, over 180000, so the trip stops; at 1180000 it keeps running, since the
                // test is strict.
                if (g.getSpeed() < stopSpeed) {
                    if (lastStopTime.get() == 0) {
                        lastStopTime.set(g.getTimestamp());
                    } else {
                        long dt = g.getTimestamp() - lastStopTime.get();
                        if (dt > stopTimeoutMillis) {
                            stopTrip();
                            lastStopTime.set(0);
                        }
                    }
                } else {
                    // Any fix at or above stopSpeed ends the slow run, so the timeout needs three
                    // unbroken minutes of slow fixes.
                    lastStopTime.set(0);
                }
                Logger.info(TAG, "Standort hinzu...fertig");
            }
        }
    }

    /**
     * Prefers the running tracker and falls back to the previous trip's, then to emptyStats;
     * complete is passed through to toTripData.
     */
    @Override
    public TripData buildTripData(boolean complete) {
        TripData data = null;
        TripTracker sti = (currentInfo != null) ? currentInfo : lastInfo;
        if (sti != null) {
            data = sti.toTripData(complete);
        } else {
            data = emptyStats;
        }
        data.setTripCount(tripCount);
        data.addTotalKm(totalKm);
        return data;
    }

    /**
     * drive true maps to mode 1. The in-memory trip changes at once; the database only when
     * writing is on.
     */
    @Override
    public void setBikeMode(boolean drive) {
        Trip trip = currentTrip;
        if (trip != null && (drive ? 1 : 0) != trip.getMode()) {
            trip.setMode((short) (drive ? 1 : 0));
            if (writeToDatabase) {
                Logger.info(TAG, "Modus geändert zu " + (drive ? " Fahrrad" : " Auto"));
                executor.execute(() -> updateMode(trip));
            }
        }
    }

    /**
     * Blocks the caller for the whole evaluation of every stored trip. Returns 0 once
     * evaluateTrips has signalled, or 1 if the wait is interrupted.
     */
    @Override
    public int getState() {
        int state = 1;
        final AtomicBoolean sync = new AtomicBoolean();
        synchronized (sync) {
            executor.execute(() -> evaluateTrips(sync));
            try {
                while (!sync.get()) {
                    sync.wait();
                }
                state = 0;
            } catch (InterruptedException e) {
            }
        }
        return state;
    }

    /**
     * Rebuilds a Location from stored fields so processTrip can replay positions through
     * TripTracker. The coordinates come from float columns, so they carry only float precision.
     */
    protected Location createLocation(long timestamp, float latitude, float longitude, float altitude, float speed, float heading) {
        Location location = new Location("GPS");
        location.setTime(timestamp);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setBearing(heading);
        return location;
    }

    /**
     * Writes on the calling thread, not through the executor. initDatabase and stopTripAsync call
     * it from executor tasks.
     */
    public void endTrip(Trip x) {
        x.setActive((short) 1);
        DriveDatabase.getInstance().getTripDao().update(x);
    }

}
