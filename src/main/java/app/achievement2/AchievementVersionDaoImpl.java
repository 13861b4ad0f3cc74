/*
 * Implements AchievementVersionDao over a Room database against the AchievementVersion table, one
 * id and one nullable hash per row. The constructor prepares insert, delete and update adapters
 * that bind an AchievementVersion's two fields. getAll and getCount run queries whose cursors and
 * pooled statements are released in finally blocks. Each write method wraps its whole batch in one
 * transaction that commits only if every row succeeds.
 */
package app.achievement2;

import static androidx.room.util.CursorUtil.getColumnIndexOrThrow;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AchievementVersionDaoImpl implements AchievementVersionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AchievementVersion> __insertionAdapterOfAchievementVersion;

  private final EntityDeletionOrUpdateAdapter<AchievementVersion> __deletionAdapterOfAchievementVersion;

  private final EntityDeletionOrUpdateAdapter<AchievementVersion> __updateAdapterOfAchievementVersion;

  public AchievementVersionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAchievementVersion = new EntityInsertionAdapter<AchievementVersion>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT fails the statement on a constraint conflict; the exception leaves insert() and
        // its transaction rolls back.
        return "INSERT OR ABORT INTO `AchievementVersion` (`id`,`hash`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AchievementVersion entity) {
        statement.bindLong(1, entity.getId());
        // A null hash is stored as SQL NULL, and getAll reads it back as null.
        if (entity.getHash() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getHash());
        }
      }
    };
    this.__deletionAdapterOfAchievementVersion = new EntityDeletionOrUpdateAdapter<AchievementVersion>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AchievementVersion` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AchievementVersion entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfAchievementVersion = new EntityDeletionOrUpdateAdapter<AchievementVersion>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 and 3 both bind getId(), so the id column is rewritten with its own value
        // and only hash actually changes.
        return "UPDATE OR ABORT `AchievementVersion` SET `id` = ?,`hash` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AchievementVersion entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getHash() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getHash());
        }
        statement.bindLong(3, entity.getId());
      }
    };
  }

  // Empty because no converter classes are needed: both columns bind as a plain integer and a
  // String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<AchievementVersion> getAll() {
    final String _sql = "SELECT * FROM AchievementVersion";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfHash = getColumnIndexOrThrow(_cursor, "hash");
      // Presized to the row count; an empty table gives an empty list.
      final List<AchievementVersion> _result = new ArrayList<AchievementVersion>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AchievementVersion _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpHash;
        if (_cursor.isNull(_cursorIndexOfHash)) {
          _tmpHash = null;
        } else {
          _tmpHash = _cursor.getString(_cursorIndexOfHash);
        }
        _item = new AchievementVersion(_tmpId,_tmpHash);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(AchievementVersion... achievementVersions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAchievementVersion.insert(achievementVersions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(AchievementVersion... achievementVersions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Rows whose id is absent are updated zero times without error, since the returned count of
      // affected rows is not checked.
      __updateAdapterOfAchievementVersion.handleMultiple(achievementVersions);
      // Reached only when every update succeeded; otherwise endTransaction rolls back the batch.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM AchievementVersion";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) without grouping yields exactly one row, so the 0 fallback only guards against an
      // empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
