/*
 * Holds a signal group's timed forecast as a chronological list of PrognosisItem intervals,
 * together with approach data such as distance, turns and identifiers. parseItems fills the list
 * from "second:probability" text. advanceItems shifts every interval back by the elapsed
 * milliseconds and drops expired intervals from the front. isDueWithin and timeToReach compare the
 * remaining distance at a given speed against the forecast. The item list is guarded by
 * synchronizing on the list itself, so code that iterates getItems needs the same lock to see a
 * consistent list.
 */
package app.model;

import java.util.Arrays;
import java.util.LinkedList;

import log.Logger;

/**
 * Represents a signal group prognosis.
 */
public class Prognosis {
	/**
	 * These three are static, so every Prognosis instance shares one value of each.
	 */
	public static int updateCount;
	public static int minLevel = 1;
	public static int maxLevel = 3;
	/**
	 * Changed only through the setters, incrementAdvance and decrementPending. Nothing in this
	 * class bounds them.
	 */
	private int advanceCount;
	private int pendingCount;
	// Prognosis items in chronological order
	private final LinkedList items = new LinkedList();
	private long elapsed = 0;
	private long timestamp = 0;
	// TurnDirections
	private LinkedList turns = new LinkedList();
	/**
	 * advanceItems moves startTime forward by the same dt it subtracts from the item offsets.
	 */
	private long startTime;
	// Distance to signal group
	private float distance;
	private boolean reliable;
	// Signal group name
	private String sgName;
	// Unique identifier of the signal group
	private String sgUid;
	// Traffic Light name
	private String tlName;
	private int level;
	private int operatesOnRequest;
	private int priority;
	private boolean active;
	private boolean finished;

	public Prognosis(final long startTime, final float distance,
					 final boolean reliable) {
		this.startTime = startTime;
		this.distance = distance;
		this.reliable = reliable;
	}

	/**
	 * Copies each item as a new PrognosisItem while holding the source list's lock. Turns are enum
	 * constants copied into this instance's own list.
	 */
	public Prognosis(final Prognosis other) {
		final LinkedList items = other.getItems();
		synchronized (items) {
			for (final PrognosisItem o : (LinkedList<PrognosisItem>) items)
				this.items.add(new PrognosisItem(o));
		}
		startTime = other.getStartTime();
		elapsed = other.getElapsed();
		timestamp = other.getTimestamp();
		distance = other.getDistance();
		sgUid = other.getSgUid();
		sgName = other.getSgName();
		tlName = other.getTlName();
		level = other.getLevel();
		operatesOnRequest = other.getOperatesOnRequest();
		addTurns(other.getTurns());
		priority = other.getPriority();
		reliable = other.isReliable();
		active = other.isActive();
		finished = other.isFinished();
	}

