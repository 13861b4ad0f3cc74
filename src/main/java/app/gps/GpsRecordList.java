/*
 * Bundles a uuid, a list of GpsRecord objects and a key, and serializes them as one JSON string.
 * Its gpsRecords array holds each record's toJsonObject output in list order.
 */
package app.gps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class GpsRecordList implements Serializable {
   private String uuid;
   /**
    * The constructor stores this list as passed, so later changes by the caller show up in toJson.
    */
   List gpsRecords;
   private String key;

   public GpsRecordList(String uuid, List gpsRecords, String key) {
      this.uuid = uuid;
      this.gpsRecords = gpsRecords;
      this.key = key;
   }

   public List getGpsRecords() {
      return this.gpsRecords;
   }

   /**
    * A JSONException is swallowed, so the output holds only the keys written before it.
    */
   public String toJson() {
      JSONObject json = new JSONObject();

      try {
         json.put("uuid", this.uuid);
         JSONArray records = new JSONArray();
         // Every element must be a GpsRecord. Any other type throws ClassCastException, which the
         // JSONException handler does not catch, and a null list throws NullPointerException here.
         Iterator iterator = this.getGpsRecords().iterator();

         while(iterator.hasNext()) {
            records.put(((GpsRecord)iterator.next()).toJsonObject());
         }

         json.put("gpsRecords", records);
         json.put("key", this.key);
      } catch (JSONException ignored) {
      }

      return json.toString();
   }
}
