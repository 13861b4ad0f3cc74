package app.achievement2;

import static n0.a_2.d;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import l0.h_2;
import l0.i_2;
import l0.u_2;
import l0.x_2;
import n0.b_2;
import p0.k_2;

/**
 * Maps Achievement to table Achievement. lineNumber is stored in column linenr, and mode and type
 * are stored as enum ordinals via Converters.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AchievementDaoImpl implements AchievementDao {
  private final u_2 __db;

  private final i_2<Achievement> __insertionAdapterOfAchievement;

  private final h_2<Achievement> __deletionAdapterOfAchievement;

  private final h_2<Achievement> __updateAdapterOfAchievement;

  public AchievementDaoImpl(u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfAchievement = new i_2<Achievement>(__db) {
      @Override
      public String e() {
        // The column order here fixes bind positions 1 to 7. With OR ABORT, a constraint conflict
        // fails the statement.
        return "INSERT OR ABORT INTO `Achievement` (`id`,`predecessor`,`linenr`,`mode`,`target`,`type`,`text`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void i(k_2 statement, Achievement entity) {
        statement.Q(1, entity.getId());
        statement.Q(2, entity.getPredecessor());
        statement.Q(3, entity.getLineNumber());
        // A null mode or type throws NullPointerException inside Converters.
        final int _tmp = Converters.modeToCode(entity.getMode());
        statement.Q(4, _tmp);
        statement.Q(5, entity.getTarget());
        final int _tmp_1 = Converters.typeToCode(entity.getType());
        statement.Q(6, _tmp_1);
        // text is the only field checked for null before binding.
        if (entity.getText() == null) {
          statement.z(7);
        } else {
          statement.n(7, entity.getText());
        }
      }
    };
    this.__deletionAdapterOfAchievement = new h_2<Achievement>(__db) {
      @Override
      public String e() {
        return "DELETE FROM `Achievement` WHERE `id` = ?";
      }

      @Override
      public void i(k_2 statement, Achievement entity) {
        statement.Q(1, entity.getId());
      }
    };
    this.__updateAdapterOfAchievement = new h_2<Achievement>(__db) {
      @Override
      public String e() {
        // id is bound both as the SET value and as the WHERE key from the same getter. An update
        // therefore never moves a row to another id, and rows are matched by id alone.
        return "UPDATE OR ABORT `Achievement` SET `id` = ?,`predecessor` = ?,`linenr` = ?,`mode` = ?,`target` = ?,`type` = ?,`text` = ? WHERE `id` = ?";
      }

      @Override
      public void i(k_2 statement, Achievement entity) {
        statement.Q(1, entity.getId());
        statement.Q(2, entity.getPredecessor());
        statement.Q(3, entity.getLineNumber());
        final int _tmp = Converters.modeToCode(entity.getMode());
        statement.Q(4, _tmp);
        statement.Q(5, entity.getTarget());
        final int _tmp_1 = Converters.typeToCode(entity.getType());
        statement.Q(6, _tmp_1);
        if (entity.getText() == null) {
          statement.z(7);
        } else {
          statement.n(7, entity.getText());
        }
        // Position 8 is the WHERE key.
        statement.Q(8, entity.getId());
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<Achievement> getAll() {
    // SQLite table names ignore case, so achievement matches Achievement.
    final String _sql = "SELECT * FROM achievement";
    final x_2 _statement = x_2.l(_sql, 0);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      // Columns are located by name, so their order in the table does not matter.
      final int _cursorIndexOfId = d(_cursor, "id");
      final int _cursorIndexOfPredecessor = d(_cursor, "predecessor");
      final int _cursorIndexOfLineNumber = d(_cursor, "linenr");
      final int _cursorIndexOfMode = d(_cursor, "mode");
      final int _cursorIndexOfTarget = d(_cursor, "target");
      final int _cursorIndexOfType = d(_cursor, "type");
      final int _cursorIndexOfText = d(_cursor, "text");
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
        // A stored code outside the enum's range throws ArrayIndexOutOfBoundsException here.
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
        _item = new Achievement(_tmpId,_tmpPredecessor,_tmpLineNumber,_tmpMode,_tmpTarget,_tmpType,_tmpText);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.u();
    }
  }

  @Override
  public Achievement getById(int id) {
    final String _sql = "SELECT * FROM achievement WHERE id=?";
    final x_2 _statement = x_2.l(_sql, 1);
    int _argIndex = 1;
    _statement.Q(_argIndex, id);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = d(_cursor, "id");
      final int _cursorIndexOfPredecessor = d(_cursor, "predecessor");
      final int _cursorIndexOfLineNumber = d(_cursor, "linenr");
      final int _cursorIndexOfMode = d(_cursor, "mode");
      final int _cursorIndexOfTarget = d(_cursor, "target");
      final int _cursorIndexOfType = d(_cursor, "type");
      final int _cursorIndexOfText = d(_cursor, "text");
      final Achievement _result;
      // Only the first row is read; no row yields null.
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
      _statement.u();
    }
  }

  @Override
  public void update(Achievement... achievements) {
    __db.d();
    __db.e();
    try {
      // All given achievements go through one adapter call. If any of them throws, the step before
      // finally is skipped, while the finally step still runs.
      __updateAdapterOfAchievement.k(achievements);
      __db.B();
    } finally {
      __db.i();
    }
  }

  @Override
  public void insert(Achievement... achievements) {
    __db.d();
    __db.e();
    try {
      // Same sequence as update.
      __insertionAdapterOfAchievement.k(achievements);
      __db.B();
    } finally {
      __db.i();
    }
  }
}
