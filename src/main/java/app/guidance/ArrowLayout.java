/*
 * Lays out the turn arrows of a heads-up annotation and works out the signal state shown with
 * them. buildArrows collects one direction list per key, taken from the prognoses and from lanes
 * on the first prognosis's level. sortByWeight orders these lists from left to right, and the
 * number of lists then picks a fixed layout of ArrowSprite objects for one to five arrows.
 * buildState reduces a prognosis's item list to one FlaggedItem: red or green, a time span, a
 * relevance value and a reachable flag. quantize, blendColor and hasDistanceAtLeast are
 * independent helpers, and the class keeps no mutable state.
 */
package app.guidance;

import app.model.FlaggedItem;
import app.model.Prognosis;
import app.model.PrognosisItem;
import app.model.PrognosisKind;
import app.model.TurnDirection;
import app.model.TurnLane;
import log.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Hilfsklasse, um die Elemente der Pfeil-Heads-Up-Anzeige innerhalb der Annotation korrekt anzuordnen.
 */
public class ArrowLayout {
    /**
     * Log tag passed to Logger by buildState and buildArrows.
     */
    private static final String TAG = "ArrowLayout";

    /**
     * Returns a LinkedHashMap holding the same entries sorted by ascending direction weight, so
     * lists pointing further left come first. Every value must be a LinkedList, because the
     * comparator casts it.
     */
    private Map sortByWeight(Map unsortMap) {
        // In einen List wandeln.
        List list = new LinkedList(unsortMap.entrySet());
        // Anhand einer Gewichtung sortieren.
        Collections.sort(list, new Comparator() {
            // Adds a fixed weight for each direction present (LEFT 60, LEFTISH 120, AHEAD 240,
            // RIGHTISH 420, RIGHT 720) and integer-divides by the list size. Example: [LEFT,
            // AHEAD] gives 300/2 = 150 and [AHEAD] gives 240, so the left-and-ahead lane sorts
            // first. An empty list weighs 0.
            public int compareByDirection(Map.Entry o1, Map.Entry o2) {
                // Gewichtungen: mehr rechts, weniger links.
                int weight1 =
                        (((LinkedList) o1.getValue()).contains(TurnDirection.LEFT) ? (1 * 60) : 0) + // 1*60
                                (((LinkedList) o1.getValue()).contains(TurnDirection.LEFTISH) ? (2 * 60) : 0) + // 2*60
                                (((LinkedList) o1.getValue()).contains(TurnDirection.AHEAD) ? (4 * 60) : 0) + // 4*60
                                (((LinkedList) o1.getValue()).contains(TurnDirection.RIGHTISH) ? (7 * 60) : 0) + // 7*60
                                (((LinkedList) o1.getValue()).contains(TurnDirection.RIGHT) ? (12 * 60) : 0);
                // Wertigkeit durch Anzahl der Einträge teilen:
                weight1 = (weight1 == 0) ? 0 : weight1 / ((LinkedList) o1.getValue()).size();
                int weight2 =
                        (((LinkedList) o2.getValue()).contains(TurnDirection.LEFT) ? (1 * 60) : 0) + // 1*60
                                (((LinkedList) o2.getValue()).contains(TurnDirection.LEFTISH) ? (2 * 60) : 0) + // 2*60
                                (((LinkedList) o2.getValue()).contains(TurnDirection.AHEAD) ? (4 * 60) : 0) + // 4*60
                                (((LinkedList) o2.getValue()).contains(TurnDirection.RIGHTISH) ? (7 * 60) : 0) + // 7*60
                                (((LinkedList) o2.getValue()).contains(TurnDirection.RIGHT) ? (12 * 60) : 0);
                weight2 = (weight2 == 0) ? 0 : weight2 / ((LinkedList) o2.getValue()).size();

                // Weights stay far below the int range, so the subtraction cannot overflow; signum
                // reduces the result to -1, 0 or 1.
                return Long.signum(weight1 - weight2);
            }

            // Adapts the raw Comparator interface to the typed entry comparison above.
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDirection((Map.Entry) o1, (Map.Entry) o2);
            }
        });

