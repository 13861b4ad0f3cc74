package app.achievement2;

/**
 * Verkehrsmittel, für das eine Errungenschaft gilt. Converters speichert die Ordinalzahl, die
 * Reihenfolge darf sich daher nicht ändern.
 */
public enum AchievementMode {
    BOTH,
    CAR,
    BIKE;

    /**
     * Ordnet den Schlüssel aus der Spalte mode zu (BOTH, CAR, BIKE). Ein unbekannter Schlüssel
     * wirft IllegalArgumentException.
     */
    public static AchievementMode fromKey(String key) {
        return valueOf(key);
    }
}
