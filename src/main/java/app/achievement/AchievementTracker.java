package app.achievement;

import java.util.List;

import app.achievement2.AchievementType;

/**
 * Contract for achievement tracking. While tracking is stopped, every list getter returns an empty
 * list, and AchievementManager drops any event reported in that state. Events only reach targets
 * that are currently reachable, meaning targets in the current bike or car mode whose predecessor
 * is already completed.
 */
public interface AchievementTracker {

    /**
     * Liefert die erreichten Erfolge zurück, wenn die Aufzeichnung läuft. Wenn die Aufzeichnung
     * pausiert ist, wird eine leere Liste zurückgeliefert.
     * @return Liste der erreichten Erfolge
     */
    List getAchievements();

    /**
     * Setzt, ob Erfolge für den Fahrrad- oder Automodus berechnet werden sollen.
     * @param bicycle true für Fahrradmodus, false für Automodus
     */
    void setBikeMode(boolean bicycle);

    /**
     * Liefert alle Ziele für den aktuellen Modus zurück, wenn die Aufzeichnung läuft. Wenn die Aufzeichnung
     * pausiert ist, wird eine leere Liste zurückgeliefert.
     * @return alle Ziele
     */
    List getAllTargets();

    /**
     * Meldet ein Ereignis mit Gleitkommawert an die erreichbaren Ziele der Kategorie.
     * Derzeit wird nur die Kategorie BURN_CALORIES ausgewertet: die Werte werden aufsummiert und
     * der gerundete Zuwachs wird über addEvent() gemeldet.
     *
     * @param category               Kategorie des Ereignisses
     * @param value               Wert des Ereignisses
     */
    void addFloatEvent(AchievementType category, float value);
    /**
     * Meldet ein Ereignis an die erreichbaren Ziele der Kategorie.
     * @param category Kategorie des Ereignisses
     * @param value Wert des Ereignisses
     */
    void addEvent(AchievementType category, int value);

    /**
     * Liefert die zur Bearbeitung noch ausstehenden Erfolge. Das sind solche, die jetzt grundsätzlich erreichbar sind.
     * @return ausstehende Erfolge
     */
    List getActiveTargets();

    /**
     * Startet die Verfolgung der möglichen Erfolge.
     */
    void start();

    /**
     * Beendet die Verfolgung der möglichen Erfolge.
     */
    void stop();
}
