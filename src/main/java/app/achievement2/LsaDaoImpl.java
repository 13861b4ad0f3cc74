/*
 * Stores and reads Lsa rows in the Room database, mapping each object's fields onto the `Lsa`
 * table columns and back. Three statement adapters, built once in the constructor, turn objects
 * into bound INSERT, UPDATE and DELETE statements. Each write method runs its adapter over the
 * whole array inside one transaction, so a batch is applied whole or not at all. Each read method
 * acquires a pooled query, binds the drive id and any other filters, walks the cursor into new Lsa
 * objects or a single count, and closes the cursor and releases the query in a finally block. The
 * stopid column splits rows into -1, 0, and 0-or-above groups that the queries filter on.
 */
package app.achievement2;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class LsaDaoImpl implements LsaDao {
    /**
     * Room database shared by all adapters and queries; every method goes through it for
     * transactions and cursors.
     */
    private final RoomDatabase database;

    /**
     * Builds and binds the INSERT for each Lsa passed to insertLsas; it is created once and reused
     * across calls.
     */
    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * Deletes every Lsa row of one drive with a single statement that SharedSQLiteStatement
     * compiles once and reuses.
     */
    private final SharedSQLiteStatement deleteByDriveStatement;

    public LsaDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores NULL instead of an id of 0, so an Lsa that never received an
                // id does not insert a literal 0 key. OR ABORT makes a constraint conflict fail
                // the statement, which the surrounding transaction then rolls back.
                return "INSERT OR ABORT INTO `Lsa` (`id`,`driveId`,`timeStamp`,`tlUid`,`sgUid`,`stopid`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            // Room calls this untyped overload; the cast hands each element to the typed bind
            // below and throws ClassCastException for any value that is not an Lsa.
            @Override
            public void bind(SupportSQLiteStatement statement, Object value) {
                bind(statement, (Lsa) value);
            }

            public void bind(SupportSQLiteStatement statement, Lsa value) {
                // Placeholders are 1-based and follow the column list above: id, driveId,
                // timeStamp, then the LSA name into tlUid, the signal group into sgUid and stopId
                // into stopid.
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getDriveId());
                statement.bindLong(3, value.getTimeStamp());
                // A missing name or signal group is bound through bindNull as SQL NULL rather than
                // passed to bindString.
                if (value.getLsaName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getLsaName());
                }
                if (value.getSignalGroup() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getSignalGroup());
                }
                statement.bindLong(6, value.getStopId());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public String createQuery() {
                // Matches on the primary key only, so only the id of each passed Lsa matters.
                return "DELETE FROM `Lsa` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object value) {
                bind(statement, (Lsa) value);
            }

            public void bind(SupportSQLiteStatement statement, Lsa value) {
                statement.bindLong(1, value.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public String createQuery() {
                // Writes every column, including the id itself, for the row whose id matches. A
                // row whose id is not found is left unchanged and raises no error.
                return "UPDATE OR ABORT `Lsa` SET `id` = ?,`driveId` = ?,`timeStamp` = ?,`tlUid` = ?,`sgUid` = ?,`stopid` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object value) {
                bind(statement, (Lsa) value);
            }

            public void bind(SupportSQLiteStatement statement, Lsa value) {
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getDriveId());
                statement.bindLong(3, value.getTimeStamp());
                if (value.getLsaName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getLsaName());
                }
                if (value.getSignalGroup() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getSignalGroup());
                }
                statement.bindLong(6, value.getStopId());
                // Placeholder 7 is the WHERE id; because it is the same value as placeholder 1,
                // the row keeps its key.
                statement.bindLong(7, value.getId());
            }
        };
        this.deleteByDriveStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Filters on driveId alone, so all Lsa rows of the drive are removed whatever
                // their stopid.
                return "DELETE FROM lsa WHERE driveId=?";
            }
        };
    }

    /**
     * Returns the shared immutable empty list from Collections, so callers cannot add to it.
     */
    public static List getEmptyList() {
        return Collections.emptyList();
    }

    @Override
    public void insertLsas(Lsa... lsas) {
        // Room's check that this blocking call is not made from inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        // One transaction covers the whole array: if any insert throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back every row inserted so far.
        database.beginTransaction();
        try {
            // Nothing here writes the new row ids back into the passed objects.
            insertionAdapter.insert(lsas);
            database.setTransactionSuccessful();
        } finally {
            // Runs even after an exception, and commits only when setTransactionSuccessful was
            // reached.
            database.endTransaction();
        }
    }

    @Override
    public void updateLsas(Lsa... lsas) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Binds and runs the UPDATE once per element; the returned count of changed rows is
            // discarded.
            updateAdapter.handleMultiple(lsas);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteLsas(Lsa... lsas) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Each element's id selects the row to delete; an id with no row deletes nothing.
            deletionAdapter.handleMultiple(lsas);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public Lsa findLsa(int driveId, String tlUid, long t) {
        // Only the first row is read and rows are sorted newest first, so the result is the latest
        // Lsa of this drive and tlUid strictly before t with stopid -1. For example, matching rows
        // at 100, 200 and 300 with t=250 give the row at 200, and t=100 gives null. SQLite column
        // names ignore case, so ORDER BY timestamp sorts on timeStamp.
        final String _sql = "SELECT * FROM lsa WHERE driveId=? AND tlUid=? AND timeStamp<? AND stopid=-1 ORDER BY timestamp DESC";
        // The 3 must equal the number of ? placeholders; the query object comes from a pool and
        // goes back to it through release() in the finally block.
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 3);
        _stmt.bindLong(1, driveId);
        // A null tlUid is bound as NULL, and tlUid=NULL is never true in SQL, so the method then
        // returns null.
        if (tlUid == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, tlUid);
        }
        _stmt.bindLong(3, t);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // Column indices are looked up by name once before reading; getColumnIndexOrThrow
            // fails if SELECT * returns no column of that name.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
            final int _cursorIndexOfTlUid = CursorUtil.getColumnIndexOrThrow(_cursor, "tlUid");
            final int _cursorIndexOfSgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "sgUid");
            final int _cursorIndexOfStopId = CursorUtil.getColumnIndexOrThrow(_cursor, "stopid");
            final Lsa _result;
            if (_cursor.moveToFirst()) {
                final int _tmpDriveId;
                _tmpDriveId = _cursor.getInt(_cursorIndexOfDriveId);
                final long _tmpTimeStamp;
                _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
                final String _tmpLsaName;
                // NULL text columns are mapped to null Strings explicitly.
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
                // The constructor takes no id, so the key is set afterwards from the id column.
                _result = new Lsa(_tmpDriveId, _tmpTimeStamp, _tmpLsaName, _tmpSignalGroup, _tmpStopId);
                _result.setId(_cursor.getInt(_cursorIndexOfId));
            } else {
                // No matching row gives null rather than an exception, so callers must check the
                // result.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even when reading throws.
            _cursor.close();
            _stmt.release();
        }
    }

    @Override
    public List<Lsa> getLsasForDrive(int driveId) {
        // Returns every Lsa of the drive whatever its stopid, oldest first; an unknown drive gives
        // an empty list.
        final String _sql = "SELECT * FROM lsa WHERE driveId=? ORDER BY timeStamp ASC";
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 1);
        _stmt.bindLong(1, driveId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
            final int _cursorIndexOfTlUid = CursorUtil.getColumnIndexOrThrow(_cursor, "tlUid");
            final int _cursorIndexOfSgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "sgUid");
            final int _cursorIndexOfStopId = CursorUtil.getColumnIndexOrThrow(_cursor, "stopid");
            // getCount sizes the list to the row count up front.
            final List<Lsa> _result = new ArrayList<Lsa>(_cursor.getCount());
            // The cursor starts before the first row, so the loop visits each row once, and not at
            // all when no row matches.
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
            _stmt.release();
        }
    }

    @Override
    public int getLsaCount(int driveId) {
        // Counts only rows with stopId exactly 0, while getStopCount counts every row with stopId
        // 0 or above. For example, stopid values -1, 0, 0, 3 give 2 here and 3 there.
        final String _sql = "SELECT COUNT(*) FROM lsa WHERE driveId=? AND stopId=0";
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 1);
        _stmt.bindLong(1, driveId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            final int _result;
            // COUNT(*) always yields one row, so the 0 fallback only covers a cursor without rows.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _stmt.release();
        }
    }

    @Override
    public List<Lsa> getLsasForStop(int driveId) {
        // Uses the same filter as getStopCount (stopid 0 or above, excluding -1 rows), so for the
        // same drive the list size equals that count; results come oldest first.
        final String _sql = "SELECT * FROM lsa WHERE driveId=? AND stopid >= 0 ORDER BY timeStamp ASC";
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 1);
        _stmt.bindLong(1, driveId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
            final int _cursorIndexOfTlUid = CursorUtil.getColumnIndexOrThrow(_cursor, "tlUid");
            final int _cursorIndexOfSgUid = CursorUtil.getColumnIndexOrThrow(_cursor, "sgUid");
            final int _cursorIndexOfStopId = CursorUtil.getColumnIndexOrThrow(_cursor, "stopid");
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
                // Rows are mapped exactly as in getLsasForDrive, with tlUid read as the LSA name
                // and sgUid as the signal group.
                _item = new Lsa(_tmpDriveId, _tmpTimeStamp, _tmpLsaName, _tmpSignalGroup, _tmpStopId);
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _stmt.release();
        }
    }

    @Override
    public int getStopCount(int driveId) {
        // A drive with no rows at stopid 0 or above counts 0.
        final String _sql = "SELECT COUNT(*) FROM lsa WHERE driveId=? AND stopId>=0";
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 1);
        _stmt.bindLong(1, driveId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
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
            _stmt.release();
        }
    }
}
