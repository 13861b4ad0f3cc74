package app.achievement2;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import l0.a0_2;
import l0.h_2;
import l0.i_2;
import l0.u_2;
import l0.x_2;
import n0.a_2;
import n0.b_2;
import p0.k_2;

/**
 * DAO for the Lsa table. Column tlUid holds the value of lsaName and sgUid the value of
 * signalGroup, and the read methods map them back the same way.
 */
public final class LsaDaoImpl implements LsaDao {
    private final u_2 database;

    private final i_2 insertionAdapter;

    private final h_2 deletionAdapter;

    private final h_2 updateAdapter;

    private final a0_2 deleteByDriveStatement;

    public LsaDaoImpl(u_2 database) {
        this.database = database;
        this.insertionAdapter = new i_2(database) {
            @Override
            public String e() {
                // nullif turns an id of 0, the int default for an object never given an id, into
                // NULL. OR ABORT makes a constraint conflict fail the statement.
                return "INSERT OR ABORT INTO `Lsa` (`id`,`driveId`,`timeStamp`,`tlUid`,`sgUid`,`stopid`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void i(k_2 statement, Object value) {
                bind(statement, (Lsa) value);
            }

            public void bind(k_2 statement, Lsa value) {
                statement.Q(1, value.getId());
                statement.Q(2, value.getDriveId());
                statement.Q(3, value.getTimeStamp());
                // A null name or group is stored as SQL NULL rather than as text. The read methods
                // turn NULL back into null.
                if (value.getLsaName() == null) {
                    statement.z(4);
                } else {
                    statement.n(4, value.getLsaName());
                }
                if (value.getSignalGroup() == null) {
                    statement.z(5);
                } else {
                    statement.n(5, value.getSignalGroup());
                }
                statement.Q(6, value.getStopId());
            }
        };
        this.deletionAdapter = new h_2(database) {
            @Override
            public String e() {
                return "DELETE FROM `Lsa` WHERE `id` = ?";
            }

            @Override
            public void i(k_2 statement, Object value) {
                bind(statement, (Lsa) value);
            }

            public void bind(k_2 statement, Lsa value) {
                statement.Q(1, value.getId());
            }
        };
        this.updateAdapter = new h_2(database) {
            @Override
            public String e() {
                // Placeholder 7 is the WHERE key and gets the same id as placeholder 1, so the row
                // is matched by its own id and keeps it.
                return "UPDATE OR ABORT `Lsa` SET `id` = ?,`driveId` = ?,`timeStamp` = ?,`tlUid` = ?,`sgUid` = ?,`stopid` = ? WHERE `id` = ?";
            }

            @Override
            public void i(k_2 statement, Object value) {
                bind(statement, (Lsa) value);
            }

            public void bind(k_2 statement, Lsa value) {
                statement.Q(1, value.getId());
                statement.Q(2, value.getDriveId());
                statement.Q(3, value.getTimeStamp());
                if (value.getLsaName() == null) {
                    statement.z(4);
                } else {
                    statement.n(4, value.getLsaName());
                }
                if (value.getSignalGroup() == null) {
                    statement.z(5);
                } else {
                    statement.n(5, value.getSignalGroup());
                }
                statement.Q(6, value.getStopId());
                statement.Q(7, value.getId());
            }
        };
        this.deleteByDriveStatement = new a0_2(database) {
            @Override
            public String e() {
                return "DELETE FROM lsa WHERE driveId=?";
            }
        };
    }

    public static List getEmptyList() {
        return Collections.emptyList();
    }

    @Override
    public void insertLsas(Lsa... lsas) {
        database.d();
        database.e();
        try {
            deletionAdapter.k(lsas);
            database.B();
        } finally {
            database.i();
        }
    }

    @Override
    public void updateLsas(Lsa... lsas) {
        database.d();
        database.e();
        try {
            insertionAdapter.k(lsas);
            database.B();
        } finally {
            database.i();
        }
    }

