/*
 * Room data access for Goal progress rows. findById reads a row through a pooled query, while
 * insert and update each pass their batch to a prepared adapter inside a transaction. Both
 * adapters bind values from the same Goal getters, but only the insert binds the primary key.
 */
package dao;

import static androidx.room.util.CursorUtil.getColumnIndexOrThrow;

import android.database.Cursor;

import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.achievement2.Goal;
import app.achievement2.TargetDao;

/**
 * Maps Goal to table Target: achievementId is stored in achId and timestamp in timeStamp. Rows are
 * found and updated by achId, since a Goal created in this session keeps id 0.
 */
public final class TargetDaoImpl implements TargetDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Goal> __insertionAdapterOfGoal;

  private final EntityDeletionOrUpdateAdapter<Goal> __updateAdapterOfGoal;

  public TargetDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGoal = new EntityInsertionAdapter<Goal>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a fresh Goal is inserted without its key value of
        // 0. OR ABORT makes a constraint conflict throw, and the surrounding transaction in insert
        // then discards the whole batch.
        return "INSERT OR ABORT INTO `Target` (`id`,`achId`,`value`,`extraLong`,`extraText`,`timeStamp`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Goal entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getAchievementId());
        statement.bindLong(3, entity.getValue());
        statement.bindLong(4, entity.getExtraLong());
        if (entity.getExtraText() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getExtraText());
        }
        statement.bindLong(6, entity.getTimestamp());
      }
    };
    this.__updateAdapterOfGoal = new EntityDeletionOrUpdateAdapter<Goal>(__db) {
      @Override
      public String createQuery() {
        // The WHERE clause uses achId, not id. A Goal without a matching row updates nothing and
        // is not inserted, and every row sharing that achId receives the same values.
        return "UPDATE OR ABORT `Target` SET `value` = ?,`extraLong` = ?,`extraText` = ?,`timeStamp` = ? WHERE `achId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Goal entity) {
        statement.bindLong(1, entity.getValue());
        statement.bindLong(2, entity.getExtraLong());
        if (entity.getExtraText() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getExtraText());
        }
        statement.bindLong(4, entity.getTimestamp());
        statement.bindLong(5, entity.getAchievementId());
      }
    };
  }

  /**
   * No type converters are needed, since every bound column is a long, an int or a nullable
   * String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Goal findById(int achId) {
    final String _sql = "SELECT * FROM Target WHERE achId=?";
    // The statement comes from a shared pool and must be released once the query is done, which
    // the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, achId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfValue = getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfExtraLong = getColumnIndexOrThrow(_cursor, "extraLong");
      final int _cursorIndexOfExtraText = getColumnIndexOrThrow(_cursor, "extraText");
      final int _cursorIndexOfTimestamp = getColumnIndexOrThrow(_cursor, "timeStamp");
      final Goal _result;
      // Only the first matching row is read. achId is passed in from the argument rather than read
      // from the cursor, which is why no column index is looked up for it.
      if (_cursor.moveToFirst()) {
        _result = new Goal(achId);
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        _result.setValue(_cursor.getInt(_cursorIndexOfValue));
        _result.setExtraLong(_cursor.getLong(_cursorIndexOfExtraLong));
        _result.setExtraText(_cursor.isNull(_cursorIndexOfExtraText) ? null : _cursor.getString(_cursorIndexOfExtraText));
        _result.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Closing the cursor and releasing the statement in finally frees both even if a column
      // lookup throws.
      _statement.release();
    }
  }

  @Override
  public void insert(Goal... goals) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls back, so
    // either all of the given goals are stored or none are.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGoal.insert(goals);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Goal... goals) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple returns how many rows were changed, and that count is dropped here. Callers
      // cannot tell whether any row matched.
      __updateAdapterOfGoal.handleMultiple(goals);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
