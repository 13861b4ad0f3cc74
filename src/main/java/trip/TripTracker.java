/*
 * Follows one trip from its first location onward. onLocationUpdate folds each new fix into climb,
 * descent, distance, distance-weighted speed and stop detection, and fires achievement events at
 * each 25 m of climb and each kilometre. Traffic-light handling needs onLsaApproaching before
 * onLsaPassed. If no stop was recorded in between, a delayed check on a shared two-thread pool
 * decides afterwards whether the rider stopped. toTripData copies the running totals into a
 * TripData snapshot, and toString and updateEnd produce a German-labelled summary.
 */
package trip;

import android.location.Location;

import androidx.annotation.NonNull;

import de.quataro.android.ssp.AppConstants;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.achievement.EventRecorder;

import app.achievement2.AchievementType;
import app.achievement2.Stop;

import log.Logger;

public class TripTracker {

    private static final String LOG_TAG = "TripTracker";

    /**
     * Static, so all trackers share these two threads. Each delayed stop check sleeps on one of
     * them, so a third concurrent check waits in the queue.
     */
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final int index;

    private final long startTime;

    private long endTime;

    private final float startAltitude;

    private float endAltitude;

    private String description;

    private Double lastAltitude;

    private float ascent;

    private float descent;

    /**
     * Metres summed from Location.distanceTo between consecutive fixes.
     */
    private float distance;

    /**
     * Metres since the last kilometre milestone; together with weightedSpeed and lastBurnTime it
     * limits each calorie record to that stretch.
     */
    private float kmSinceBurn;

    private double averageSpeed;

    private double weightedSpeed;

    private int passedLsas;

    /**
     * Updated from pool threads by delayed checks, hence volatile plus the lock around the
     * increment.
     */
    private volatile int passedLsasNoStop;

    /**
     * Read by delayed checks on pool threads, hence volatile.
     */
    private volatile Location lastLocation;

    private List stops = Collections.synchronizedList(new LinkedList());

    /**
     * Zero means no stop is in progress; otherwise it holds the time of the first fix slower than
     * 1 m/s.
     */
    private volatile long stopStartTime = 0;

    /**
     * Raw Float speeds, one per fix including the start fix, fed to calculateStdDev; the list only
     * grows.
     */
    private LinkedList speeds = new LinkedList();

    private long lastBurnTime;

    /**
     * Set by onLsaApproaching and cleared by every onLsaPassed; it also becomes the LSA name of
     * any stop recorded in between.
     */
    private String pendingLsa;

    /**
     * True once a stop has been recorded since the last onLsaApproaching.
     */
    private boolean halted;

    /**
     * The start fix seeds start time, altitude, average speed and lastLocation, so
     * onLocationUpdate always has a previous fix.
     */
    public TripTracker(int index, Location location) {
        this.index = index;
        this.startTime = location.getTime();
        this.lastBurnTime = this.startTime;
        this.startAltitude = (float) location.getAltitude();
        this.averageSpeed = location.getSpeed();
        speeds.add(location.getSpeed());
        lastLocation = location;
        description
                = "Start=" + getStartTime().format(TIME_FORMAT) + " Entfernung=" + distance + " Geschw.=" + averageSpeed * 3.6 + "]";
    }

    /**
     * Same formula as TripData.calculateCalories but unrounded, with the time span passed in so
     * onLocationUpdate can charge only the stretch since the previous milestone.
     */
    public static float calculateCalories(double averageSpeed, long startTime, long endTime) {
        final double durationSeconds = (endTime - startTime) / 1000.0;
        float calories = (float) (averageSpeed * (3.509 + averageSpeed * 0.2581 * averageSpeed) / 4186.8 * durationSeconds * 4 / 26);
        return calories;
    }