        // Wieder aufbauen.
        Map sortedMap = new LinkedHashMap();
        // Collections.sort is stable, so entries of equal weight keep the iteration order of the
        // input map. The LinkedHashMap preserves the sorted order, and buildArrows assigns arrow
        // positions from it.
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();


            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * Beschraenkt einen Float-Wert auf feste Stufen.
     */
    public float quantize(float val) {
        float result = val;
        // Values at or above 0.95, and anything above 1, become 1.0. The upper bands test with >=
        // and the lower ones with >, so 0.35 maps to 0.4 while 0.36 maps to 0.5; 0.92 maps to
        // 0.85.
        if (result > 1.0f || result >= 0.95f) {
            result = 1.0f;
        } else if (result >= 0.9f) {
            result = 0.85f;
        } else if (result >= 0.8f) {
            result = 0.7f;
        } else if (result >= 0.65f) {
            result = 0.6f;
        } else if (result > 0.35f) {
            result = 0.5f;
        } else if (result > 0.2f) {
            result = 0.4f;
        } else if (result > 0.1f) {
            result = 0.3f;
        } else if (result > 0.05f) {
            result = 0.15f;
        } else {
            // Everything at or below 0.05 becomes 0, including negatives and NaN, because every
            // comparison with NaN is false.
            result = 0.0f;
        }

        return result;
    }

    /**
     * Liefert eine deckende Mischfarbe: bis 0.5 von der Startfarbe zur Mittelfarbe,
     * darueber von der Mittelfarbe zur Endfarbe.
     */
    public int blendColor(OverlayRenderer style, float progress) {
        // The style's int from getMarginEnd is read as a packed color: blue in bits 0-7, green in
        // 8-15, red in 16-23. Its top byte is ignored.
        int midColor = style.getMarginEnd();
        int midBlue = (255 & midColor);
        int midGreen = ((255 & (midColor >> 8)));
        int midRed = ((255 & (midColor >> 16)));

        int redOut;
        int greenOut;
        float blueStart;
        float blueRange;
        float targetProgress;
        // Each half is rescaled to a 0..1 factor. Example: progress 0.25 gives factor 0.5, so a
        // start red of 0 and a middle red of 200 yield 100; progress 0.75 gives factor 0.5 between
        // the middle and end colors.
        if (progress <= 0.5f) {
            // Startfarbe -> Mittelfarbe
            final int startColor = style.getStrokeColor();
            targetProgress = (progress / 0.5f);

            final int startBlue = (255 & startColor);
            final int startGreen = ((255 & (startColor >> 8)));
            final int startRed = ((255 & (startColor >> 16)));

            redOut = 255 & (int) (startRed + (midRed - startRed) * targetProgress);
            greenOut = 255 & (int) (startGreen + (midGreen - startGreen) * targetProgress);
            // Blue is only prepared here, as a start value and a range, and is finished with the
            // same factor when the result is assembled.
            blueStart = startBlue;
            blueRange = midBlue - startBlue;
        } else {
            // Mittelfarbe -> Endfarbe
            final int endColor = style.getIndex();
            targetProgress = (progress - 0.5f) / 0.5f;

            redOut = 255 & (int) (midRed + ((255 & (endColor >> 16)) - midRed) * targetProgress);
            greenOut = 255 & (int) (midGreen + ((255 & (endColor >> 8)) - midGreen) * targetProgress);
            blueStart = midBlue;
            blueRange = (255 & endColor) - midBlue;
        }
        // Alpha is forced to 0xff. Because & binds tighter than |, the mask applies to the blue
        // term alone; red and green were already masked to one byte.
        final int resultColor = redOut << 16 | 0xff000000 | greenOut << 8
                | (int) (blueStart + targetProgress * blueRange) & 0xff;

        return resultColor;
    }

