package de.quataro.android.ssp;

import java.util.Comparator;

import app.model.AppMessageState;

/**
 * Vergleichsoperator für die Listeneinträge nach Priorität
 */
public class EntryComparator implements Comparator {
    private boolean primarySort = false; // Primärsortierung

    public EntryComparator(boolean primarySort) {
        this.primarySort = primarySort;
    }

    /**
     * Sorts in descending order by priority, or by bike priority when primarySort is set, with
     * event id breaking ties. Entries of different classes throw ClassCastException.
     */
    public int compareEntries(AppMessageState a, AppMessageState b) {
        if (a == b)
            return 0;

        if (a.getClass() != b.getClass())
            throw new ClassCastException();

        // Nach Priorität (bei primärer Sortierung nach Fahrradpriorität), dann nach Ereigniskennung

        int result = primarySort ?
                new s6.a().e(a.getPrioBike(), b.getPrioBike())
                .g(a.getEventId(), b.getEventId()).u() :
                new s6.a().e(a.getPrio(), b.getPrio())
                .g(a.getEventId(), b.getEventId()).u();

        // Absteigend sortieren
        return -1 * result;
    }

    @Override
    public int compare (Object o1, Object o2) {
        // Arguments that are not AppMessageState throw ClassCastException from the cast.
        return compareEntries ((AppMessageState) o1, (AppMessageState) o2);
    }
}
