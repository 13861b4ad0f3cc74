/*
 * Holds one signal plan: uuid, key and group strings, a time, and seven int arrays for signal
 * group ids, lanes, phases, ranges, offsets, states and codes. The constructor requires every
 * array to be non-null and sorts each one in place before the getters can read it. The arrays are
 * kept by reference, so the caller's arrays end up sorted as well, and each getter returns the
 * stored array itself. Each array is sorted on its own, so its order after construction does not
 * depend on any other array.
 */
package app.gps;

import org.apache.commons.lang3.builder.ToStringBuilder;

import java.util.Arrays;

public class SignalPlan {
   private String uuid;
   private String key;
   private String group;
   private int[] sgIds;
   private int[] lanes;
   private long time;
   private int[] phases;
   private int[] ranges;
   private int[] offsets;
   private int[] states;
   private int[] codes;

   public SignalPlan(String uuid, String key, String group, int[] sgIndices, int[] laneIndices, long time, int[] phasesData, int[] rangesData, int[] offsetsData, int[] statesData, int[] codesData) {
      // All seven arrays are checked before any field is set, while the three strings may be null.
      // For example, sgIndices {5, 2, 9} is stored as {2, 5, 9}.
      if (sgIndices != null && laneIndices != null && phasesData != null && rangesData != null && offsetsData != null && statesData != null && codesData != null) {
         this.uuid = uuid;
         this.key = key;
         this.group = group;
         this.sgIds = sgIndices;
         this.lanes = laneIndices;
         this.time = time;
         this.phases = phasesData;
         this.ranges = rangesData;
         this.offsets = offsetsData;
         this.states = statesData;
         this.codes = codesData;
         // sgIndices and this.sgIds are the same array, so sorting the parameter also sorts the
         // stored field.
         Arrays.sort(sgIndices);
         Arrays.sort(this.lanes);
         Arrays.sort(this.phases);
         Arrays.sort(this.ranges);
         Arrays.sort(this.offsets);
         Arrays.sort(this.states);
         Arrays.sort(this.codes);
      } else {
         throw new IllegalArgumentException("Array ist null");
      }
   }

   public String getUuid() {
      return this.uuid;
   }

   public int[] getStates() {
      return this.states;
   }

   public int[] getRanges() {
      return this.ranges;
   }

   public int[] getSgIds() {
      return this.sgIds;
   }

   public int[] getPhases() {
      return this.phases;
   }

   public int[] getLanes() {
      return this.lanes;
   }

   public long getTime() {
      return this.time;
   }

   public int[] getCodes() {
      return this.codes;
   }

   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this);
   }
}