	/**
	 * Example: 0.05 gives red, 0.5 gives uncertain, and 0.97 gives green. Both bounds are
	 * inclusive.
	 */
	private PrognosisKind classify(final float probability) {
		if (probability <= 0.05f)
			return PrognosisKind.red;
		if (probability >= 0.95f)
			return PrognosisKind.green;
		return PrognosisKind.uncertain;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public void setLevel(final int level) {
		this.level = level;
	}

	public void setFinished(final boolean finished) {
		this.finished = finished;
	}

	public void setOperatesOnRequest(final int operatesOnRequest) {
		this.operatesOnRequest = operatesOnRequest;
	}

	public void setAdvanceCount(final int advanceCount) {
		this.advanceCount = advanceCount;
	}

	public void setPendingCount(final int pendingCount) {
		this.pendingCount = pendingCount;
	}

	public void setElapsed(final long elapsed) {
		this.elapsed = elapsed;
	}

	public void setSgName(final String sgName) {
		this.sgName = sgName;
	}

	public void setSgUid(final String sgUid) {
		this.sgUid = sgUid;
	}

	public void setStartTime(final long startTime) {
		this.startTime = startTime;
	}

	public void setTlName(final String tlName) {
		this.tlName = tlName;
	}

	public void addTurns(final LinkedList turns) {
		if (turns != null)
			for (final TurnDirection o : (LinkedList<TurnDirection>) turns) this.turns.add(o);
	}

	/**
	 * Distance is not clamped and can go below zero.
	 */
	public void reduceDistance(final float delta) {
		distance -= delta;
	}

	/**
	 * Locks the list so an append cannot interleave with advanceItems or the copy constructor.
	 */
	public void addItem(final PrognosisItem item) {
		synchronized (items) {
			items.add(item);
		}
	}

	/**
	 * dt is in milliseconds. Example: items 0–3000 and 3000–8000 with dt 4000 become 0–(-1000) and
	 * (-1000)–4000. The first is removed, and the second's start is reset to 0, giving 0–4000.
	 */
	public void advanceItems(final long dt) {
		final LinkedList items = getItems();
		synchronized (items) {
			final int oldSize = items.size();
			for (final PrognosisItem o : (LinkedList<PrognosisItem>) items) o.elapseBy(dt);
			startTime += dt;
			// Only the head is checked, which relies on chronological order. An expired item
			// sitting behind a live one would stay in the list.
			while (items.size() > 0
					&& ((PrognosisItem) items.getFirst()).getSecEnd() <= 0) {
				items.removeFirst();
				if (items.size() > 0) ((PrognosisItem) items.getFirst()).setSecStart(0);
			}
			// Logs only when more than one item vanished in one call. A single-item list that
			// empties passes silently.
			if (items.isEmpty() && oldSize > 1)
				Logger.notice("Prognosis",
						"updatePrognosis("
								+ getSgUid()
								+ "): Aktualisierung führt zu leerer Prognose - "
								+ oldSize + " Einträge wurden entfernt.");
		}
	}

	/**
	 * Example: distance 100 at speed 10 gives 10 s. If the last item ends at 12000 ms, that is 12
	 * s, so the result is true. An empty list or a speed of 0.001 or less gives false.
	 */
	public boolean isDueWithin(final float speed) {
		final LinkedList items = getItems();
		synchronized (items) {
			return items.size() > 0 && speed > 0.001f
					&& distance / speed < ((PrognosisItem) items.getLast()).getSecEnd() / 1000f;
		}
	}

	// Parses entries of the form "second:probability", separated by ';'.
	// Consecutive entries with the same probability are merged into one item.
	public void parseItems(final String prognosis, final int advanceSecs) {
		// Empty or null text logs a warning and leaves the existing items untouched.
		if (prognosis == null || prognosis.isEmpty()) {
			Logger.warn("Prognosis", "Leerer Prognosetext");
			return;
		}
		// advanceSecs becomes the end of the final item, so it must be positive.
		if (advanceSecs <= 0) {
			Logger.warn("Prognosis",
					"Prognosehorizont muß größer Null sein: "
							+ advanceSecs);
			return;
		}
		try {
			// New items are appended after any existing ones. Example: "0:0.9;5:0.9;10:0.02" with
			// advanceSecs 30 gives 0–10000 uncertain (0.9) and 10000–30000 red (0.02).
			final String[] el = prognosis.split(";");
			if (el.length > 0) {
				int sec0 = Integer.parseInt(el[0].substring(0,
						el[0].indexOf(':')));
				String prev = el[0].substring(el[0].indexOf(':') + 1);
				for (int i = 1; i < el.length; ++i) {
					final String tok = el[i].substring(el[i].indexOf(':') + 1);
					// Compares the raw text, so "0.9" and "0.90" count as different values and
					// start a new item.
					if (!tok.equals(prev)) {
						final float probability = Float.parseFloat(prev);
						final int sec1 = Integer.parseInt(el[i].substring(0, el[i].indexOf(':')));
						addItem(new PrognosisItem(sec0 * 1000, sec1 * 1000,
								classify(probability), probability));
						sec0 = sec1;
						prev = tok;
					}
				}
				// The last run always ends at the horizon, even if its start lies beyond it.
				addItem(new PrognosisItem(sec0 * 1000, advanceSecs * 1000,
						classify(Float.parseFloat(prev)), Float
						.parseFloat(prev)));
			}
		} catch (final NumberFormatException e) {
			// Items appended before a bad entry stay in the list. An entry with no ':' fails in
			// substring with an index exception, which the second handler catches.
			Logger.error("Prognosis", "Fehler beim Parsen der Prognose " + e);
		} catch (final Exception e) {
			Logger.error("Prognosis", "Fehler beim Parsen der Prognose " + e);
		}
	}

	/**
	 * Not bounded, so the count can go negative.
	 */
	public void decrementPending() {
		--pendingCount;
	}

	/**
	 * Uses the sentinel 9999 instead of dividing when speed is 0.001 or less.
	 */
	public float timeToReach(final float speed) {
		return speed > 0.001f ? distance / speed : 9999;
	}

	public boolean isReliable() {
		return reliable;
	}

	public boolean isActive() {
		return active;
	}

	public float getDistance() {
		return distance;
	}

	public int getPriority() {
		return priority;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getLevel() {
		return level;
	}

	public boolean isFinished() {
		return finished;
	}

	public int getOperatesOnRequest() {
		return operatesOnRequest;
	}

	public int getAdvanceCount() {
		return advanceCount;
	}

	/**
	 * Returns the live list, not a copy. Iterate it inside synchronized(items), as this class
	 * does.
	 */
	public LinkedList getItems() {
		return items;
	}

	public int getPendingCount() {
		return pendingCount;
	}

	public long getElapsed() {
		return elapsed;
	}

	public String getSgName() {
		return sgName;
	}

	@Override
	public String toString() {
		return "Prognosis[starttime=" + startTime + ", distance=" + distance
				+ ", sgUid='" + sgUid + "', sgName='" + sgName
				+ "', tlName='" + tlName + "', level='" + level
				+ "', operatesOnRequest='" + operatesOnRequest + "', turns="
				+ Arrays.toString(turns.toArray()) + "]";
	}

	public String getSgUid() {
		return sgUid;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getTlName() {
		return tlName;
	}

	/**
	 * Returns the live list, so additions made through it change this prognosis.
	 */
	public LinkedList getTurns() {
		return turns;
	}

	public void incrementAdvance() {
		++advanceCount;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}
}
