package app.achievement2;

import java.util.List;

/**
 * The count and sum pairs split stops on whether lsaName is null. Together each pair covers every
 * stop of the drive.
 */
public interface StopDao {
    // Alle Halts einer Fahrt im angegebenen Zeitraum
    List<Stop> getStopsBetween(int driveId, long start, long ende);

    // Anzahl der Halts ohne Ampeln
    int countWithoutLsa(int driveId);

    // Anzahl der Halts an Ampeln
    int countWithLsa(int driveId);

    // Alle Halts, die nach dem angegebenen Zeitpunkt enden
    List<Stop> getStopsEndingAfter(int driveId, long t);

    // Gesamtdauer der Halts ohne Ampeln
    float sumDurationWithoutLsa(int driveId);

    // Gesamtdauer der Halts an Ampeln
    float sumDurationWithLsa(int driveId);

    void delete(Stop... stops);

    void insert(Stop... stops);
}
