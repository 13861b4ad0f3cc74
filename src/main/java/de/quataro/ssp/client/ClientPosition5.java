/*
 * Bundles a timestamp, uuid, key, state and value with a list of GPS records, and can be changed
 * through its setters. `toJsonString` builds an org.json object field by field and includes each
 * record's own JSON in an array. It returns whatever was built if a `JSONException` stops it
 * partway. `toString` gives a plain text dump of the same fields.
 */
package de.quataro.ssp.client;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.gps.GpsRecord;

/**
 * Fahrzeugdaten mit untergelagerten GPS Rohdaten.
 *
 */
public class ClientPosition5 implements Serializable {

    private static final long serialVersionUID = 1L;

    private long utcTime;
    private String uuid;
    private List<GpsRecord> gpsRecords;
    private String key;
    private int lsastate;
    private int value;
    private String detourId;

    /**
     * Standard-Konstruktor.
     */
    public ClientPosition5() {
        // Starts with an empty list so that `toJsonString` can iterate even when no records have
        // been set.
        this.gpsRecords = new LinkedList<>();
    }

    /**
     * Konstruktor.
     */
    public ClientPosition5(long utcTime, String uuid, List<GpsRecord> gpsRecords,
                           String key, int lsastate, int value, String detourId) {
        // Only the list is checked; uuid, key and detourId may be null.
        if (gpsRecords == null) {
            throw new IllegalArgumentException("Liste der GPS Daten ist null");
        }

        this.utcTime = utcTime;
        this.uuid = uuid;
        // The caller's list is kept by reference, so later changes to it show up in this object
        // and in its JSON.
        this.gpsRecords = gpsRecords;
        this.key = key;
        this.lsastate = lsastate;
        this.value = value;
        this.detourId = detourId;
    }

    public String getDetourId() {
        return this.detourId;
    }

    public List<GpsRecord> getGpsRecords() {
        return this.gpsRecords;
    }

    public String getKey() {
        return this.key;
    }

    public int getLsastate() {
        return this.lsastate;
    }

    public long getUtcTime() {
        return this.utcTime;
    }

    public String getUuid() {
        return this.uuid;
    }

    public int getValue() {
        return this.value;
    }

    public void setDetourId(final String detourId) {
        this.detourId = detourId;
    }

    /**
     * No null check here. A null list makes the loop in `toJsonString` throw
     * `NullPointerException`, which the `JSONException` catch does not handle.
     */
    public void setGpsRecords(final List<GpsRecord> gpsRecords) {
        this.gpsRecords = gpsRecords;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setLsastate(final int lsastate) {
        this.lsastate = lsastate;
    }

    public void setUtcTime(final long utcTime) {
        this.utcTime = utcTime;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public void setValue(final int value) {
        this.value = value;
    }

    public String toJsonString() {

        final JSONObject json = new JSONObject();
        // If any call in this block throws a JSONException, the remaining fields are skipped and the JSON
        // built so far is still returned.
        try {
            json.put("utcTime", this.utcTime);
            // org.json's `put` with a null value removes the key, so a null uuid, key or detourId
            // is left out of the output rather than written as null.
            json.put("uuid", this.uuid);

            final JSONArray gpsRecordsJson = new JSONArray();
            // Records keep the list's order in the array, and each one contributes the object
            // returned by its own `toJsonObject`.
            for (final GpsRecord gpsRecord : getGpsRecords()) {
                gpsRecordsJson.put(gpsRecord
                        .toJsonObject());
            }
            json.put("gpsRecords", gpsRecordsJson);
            json.put("key", this.key);
            json.put("lsastate", this.lsastate);
            json.put("value", this.value);
            json.put("detourId", this.detourId);

        } catch (final JSONException e) {
            // ignore
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // The records appear through the list's own `toString`, one entry per record.
        return "ClientPosition5 [utcTime=" + this.utcTime + ", uuid=" + this.uuid
                + ", gpsRecords=" + this.gpsRecords + ", key=" + this.key + ", lsastate=" + this.lsastate
                + ", value=" + this.value + ", detourId=" + this.detourId + "]";
    }

}