    /**
     * Runs on the pool and sleeps for TripRecorder.stopWindowSeconds before deciding. If the sleep
     * is interrupted, that is printed and the check runs early.
     */
    private void checkStopAfterDelay(final Location loc, final String lsa) {
        long delayMillis = TripRecorder.stopWindowSeconds * 1000L;
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean stopped = false;
        final Location lastLocation = this.lastLocation;
        Stop lastStop = stops.size() > 0 ? (Stop) stops.get(stops.size() - 1) : null;
        // Counts a stop if the newest recorded stop began before the latest fix and ended after
        // the fix taken when the line was passed. Stop durations are seconds, so they are scaled
        // by 1000 to compare with millisecond fix times.
        if (lastStop != null
                && lastLocation != null
                && lastStop.getTimestamp() < lastLocation.getTime()
                && (lastStop.getTimestamp() + lastStop.getDuration() * 1000) > loc.getTime()) {

            Logger.log(LOG_TAG, "Haltelinie erreicht, " + (delayMillis / 1000) + " Sek. gewartet, neuer Halt, lsa=" + lsa);
            stopped = true;
        }
        if (!stopped) {
            final long stopStart = stopStartTime;
            // Otherwise a stop still in progress counts once it has lasted over 3 s up to the
            // latest fix.
            if (stopStart != 0L && lastLocation != null) {
                final long timeDiff = lastLocation.getTime() - stopStart;
                Logger.log(LOG_TAG, "Haltelinie erreicht, " + (delayMillis / 1000) +
                        " Sek. gewartet, Halt?, ms=" + timeDiff + " lsa=" + lsa);
                stopped = timeDiff > 3000L;
                if (stopped) {
                    Logger.log(LOG_TAG, "Haltelinie erreicht, " + (delayMillis / 1000) +
                            " Sek. gewartet, neuer Halt, lsa=" + lsa);
                }
            }
        }
        if (stopped) {
            Logger.log(LOG_TAG, "Haltelinie erreicht, " + (delayMillis / 1000) + " Sek. gewartet, Halt gefunden, lsa=" + lsa);
            // Achievement events are sent only while AppConstants.areaName is null.
            if (AppConstants.areaName == null) {
                EventRecorder.getInstance().recordCount(AchievementType.TL_PASSED_GREEN, 2);
            }
        } else {
            Logger.log(LOG_TAG, "Haltelinie erreicht, " + (delayMillis / 1000) + " Sek. gewartet, kein Halt!, lsa=" + lsa);
            // A pass without any stop increments the field that toTripData reports as
            // passedLsasNoStop. Two delayed checks may run at once, hence the lock.
            synchronized (this) {
                passedLsasNoStop++;
            }
            if (AppConstants.areaName == null) {
                EventRecorder.getInstance().recordEvent(AchievementType.TL_PASSED_GREEN);
            }
        }

    }

    /**
     * Needs a non-null lastLocation. Setting endTime switches toString to the format with end
     * time, duration and stop count.
     */
    public void updateEnd() {
        endTime = lastLocation.getTime();
        this.endAltitude = (float) lastLocation.getAltitude();
        description = toString();
    }

