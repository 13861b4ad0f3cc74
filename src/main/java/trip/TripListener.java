package trip;

import android.location.Location;

public interface TripListener {

    /**
     * getStopCount returns a boxed Integer, so unlike getCount the result may be null.
     */
    void onEventRecorded(String companyName, String eventName, long points);

    void onStopRecorded(String companyName, String locationName, long points);

    void setPaused(boolean paused);

    int getState();

    void setTracking(boolean forceExit,boolean processPauseReq);

    TripData buildTripData(boolean s);

    float getSpeed();

    void onLocation(Location rawExtra);

    int getCount();

    Integer getStopCount();
}
