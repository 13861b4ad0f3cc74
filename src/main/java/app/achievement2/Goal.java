/*
 * Holds one goal record tied to an achievement id, with a numeric value, a timestamp and two extra
 * slots (a long and a text), all exposed through getters and setters; toString lists every field
 * with German labels.
 */
package app.achievement2;

public class Goal {
    private int id;
    private int achievementId;
    private long timestamp;
    private int value;
    private long extraLong;
    private String extraText;

    /**
     * Only achievementId is set here, and it has no setter, so it cannot change afterwards; id,
     * timestamp, value and extraLong stay 0 and extraText stays null until their setters run, and
     * toString then prints "null" for the text.
     */
    public Goal(int achievementId) {
        this.achievementId = achievementId;
    }

    public int getAchievementId() {
        return achievementId;
    }

    public long getExtraLong() {
        return extraLong;
    }

    public String getExtraText() {
        return extraText;
    }

    public int getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getValue() {
        return value;
    }

    public void setExtraLong(long extraLong) {
        this.extraLong = extraLong;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Ziel[id=" + id + " ErrungenschaftId=" + achievementId + " Wert=" + value + " Zeitstempel="
                + timestamp + " extraLong=" + extraLong + " extraText=" + extraText + "]";
    }
}
