/*
 * A lane record holding a distance, a level, a list of directions and the owning signal group's
 * uid. getKey derives a key from hashCode on its first call and caches it. The copy constructor
 * carries that cached key over, so a copy keeps its source's key even if its level or directions
 * change later.
 */
package app.model;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Contains information about a turn lane and its distance to a signal group.
 */
public class TurnLane {
	private float distance;
	private int level;
	private LinkedList directions = new LinkedList();
	private String cachedKey;
	private String sgUid;

	public TurnLane() {
	}

	public TurnLane(final TurnLane other) {
		distance = other.getDistance();
		level = other.getLevel();
		addDirections(other.getDirections());
		cachedKey = other.getKey();
		sgUid = other.getSgUid();
	}

	public float getDistance() {
		return distance;
	}

	public int getLevel() {
		return level;
	}

	public String getSgUid() {
		return sgUid;
	}

	public LinkedList getDirections() {
		return directions;
	}

	public String getKey() {
		// The key is frozen at the first call. Later setLevel or addDirections calls do not change
		// it.
		if (cachedKey == null) cachedKey = Integer.toString(hashCode());
		return cachedKey;
	}

	public void setDistance(final float distance) {
		this.distance = distance;
	}

	public void setLevel(final int level) {
		this.level = level;
	}

	public void setSgUid(final String sgUid) {
		this.sgUid = sgUid;
	}

	@Override
	public int hashCode() {
		// Combines level with the list's element-wise hash. Lanes with the same level and the same
		// directions in the same order hash equally, while distance and sgUid play no part.
		return 159 * (level + 157) + directions.hashCode();
	}

	/**
	 * Appends to the existing directions and keeps duplicates. A null list is ignored.
	 */
	public void addDirections(final LinkedList directions) {
		if (directions != null)
			for (final TurnDirection o : (LinkedList<TurnDirection>) directions) this.directions.add(o);
	}

	/**
	 * Distance is not clamped and can go below zero.
	 */
	public void reduceDistance(final float delta) {
		distance -= delta;
	}

	@Override
	public String toString() {
		return "Abbiegespur[Abstand=" + distance + ", Ebene=" + level
				+ ", Sguid=" + sgUid + ", Richtungen="
				+ Arrays.toString(directions.toArray()) + "]";
	}
}
