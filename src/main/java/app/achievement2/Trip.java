/*
 * Holds one trip's figures as plain mutable fields. Each getter and setter reads or writes exactly
 * one field with no checks or conversions, and toString prints only the four values the
 * constructor takes.
 */
package app.achievement2;

public class Trip {
    /**
     * tripId and areaIndex have no setters, so they stay as constructed.
     */
    private int tripId;
    /**
     * mode, areaIndex and active are short, so callers passing int values to the constructor or
     * setters must cast.
     */
    private short mode;
    private short areaIndex;
    private short active;

    /**
     * distance is the only double; the other measured values are float, int or long.
     */
    private double distance;
    private float calories;
    private float speed;
    /**
     * endTime and startTime are plain long values; no unit or ordering between them is enforced
     * here.
     */
    private long endTime;
    private float avgSpeed;
    private float maxSpeed;
    private int lapCount;
    private int heartRate;
    private float ascent;
    private float pauseTime;
    private float rideTime;
    /**
     * minAltitude and maxAltitude are set independently; nothing here keeps the minimum at or
     * below the maximum.
     */
    private int minAltitude;
    private int maxAltitude;
    private float temperature;
    private long startTime;

    /**
     * Only these four fields are set; every other field keeps its Java default of 0 or 0.0 until
     * its setter runs, so a trip stored right after construction carries zero distance, calories
     * and times.
     */
    public Trip(int tripId, short mode, short areaIndex, short active) {
        this.tripId = tripId;
        this.mode = mode;
        this.areaIndex = areaIndex;
        this.active = active;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    public void setLapCount(int lapCount) {
        this.lapCount = lapCount;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setAscent(float ascent) {
        this.ascent = ascent;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setPauseTime(float pauseTime) {
        this.pauseTime = pauseTime;
    }

    public void setRideTime(float rideTime) {
        this.rideTime = rideTime;
    }

    public void setMinAltitude(int minAltitude) {
        this.minAltitude = minAltitude;
    }

    public void setMaxAltitude(int maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public short getActive() {
        return active;
    }

    public short getAreaIndex() {
        return areaIndex;
    }

    public double getDistance() {
        return distance;
    }

    public float getCalories() {
        return calories;
    }

    public float getSpeed() {
        return speed;
    }

    public long getEndTime() {
        return endTime;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public int getTripId() {
        return tripId;
    }

    public short getMode() {
        return mode;
    }

    public int getLapCount() {
        return lapCount;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public float getAscent() {
        return ascent;
    }

    public long getStartTime() {
        return startTime;
    }

    public float getPauseTime() {
        return pauseTime;
    }

    public float getRideTime() {
        return rideTime;
    }

    public int getMinAltitude() {
        return minAltitude;
    }

    public int getMaxAltitude() {
        return maxAltitude;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setActive(short active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return "Fahrt[id=" + tripId + " mode=" + mode + " areaIndex=" + areaIndex + " active=" + active + "]";
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }
}
