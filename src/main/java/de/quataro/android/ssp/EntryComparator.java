/*
 * Sorts AppMessageState entries in descending order, by bike priority or plain priority as chosen
 * at construction, with event id breaking ties. compare casts both arguments and hands them to
 * compareEntries.
 */
package de.quataro.android.ssp;

import java.util.Comparator;

import org.apache.commons.lang3.builder.CompareToBuilder;

import app.model.AppMessageState;

/**
 * Vergleichsoperator für die Listeneinträge nach Priorität
 */
public class EntryComparator implements Comparator {
    /**
     * When true, entries are ranked by getPrioBike instead of getPrio.
     */
    private boolean primarySort = false; // Primärsortierung

    public EntryComparator(boolean primarySort) {
        this.primarySort = primarySort;
    }

    public int compareEntries(AppMessageState a, AppMessageState b) {
        // The same reference, including two nulls, counts as equal.
        if (a == b)
            return 0;

        // Entries of different runtime classes are not compared, and a ClassCastException is
        // thrown instead.
        if (a.getClass() != b.getClass())
            throw new ClassCastException();

        // Nach Priorität (bei primärer Sortierung nach Fahrradpriorität), dann nach Ereigniskennung

        int result = primarySort ?
                new CompareToBuilder().append(a.getPrioBike(), b.getPrioBike())
                .append(a.getEventId(), b.getEventId()).toComparison() :
                new CompareToBuilder().append(a.getPrio(), b.getPrio())
                .append(a.getEventId(), b.getEventId()).toComparison();

        // Absteigend sortieren
        return -1 * result;
    }

    @Override
    public int compare (Object o1, Object o2) {
        return compareEntries ((AppMessageState) o1, (AppMessageState) o2);
    }
}
