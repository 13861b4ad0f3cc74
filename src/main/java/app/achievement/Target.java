package app.achievement;

import app.achievement2.AchievementMode;

/**
 * Ein Ziel im Graphen der Errungenschaften.
 */
public interface Target {
    int getSortKey();

    boolean appliesTo(AchievementMode mode);

    int getId();
}
