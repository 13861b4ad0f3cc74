/*
 * Keeps one shared store of parsed prognoses and their turn lanes, and moves them toward the
 * vehicle as it drives. parseForecasts and updateLatency stamp each prognosis with an averaged
 * clock offset and half the network transit time. rebuildGroups groups the displayed list by LSA
 * uid and keeps only the nearest group. Prognoses in that group that share a turn direction are
 * split off into subnodes. advance shortens the distances of every list by speed times elapsed
 * time, and pending holds prognoses taken off the display until restoreDistant returns them. Only
 * updateLatency, copyForecasts and getNearbyIds take the read/write lock themselves; the lock
 * guards are also exposed through getters.
 */
package app.guidance;

import android.os.SystemClock;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.model.AppData;
import app.model.LatencyRecord;
import app.model.LockGuard;
import app.model.PredictionParser;
import app.model.Prognosis;
import app.model.TurnDirection;
import app.model.TurnLane;
import log.Logger;

public class ForecastManager {

    private static final String TAG = "ForecastManager";

    private static ForecastManager instance = null;
    /**
     * The lock is fair, so waiting readers and writers are served roughly in arrival order.
     * acquire() on either guard returns the resource used in try-with-resources blocks below.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private LockGuard readLock = new LockGuard(lock.readLock());
    private LockGuard writeLock = new LockGuard(lock.writeLock());
    /**
     * Server clock offsets in ms, one per parsed response; averageLatency trims this list in place
     * to its newest 30 entries.
     */
    private LinkedList latencies = new LinkedList<>();
    /**
     * The first list holds the prognoses currently displayed and the second holds their turn
     * lanes; rebuildGroups may replace the pair with one whose first list is an LSA group.
     */
    private LanePair forecasts = new LanePair();
    /**
     * Lanes passed to updateDistances when advancing the pending list, the subnodes and the next
     * LSA group.
     */
    private final LinkedList turnLanes = new LinkedList<>();
    private AppData response;
    private PredictionParser parser = new PredictionParser();
    private Float minDistance;
    /**
     * Maps each LSA uid (a signal group uid minus its last three characters) to the list of
     * displayed prognoses belonging to it.
     */
    private TreeMap lsaGroups = new TreeMap<>();
    /**
     * Maps each group's largest distance to its LSA uid, in ascending order, so firstKey is the
     * nearest group. Two groups with the same maximum share one key and the later put wins.
     */
    private TreeMap distances = new TreeMap<>();
    /**
     * Prognoses held off the display; addPending and enqueueIfApproaching keep at most one entry
     * per sgUid.
     */
    private LinkedList pending = new LinkedList<>();
    private LinkedList archive = new LinkedList<>();
    private final int capacity;
    private final long timeoutMs;
    /**
     * Scratch map from level to whether that level's lanes were already shortened; each
     * updateDistances call clears it.
     */
    private TreeMap handled = new TreeMap<>();
    /**
     * Tracks each level-0 signal group seen on display, keyed by sgUid.
     */
    private TreeMap signalGroups = new TreeMap<>();
    private LinkedList subnodes = new LinkedList<>();
    /**
     * Counts updateSignalGroups calls; on the 100th the expired flags are swept and the count
     * restarts at 0.
     */
    private int cleanupCounter = 0;


    /**
     * Lazily creates the single instance; the method is synchronized so concurrent first calls
     * cannot create two.
     */
    public static synchronized ForecastManager getInstance() {
        if (instance == null) {
            instance = new ForecastManager();
        }
        return instance;
    }


    private ForecastManager() {
        capacity = 100;
        timeoutMs = 60000L;
        Logger.debug(TAG, "Erzeugt");
    }


    /**
     * Returns true as soon as any displayed prognosis or subnode has a non-empty items collection.
     * Each collection's monitor is held while it is checked, and the subnode loop runs only if no
     * displayed prognosis was active.
     */
    public boolean hasActive() {
        boolean active = false;
        for (Prognosis prognosis : (LinkedList<Prognosis>) this.forecasts.getFirst()) {
            AbstractCollection items = prognosis.getItems();
            synchronized (items) {
                if (!items.isEmpty()) {
                    active = true;
                }
            }
        }

        if (!active) {
            for (Prognosis prognosis : (LinkedList<Prognosis>) this.subnodes) {
                AbstractCollection items = prognosis.getItems();
                synchronized (items) {
                    if (!items.isEmpty()) {
                        active = true;
                    }
                }
            }
        }

        return active;
    }


