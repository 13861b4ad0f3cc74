package app.gps;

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
      // Rejecting null here lets toJson iterate without a check. uuid and key may still be null.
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
    * A v6.b_2 exception silently stops serialization. Keys written before it are kept.
    */
   public String toJson() {
      v6.c_2 json = new v6.c_2();

      try {
         json.u("utcTime", this.utcTime);
         json.v("uuid", this.uuid);
         v6.a_2 uids = new v6.a_2();
         Iterator iterator = this.getSgUids().iterator();

         while(iterator.hasNext()) {
            // Every element must be a String, or a ClassCastException escapes toJson.
            uids.h((String)iterator.next());
         }

         json.v("sgUids", uids);
         json.v("key", this.key);
         // The key is lowercase "lsastate" in both JSON and toString, so readers must match that
         // spelling.
         json.t("lsastate", this.lsaState);
         json.t("value", this.value);
      } catch (v6.b_2 ignored) {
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
      return "SgQuery [utcTime=" + utcTime + ", uuid=" + uuid + ", sgUids=" + sgUids + ", key=" + key + ", lsastate=" + lsaState + ", value=" + value + "]";
   }
}
