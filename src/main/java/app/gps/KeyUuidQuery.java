package app.gps;

public class KeyUuidQuery {
   private String key;
   private String uuid;

   public KeyUuidQuery(String key, String uuid) {
      this.key = key;
      this.uuid = uuid;
   }

   /**
    * If a put throws, the result holds only the keys written before it.
    */
   public String toJson() {
      v6.c_2 json = new v6.c_2();

      try {
         json.v("key", this.key);
         json.v("uuid", this.uuid);
      } catch (v6.b_2 ignored) {
      }

      return json.toString();
   }

   @Override
   public String toString() {
      return s6.h_2.f(this);
   }
}
