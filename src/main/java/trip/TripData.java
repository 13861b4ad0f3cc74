/*
 * Holds a trip's summary figures as a snapshot built by TripTracker.toTripData, and derives
 * display values from them: durations as text, timestamps as local date-times, calories from
 * average speed and elapsed time, and a German-labelled debug string. Trip count and total
 * kilometres are not constructor arguments. Callers set them afterwards through setTripCount and
 * addTotalKm, and they stay zero until then.
 */
package trip;

import androidx.annotation.NonNull;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class TripData {

    /**
     * Start and end times are epoch milliseconds, as toDateTime and calculateCalories read them.
     */
    private long startTime;

    private long endTime;

    private float startAltitude;

    private float endAltitude;

    private float ascent;

    /**
     * Filled from negative altitude changes, so it is zero or negative.
     */
    private float descent;

    private float distance;

    private float averageSpeed;

    private int passedLsas;

    private int passedLsasNoStop;

    private int stopsBeforeLsa;

    private int stopsWithoutLsa;

    private float stopTimeBeforeLsa;

    private float stopTimeWithoutLsa;

    private float spread;

    private float totalKm;

    private int tripCount;

    public TripData(long startTime, long endTime, float startAltitude, float endAltitude,
                    float ascent, float descent, float distance, float averageSpeed,
                    int passedLsas, int passedLsasNoStop,
                    int stopsBeforeLsa, int stopsWithoutLsa,
                    float stopTimeBeforeLsa, float stopTimeWithoutLsa,
                    float spread) {

        this.startTime = startTime;
        this.endTime = endTime;
        this.startAltitude = startAltitude;
        this.endAltitude = endAltitude;
        this.ascent = ascent;
        this.descent = descent;
        this.distance = distance;
        this.averageSpeed = averageSpeed;
        this.passedLsas = passedLsas;
        this.passedLsasNoStop = passedLsasNoStop;
        this.stopsBeforeLsa = stopsBeforeLsa;
        this.stopsWithoutLsa = stopsWithoutLsa;
        this.stopTimeBeforeLsa = stopTimeBeforeLsa;
        this.stopTimeWithoutLsa = stopTimeWithoutLsa;
        this.spread = spread;
    }

    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Treats the value as seconds and works on its absolute value, adding the sign back at the
     * end. Hours appear only from 3600 seconds on: 3725 gives "1:02:05", 125 gives "2:05" and -125
     * gives "-2:05".
     */
    public String formatDuration(long duration) {
        long dur = Math.abs(duration);
        long hours = dur >= 3600 ? dur / 3600 : 0;
        final String time
                = hours > 0
                ? String.format("%d:%02d:%02d", hours, (dur % 3600) / 60, (dur % 60))
                : String.format("%d:%02d", dur / 60, (dur % 60));
        return (duration < 0 ? "-" : "") + time;
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }

    public float getDistance() {
        return distance;
    }

    public long getEndTime() {
        return endTime;
    }

    public float getAscent() {
        return ascent;
    }

    public float getDescent() {
        return descent;
    }

    /**
     * Converts epoch milliseconds to a local date-time in the device's default time zone, so the
     * same timestamp reads differently after a zone change.
     */
    public LocalDateTime toDateTime(long timestamp) {
        return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    public int getPassedLsas() {
        return passedLsas;
    }

    public int getPassedLsasNoStop() {
        return passedLsasNoStop;
    }

    /**
     * Converts the millisecond interval to seconds and rounds the formula's result to the nearest
     * int. For averageSpeed 5 over 3600 seconds the formula gives about 6.59, returned as 7. A
     * zero speed gives zero, and an end before the start gives a negative value.
     */
    public int calculateCalories() {
        final double durationSeconds = (endTime - startTime) / 1000.0;
        final int calories
                = (int) (Math.round(averageSpeed * (3.509 + averageSpeed * 0.2581 * averageSpeed) / 4186.8 * durationSeconds * 4 / 26));
        return calories;
    }

    public long getStartTime() {
        return startTime;
    }

    public float getStopTimeBeforeLsa() {
        return stopTimeBeforeLsa;
    }

    public float getStopTimeWithoutLsa() {
        return stopTimeWithoutLsa;
    }

    public int getStopsBeforeLsa() {
        return stopsBeforeLsa;
    }

    public int getStopsWithoutLsa() {
        return stopsWithoutLsa;
    }

    public int getTripCount() {
        return tripCount;
    }

    public float getTotalKm() {
        return totalKm;
    }

    public float getSpread() {
        return spread;
    }

    /**
     * Stores the argument plus one, e.g. 4 becomes 5.
     */
    public void setTripCount(int tripCount) {
        this.tripCount = tripCount + 1;
    }

    /**
     * Replaces totalKm with the given kilometres plus this trip's distance converted from metres,
     * e.g. 120 and a distance of 3500 give 123.5. Calling it twice does not add the distance
     * twice.
     */
    public void addTotalKm(float km) {
        totalKm = km + (distance / 1000.0f);
    }

    @Override
    @NonNull
    public String toString() {
        // Labels are German, and times show only HH:mm:ss, so the date is not included.
        final String toString
                = "Fahrtdaten["
                + "Startzeit=" + toDateTime(startTime).format(TIME_FORMAT)
                + " Endezeit=" + toDateTime(endTime).format(TIME_FORMAT)
                + " startHöhe=" + startAltitude
                + " endHöhe=" + endAltitude
                + " Höhenmeter↑=" + ascent
                + " Höhenmeter↓=" + descent
                + " Entfernung=" + distance
                + " Durchschn.Geschw. m/sek=" + averageSpeed
                + " passierte LSAs=" + passedLsas
                + " passierte LSAs ohne Halt=" + passedLsasNoStop
                + " Anzahl Halte vor LSA=" + stopsBeforeLsa
                + " Anzahl Halte ohne LSA=" + stopsWithoutLsa
                + " Haltezeit vor LSA=" + stopTimeBeforeLsa
                + " Haltezeit ohne LSA=" + stopTimeWithoutLsa
                + " Streuung=" + spread
                + " Gesamtkilometer=" + totalKm
                + " Anzahl Fahrten=" + tripCount
                + "]";
        return toString;
    }
}
