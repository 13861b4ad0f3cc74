package app.gps;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class GpsRecordList implements Serializable {
   private String uuid;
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
    * A v6.b_2 exception is swallowed, so the output holds only the keys written before it.
    */
   public String toJson() {
      v6.c_2 json = new v6.c_2();

      try {
         json.v("uuid", this.uuid);
         v6.a_2 records = new v6.a_2();
         // A null list throws NullPointerException. An element that is not a GpsRecord throws
         // ClassCastException.
         Iterator iterator = this.getGpsRecords().iterator();

         while(iterator.hasNext()) {
            records.h(((GpsRecord)iterator.next()).toJsonObject());
         }

         json.v("gpsRecords", records);
         json.v("key", this.key);
      } catch (v6.b_2 ignored) {
      }

      return json.toString();
   }
}
