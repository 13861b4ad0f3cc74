/*
 * Pairs a key with a uuid and renders them as a two-field JSON string. toString lists both fields
 * by reflection.
 */
package app.gps;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyUuidQuery {
   private String key;
   private String uuid;

   public KeyUuidQuery(String key, String uuid) {
      this.key = key;
      this.uuid = uuid;
   }

   /**
    * put drops a null value, so a null key or uuid leaves that field out of the string.
    */
   public String toJson() {
      JSONObject json = new JSONObject();

      try {
         json.put("key", this.key);
         json.put("uuid", this.uuid);
      } catch (JSONException ignored) {
      }

      return json.toString();
   }

   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this);
   }
}
