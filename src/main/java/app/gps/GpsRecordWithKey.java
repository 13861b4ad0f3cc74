/*
 * A GpsRecord that also carries a string key. The key appears in its JSON and text forms, but
 * equals, hashCode and ordering stay on the parent's seven fields.
 */
package app.gps;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsRecordWithKey extends GpsRecord {
   private String key;

   public GpsRecordWithKey(double lon, double lat, double alt, double speed, double heading, double distance, long utcTime, String key) {
      super(lon, lat, alt, speed, heading, distance, utcTime);
      this.key = key;
   }

   @Override
   public JSONObject toJsonObject() {
      // Starts from the parent's object, which is never null because the parent creates it before
      // writing, and then adds "key". If the key is null, put drops that entry, so the output has
      // no key field.
      JSONObject json = null;
      try {
         json = super.toJsonObject();
         json.put("key", this.key);
      } catch (JSONException ignored) {
      }
      return json;
   }

   @Override
   public String toString() {
      // The fields are private to GpsRecord, so they are read here through the getters.
      double longitude = this.getLongitude();
      double latitude = this.getLatitude();
      double altitude = this.getAltitude();
      double speed = this.getSpeed();
      double heading = this.getHeading();
      double distance = this.getDistance();
      long utcTime = this.getUtcTime();
      return "GpsRecord2 [Laengengrad=" + longitude + ", Breitengrad=" + latitude + ", Hoehe=" + altitude + ", Geschw.=" + speed + ", Richtung=" + heading + ", Abstand=" + distance + ", Zeitstempel=" + utcTime + ", key=" + this.key + "]";
   }
}