    /**
     * Looks through the response's pending items for the first prognosis with this sgUid; it
     * returns if there is no response or no match. sgUid must be non-null, because equals is
     * called on it.
     */
    public void enqueueIfApproaching(String sgUid) {
        AppData current = this.response;
        if (current != null) {
            Iterator iterator = current.getPendingItems().iterator();

            Prognosis prognosis;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                prognosis = (Prognosis) iterator.next();
            } while (!sgUid.equals(prognosis.getSgUid()));

            // A negative distance means the signal is already behind; only then is the prognosis
            // queued, replacing any pending entry with the same sgUid.
            if (prognosis.getDistance() < 0.0) {
                Iterator pendingIterator = this.pending.iterator();
                while (pendingIterator.hasNext()) {
                    if (sgUid.equals(((Prognosis) pendingIterator.next()).getSgUid())) {
                        Logger.debug(TAG, "+++ entferne vorhandenen Eintrag " + sgUid);
                        pendingIterator.remove();
                    }
                }

                this.pending.add(prognosis);
            }
        }
    }


    public void forgetGroup(String sgUid) {
        this.signalGroups.remove(sgUid);
    }


    public void removePending(Prognosis prognosis) {
        this.pending.remove(prognosis);
    }


    public void setMinDistance(Float distance) {
        this.minDistance = distance;
    }


    public void setResponse(AppData data) {
        this.response = data;
    }


    /**
     * Updates the lists in a fixed order: displayed with its own lanes, then pending and subnodes
     * with turnLanes, then the second-nearest LSA group, then the response's pending items with
     * the received items as lanes. Each updateDistances call resets the per-level lane
     * bookkeeping.
     */
    public void advance(float speed) {
        this.updateDistances(speed, this.forecasts.getFirst(), this.forecasts.getSecond());
        this.updateDistances(speed, this.pending, this.turnLanes);
        if (!this.subnodes.isEmpty()) {
            this.updateDistances(speed, this.subnodes, this.turnLanes);
        }

        if (!this.lsaGroups.isEmpty() && !this.distances.isEmpty()) {
            try {
                TreeMap sortedDistances = this.distances;
                // higherEntry(firstKey) yields the second-nearest group; with only one group it
                // returns null and that step is skipped.
                Map.Entry entry = sortedDistances.higherEntry((Float) sortedDistances.firstKey());
                if (entry != null) {
                    this.updateDistances(speed, (LinkedList) this.lsaGroups.get(entry.getValue()), this.turnLanes);
                }
            } catch (Exception e) {
                Logger.error(TAG, "Fehler beim Versuch n\u00e4chste Prognosen zu verifizieren!", e);
            }
        }

        AppData current = this.response;
        if (current != null) {
            this.updateDistances(speed, current.getPendingItems(), this.response.getReceivedItems());
        }

    }


    /**
     * Under the write lock, picks the response's pending items, or the displayed list when there
     * is no response. Returns null if the chosen list is empty or the parser cannot match times to
     * it; otherwise it returns that live list after restamping it.
     */
    public LinkedList updateLatency(String payload, long requestTime, long responseTime) {
        LinkedList prognoses;
        try (LockGuard guard = this.writeLock.acquire()) {
            SystemClock.elapsedRealtime();
            AppData current = this.response;
            if (current != null) {
                prognoses = current.getPendingItems();
            } else {
                prognoses = this.forecasts.getFirst();
            }
            if (prognoses.isEmpty()) {
                return null;
            }

            LatencyRecord record = this.parser.parsePredictionTimes(payload, prognoses);
            if (record == null) {
                return null;
            }

            long serverStart = record.getStartTime();
            long serverEnd = record.getEndTime();
            // Clock offset to the server and one-way network delay, from the request/response timestamps
            long offset = (serverStart - requestTime - (responseTime - serverEnd)) / 2L;
            // Example: request 1000, server start 1600, server end 1620, response 1100. This gives
            // offset (600 + 520) / 2 = 560, latency 100, and half transit (100 - 20) / 2 = 40.
            long latency = responseTime - requestTime;
            long halfTransit = (latency - (serverEnd - serverStart)) / 2L;
            Logger.debug(TAG, "Prog. akt: Latenz=" + latency + "ms. Die halbe Netzlaufzeit=" + halfTransit + "ms.");
            // The new offset joins the shared history; every prognosis gets the average of the
            // last 30 offsets, not just this one.
            this.latencies.add(Long.valueOf(offset));
            long averageOffset = this.averageLatency(this.latencies);
            for (Prognosis prognosis : (LinkedList<Prognosis>) prognoses) {
                prognosis.setElapsed(averageOffset);
                prognosis.setTimestamp(halfTransit);
            }
            Logger.debug(TAG, "Prognose aktualisieren: " + prognoses.size() + " Prognosen im Zwischenspeicher: " + Arrays.toString(prognoses.toArray()));
        }
        return prognoses;
    }


    /**
     * Moves each pending prognosis whose distance is strictly greater than threshold back onto the
     * displayed list; one exactly at threshold stays pending.
     */
    public void restoreDistant(float threshold) {
        Iterator iterator = this.pending.iterator();
        while (iterator.hasNext()) {
            Prognosis prognosis = (Prognosis) iterator.next();
            Logger.debug(TAG, new StringBuilder().append("+++ Prognose ").append(prognosis.getSgUid()).append(" zur\u00fcck=")
                    .append(prognosis.getDistance() > threshold ? "Ja" : "Nein").append(" Abstand=").append(prognosis.getDistance()).toString());
            if (prognosis.getDistance() > threshold) {
                this.forecasts.getFirst().add(prognosis);
                iterator.remove();
            }
        }

    }


    /**
     * Parses the payload and logs how long that took. A null result, or one without pending items,
     * is returned untouched. Otherwise it applies the same offset and half-transit stamping as
     * updateLatency, feeding the same shared history.
     */
    public AppData parseForecasts(String payload, long requestTime, long responseTime) {
        long startTime = SystemClock.elapsedRealtime();
        AppData data = this.parser.parsePrediction(payload);
        Logger.info(TAG, "Parsen der Prognosen hat " + (SystemClock.elapsedRealtime() - startTime) + "ms gedauert.");
        if (data != null && data.getPendingItems() != null && !data.getPendingItems().isEmpty()) {
            AbstractCollection prognoses = data.getPendingItems();
            long serverStart = data.getStartTime();
            long serverEnd = data.getEndTime();
            // Clock offset to the server and one-way network delay, from the request/response timestamps
            long offset = (serverStart - requestTime - (responseTime - serverEnd)) / 2L;
            long halfTransit = (responseTime - requestTime - (serverEnd - serverStart)) / 2L;
            this.latencies.add(Long.valueOf(offset));
            long averageOffset = this.averageLatency(this.latencies);
            for (Prognosis prognosis : (AbstractCollection<Prognosis>) prognoses) {
                prognosis.setElapsed(averageOffset);
                prognosis.setTimestamp(halfTransit);
            }

            // Duplicates are dropped only after stamping, so the kept prognosis already carries
            // the new timing values.
            this.removeDuplicates(data.getPendingItems());
        }

        return data;
    }


    /**
     * Replaces any pending entry with the same sgUid, then appends; the prognosis's sgUid must be
     * non-null.
     */
    public void addPending(Prognosis prognosis) {
        Iterator iterator = this.pending.iterator();

        while (iterator.hasNext()) {
            if (prognosis.getSgUid().equals(((Prognosis) iterator.next()).getSgUid())) {
                Logger.debug(TAG, "+++ entferne vorhandenen Eintrag" + prognosis.getSgUid());
                iterator.remove();
            }
        }

        this.pending.add(prognosis);
    }


    /**
     * First marks active every tracked group whose sgUid has left the displayed list. Then it
     * registers new level-0 sgUids and collects those whose flag is already active, meaning they
     * reappeared after leaving.
     */
    public void updateSignalGroups(LinkedList lanes, boolean removeActive) {
        Iterator keyIterator = this.signalGroups.keySet().iterator();
        while (keyIterator.hasNext()) {
            String sgUid = (String) keyIterator.next();
            boolean present = false;
            Iterator forecastIterator = this.forecasts.getFirst().iterator();
            while (forecastIterator.hasNext()) {
                if (sgUid.equals(((Prognosis) forecastIterator.next()).getSgUid())) {
                    present = true;
                    break;
                }
            }

            if (!present) {
                ((TimedFlag) this.signalGroups.get(sgUid)).setActive(true);
            }
        }

        LinkedList activeGroups = new LinkedList<>();

        for (Prognosis prognosis : (LinkedList<Prognosis>) this.forecasts.getFirst()) {
            String sgUid = prognosis.getSgUid();
            if (prognosis.getLevel() == 0) {
                if (sgUid != null && !sgUid.isEmpty()) {
                    TimedFlag flag = (TimedFlag) this.signalGroups.get(sgUid);
                    if (flag != null) {
                        if (flag.isActive()) {
                            activeGroups.add(sgUid);
                        }
                    } else {
                        this.signalGroups.put(sgUid, new TimedFlag());
                    }
                } else {
                    Logger.warn(TAG, "Warnung: Signalgruppenkennung ist nicht gesetzt f\u00fcr Prognose=" + prognosis);
                }
            }
        }

        boolean removed = false;
        // When removeActive is set, every displayed prognosis of a reappeared group is removed. If
        // that empties the display, the caller's lanes list is cleared as well.
        if (removeActive) {
            Iterator groupIterator = activeGroups.iterator();

            while (groupIterator.hasNext()) {
                String sgUid = (String) groupIterator.next();
                Iterator forecastIterator = this.forecasts.getFirst().iterator();

                while (forecastIterator.hasNext()) {
                    if (sgUid.equals(((Prognosis) forecastIterator.next()).getSgUid())) {
                        forecastIterator.remove();
                        removed = true;
                    }
                }
            }
        }

        if (removed && this.forecasts.getFirst().isEmpty()) {
            Logger.info(TAG, "Alle Abbiegespuren entfernt");
            lanes.clear();
        }

        this.cleanupCounter++;
        // Flags age from their creation time. Example: a flag created at 0 and swept at 70000 has
        // 70000 - 60000 > 0, so it is removed.
        if (this.cleanupCounter == 100) {
            long now = System.currentTimeMillis();
            Iterator entryIterator = this.signalGroups.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                if (now - this.timeoutMs > ((TimedFlag) entry.getValue()).getTimestamp()) {
                    Logger.debug(TAG, "Element " + (String) entry.getKey() + " abgelaufen");
                    entryIterator.remove();
                }
            }

            this.cleanupCounter = 0;
        }

    }


    /**
     * Trims the given list in place to its newest 30 values, then returns their mean rounded to a
     * long. A null or empty list returns 0. Example: 10, 20 and 35 sum to 65, and 65 / 3 = 21.67
     * rounds to 22.
     */
    public long averageLatency(LinkedList values) {
        long sum = 0L;
        if (values != null && !values.isEmpty()) {
            while (values.size() > 30) {
                values.removeFirst();
            }

            Iterator iterator = values.iterator();
            while (iterator.hasNext()) {
                sum += (Long) iterator.next();
            }

            sum = Math.round((float) sum / values.size());
        }

        return sum;
    }


    /**
     * Rebuilds the LSA groups from displayed prognoses that are not pending and records each
     * group's largest distance. The nearest group becomes the new displayed list, and prognoses
     * sharing a turn direction are moved to subnodes. Example: group A with a maximum of 50 and
     * group B with 120 makes A displayed and B next.
     */
    public void rebuildGroups() {
        this.lsaGroups.clear();

        try {
            for (Prognosis prognosis : (LinkedList<Prognosis>) this.forecasts.getFirst()) {
                if (this.pending.contains(prognosis)) {
                    continue;
                }
                // The LSA uid is the signal group uid without its last three characters
                String sgUid = prognosis.getSgUid();
                // A missing uid or one shorter than three characters has no LSA part; that
                // prognosis is left out of every group, the others are still grouped.
                if (sgUid == null || sgUid.length() < 3) {
                    continue;
                }
                String lsaUid = sgUid.substring(0, sgUid.length() - 3);
                if (this.lsaGroups.containsKey(lsaUid)) {
                    ((LinkedList) this.lsaGroups.get(lsaUid)).add(prognosis);
                    continue;
                }

                LinkedList group = new LinkedList<>();
                group.add(prognosis);
                this.lsaGroups.put(lsaUid, group);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Fehler beim Versuch LSA-Uid zu bilden!", e);
        }

        this.distances.clear();

        for (String lsaUid : (Set<String>) this.lsaGroups.keySet()) {
            Iterator iterator = ((LinkedList) this.lsaGroups.get(lsaUid)).iterator();
            // Every group is created with one prognosis, so found ends true for each group and the
            // maximum replaces the -10 start value.
            float maxDistance = -10.0F;
            boolean found = false;

            while (iterator.hasNext()) {
                Prognosis prognosis = (Prognosis) iterator.next();
                if (maxDistance < prognosis.getDistance()) {
                    maxDistance = prognosis.getDistance();
                }

                found = true;
            }

            if (found) {
                this.distances.put(maxDistance, lsaUid);
            } else {
                Logger.debug(TAG, "Prognosen f\u00fcr LSA " + lsaUid + " hat Ebene > 1, wird nicht angezeigt");
            }
        }

        // Grouping put the prognoses into new lists, so emptying the old list loses nothing but the
        // ones without an LSA part, left out above; with no groups nothing stays displayed.
        this.forecasts.getFirst().clear();
        if (!this.lsaGroups.isEmpty() && !this.distances.isEmpty()) {
            // The new displayed list is the same object stored in lsaGroups, so later removals
            // from the display also shrink that group.
            this.forecasts = new LanePair((LinkedList) this.lsaGroups.get(this.distances.firstEntry().getValue()), this.forecasts.getSecond());
        }

        this.subnodes.clear();
        int index = 0;

        // Compares each pair of displayed prognoses once. If they share any turn direction, the
        // farther one goes to subnodes; on equal distances the later one goes. A prognosis is
        // added at most once.
        while (index < this.forecasts.getFirst().size() - 1) {
            Prognosis first = (Prognosis) this.forecasts.getFirst().get(index);
            LinkedList turns = first.getTurns();
            index++;

            for (int otherIndex = index; otherIndex < this.forecasts.getFirst().size(); otherIndex++) {
                Prognosis second = (Prognosis) this.forecasts.getFirst().get(otherIndex);
                Iterator iterator = second.getTurns().iterator();

                while (iterator.hasNext()) {
                    if (turns.contains((TurnDirection) iterator.next())) {
                        boolean added;
                        if (first.getDistance() > second.getDistance()) {
                            if (this.subnodes.contains(first)) {
                                added = false;
                            } else {
                                this.subnodes.add(first);
                                added = true;
                            }
                        } else if (this.subnodes.contains(second)) {
                            added = false;
                        } else {
                            this.subnodes.add(second);
                            added = true;
                        }

                        if (added) {
                            Logger.warn(TAG, "Prognosen mit gleichen Abbiegerichtungen gefunden(" + first.getSgUid() + ", " + second.getSgUid() + ")! Die Prognose mit gr\u00f6\u00dferer Distanz(" + ((Prognosis) this.subnodes.getLast()).getSgUid() + ") muss ein Teilknoten sein.");
                        }
                    }
                }
            }
        }

        if (!this.subnodes.isEmpty()) {
            for (Prognosis subnode : (LinkedList<Prognosis>) this.subnodes) {
                // Removing the subnodes here also removes them from their entry in lsaGroups,
                // since the lists are shared.
                this.forecasts.getFirst().remove(subnode);
            }

            if (this.forecasts.getFirst().isEmpty()) {
                Logger.warn(TAG, "Keine Prognose mehr \u00fcbrig!");
            }
        }

        if (!this.forecasts.getFirst().isEmpty()) {
            // distances cannot be empty here, because a non-empty display only comes from a group
            // recorded in distances.
            Logger.debug(TAG, "Minimaler Abstand: " + this.distances.firstEntry().getKey());
            Logger.debug(TAG, "Zuzeichnende Prognosen: " + Arrays.toString(this.forecasts.getFirst().toArray()));
            Logger.debug(TAG, "Zuzeichnende Abbiegerichtungen: " + Arrays.toString(this.forecasts.getSecond().toArray()));
        }

        if (!this.subnodes.isEmpty()) {
            Logger.debug(TAG, "Teilknoten Prognosen: " + Arrays.toString(this.subnodes.toArray()));
        }

    }


    /**
     * Drops the signal group flag of each pending prognosis before emptying the pending list, so
     * those groups count as new if they are shown again.
     */
    public void clearPending() {
        Iterator iterator = this.pending.iterator();

        while (iterator.hasNext()) {
            this.forgetGroup(((Prognosis) iterator.next()).getSgUid());
        }

        this.pending.clear();
    }


    /**
     * Clears the display, its lanes, the response, pending, subnodes and flags. The LSA groups,
     * distances, offset history, archive and minDistance are kept.
     */
    public void reset() {
        this.forecasts.getFirst().clear();
        this.forecasts.getSecond().clear();
        this.response = null;
        this.pending.clear();
        this.subnodes.clear();
        this.signalGroups.clear();
    }


    /**
     * For each prognosis, elapsed is now minus its start time plus its stamped offset and half
     * transit; travelled is elapsed times speed / 1000. Example: 2000 ms at speed 10 gives 20.
     */
    private void updateDistances(float speed, LinkedList prognoses, LinkedList lanes) {
        long now = System.currentTimeMillis();
        this.handled.clear();

        for (Prognosis prognosis : (LinkedList<Prognosis>) prognoses) {
            long elapsed = now - prognosis.getStartTime() + prognosis.getElapsed() + prognosis.getTimestamp();
            if (elapsed > 0L) {
                float travelled = elapsed * speed / 1000.0F;
                prognosis.reduceDistance(travelled);
                prognosis.advanceItems(elapsed);
                boolean levelHandled = this.handled.get(Integer.valueOf(prognosis.getLevel())) != null
                        ? ((Boolean) this.handled.get(Integer.valueOf(prognosis.getLevel()))).booleanValue() : false;

                // The first prognosis of a level shortens every lane of that level; later
                // prognoses of the same level skip the lanes. A level is marked only if some lane
                // matched.
                if (!lanes.isEmpty() && !levelHandled) {
                    for (TurnLane lane : (LinkedList<TurnLane>) lanes) {
                        if (prognosis.getLevel() == lane.getLevel()) {
                            lane.reduceDistance(travelled);
                            this.handled.put(prognosis.getLevel(), Boolean.TRUE);
                        }
                    }
                }
            } else {
                Logger.warn(TAG, "*** Vergangene Zeit <= 0 ms");
            }
        }

    }


    /**
     * Removes level-0 prognoses from the given list in place and forgets their signal group flags.
     * A null list is returned as null.
     */
    private LinkedList dropLevelZero(LinkedList prognoses) {
        if (prognoses != null) {
            Iterator iterator = prognoses.iterator();

            while (iterator.hasNext()) {
                Prognosis prognosis = (Prognosis) iterator.next();
                if (prognosis.getLevel() == 0) {
                    String sgUid = prognosis.getSgUid();
                    Logger.debug(TAG, "Teilknotenprognose " + sgUid + " wg. Ebene=0 entfernt");
                    iterator.remove();
                    this.signalGroups.remove(sgUid);
                }
            }
        }

        return prognoses;
    }


    /**
     * Under the read lock, builds a new ArrayList holding new Prognosis(prognosis) for each
     * displayed entry. The returned list does not change when the display list does.
     */
    public List copyForecasts() {
        List copies;
        try (LockGuard guard = this.readLock.acquire()) {
            List current = this.forecasts.getFirst();
            copies = new ArrayList<>(current.size());
            for (Prognosis prognosis : (List<Prognosis>) current) {
                copies.add(new Prognosis(prognosis));
            }
        }
        return copies;
    }


    /**
     * Compares each pair once, ignoring case in the sgUid, and marks the farther of each matching
     * pair, or the later one on a tie. Example: the same uid at 100 and at 60 marks the one at
     * 100. Removal happens only after the scan, so a null sgUid that throws midway leaves the list
     * unchanged.
     */
    private void removeDuplicates(LinkedList prognoses) {
        try {
            LinkedList duplicates = new LinkedList<>();

            int index = 0;
            while (index < prognoses.size() - 1) {
                Prognosis first = (Prognosis) prognoses.get(index);
                index++;

                for (int otherIndex = index; otherIndex < prognoses.size(); otherIndex++) {
                    Prognosis second = (Prognosis) prognoses.get(otherIndex);
                    if (first.getSgUid().equalsIgnoreCase(second.getSgUid())) {
                        duplicates.add(first.getDistance() > second.getDistance() ? first : second);
                        Logger.warn(TAG, "Doppelte Prognose gefunden(" + first.getSgUid() + ", " + second.getSgUid() + "), entferne Prognose mit gr\u00f6\u00dferer Distanz=" + ((Prognosis) duplicates.getLast()).getSgUid());
                    }
                }
            }

            Iterator iterator = duplicates.iterator();
            while (iterator.hasNext()) {
                prognoses.remove((Prognosis) iterator.next());
            }
        } catch (Throwable e) {
            Logger.error(TAG, "Fehler beim \u00dcberpr\u00fcfen der empfangenen Prognosen!", e);
        }
    }


    public Float getMinDistance() {
        return this.minDistance;
    }


    public AppData getResponse() {
        return this.response;
    }


    /**
     * Returns false if another displayed prognosis with the same LSA uid (ignoring case) is
     * farther than threshold. A null or empty sgUid returns true. A uid shorter than three
     * characters throws inside the try, which logs the error and also returns true.
     */
    public boolean isUnblocked(Prognosis prognosis, float threshold) {
        boolean unblocked = true;

        try {
            String sgUid = prognosis.getSgUid();
            if (sgUid != null && !sgUid.isEmpty()) {
                String lsaUid = sgUid.substring(0, sgUid.length() - 3);

                for (Prognosis other : (LinkedList<Prognosis>) this.forecasts.getFirst()) {
                    if (!prognosis.equals(other) && lsaUid.equalsIgnoreCase(other.getSgUid().substring(0, other.getSgUid().length() - 3)) && other.getDistance() > threshold) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Fehler", e);
        }

        return unblocked;
    }


    public boolean isIdle() {
        return this.forecasts.getFirst().isEmpty() && this.subnodes.isEmpty();
    }


    /**
     * Under the read lock, collects the sgUids of prognoses closer than 30 that are not active and
     * not named NOSG (ignoring case). A null name passes the name check. Uses the response's
     * pending items, or the display when there is no response.
     */
    public List getNearbyIds() {
        List ids = new LinkedList<>();

        try (LockGuard guard = this.readLock.acquire()) {
            AppData current = this.response;
            LinkedList prognoses = current != null ? current.getPendingItems() : this.getForecasts().getFirst();

            for (Iterator iterator = prognoses.iterator(); iterator.hasNext(); ) {
                Prognosis prognosis = (Prognosis) iterator.next();
                if (prognosis.getDistance() < 30.0F && (prognosis.getSgName() == null || !prognosis.getSgName().equalsIgnoreCase("NOSG")) && !prognosis.isActive()) {
                    ids.add(prognosis.getSgUid());
                }
            }
        }

        return ids;
    }


    public int getPendingCount() {
        return this.pending.size();
    }


    public LinkedList getPending() {
        return this.pending;
    }


    public boolean isPendingEmpty() {
        return this.pending.isEmpty();
    }


    /**
     * Prefers the subnodes, then the second-nearest LSA group, then an empty list. Level-0 entries
     * are stripped from the live list that is chosen, so this call changes subnodes or that group.
     */
    public LinkedList getNextForecasts() {
        LinkedList next;
        if (!this.subnodes.isEmpty()) {
            next = this.subnodes;
        } else if (!this.lsaGroups.isEmpty() && !this.distances.isEmpty()) {
            try {
                TreeMap sortedDistances = this.distances;
                Map.Entry entry = sortedDistances.higherEntry((Float) sortedDistances.firstKey());
                if (entry != null) {
                    next = (LinkedList) this.lsaGroups.get(entry.getValue());
                } else {
                    next = null;
                }
            } catch (Exception e) {
                Logger.error(TAG, "Fehler beim Versuch n\u00e4chste Prognosen zu verifizieren!", e);
                next = null;
            }
        } else {
            next = null;
        }

        return this.dropLevelZero(next == null ? new LinkedList<>() : next);
    }


    /**
     * This getter and those below return the live collections and guards, not copies.
     */
    public LinkedList getArchive() {
        return this.archive;
    }


    public TreeMap getLsaGroups() {
        return this.lsaGroups;
    }


    public LanePair getForecasts() {
        return this.forecasts;
    }


    public LockGuard getReadLock() {
        return this.readLock;
    }


    public LockGuard getWriteLock() {
        return this.writeLock;
    }


    public LinkedList getSubnodes() {
        return this.subnodes;
    }


    /**
     * Holds a creation time in ms and a flag that starts false. The time never changes, so expiry
     * counts from when the group was first registered.
     */
    private class TimedFlag {

        private boolean active = false;
        private long timestamp;


        public TimedFlag() {
            this.timestamp = System.currentTimeMillis();
        }


        public boolean isActive() {
            return this.active;
        }


        public long getTimestamp() {
            return this.timestamp;
        }


        public void setActive(boolean active) {
            this.active = active;
        }
    }
}
