package app.gps;

import java.io.Serializable;

/**
 * Ordering uses only utcTime, while equality uses every field. Two records with the same time
 * compare as 0 and collapse to one entry in a sorted set.
 */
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

   public int compareByTime(GpsRecord other) {
      if (this == other) {
         return 0;
      } else if (this.getClass() != other.getClass()) {
         // GpsRecord and GpsRecordWithKey cannot be compared with each other, so sorting a mixed
         // list throws ClassCastException.
         throw new ClassCastException();
      } else {
         return (new s6.a_2()).f(this.utcTime, other.utcTime).u();
      }
   }

   public double getAltitude() {
      return this.altitude;
   }

   public double getDistance() {
      return this.distance;
   }

   @Override
   public int compareTo(Object other) {
      // A non-GpsRecord argument throws ClassCastException. A null argument throws
      // NullPointerException.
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
         return (new s6.b_2()).c(this.lon, record.lon).c(this.lat, record.lat).c(this.altitude, record.altitude).c(this.speed, record.speed).c(this.heading, record.heading).c(this.distance, record.distance).f(this.utcTime, record.utcTime).v();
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
      // Hashes the same fields as equals, so equal records get equal hashes.
      return (new s6.d_2(567, 345)).c(this.lon).c(this.lat).c(this.altitude).c(this.speed).c(this.heading).c(this.distance).f(this.utcTime).t();
   }

   /**
    * utcTime drives compareTo, equals and hashCode. Changing it while the record sits in a hashed
    * or sorted collection leaves it misplaced.
    */
   public void setUtcTime(long utcTime) {
      this.utcTime = utcTime;
   }

   /**
    * An exception from a put is swallowed, and later fields are missing from the result.
    */
   public v6.c_2 toJsonObject() {
      v6.c_2 json = new v6.c_2();
      try {
         json.s("latitude", this.lat);
         json.s("longitude", this.lon);
         json.s("altitude", this.altitude);
         json.s("speed", this.speed);
         json.s("heading", this.heading);
         json.s("distance", this.distance);
         json.u("utcTime", this.utcTime);
      } catch (v6.b_2 ignored) {
      }
      return json;
   }

   @Override
   public String toString() {
      double lon = this.lon;
      double lat = this.lat;
      double altitude = this.altitude;
      double speed = this.speed;
      double heading = this.heading;
      double distance = this.distance;
      long utcTime = this.utcTime;
      return "GpsRecord [Lon=" + lon + ", Lat=" + lat + ", Hoehe=" + altitude + ", Geschw.=" + speed + ", Richtung=" + heading + ", Abstand=" + distance + ", Zeit=" + utcTime + "]";
   }
}