    /**
     * Ermittelt einen Zustand der schon vor Eintreten massgeblich ist.
     *
     * @param prognosis – "Brick" mit allen folgenden Elementen.
     */
    public FlaggedItem buildState(Prognosis prognosis, boolean forLanes) {
        // Ermitteln des Status
        int startTimestamp = 0;
        int endTimestamp = 0;
        // Null until the first item is seen. It then holds red for a probability up to 0.5,
        // otherwise green, and never changes afterwards.
        PrognosisKind state = null;
        float lockRelevance = 0;

        // Index of the last item in the leading run of same-colored items. It stays 0 when the run
        // is only the first item.
        int removeOnIndex = 0;
        boolean actReachable = false;

        LinkedList items = prognosis.getItems();
        // Locks on the list object itself. The lock only helps if code that modifies the list
        // synchronizes on the same object.
        synchronized (items) {
            for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                PrognosisItem brick = (PrognosisItem) iterator.next();

                final float relevanceValue = brick.getProbability();
                // The first item fixes the color and the start of the span; later items can only
                // extend the end.
                if (state == null) {
                    state = (relevanceValue <= 0.5f) ? PrognosisKind.red : PrognosisKind.green;
                    startTimestamp = brick.getSecStart();
                    endTimestamp = brick.getSecEnd();
                    continue;
                }

                // Nur gleichartige Steine am Anfang zusammenfassen.
                // ROT <= 0.5 -> GRUEN > 0.5
                if (!((relevanceValue <= 0.5f && state == PrognosisKind.red) ||
                        (relevanceValue > 0.5f && state == PrognosisKind.green))) {
                    // The loop stops at the first item of the other color, so later items never
                    // extend the span.
                    break;
                }

                endTimestamp = brick.getSecEnd();
                // indexOf returns the first position equal to this item, and the fallback analysis
                // below uses it as the run's end.
                removeOnIndex = items.indexOf(brick);
            }
            // The steps below read this copy, so another thread changing the list cannot upset them.
            items = new LinkedList(items);
        }

        // Only a state already in effect is returned; an empty list, or a first item starting after
        // second 0, gives null.
        if (state == null || startTimestamp > 0) { // Beginnt erst spaeter.
            return null;
        }

        // With forLanes set, only a red state is reported.
        if (state == PrognosisKind.green && forLanes) {
            // Gruen soll nicht interessieren
            return null;
        }

        // Only logs; the oversized end value is still used below.
        if (endTimestamp > 1000000) {
            Logger.warn(TAG, "*** SecEnd zu gross! Prognose=" + prognosis);
        }

        // Taken when the red run reaches the last item, including a list of one red item (index 0
        // equals size - 1 = 0). All items are then weighed by their duration.
        if (state == PrognosisKind.red && removeOnIndex == items.size() - 1) {

            // Zeitgewichteter Mittelwert ueber alle Einträge:

            float totalMs = 0.0f;
            for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                PrognosisItem item = (PrognosisItem) iterator.next();

                // Duration is end minus start, divided by 1000 below. The same scale applies to
                // every item, so it cancels out in the mean.
                float waitMillis = item.getSecEnd() - item.getSecStart();
                float durationMs = waitMillis / 1000f;
                float relevanceValue = item.getProbability();

                // Gruen-Anteil umkehren:
                if (item.getProbability() > 0.5f)
                    relevanceValue = 1 - relevanceValue;

                // Example: red items spanning 0-10000 at 0.2 and 10000-40000 at 0.4 give durations
                // 10 and 30, so (2 + 12) / 40 = 0.35.
                lockRelevance += (relevanceValue * durationMs);
                totalMs += durationMs;
            }

