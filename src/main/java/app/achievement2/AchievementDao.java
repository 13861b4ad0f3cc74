/*
 * Declares achievement persistence: list all, fetch by id, and batch update or insert.
 */
package app.achievement2;

import java.util.List;

public interface AchievementDao {
    List<Achievement> getAll();

    Achievement getById(int id);

    void update(Achievement... achievements);

    void insert(Achievement... achievements);
}
