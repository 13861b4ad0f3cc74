/*
 * Declares storage operations for one drive's GpsPosition rows: latest timestamp, range read,
 * insert and delete.
 */
package app.achievement2;

import java.util.List;

public interface PositionDao {
    long getMaxTimestamp(int driveId);

    List<GpsPosition> getPositionsSince(int driveId, long timeStamp);

    void insert(GpsPosition... positions);

    void delete(GpsPosition... positions);
}