            // The result is a mean closeness to 0, in 0..0.5 for red items.
            lockRelevance = lockRelevance / totalMs;
            actReachable = false;
        }
        else if (state != PrognosisKind.green) {
            // Durchschnittliche Irrelevanz ohne Beruecksichtigung der Laenge
            float[] relevances = new float[6];

            // 1) Blick zurueck.
            int lookMs = endTimestamp - 1000;
            // The backward walk starts at the run's last item and moves to an earlier item once
            // the current one starts after the moving time mark.
            int lookIndex = removeOnIndex;
            int maxLookups = 3; // 3s zurueck.

            int relevanceCounter = 0;

            // Each step takes one sample and moves the mark back 1000, so a long item can be
            // sampled several times. Example: an item from 2000 to 5000 at end 5000 is sampled for
            // marks 3000, 2000 and 1000, three times in all.
            while (maxLookups > 0 && lookIndex >= 0) {
                PrognosisItem prognosisItem = (PrognosisItem) items.get(lookIndex);
                relevances[relevanceCounter++] = prognosisItem.getProbability();

                lookMs -= 1000;
                if (prognosisItem.getSecStart() > lookMs) {
                    --lookIndex;
                }

                maxLookups--;
            }

            // 2) Blick nach vorn.
            lookMs = endTimestamp;
            // The forward walk starts right after the run and advances once an item ends at or
            // before the mark, which moves forward 1000 per step.
            lookIndex = removeOnIndex + 1;
            maxLookups = 0; // bis 3s voraus.

            // Example: a next item from 5000 to 7000 at 0.8 is sampled at marks 6000 and 7000. The
            // walk then stops if no further item exists.
            while (maxLookups < 3 && lookIndex < items.size()) {
                PrognosisItem prognosisItem = (PrognosisItem) items.get(lookIndex);
                relevances[relevanceCounter++] = prognosisItem.getProbability();

                lookMs += 1000;
                if (prognosisItem.getSecEnd() <= lookMs) {
                    ++lookIndex;
                }

                maxLookups++;
            }

            // Each sample is folded to min(p, 1 - p), giving equal weight per sample regardless of
            // duration. Example: 0.1, 0.1, 0.1, 0.8, 0.8 fold to a sum of 0.7, and 0.7 / 5 = 0.14.
            if (relevanceCounter > 0) {
                for (int xRel = 0; xRel < relevanceCounter; xRel++) {
                    // (subtract from 1)
                    float relevanceValue = relevances[xRel];
                    if (relevanceValue > 0.5f) {
                        relevanceValue = 1 - relevanceValue;
                    }
                    lockRelevance += relevanceValue;
                }
                lockRelevance = lockRelevance / relevanceCounter;
            }

            // Reachable only when red and the mean is at most 0.3; the example above (0.14)
            // qualifies.
            actReachable = (state == PrognosisKind.red && lockRelevance <= 0.3f);
        } else {
            // Gruen: Wahrscheinlichkeit des ersten Eintrags
            LinkedList prognosisList = prognosis.getItems();
            // Reads the live list again under its own lock, not the copy. An empty list yields
            // 1.0.
            synchronized (prognosisList) {
                lockRelevance = (prognosisList.size() > 0) ? ((PrognosisItem) prognosisList.getFirst()).getProbability() : 1.0f;
            }
        }


        // The item to display carries the merged span, the run's color and the computed relevance.
        final PrognosisItem brickToShow = new PrognosisItem(startTimestamp, endTimestamp, state, lockRelevance);


        FlaggedItem result = new FlaggedItem(brickToShow, state == PrognosisKind.red, actReachable);
        return result;
    }

    /**
     * Erstellt alle Pfeile für eine Annotationsanzeige.
     */
    Map buildArrows(LinkedList prognoses, LinkedList lanes) {
        // With no prognoses the result is empty before lanes are looked at.
        Map arrows = new HashMap();
        if (prognoses.isEmpty()) {
            return arrows;
        }
        // Maps each prognosis's getSgUid to its getTurns list, and each matching lane key to its
        // directions. A repeated key keeps the last list put.
        Map luanesPerSg = new HashMap();
        Iterator iter = prognoses.iterator();
        while (iter.hasNext()) {
            Prognosis prog = (Prognosis) iter.next();
            luanesPerSg.put(prog.getSgUid(), prog.getTurns());
        }
        iter = lanes.iterator();
        while (iter.hasNext()) {
            TurnLane lane = (TurnLane) iter.next();
            // Lanes are filtered against the level of the first prognosis only.
            if (lane.getLevel() == ((Prognosis) prognoses.getFirst()).getLevel()) {
                luanesPerSg.put(lane.getKey(), lane.getDirections());
            }
        }

        int cnt = luanesPerSg.size();
        // With more than one entry, the map becomes a LinkedHashMap in left-to-right weight order;
        // the position logic below depends on that order.
        if (cnt > 1) {
            luanesPerSg = sortByWeight(luanesPerSg);
        }

        boolean finished = false;

        // A)
        cnt = luanesPerSg.size();
        // Two lists with no AHEAD between them get two wide arrows pointing to opposite sides.
        if (cnt == 2) {
            // Zwei Spuren: hat keine davon Geradeaus?
            boolean anyAhead = false;
            for (Iterator it = luanesPerSg.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                anyAhead |= (((LinkedList) entry.getValue()).contains(TurnDirection.AHEAD));
            }

            if (!anyAhead) {
                Iterator i = luanesPerSg.keySet().iterator();

                String arId = (String) i.next();
                // The first, lower-weight entry is placed toward one side and the second toward
                // the other. Both arrows use order 0 and size 12.
                ArrowSprite a_UL = new ArrowSprite(0, -2, -70, arId, 12);
                arrows.put(arId, a_UL);
                LinkedList turns = (LinkedList) luanesPerSg.get(arId);
                // The first match among LEFT, LEFTISH, RIGHTISH and RIGHT sets the arrow. With
                // none of them, the direction flags stay unset.
                if (turns != null) {
                    if (turns.contains(TurnDirection.LEFT)) {
                        a_UL.setLeft();
                    } else if (turns.contains(TurnDirection.LEFTISH)) {
                        a_UL.setLeftish();
                    } else if (turns.contains(TurnDirection.RIGHTISH)) {
                        a_UL.setRightish();
                    } else if (turns.contains(TurnDirection.RIGHT)) {
                        a_UL.setRight();
                    }
                }

                arId = (String) i.next();
                ArrowSprite a_LR = new ArrowSprite(0, 70, +2, arId, 12);
                arrows.put(arId, a_LR);
                turns = (LinkedList) luanesPerSg.get(arId);
                if (turns != null) {
                    if (turns.contains(TurnDirection.LEFT)) {
                        a_LR.setLeft();
                    } else if (turns.contains(TurnDirection.LEFTISH)) {
                        a_LR.setLeftish();
                    } else if (turns.contains(TurnDirection.RIGHTISH)) {
                        a_LR.setRightish();
                    } else if (turns.contains(TurnDirection.RIGHT)) {
                        a_LR.setRight();
                    }
                }
                // Skips the count-based layouts, since both arrows are already placed.
                finished = true;
            }
        }

        if (!finished) {
            // Laufende Position des Pfeils
            int i = 0;
            // Positions follow the sorted iteration order, and i counts the position within the
            // multi-lane cases.
            switch (cnt) {

                case 1: {
                    // 1 - ...ein Pfeil, alle nach oben.
                    String arId = (String) luanesPerSg.keySet().iterator().next();
                    // One key gets a single straight arrow; no direction flag is set.
                    final ArrowSprite arrow = new ArrowSprite(0, -2, +2, arId, 12);
                    arrows.put(arId, arrow);
                    break;
                }

                case 2: {
                    // Entweder beide Pfeile parallel langziehen oder
                    // bei vorhandenen Alleinstellungsmerkmalen jeweils nach links oder rechts deuten...
                    // 1. pruefen
                    boolean isLane = true;
                    // isLane holds only when every list has at most one direction.
                    for (Iterator it = luanesPerSg.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        if (((LinkedList) entry.getValue()).size() > 1) {
                            isLane = false;
                        }
                    }

                    // Records whether any single-direction list turns left or right, so that a
                    // straight lane can be placed on the opposite side.
                    boolean hasLft = false;
                    boolean hasRgt = false;
                    if (isLane) {
                        for (Iterator it = luanesPerSg.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry entry = (Map.Entry) it.next();
                            if (((LinkedList) entry.getValue()).getFirst() == TurnDirection.LEFT || ((LinkedList) entry.getValue()).getFirst() == TurnDirection.LEFTISH) {
                                hasLft = true;
                            } else if (((LinkedList) entry.getValue()).getFirst() == TurnDirection.RIGHT || ((LinkedList) entry.getValue()).getFirst() == TurnDirection.RIGHTISH) {
                                hasRgt = true;
                            }
                        }
                    }

                    for (Iterator it = luanesPerSg.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        LinkedList linkedList = (LinkedList) entry.getValue();
                        if (linkedList.size() == 1) {
                            ArrowSprite arrow;
                            // A lone left or leftish direction gives an order 0 arrow, and a lone
                            // right or rightish one gives an order 1 arrow.
                            if (linkedList.getFirst() == TurnDirection.LEFT || linkedList.getFirst() == TurnDirection.LEFTISH) {
                                arrow = new ArrowSprite(0, -2, -4.827586f, (String) entry.getKey(), 4);
                                if (linkedList.getFirst() == TurnDirection.LEFT) {
                                    arrow.setLeft();
                                } else {
                                    arrow.setLeftish();
                                }
                            } else if (linkedList.getFirst() == TurnDirection.RIGHT || linkedList.getFirst() == TurnDirection.RIGHTISH) {
                                arrow = new ArrowSprite(1, +5.0f, +2, (String) entry.getKey(), 4);
                                if (linkedList.getFirst() == TurnDirection.RIGHT) {
                                    arrow.setRight();
                                } else {
                                    arrow.setRightish();
                                }
                            } else {
                                // Example: [LEFT] and [AHEAD] give the AHEAD lane the order 1
                                // arrow with size 8, to the right of the left-turn arrow.
                                if (isLane) {
                                    if (hasRgt) {
                                        arrow = new ArrowSprite(0, -2, +5.6f, (String) entry.getKey(), 8);
                                    } else if (hasLft) {
                                        arrow = new ArrowSprite(1, (-5.3846154f), +2, (String) entry.getKey(), 8);
                                    } else {
                                        Logger.debug(TAG, "Kein Gradient!");
                                        // Neither lane turns, for example two [AHEAD] lists, so
                                        // this key gets no arrow.
                                        continue;
                                    }
                                } else {
                                    // The other lane has several directions, so the straight
                                    // single lane gets a smaller arrow at order 0.
                                    arrow = new ArrowSprite(0, -5.3846154f, +5.6f, (String) entry.getKey(), 4);
                                }
                            }
                            arrows.put((String) entry.getKey(), arrow);

                        } else { // Hängende Pfeile für mehrfache Spuren:
                            // For lists with several directions, LEFT is checked before RIGHT. A
                            // list with neither gets no arrow.
                            if (linkedList.contains(TurnDirection.LEFT)) {
                                final ArrowSprite arrow = new ArrowSprite(0, -2, +5.6f, (String) entry.getKey(), 8);
                                arrows.put((String) entry.getKey(), arrow);
                            } else if (linkedList.contains(TurnDirection.RIGHT)) {
                                final ArrowSprite arrow = new ArrowSprite(1, (-5.3846154f), +2, (String) entry.getKey(), 8);
                                arrows.put((String) entry.getKey(), arrow);
                            }
                        }
                    }
                    break;
                }

                case 3: {
                    // Unterschiedliche Richtungen -> Ausrichtung von Links nach Rechts beachten.
                    // "Curve" der Pfeile:
                    float UlMlY;
                    float mmX;
                    float mmY;
                    float rMrX;

                    int lnIndex = 0;
                    LinkedList ln0 = null;
                    LinkedList ln1 = null;
                    LinkedList ln2 = null;
                    // ln0 to ln2 take the lists in sorted order, from leftmost to rightmost.
                    for (Iterator it = luanesPerSg.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        if (lnIndex == 0) {
                            ln0 = (LinkedList) entry.getValue();
                        }
                        if (lnIndex == 1) {
                            ln1 = (LinkedList) entry.getValue();
                        }
                        if (lnIndex == 2) {
                            ln2 = (LinkedList) entry.getValue();
                        }
                        lnIndex++;
                    }


                    // Layout-Verbesserung: Zurueckziehen der (links/rechts)-Ecken-Pfeile, falls vorhanden:

                    if (ln0.getFirst() == TurnDirection.AHEAD) {
                        // When the leftmost list starts with AHEAD, a different set of offsets is
                        // used.
                        UlMlY = 14;
                        mmX = 10.769231f;
                        mmY = 3.5f;
                        rMrX = 3.2558138f;
                    } else {
                        UlMlY = -4.827586f;
                        mmX = -5.3846154f;
                        mmY = 5.6f;
                        rMrX = 5;
                    }

                    // Checked after the ln0 test, so a rightmost AHEAD overrides either set.
                    if (ln2.getFirst() == TurnDirection.AHEAD) {
                        UlMlY = -3.2558138f;
                        mmX = -3.5f;
                        mmY = -10.769231f;
                        rMrX = -14;
                    }

                    for (Iterator it = luanesPerSg.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        LinkedList tlp = (LinkedList) entry.getValue();
                        final ArrowSprite arrow;
                        // La Lb
                        if (i == 0) {
                            // The left arrow only gets a flag for LEFT or LEFTISH; other
                            // directions leave it unflagged.
                            arrow = new ArrowSprite(0, -2, UlMlY, (String) entry.getKey(), 4);
                            if (tlp.getFirst() == TurnDirection.LEFT) {
                                arrow.setLeft();
                            }
                            if (tlp.getFirst() == TurnDirection.LEFTISH) {
                                arrow.setLeftish();
                            }
                        }

                        // Lb
                        else if (i == 1) {
                            // The middle arrow takes only soft turns as flags.
                            arrow = new ArrowSprite(1, mmX, mmY, (String) entry.getKey(), 4);
                            if (tlp.getFirst() == TurnDirection.LEFTISH) {
                                arrow.setLeftish();
                            }
                            if (tlp.getFirst() == TurnDirection.RIGHTISH) {
                                arrow.setRightish();
                            }
                        }

                        // Lb - Lc
                        else if (i == 2) {
                            arrow = new ArrowSprite(2, rMrX, +2, (String) entry.getKey(), 4);
                            if (tlp.getFirst() == TurnDirection.RIGHT) {
                                arrow.setRight();
                            }
                            if (tlp.getFirst() == TurnDirection.RIGHTISH) {
                                arrow.setRightish();
                            }
                        }

                        // undefiniert.
                        else {
                            arrow = null;
                        }
                        arrows.put((String) entry.getKey(), arrow);
                        i++;
                    }
                    break;
                }

                case 4: {
                    // Four keys use orders 0 to 3 with size 3. The outer arrows always get a flag,
                    // falling back to leftish or rightish, while the inner ones are flagged only
                    // on a matching soft turn.
                    for (Iterator it = luanesPerSg.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        LinkedList tlp = (LinkedList) entry.getValue();
                        final ArrowSprite arrow;
                        // La
                        if (i == 0) {
                            arrow = new ArrowSprite(0, -2.00f, -3.8129032f, (String) entry.getKey(), 3);
                            if (tlp.getFirst() == TurnDirection.LEFT) {
                                arrow.setLeft();
                            } else {
                                arrow.setLeftish();
                            }
                        }
                        // Lb
                        else if (i == 1) {
                            arrow = new ArrowSprite(1, -4.148148f, -86, (String) entry.getKey(), 3);
                            if (tlp.getFirst() == TurnDirection.LEFTISH) {
                                arrow.setLeftish();
                            }
                        }
                        // Lb
                        else if (i == 2) {
                            arrow = new ArrowSprite(2, 86f, 4.148148f, (String) entry.getKey(), 3);
                            if (tlp.getFirst() == TurnDirection.RIGHTISH) {
                                arrow.setRightish();
                            }
                        }
                        // Lc
                        else if (i == 3) {
                            arrow = new ArrowSprite(3, 3.8129032f, 2, (String) entry.getKey(), 3);
                            if (tlp.getFirst() == TurnDirection.RIGHT) {
                                arrow.setRight();
                            } else {
                                arrow.setRightish();
                            }
                        }
                        // undefiniert.
                        else {
                            arrow = null;
                        }
                        arrows.put((String) entry.getKey(), arrow);
                        i++;
                    }
                    break;
                }


                case 5: {
                    // Five keys use orders 0 to 4 with size 2. The center arrow at position 2
                    // never gets a direction flag.
                    for (Iterator it = luanesPerSg.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        LinkedList tlp = (LinkedList) entry.getValue();
                        final ArrowSprite arrow;

                        // La
                        if (i == 0) {
                            arrow = new ArrowSprite(0, -2.0f, -3.2434783f, (String) entry.getKey(), 2);
                            if (tlp.getFirst() == TurnDirection.LEFT) {
                                arrow.setLeft();
                            } else {
                                arrow.setLeftish();
                            }
                        }
                        // Lb
                        else if (i == 1) {
                            arrow = new ArrowSprite(1, -3.4146342f, -8.235295f, (String) entry.getKey(), 2);
                            if (tlp.getFirst() == TurnDirection.LEFTISH) {
                                arrow.setLeftish();
                            }
                        }
                        // Lb - Lc
                        else if (i == 2) {
                            arrow = new ArrowSprite(2, -9.666666f, 9.666666f, (String) entry.getKey(), 2);
                        }
                        // Lb
                        else if (i == 3) {
                            arrow = new ArrowSprite(3, 8.235294f, 3.4146338f, (String) entry.getKey(), 2);
                            if (tlp.getFirst() == TurnDirection.RIGHTISH) {
                                arrow.setRightish();
                            }
                        }
                        // Lc
                        else if (i == 4) {
                            arrow = new ArrowSprite(4, 3.2434783f, 2, (String) entry.getKey(), 2);
                            if (tlp.getFirst() == TurnDirection.RIGHT) {
                                arrow.setRight();
                            } else {
                                arrow.setRightish();
                            }
                        }
                        // undefiniert.
                        else {
                            arrow = null;
                        }

                        arrows.put((String) entry.getKey(), arrow);
                        i++;
                    }
                    break;
                }

                // A non-empty prognosis list always yields at least one key, so only counts above
                // five reach this branch and leave the map empty.
                default:
                    // Weitere Anzahlen werden nicht dargestellt.
                    break;
            }
        }

        // Maps each key to its ArrowSprite. Keys skipped above have no entry.
        return arrows;
    }

    /**
     * Sucht manuell einen Bucket mit Abstand >= x.
     */
    boolean hasDistanceAtLeast(LinkedList prognoses, float f) {

        // A null or empty list gives false.
        if (prognoses == null || prognoses.isEmpty()) {
            return false;
        }

        // Returns on the first prognosis whose distance is at least f, so list order only affects
        // how far the scan goes.
        for (Iterator iterator = prognoses.iterator(); iterator.hasNext(); ) {
            Prognosis prognosis = (Prognosis) iterator.next();
            if (prognosis.getDistance() >= f) {
                return true;
            }
        }

        return false;
    }

}
