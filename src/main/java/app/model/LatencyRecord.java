package app.model;

/**
 * The server's two times of one exchange: when it received the request and when it sent the
 * reply, in ms.
 */
public class LatencyRecord {

    private final long startTime;
    private final long endTime;

    public LatencyRecord(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