    @Override
    public void deleteLsas(Lsa... lsas) {
        database.d();
        database.e();
        try {
            updateAdapter.k(lsas);
            database.B();
        } finally {
            database.i();
        }
    }

    @Override
    public Lsa findLsa(int driveId, String tlUid, long t) {
        // Picks the newest row strictly before t for this light with stopid -1, and only the first
        // row is read. SQLite ignores case in column names, so timestamp matches timeStamp.
        final String _sql = "SELECT * FROM lsa WHERE driveId=? AND tlUid=? AND timeStamp<? AND stopid=-1 ORDER BY timestamp DESC";
        final x_2 _stmt = x_2.l(_sql, 3);
        _stmt.Q(1, driveId);
        // In SQL tlUid=NULL is never true, so a null tlUid always yields null.
        if (tlUid == null) {
            _stmt.z(2);
        } else {
            _stmt.n(2, tlUid);
        }
        _stmt.Q(3, t);
        database.d();
        final Cursor _cursor = b_2.b(database, _stmt, false, null);
        try {
            final int _cursorIndexOfId = a_2.d(_cursor, "id");
            final int _cursorIndexOfDriveId = a_2.d(_cursor, "driveId");
            final int _cursorIndexOfTimeStamp = a_2.d(_cursor, "timeStamp");
            final int _cursorIndexOfTlUid = a_2.d(_cursor, "tlUid");
            final int _cursorIndexOfSgUid = a_2.d(_cursor, "sgUid");
            final int _cursorIndexOfStopId = a_2.d(_cursor, "stopid");
            final Lsa _result;
            // No matching row gives null, not an exception.
            if (_cursor.moveToFirst()) {
                final int _tmpDriveId;
                _tmpDriveId = _cursor.getInt(_cursorIndexOfDriveId);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final String _tmpLsaName;
                if (_cursor.isNull(_cursorIndexOfTlUid)) {
                    _tmpLsaName = null;
                } else {
                    _tmpLsaName = _cursor.getString(_cursorIndexOfTlUid);
                }
                final String _tmpSignalGroup;
                if (_cursor.isNull(_cursorIndexOfSgUid)) {
                    _tmpSignalGroup = null;
                } else {
                    _tmpSignalGroup = _cursor.getString(_cursorIndexOfSgUid);
                }
                final int _tmpStopId;
                _tmpStopId = _cursor.getInt(_cursorIndexOfStopId);
                // The constructor takes driveId, timeStamp, tlUid, sgUid and stopid in that order.
                // id is not a constructor argument, so it is set afterwards.
                _result = new Lsa(_tmpDriveId, _tmpTimeStamp, _tmpLsaName, _tmpSignalGroup, _tmpStopId);
                _result.setId(_cursor.getInt(_cursorIndexOfId));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the statement is released, even when reading a row
            // throws.
            _cursor.close();
            _stmt.u();
        }
    }

    @Override
    public List<Lsa> getLsasForDrive(int driveId) {
        // Rows come oldest first. An unknown driveId gives an empty list.
        final String _sql = "SELECT * FROM lsa WHERE driveId=? ORDER BY timeStamp ASC";
        final x_2 _stmt = x_2.l(_sql, 1);
        _stmt.Q(1, driveId);
        database.d();
        final Cursor _cursor = b_2.b(database, _stmt, false, null);
        try {
            final int _cursorIndexOfId = a_2.d(_cursor, "id");
            final int _cursorIndexOfDriveId = a_2.d(_cursor, "driveId");
            final int _cursorIndexOfTimeStamp = a_2.d(_cursor, "timeStamp");
            final int _cursorIndexOfTlUid = a_2.d(_cursor, "tlUid");
            final int _cursorIndexOfSgUid = a_2.d(_cursor, "sgUid");
            final int _cursorIndexOfStopId = a_2.d(_cursor, "stopid");
            final List<Lsa> _result = new ArrayList<Lsa>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Lsa _item;
                final int _tmpDriveId;
                _tmpDriveId = _cursor.getInt(_cursorIndexOfDriveId);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final String _tmpLsaName;
                if (_cursor.isNull(_cursorIndexOfTlUid)) {
                    _tmpLsaName = null;
                } else {
                    _tmpLsaName = _cursor.getString(_cursorIndexOfTlUid);
                }
                final String _tmpSignalGroup;
                if (_cursor.isNull(_cursorIndexOfSgUid)) {
                    _tmpSignalGroup = null;
                } else {
                    _tmpSignalGroup = _cursor.getString(_cursorIndexOfSgUid);
                }
                final int _tmpStopId;
                _tmpStopId = _cursor.getInt(_cursorIndexOfStopId);
                _item = new Lsa(_tmpDriveId, _tmpTimeStamp, _tmpLsaName, _tmpSignalGroup, _tmpStopId);
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _stmt.u();
        }
    }

    @Override
    public int getLsaCount(int driveId) {
        // Counts only rows whose stopid is exactly 0. This is a narrower set than getStopCount's
        // stopid>=0, and rows with -1 are in neither. stopId and stopid name the same column to
        // SQLite.
        final String _sql = "SELECT COUNT(*) FROM lsa WHERE driveId=? AND stopId=0";
        final x_2 _stmt = x_2.l(_sql, 1);
        _stmt.Q(1, driveId);
        database.d();
        final Cursor _cursor = b_2.b(database, _stmt, false, null);
        try {
            final int _result;
            // COUNT(*) always returns one row, so the 0 fallback is only defensive.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _stmt.u();
        }
    }

    @Override
    public List<Lsa> getLsasForStop(int driveId) {
        // The argument is the drive id. Rows with stopid -1 are left out.
        final String _sql = "SELECT * FROM lsa WHERE driveId=? AND stopid >= 0 ORDER BY timeStamp ASC";
        final x_2 _stmt = x_2.l(_sql, 1);
        _stmt.Q(1, driveId);
        database.d();
        final Cursor _cursor = b_2.b(database, _stmt, false, null);
        try {
            final int _cursorIndexOfId = a_2.d(_cursor, "id");
            final int _cursorIndexOfDriveId = a_2.d(_cursor, "driveId");
            final int _cursorIndexOfTimeStamp = a_2.d(_cursor, "timeStamp");
            final int _cursorIndexOfTlUid = a_2.d(_cursor, "tlUid");
            final int _cursorIndexOfSgUid = a_2.d(_cursor, "sgUid");
            final int _cursorIndexOfStopId = a_2.d(_cursor, "stopid");
            final List<Lsa> _result = new ArrayList<Lsa>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Lsa _item;
                final int _tmpDriveId;
                _tmpDriveId = _cursor.getInt(_cursorIndexOfDriveId);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final String _tmpLsaName;
                if (_cursor.isNull(_cursorIndexOfTlUid)) {
                    _tmpLsaName = null;
                } else {
                    _tmpLsaName = _cursor.getString(_cursorIndexOfTlUid);
                }
                final String _tmpSignalGroup;
                if (_cursor.isNull(_cursorIndexOfSgUid)) {
                    _tmpSignalGroup = null;
                } else {
                    _tmpSignalGroup = _cursor.getString(_cursorIndexOfSgUid);
                }
                final int _tmpStopId;
                _tmpStopId = _cursor.getInt(_cursorIndexOfStopId);
                _item = new Lsa(_tmpDriveId, _tmpTimeStamp, _tmpLsaName, _tmpSignalGroup, _tmpStopId);
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _stmt.u();
        }
    }

    @Override
    public int getStopCount(int driveId) {
        // Counts every row with stopid 0 or above, so for the same drive the result is never below
        // getLsaCount.
        final String _sql = "SELECT COUNT(*) FROM lsa WHERE driveId=? AND stopId>=0";
        final x_2 _stmt = x_2.l(_sql, 1);
        _stmt.Q(1, driveId);
        database.d();
        final Cursor _cursor = b_2.b(database, _stmt, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _stmt.u();
        }
    }
}
