/*
 * Holds one Lsa record: a drive id, timestamp, name, signal group and stop id set by the
 * constructor, plus an id and stop id that setters can change later; toString prints everything
 * except the timestamp.
 */
package app.achievement2;

public class Lsa {

    // START GETTERS AND SETTERS
    public int getDriveId() {
        return driveId;
    }

    public int getId() {
        return id;
    }

    public String getSignalGroup() {
        return signalGroup;
    }

    public int getStopId() {
        return stopId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getLsaName() {
        return lsaName;
    }

    private int id;
    private int driveId;
    private long timeStamp;
    private String lsaName;
    private String signalGroup;
    private int stopId;

    /**
     * id is not a constructor argument, so it keeps the int default 0 until setId assigns it.
     */
    public Lsa(int driveId, long timeStamp, String lsaName, String signalGroup, int stopId) {
        this.driveId = driveId;
        this.timeStamp = timeStamp;
        this.lsaName = lsaName;
        this.signalGroup = signalGroup;
        this.stopId = stopId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStopId(int stopId) {
        this.stopId = stopId;
    }

    @Override
    public String toString() {
        return "LSA[id=" + id + " driveId="+driveId+" LSA="+ lsaName + " SG="+ signalGroup +" stopid=" +stopId+ "]";
    }
}
