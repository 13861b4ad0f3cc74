/*
 * Carries the result of a prediction request: signal groups and their predictions, the request
 * time, a speed, values, a count, an lsaState, extras, a Detour reply and an ErrorCode. The
 * constructor sets every field except timestamp. timestamp stays 0 until setTimestamp is called.
 * The lists and the Detour are stored as given, and toString prints every field by reflection.
 */
package app.gps;

import org.apache.commons.lang3.builder.ToStringBuilder;

import detour.Detour;

import java.io.Serializable;
import java.util.List;

public class PredictionResponse implements Serializable {
   /**
    * Not a constructor argument, so getTimestamp returns 0 until setTimestamp sets it.
    */
   private long timestamp;
   private List signalGroups;
   private List sgPredictions;
   private long requestTime;
   private float speed;
   private List values;
   private int count;
   private int lsaState;
   private List extras;
   private Detour replyInfo;
   private ErrorCode errorCode;

   /**
    * No argument is checked, so a null list, Detour or ErrorCode is stored and later returned by
    * its getter unchanged.
    */
   public PredictionResponse(List signalGroups,
                             List sgPredictions,
                             long requestTime,
                             float speed,
                             List values,
                             int count,
                             int lsaState,
                             List extras,
                             Detour replyInfo,
                             ErrorCode errorCode) {
      this.signalGroups = signalGroups;
      this.sgPredictions = sgPredictions;
      this.requestTime = requestTime;
      this.speed = speed;
      this.values = values;
      this.count = count;
      this.lsaState = lsaState;
      this.extras = extras;
      this.replyInfo = replyInfo;
      this.errorCode = errorCode;
   }

   public Detour getReplyInfo() {
      return this.replyInfo;
   }

   public int getLsaState() {
      return this.lsaState;
   }

   public List getValues() {
      return this.values;
   }

   public ErrorCode getErrorCode() {
      return this.errorCode;
   }

   public List getSgPredictions() {
      return this.sgPredictions;
   }

   public List getSignalGroups() {
      return this.signalGroups;
   }

   public float getSpeed() {
      return this.speed;
   }

   public long getRequestTime() {
      return this.requestTime;
   }

   /**
    * Separate from requestTime, which the constructor sets.
    */
   public long getTimestamp() {
      return this.timestamp;
   }

   public int getCount() {
      return this.count;
   }

   public List getExtras() {
      return this.extras;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this);
   }
}
