/*
 * Holds one stop of a drive with its start time, float duration and optional LSA name, as written
 * to and read from the Stop table by StopDaoImpl.
 */
package app.achievement2;

public class Stop {
    private int id;
    private int driveId;
    private long timestamp; // Startzeit des Halts
    private float duration;   // Dauer des Halts
    private String lsaName;       // Name der LSA; null, wenn keine Ampel

    /**
     * The id is left at 0, which StopDaoImpl's insert turns into NULL; it is set with setId when a
     * row is read back.
     */
    public Stop(int driveId, long timestamp, float duration, String lsaName) {
        super();
        this.driveId = driveId;
        this.timestamp = timestamp;
        this.duration = duration;
        this.lsaName = lsaName;
    }

    public int getDriveId() {
        return driveId;
    }

    public float getDuration() {
        return duration;
    }

    public int getId() {
        return id;
    }

    public String getLsaName() {
        return lsaName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Halt[" + "id=" + id + " Fahrtid=" + driveId + " Zeitstempel=" + timestamp + " Haltedauer="
                + duration + " LSA=" + lsaName + "]";
    }
}
