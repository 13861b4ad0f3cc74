package app.achievement2;

public interface TargetDao {
    /**
     * Sucht den Fortschritt zur Errungenschaft achId, nicht zum Primärschlüssel; null, wenn keiner
     * vorhanden ist.
     */
    Goal findById(int achId);

    void insert(Goal... goals);

    /**
     * Trifft die Zeile mit derselben achId, so dass auch ein Goal ohne gelesene id gespeichert wird.
     */
    void update(Goal... goals);
}
