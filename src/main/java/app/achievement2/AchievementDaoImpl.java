/*
 * Implements AchievementDao over a Room database with SQL against the Achievement table. Three
 * statement adapters built in the constructor bind an Achievement's fields to numbered parameters,
 * mapping mode and type to integers through Converters, and the two queries turn each cursor row
 * back into a new Achievement through the same converters. Each write method runs all of its
 * arguments in one transaction, and each read closes its cursor and releases its pooled statement
 * in a finally block.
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
public final class AchievementDaoImpl implements AchievementDao {
  // Shared handle used by every query and transaction here; the adapters are bound to the same
  // database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Achievement> __insertionAdapterOfAchievement;

  private final EntityDeletionOrUpdateAdapter<Achievement> __deletionAdapterOfAchievement;

  private final EntityDeletionOrUpdateAdapter<Achievement> __updateAdapterOfAchievement;

  public AchievementDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Parameter order follows the column list: id, predecessor, linenr (the lineNumber field),
    // mode, target, type, text; a null text is bound as SQL NULL.
    this.__insertionAdapterOfAchievement = new EntityInsertionAdapter<Achievement>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail the statement with an exception, which
        // insert() turns into a rollback of its whole batch.
        return "INSERT OR ABORT INTO `Achievement` (`id`,`predecessor`,`linenr`,`mode`,`target`,`type`,`text`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Achievement entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getPredecessor());
        statement.bindLong(3, entity.getLineNumber());
        final int _tmp = Converters.modeToCode(entity.getMode());
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getTarget());
        final int _tmp_1 = Converters.typeToCode(entity.getType());
        statement.bindLong(6, _tmp_1);
        if (entity.getText() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getText());
        }
      }
    };
    // Deletes by id alone, so only parameter 1 is bound.
    this.__deletionAdapterOfAchievement = new EntityDeletionOrUpdateAdapter<Achievement>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Achievement` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Achievement entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfAchievement = new EntityDeletionOrUpdateAdapter<Achievement>(__db) {
      @Override
      public String createQuery() {
        // id appears twice: parameter 1 rewrites the id column and parameter 8 selects the row,
        // both from the same getId(), so this statement never changes a row's id.
        return "UPDATE OR ABORT `Achievement` SET `id` = ?,`predecessor` = ?,`linenr` = ?,`mode` = ?,`target` = ?,`type` = ?,`text` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Achievement entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getPredecessor());
        statement.bindLong(3, entity.getLineNumber());
        final int _tmp = Converters.modeToCode(entity.getMode());
        statement.bindLong(4, _tmp);
        statement.bindLong(5, entity.getTarget());
        final int _tmp_1 = Converters.typeToCode(entity.getType());
        statement.bindLong(6, _tmp_1);
        if (entity.getText() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getText());
        }
        statement.bindLong(8, entity.getId());
      }
    };
  }

  // Returns an empty list because mode and type are converted by explicit Converters calls in the
  // bind and read code.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<Achievement> getAll() {
    final String _sql = "SELECT * FROM achievement";
    // Acquires a pooled statement with zero bind arguments; release() in the finally block hands
    // it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Throws if the current thread is inside a suspending transaction, since this query blocks.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once before the loop; a missing column throws
      // IllegalArgumentException instead of reading a wrong index.
      final int _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPredecessor = getColumnIndexOrThrow(_cursor, "predecessor");
      final int _cursorIndexOfLineNumber = getColumnIndexOrThrow(_cursor, "linenr");
      final int _cursorIndexOfMode = getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfTarget = getColumnIndexOrThrow(_cursor, "target");
      final int _cursorIndexOfType = getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfText = getColumnIndexOrThrow(_cursor, "text");
      // Sized to the row count, so an empty table yields an empty list, never null.
      final List<Achievement> _result = new ArrayList<Achievement>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Achievement _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpPredecessor;
        _tmpPredecessor = _cursor.getInt(_cursorIndexOfPredecessor);
        final int _tmpLineNumber;
        _tmpLineNumber = _cursor.getInt(_cursorIndexOfLineNumber);
        final AchievementMode _tmpMode;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMode);
        // Stored integers map back by ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException from Converters.
        _tmpMode = Converters.toAchievementMode(_tmp);
        final int _tmpTarget;
        _tmpTarget = _cursor.getInt(_cursorIndexOfTarget);
        final AchievementType _tmpType;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfType);
        _tmpType = Converters.toAchievementType(_tmp_1);
        final String _tmpText;
        // A NULL text column stays null, matching how bind() writes a null text.
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          _tmpText = _cursor.getString(_cursorIndexOfText);
        }
        _item = new Achievement(_tmpId,_tmpPredecessor,_tmpLineNumber,_tmpMode,_tmpTarget,_tmpType,_tmpText);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Achievement getById(int id) {
    final String _sql = "SELECT * FROM achievement WHERE id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // SQLite parameters are 1-based, so the id binds to index 1.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPredecessor = getColumnIndexOrThrow(_cursor, "predecessor");
      final int _cursorIndexOfLineNumber = getColumnIndexOrThrow(_cursor, "linenr");
      final int _cursorIndexOfMode = getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfTarget = getColumnIndexOrThrow(_cursor, "target");
      final int _cursorIndexOfType = getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfText = getColumnIndexOrThrow(_cursor, "text");
      final Achievement _result;
      // Only the first row is read; with no match the method returns null rather than throwing.
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpPredecessor;
        _tmpPredecessor = _cursor.getInt(_cursorIndexOfPredecessor);
        final int _tmpLineNumber;
        _tmpLineNumber = _cursor.getInt(_cursorIndexOfLineNumber);
        final AchievementMode _tmpMode;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMode);
        _tmpMode = Converters.toAchievementMode(_tmp);
        final int _tmpTarget;
        _tmpTarget = _cursor.getInt(_cursorIndexOfTarget);
        final AchievementType _tmpType;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfType);
        _tmpType = Converters.toAchievementType(_tmp_1);
        final String _tmpText;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          _tmpText = _cursor.getString(_cursorIndexOfText);
        }
        _result = new Achievement(_tmpId,_tmpPredecessor,_tmpLineNumber,_tmpMode,_tmpTarget,_tmpType,_tmpText);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(Achievement... achievements) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the UPDATE once per achievement; the affected-row total it returns is
      // ignored, so an achievement whose id has no row changes nothing and raises no error.
      __updateAdapterOfAchievement.handleMultiple(achievements);
      // Marking success before endTransaction commits; if any update throws, this line is skipped
      // and endTransaction rolls back every change from this call.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(Achievement... achievements) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All achievements go in within one transaction, so a failure on any one of them, such as an
      // OR ABORT conflict, rolls back those already inserted in this call.
      __insertionAdapterOfAchievement.insert(achievements);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
