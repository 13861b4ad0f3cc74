/*
 * Pairs a string key with a long UTC time. The constructor sets both once, and after that they are
 * only read.
 */
package app.gps;

public class TimedValue {
   private String key;
   private long utcTime;

   public TimedValue(String key, long utcTime) {
      this.key = key;
      this.utcTime = utcTime;
   }

   public String getKey() {
      return this.key;
   }

   public long getUtcTime() {
      return this.utcTime;
   }
}
