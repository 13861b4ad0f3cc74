/*
 * Holds two LinkedLists. The no-argument constructor creates empty ones; the other stores the
 * given references, and the getters return those same lists, so any change is shared.
 */
package app.guidance;

import java.util.LinkedList;

public class LanePair {
    private LinkedList first;
    private LinkedList second;

    public LanePair() {
        this.first = new LinkedList();
        this.second = new LinkedList();
    }

    public LanePair(LinkedList first, LinkedList second) {
        this.first = first;
        this.second = second;
    }

    public LinkedList getFirst() {
        return first;
    }

    public LinkedList getSecond() {
        return second;
    }
}
