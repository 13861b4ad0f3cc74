/*
 * Holds an integer id and a hash string whose setter lets the stored text be replaced;
 * AchievementVersionDaoImpl maps the two fields to its id and hash columns.
 */
package app.achievement2;

/**
 * Speichert zu einem Erfolgsobjekt einen Hashtext.
 */
public class AchievementVersion {
    private int id;
    // Hashtext des Erfolgs
    private String hash;

    public AchievementVersion(int id, String hash) {
        this.id = id;
        this.hash = hash;
    }

    public String getHash() {
        return this.hash;
    }

    public int getId() {
        return id;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public String toString() {
        return "AchivementVersion" +
                " [Kn=" + id +
                ", Hash=" + hash +
                "]";
    }
}
