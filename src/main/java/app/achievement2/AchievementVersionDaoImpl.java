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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AchievementVersionDaoImpl implements AchievementVersionDao {
  private final u_2 __db;

  private final i_2<AchievementVersion> __insertionAdapterOfAchievementVersion;

  private final h_2<AchievementVersion> __deletionAdapterOfAchievementVersion;

  private final h_2<AchievementVersion> __updateAdapterOfAchievementVersion;

  public AchievementVersionDaoImpl(u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfAchievementVersion = new i_2<AchievementVersion>(__db) {
      @Override
      public String e() {
        // With OR ABORT, a constraint conflict fails the insert instead of replacing the row.
        return "INSERT OR ABORT INTO `AchievementVersion` (`id`,`hash`) VALUES (?,?)";
      }

      @Override
      public void i(k_2 statement, AchievementVersion entity) {
        statement.Q(1, entity.getId());
        if (entity.getHash() == null) {
          statement.z(2);
        } else {
          statement.n(2, entity.getHash());
        }
      }
    };
    this.__deletionAdapterOfAchievementVersion = new h_2<AchievementVersion>(__db) {
      @Override
      public String e() {
        return "DELETE FROM `AchievementVersion` WHERE `id` = ?";
      }

      @Override
      public void i(k_2 statement, AchievementVersion entity) {
        statement.Q(1, entity.getId());
      }
    };
    this.__updateAdapterOfAchievementVersion = new h_2<AchievementVersion>(__db) {
      @Override
      public String e() {
        // id is both the SET value and the WHERE key from one getter, so the row keeps its id and
        // only hash changes.
        return "UPDATE OR ABORT `AchievementVersion` SET `id` = ?,`hash` = ? WHERE `id` = ?";
      }

      @Override
      public void i(k_2 statement, AchievementVersion entity) {
        statement.Q(1, entity.getId());
        if (entity.getHash() == null) {
          statement.z(2);
        } else {
          statement.n(2, entity.getHash());
        }
        // Position 3 is the WHERE key.
        statement.Q(3, entity.getId());
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<AchievementVersion> getAll() {
    final String _sql = "SELECT * FROM AchievementVersion";
    final x_2 _statement = x_2.l(_sql, 0);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = d(_cursor, "id");
      final int _cursorIndexOfHash = d(_cursor, "hash");
      final List<AchievementVersion> _result = new ArrayList<AchievementVersion>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AchievementVersion _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpHash;
        // A NULL hash column comes back as null.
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
      // The cursor is closed in finally even when reading fails.
      _cursor.close();
      _statement.u();
    }
  }

  @Override
  public void insert(AchievementVersion... achievementVersions) {
    __db.d();
    __db.e();
    try {
      // All entries go through one adapter call; an exception skips the step before finally.
      __insertionAdapterOfAchievementVersion.k(achievementVersions);
      __db.B();
    } finally {
      __db.i();
    }
  }

  @Override
  public void update(AchievementVersion... achievementVersions) {
    __db.d();
    __db.e();
    try {
      // Same sequence as insert.
      __updateAdapterOfAchievementVersion.k(achievementVersions);
      __db.B();
    } finally {
      __db.i();
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM AchievementVersion";
    final x_2 _statement = x_2.l(_sql, 0);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the 0 branch runs only if no row comes back at all.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.u();
    }
  }
}
