/*
 * Holds one GPS fix of a drive: position, altitude, speed, heading and a timestamp that
 * getDateTime reads as epoch milliseconds. Fixes are ordered by that timestamp, because compareTo
 * delegates to compareByTimestamp, so sorting a list of them puts them oldest first. getDateTime
 * and toString render the same timestamp as local time in the system default zone.
 */
package app.achievement2;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class GpsPosition implements Comparable{
    private int id;
    private int driveId;
    private long timestamp;
    private float longitude;
    private float latitude;
    private float altitude;
    private float speed;
    private float heading;

    /**
     * Shared by all instances; DateTimeFormatter is immutable, so one static instance can be used
     * from any thread.
     */
    static DateTimeFormatter timestampFormat
            = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The id is not a parameter: it stays 0 until setId is called, as PositionDaoImpl does after
     * reading a row.
     */
    public GpsPosition(int driveId, long timestamp, float longitude, float latitude, float altitude, float speed, float heading) {
        super();
        this.driveId = driveId;
        this.timestamp = timestamp;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.speed = speed;
        this.heading = heading;
    }

    public int compareByTimestamp(GpsPosition o) {
        if (this == o) {
            return 0;
        }
        // An exact class match is required, so comparing with a subclass instance throws
        // ClassCastException, and a null argument fails at getClass with NullPointerException;
        // equal timestamps compare as 0.
        if (getClass() != o.getClass()) {
            throw new ClassCastException();
        }
        return Long.compare(timestamp, o.timestamp);
    }

    public float getAltitude() {
        return altitude;
    }

    public int getDriveId() {
        return driveId;
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable accepts any Object; anything that is not a GpsPosition fails this
        // cast with ClassCastException.
        return compareByTimestamp((GpsPosition) o);
    }

    public float getHeading() {
        return heading;
    }

    public int getId2() {
        return id;
    }

    public float getLatitude() {
        return latitude;
    }

    public LocalDateTime getDateTime() {
        // Converts using the current default zone, so the same timestamp shows a different local
        // time if the zone setting changes; for example, a UTC+1 zone shows one hour later than
        // UTC.
        return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    public float getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Position [Kn=" + id + ", FahrtKn=" + driveId + ", Lon=" + longitude + ", Lat=" + latitude + ", "
                + ("Hoehe=" + altitude + ", Geschw.=" + speed + ", Richtung=" + heading + ", Zeitstempel=" + timestamp
                + ", Datum=" + getDateTime().format(timestampFormat) + "]");
    }
}