    /**
     * Always prints hours, e.g. -3725 seconds gives "-1:02:05".
     */
    public String formatDuration(Duration duration) {
        final long durationSeconds = duration.getSeconds();
        final String time
                = String.format("%d:%02d:%02d", Math.abs(durationSeconds) / 3600, (Math.abs(durationSeconds) % 3600) / 60,
                (Math.abs(durationSeconds) % 60));
        return (durationSeconds < 0 ? "-" : "") + time;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * A stop counts as before a traffic light when it carries an LSA name, otherwise as without
     * one, and its seconds go to the matching total. The end comes from lastLocation, falling back
     * to the start. The speed spread is computed only on request and is 0 otherwise.
     */
    public TripData toTripData(boolean calculateStdDev) {
        int stopsBeforeLsa = 0;
        int stopsWithoutLsa = 0;
        float stopTimeBeforeLsa = 0.0f;
        float stopTimeWithoutLsa = 0.0f;
        for (Stop stop : (List<Stop>) stops) {
            if (stop.getLsaName() != null) {
                stopsBeforeLsa++;
                stopTimeBeforeLsa += stop.getDuration();
            } else {
                stopsWithoutLsa++;
                stopTimeWithoutLsa += stop.getDuration();
            }
        }
        final Location endLocation = this.lastLocation;
        long endTime = startTime;
        float endAltitude = startAltitude;
        if (endLocation != null) {
            endTime = endLocation.getTime();
            endAltitude = (float) endLocation.getAltitude();
        }
        final float spread =
                calculateStdDev ? calculateStdDev(speeds) : 0.0f;
        final TripData data
                = new TripData(startTime, endTime, startAltitude, endAltitude, ascent, descent, distance, (float) averageSpeed,
                passedLsas, passedLsasNoStop,
                stopsBeforeLsa, stopsWithoutLsa,
                stopTimeBeforeLsa, stopTimeWithoutLsa,
                spread);
        return data;
    }

    /**
     * Uses the endTime field, which holds 0 until updateEnd; toString calls this only once endTime
     * is set.
     */
    public Duration getDuration() {
        return Duration.between(getStartTime(), getEndTime());
    }

    public float getDescent() {
        return descent;
    }

    public float getAscent() {
        return ascent;
    }

    public LocalDateTime getEndTime() {
        return Instant.ofEpochMilli(endTime).atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    public LocalDateTime getStartTime() {
        return Instant.ofEpochMilli(startTime).atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * Every call counts a passed light, but the stop evaluation runs only when lsa matches the
     * light announced by onLsaApproaching. With a stop already recorded, a count of 2 is recorded
     * at once. Otherwise the light name and current fix are captured before pendingLsa is cleared,
     * and the decision is deferred to checkStopAfterDelay.
     */
    public void onLsaPassed(final String lsa) {
        passedLsas++;
        if (lsa != null && lsa.equals(pendingLsa)) {
            if (halted) {
                Logger.log(LOG_TAG, "Haltelinie erreicht, davor gestoppt");
                if (AppConstants.areaName == null) {
                    EventRecorder.getInstance().recordCount(AchievementType.TL_PASSED_GREEN, 2);
                }
            } else {
                Logger.log(LOG_TAG, "Haltelinie erreicht, noch kein Halt, lsa=" + pendingLsa);
                final String pendingLsaId = pendingLsa;
                final Location loc = lastLocation;
                EXECUTOR.execute(() -> {
                    TripTracker.this.checkStopAfterDelay(loc, pendingLsaId);
                });
            }
        }
        pendingLsa = null;
    }

    public void onLsaApproaching(final String lsa) {
        pendingLsa = lsa;
        halted = false;
    }

    /**
     * Relies on the previous fix in lastLocation, which the constructor sets. Returns the stop
     * ended by this fix, or null.
     */
    public Stop onLocationUpdate(final Location loc) {
        final double elevationDiff = loc.getAltitude() - lastLocation.getAltitude();
        if (lastAltitude == null) {
            lastAltitude = loc.getAltitude();
        }
        // Changes of 0.01 m or less are ignored. Drops are added as negative values, so descent
        // stays zero or negative.
        if (Math.abs(elevationDiff) > 0.01f) {
            if (elevationDiff > 0) {
                // Fires when the climb crosses the next multiple of 25 m: an ascent of 24 plus a
                // rise of 2 gives 26 > 25. A rise spanning several multiples still records one
                // count of 25.
                if (ascent + elevationDiff > (1 + (int) ascent / 25) * 25) {
                    EventRecorder.getInstance().recordCount(AchievementType.HEIGHT_CLIMBED, 25);
                }
                ascent += elevationDiff;
            }
            if (elevationDiff < 0) {
                descent += elevationDiff;
            }
        }
        speeds.add(loc.getSpeed());
        final double locDist = loc.distanceTo(lastLocation);
        // Distance-weighted mean: averageSpeed 5 over 1000 m plus a fix at 7 m/s over 100 m gives
        // (5000 + 700) / 1100 ≈ 5.18. The guard skips the update while no distance has been
        // covered, which avoids dividing by zero.
        if ((distance + locDist) > 0.001) {
            averageSpeed = (averageSpeed * distance + loc.getSpeed() * locDist) / (distance + locDist);
        }
        if ((kmSinceBurn + locDist) > 0.001) {
            weightedSpeed = (weightedSpeed * kmSinceBurn + loc.getSpeed() * locDist) / (kmSinceBurn + locDist);
        }
        kmSinceBurn += locDist;
        // Same crossing test per kilometre: 950 m plus 60 m gives 1010 > 1000. Calories for the
        // stretch use its own weighted speed and time span, and then the stretch restarts.
        if (distance + locDist > (1 + (int) distance / 1000) * 1000) {
            EventRecorder.getInstance().recordEvent(AchievementType.KM_TOTAL);
            EventRecorder.getInstance().recordEvent(AchievementType.KM_DAY_TOTAL);
            EventRecorder.getInstance().recordEvent(AchievementType.KM_STRAIGHT);
            EventRecorder.getInstance().recordValue(AchievementType.BURN_CALORIES,
                    calculateCalories(weightedSpeed, lastBurnTime, loc.getTime()));
            weightedSpeed = 0.0;
            kmSinceBurn = 0.0f;
            lastBurnTime = loc.getTime();

        }
        distance += locDist;
        Stop newStop = null;
        // A stop starts at the first fix under 1 m/s and ends at the next faster fix. It is
        // recorded only if it lasted over 3 s up to the previous fix, with its duration in seconds
        // and the pending light name.
        if (loc.getSpeed() < 1.0f) {
            if (stopStartTime == 0L) {
                stopStartTime = loc.getTime();
            }
        } else {
            if (stopStartTime != 0L) {
                if (lastLocation.getTime() - stopStartTime > 3000L) {
                    newStop
                            = new Stop(index, stopStartTime, (lastLocation.getTime() - stopStartTime) / 1000.0f, pendingLsa);
                    stops.add(newStop);
                    halted = true;
                }
            }
            stopStartTime = 0L;
        }
        description
                = "Start=" + getStartTime().format(TIME_FORMAT) + " Entfernung=" + distance + " Geschw.=" + averageSpeed * 3.6
                + " Zeitstempel=" + loc.getTime();
        lastLocation = loc;
        return newStop;
    }

    /**
     * Population standard deviation over Float elements; an empty list gives NaN because both
     * divisions are by zero.
     */
    public float calculateStdDev(List sp) {
        int sizeSpeeds = sp.size();
        // Berechne das arithmetische Mittel der Elemente der Liste
        double sum = 0.0;
        for (int i = 0; i < sizeSpeeds; i++) {
            sum += (Float) sp.get(i);
        }
        double mean = sum / sizeSpeeds;
        // Berechne die empirische Varianz
        sum = 0.0;
        for (int i = 0; i < sizeSpeeds; i++) {
            final double val = (Float) sp.get(i) - mean;
            sum += (val * val);
        }
        final double var = sum / sizeSpeeds;
        final double stdDev = Math.sqrt(var);
        Logger.log(LOG_TAG,
                "Arithmetisches Mittel=" + mean + " Empirische Varianz=" + var + " Empirische Standardabweichung=" + stdDev);

        return (float) stdDev;
    }

    @Override
    @NonNull
    public String toString() {
        // While endTime is 0, the summary leaves out end, duration and stops. The total climb is
        // ascent plus the negative descent, which is the net change.
        final String info
                = "Fahrtinfo[" + (endTime == 0L ? "Start=" + getStartTime().format(TIME_FORMAT) + " Ende=unbekannt Höhenmeter hoch="
                + ascent
                + " Höhenmeter herunter=" + descent
                : "Start=" + getStartTime().format(TIME_FORMAT) + " Ende=" + getEndTime().format(TIME_FORMAT) +
                " Dauer=" + formatDuration(getDuration()) +
                " Halte=" + stops.size() +
                " Höhenmeter gesamt=" + (ascent + descent)
                + " Höhenmeter hoch=" + ascent
                + " Höhenmeter herunter=" + descent);
        return info
                + " Entfernung=" + distance
                + " D.-Geschw. m/s=" + averageSpeed
                + " km/h=" + averageSpeed * 3.6
                + " LSAs=" + passedLsas
                + " LSAs bei grün=" + passedLsasNoStop
                + "]";
    }

}
