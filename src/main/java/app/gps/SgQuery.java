/*
 * Describes a query for signal groups: a UTC time, a uuid, a list of signal group ids, a key, an
 * lsaState and a value. toJson turns them into one JSON string. The constructor rejects a null id
 * list, so toJson can walk the list without a null check.
 */
package app.gps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class SgQuery implements Serializable {
   private long utcTime;
   private String uuid;
   List sgUids;
   private String key;
   private int lsaState;
   private int value;

   public SgQuery(long utcTime, String uuid, List sgUids, String key, int lsaState, int value) {
      // Only the id list is checked. uuid and key may be null, and toJson leaves a null one out
      // because put drops null values.
      if (sgUids == null) {
         throw new IllegalArgumentException("Liste der Signalgruppenkennungen ist null");
      }
      this.utcTime = utcTime;
      this.uuid = uuid;
      this.sgUids = sgUids;
      this.key = key;
      this.lsaState = lsaState;
      this.value = value;
   }

   public List getSgUids() {
      return this.sgUids;
   }

   public long getUtcTime() {
      return this.utcTime;
   }

   /**
    * A JSONException silently stops serialization. Keys written before it are kept.
    */
   public String toJson() {
      JSONObject json = new JSONObject();

      try {
         json.put("utcTime", this.utcTime);
         json.put("uuid", this.uuid);
         JSONArray uids = new JSONArray();
         Iterator iterator = this.getSgUids().iterator();

         while(iterator.hasNext()) {
            // Each element must be a String. Another type throws ClassCastException, which is not
            // a JSONException, so it escapes toJson.
            uids.put((String)iterator.next());
         }

         json.put("sgUids", uids);
         json.put("key", this.key);
         // The JSON key is spelled lsastate in lowercase, and toString uses the same label.
         json.put("lsastate", this.lsaState);
         json.put("value", this.value);
      } catch (JSONException ignored) {
      }

      return json.toString();
   }

   @Override
   public String toString() {
      long utcTime = this.utcTime;
      String uuid = this.uuid;
      List sgUids = this.sgUids;
      String key = this.key;
      int lsaState = this.lsaState;
      int value = this.value;
      // The list is printed with its own toString, for example [a, b].
      return "SgQuery [utcTime=" + utcTime + ", uuid=" + uuid + ", sgUids=" + sgUids + ", key=" + key + ", lsastate=" + lsaState + ", value=" + value + "]";
   }
}
