/*
 * Declares storage for id-and-hash records: list all, batch insert, batch update and row count.
 */
package app.achievement2;

import java.util.List;

public interface AchievementVersionDao {
    List<AchievementVersion> getAll();

    void insert(AchievementVersion... achievementVersions);

    void update(AchievementVersion... achievementVersions);

    int getCount();
}
