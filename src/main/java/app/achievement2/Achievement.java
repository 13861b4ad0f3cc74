/*
 * Holds one achievement's id, predecessor id, line number, mode, target value, type and text, all
 * fixed at construction except the predecessor. Natural ordering looks only at the line number,
 * while equals and hashCode use the fields, and AchievementDaoImpl reads and writes instances one
 * column per field.
 */
package app.achievement2;

public class Achievement implements Comparable<Achievement> {
    private int id;
    private int predecessor;
    private int lineNumber;
    private AchievementMode mode;
    private int target;
    private AchievementType type;

    private String text;

    public Achievement(int id, int predeecessor, int lineNumber, AchievementMode mode, int target, AchievementType type, String text) {
        this.id = id;
        this.predecessor = predeecessor;
        this.lineNumber = lineNumber;
        this.mode = mode;
        this.target = target;
        this.type = type;
        this.text = text;
    }

    /*
     * Vergleicht nach Zeilennummer.
     */
    public int compareByLineNumber(Achievement other) {
        if (this == other)
            return 0;
        // Instances of different runtime classes throw ClassCastException instead of being
        // ordered, so a subclass and the base class never compare.
        if (getClass() != other.getClass()) {
            throw new ClassCastException();
        }
        return Integer.compare(this.lineNumber, other.lineNumber);
    }

    public int getId() {
        return id;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int compareTo(Achievement other) {
        // Two distinct achievements on the same line number compare as 0 here even though equals
        // returns false for them.
        return compareByLineNumber(other);
    }

    public AchievementMode getMode() {
        return mode;
    }

    public int getPredecessor() {
        return predecessor;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Achievement other = (Achievement) obj;
        // Every field takes part; text is compared through this.text.equals, so this instance's
        // text must be non-null.
        return (this.id == other.id && this.predecessor == other.predecessor &&
                this.lineNumber == other.lineNumber && this.mode == other.mode &&
                this.target == other.target && this.type == other.type &&
                this.text.equals(other.text));
    }

    public int getTarget() {
        return target;
    }

    public String getText() {
        return this.text;
    }

    public AchievementType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return lineNumber * text.hashCode();
    }

    /**
     * The only setter, so predecessor is the one field that can change after construction.
     */
    public void setPredecessor(int predecessor) {
        this.predecessor = predecessor;
    }

    @Override
    public String toString() {
        return "Errungenschaft[id=" + id + " Vorgänger=" + predecessor + " Zeilennummer="
                       + lineNumber + " Modus=" + mode + " Zielwert=" + target
                       + " Erfolgsklasse=" + type + " Referenz=" + text + "]";
    }
}
