/*
 * Declares trip persistence: listing, lookup by id, batch insert, update and delete, id-range
 * deletion, maximum id, count, average speed and a summary per fahrtId.
 */
package app.achievement2;

import java.util.List;

public interface TripDao {
    List<Trip> getAll();

    Trip getById(int pk);

    void insert(Trip... trips);

    void update(Trip... trips);

    void deleteRange(int fromId, int toId);

    int getMaxId();

    int getCount();

    DriveWithPositions getSummary(int fahrtId);

    float getAverageSpeed();

    void delete(Trip... trips);
}
