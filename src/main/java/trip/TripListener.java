/*
 * Declares the calls through which trip recording is driven and queried: location updates,
 * recorded events and stops, tracking and bike-mode switches, state, total kilometres and building
 * a TripData snapshot.
 */
package trip;

import android.location.Location;

public interface TripListener {

    /**
     * getActiveTripNumber returns a boxed Integer, null while no trip is running.
     */
    void onEventRecorded(String companyName, String eventName, long points);

    void onStopRecorded(String companyName, String locationName, long points);

    void setBikeMode(boolean bike);

    int getState();

    void setTracking(boolean forceExit,boolean processPauseReq);

    TripData buildTripData(boolean s);

    float getTotalKm();

    void onLocation(Location rawExtra);

    int stopTrip();

    Integer getActiveTripNumber();
}
