/*
 * Holds one GPS fix as a serializable value: longitude, latitude, altitude, speed, heading,
 * distance and a UTC time. Records order by time alone, because compareTo hands off to
 * compareByTime, but equals and hashCode use all seven fields. So two records with the same
 * utcTime compare as 0 even when their positions differ. toJsonObject turns the fields into the
 * JSONObject that GpsRecordList.toJson puts into its array, and GpsRecordWithKey builds on it.
 */
package app.gps;

import java.io.Serializable;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsRecord implements Comparable, Serializable {
   private double lon;
   private double lat;
   private double altitude;
   private double speed;
   private double heading;
   private double distance;
   private long utcTime;

   public GpsRecord(double lon, double lat, double altitude, double speed, double heading, double distance, long utcTime) {
      this.lon = lon;
      this.lat = lat;
      this.altitude = altitude;
      this.speed = speed;
      this.heading = heading;
      this.distance = distance;
      this.utcTime = utcTime;
   }

   /**
    * Orders only by utcTime, so earlier is smaller: 1000 against 2000 gives a negative result. The
    * same instance returns 0 at once. A record of a different runtime class, such as a
    * GpsRecordWithKey against a plain GpsRecord, throws ClassCastException. A null argument throws
    * NullPointerException from getClass.
    */
   public int compareByTime(GpsRecord other) {
      if (this == other) {
         return 0;
      } else if (this.getClass() != other.getClass()) {
         throw new ClassCastException();
      } else {
         return (new CompareToBuilder()).append(this.utcTime, other.utcTime).toComparison();
      }
   }

   public double getAltitude() {
      return this.altitude;
   }

   public double getDistance() {
      return this.distance;
   }

   /**
    * The cast throws ClassCastException for a non-GpsRecord argument before compareByTime runs.
    */
   @Override
   public int compareTo(Object other) {
      return this.compareByTime((GpsRecord)other);
   }

   public double getHeading() {
      return this.heading;
   }

   public double getLatitude() {
      return this.lat;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         GpsRecord record = (GpsRecord)other;
         return (new EqualsBuilder()).append(this.lon, record.lon).append(this.lat, record.lat).append(this.altitude, record.altitude).append(this.speed, record.speed).append(this.heading, record.heading).append(this.distance, record.distance).append(this.utcTime, record.utcTime).isEquals();
      } else {
         return false;
      }
   }

   public double getLongitude() {
      return this.lon;
   }

   public double getSpeed() {
      return this.speed;
   }

   public long getUtcTime() {
      return this.utcTime;
   }

   @Override
   public int hashCode() {
      // Hashes the same seven fields as equals, so equal records hash alike. The two constructor
      // numbers are the builder's initial value and multiplier.
      return (new HashCodeBuilder(567, 345)).append(this.lon).append(this.lat).append(this.altitude).append(this.speed).append(this.heading).append(this.distance).append(this.utcTime).toHashCode();
   }

   public void setUtcTime(long utcTime) {
      this.utcTime = utcTime;
   }

   /**
    * A JSONException stops the writing, and the object comes back with only the keys put so far.
    * For example, a NaN or infinite speed makes put throw, which leaves only latitude, longitude
    * and altitude.
    */
   public JSONObject toJsonObject() {
      JSONObject json = new JSONObject();
      try {
         json.put("latitude", this.lat);
         json.put("longitude", this.lon);
         json.put("altitude", this.altitude);
         json.put("speed", this.speed);
         json.put("heading", this.heading);
         json.put("distance", this.distance);
         json.put("utcTime", this.utcTime);
      } catch (JSONException ignored) {
      }
      return json;
   }

   @Override
   public String toString() {
      return "GpsRecord [Lon=" + this.lon + ", Lat=" + this.lat + ", Hoehe=" + this.altitude + ", Geschw.=" + this.speed + ", Richtung=" + this.heading + ", Abstand=" + this.distance + ", Zeit=" + this.utcTime + "]";
   }
}
