/*
 * Implements StopDao on Room, storing Stop objects in the `Stop` table with the LSA name in the
 * lsaname column, where NULL marks a stop without one. Constructor-built adapters bind each Stop
 * into INSERT, UPDATE or DELETE statements, and insert and delete run the whole array in one
 * transaction. The queries split a drive's stops by whether lsaname is NULL for counts and summed
 * durations, select them by a start-time window, or select them by an end time computed in SQL.
 * Each read acquires a pooled query, maps the cursor into new Stop objects or a single number, and
 * closes the cursor and releases the query in finally.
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

public final class StopDaoImpl implements StopDao {
    /**
     * Room database shared by every adapter and query of this class.
     */
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    private final SharedSQLiteStatement deleteByDriveStatement;

    public StopDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores NULL for an id of 0, so a Stop never given an id inserts no
                // literal 0 key; the object's lsaName goes into the lsaname column.
                return "INSERT OR ABORT INTO `Stop` (`id`,`driveId`,`timeStamp`,`duration`,`lsaname`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object value) {
                // Casts each element handed in by Room; a non-Stop value throws
                // ClassCastException.
                bind(statement, (Stop) value);
            }

            public void bind(SupportSQLiteStatement statement, Stop value) {
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getDriveId());
                statement.bindLong(3, value.getTimestamp());
                // The float duration is widened to double for binding; a null lsaName is bound as
                // NULL, which the count and sum queries treat as a stop without an LSA.
                statement.bindDouble(4, value.getDuration());
                if (value.getLsaName() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getLsaName());
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public String createQuery() {
                // Matches on the id only, so other fields of the passed Stop are ignored.
                return "DELETE FROM `Stop` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object value) {
                bind(statement, (Stop) value);
            }

            public void bind(SupportSQLiteStatement statement, Stop value) {
                statement.bindLong(1, value.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public String createQuery() {
                // Six placeholders for five columns, because the id is both written and used in
                // WHERE; an id with no row updates nothing.
                return "UPDATE OR ABORT `Stop` SET `id` = ?,`driveId` = ?,`timeStamp` = ?,`duration` = ?,`lsaname` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object value) {
                bind(statement, (Stop) value);
            }

            public void bind(SupportSQLiteStatement statement, Stop value) {
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getDriveId());
                statement.bindLong(3, value.getTimestamp());
                statement.bindDouble(4, value.getDuration());
                if (value.getLsaName() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getLsaName());
                }
                statement.bindLong(6, value.getId());
            }
        };
        this.deleteByDriveStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes every stop of one drive in one reusable statement.
                return "DELETE FROM stop WHERE driveId=?";
            }
        };
    }

    /**
     * Returns the immutable shared empty list from Collections.
     */
    public static List getEmptyList() {
        return Collections.emptyList();
    }

    @Override
    public void delete(Stop... stops) {
        // Room's check that this blocking call is not made from inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        // All stops are deleted in one transaction; if any delete throws, endTransaction rolls
        // back the ones already removed.
        database.beginTransaction();
        try {
            deletionAdapter.handleMultiple(stops);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insert(Stop... stops) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Inserts the whole array in one transaction; nothing here writes the new ids back
            // into the passed objects.
            insertionAdapter.insert(stops);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public List<Stop> getStopsBetween(int driveId, long start, long ende) {
        // The start bound is inclusive and the end bound exclusive. For example, start=1000 and
        // ende=2000 return stops starting at 1000 or 1999 but not at 2000, ordered by start time
        // ascending; if ende is not greater than start, the list is empty.
        final String _sql = "SELECT * FROM stop WHERE driveId=? AND timeStamp>=? AND timeStamp<? ORDER BY timeStamp";
        // The 3 matches the three placeholders; the pooled query is released in finally.
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 3);
        _stmt.bindLong(1, driveId);
        _stmt.bindLong(2, start);
        _stmt.bindLong(3, ende);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            final int _cursorIndexOfLsaName = CursorUtil.getColumnIndexOrThrow(_cursor, "lsaname");
            final List<Stop> _result = new ArrayList<Stop>(_cursor.getCount());
            // The cursor starts before the first row, so an empty result skips the loop and
            // returns an empty list.
            while (_cursor.moveToNext()) {
                final Stop _item;
                final int _tmpDriveId;
                _tmpDriveId = _cursor.getInt(_cursorIndexOfDriveId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final float _tmpDuration;
                // Reads back the value that was bound as a double, narrowed to float.
                _tmpDuration = _cursor.getFloat(_cursorIndexOfDuration);
                final String _tmpLsaName;
                if (_cursor.isNull(_cursorIndexOfLsaName)) {
                    _tmpLsaName = null;
                } else {
                    _tmpLsaName = _cursor.getString(_cursorIndexOfLsaName);
                }
                // The constructor takes no id, so the stored key is applied afterwards.
                _item = new Stop(_tmpDriveId, _tmpTimestamp, _tmpDuration, _tmpLsaName);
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
    public int countWithoutLsa(int driveId) {
        // IS NULL and IS NOT NULL split a drive's stops into two disjoint groups, so
        // countWithoutLsa plus countWithLsa equals all stops of the drive.
        final String _sql = "SELECT COUNT(*) FROM stop WHERE driveId=? AND lsaname IS NULL";
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 1);
        _stmt.bindLong(1, driveId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            final int _result;
            // COUNT(*) always returns one row, so the 0 fallback only covers a cursor without
            // rows.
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
    public int countWithLsa(int driveId) {
        // Counts the complementary group of countWithoutLsa: stops whose lsaname holds any value.
        final String _sql = "SELECT COUNT(*) FROM stop WHERE driveId=? AND lsaname IS NOT NULL";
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

    @Override
    public List<Stop> getStopsEndingAfter(int driveId, long t) {
        // A stop is kept when its end, timeStamp plus duration*1000 cast to a numeric value, is
        // later than t. For example, timeStamp 10000 and duration 2.5 end at 12500, so t=12000
        // includes the stop and t=12500 does not. A stop that started before t but is still
        // running at t is included.
        final String _sql = "SELECT * FROM stop WHERE driveId=? AND timeStamp+CAST(duration*1000 as decimal)>? ORDER BY timeStamp";
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 2);
        _stmt.bindLong(1, driveId);
        // t is compared in the same unit as timeStamp plus the scaled duration.
        _stmt.bindLong(2, t);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            final int _cursorIndexOfLsaName = CursorUtil.getColumnIndexOrThrow(_cursor, "lsaname");
            final List<Stop> _result = new ArrayList<Stop>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Stop _item;
                final int _tmpDriveId;
                _tmpDriveId = _cursor.getInt(_cursorIndexOfDriveId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final float _tmpDuration;
                _tmpDuration = _cursor.getFloat(_cursorIndexOfDuration);
                final String _tmpLsaName;
                if (_cursor.isNull(_cursorIndexOfLsaName)) {
                    _tmpLsaName = null;
                } else {
                    _tmpLsaName = _cursor.getString(_cursorIndexOfLsaName);
                }
                // Rows are mapped the same way as in getStopsBetween, with the id set after
                // construction.
                _item = new Stop(_tmpDriveId, _tmpTimestamp, _tmpDuration, _tmpLsaName);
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
    public float sumDurationWithoutLsa(int driveId) {
        // SUM over no matching stops still yields one row holding NULL, which is read through
        // getFloat, so the 0.0F fallback only covers a cursor without rows.
        final String _sql = "SELECT SUM(duration) FROM stop WHERE driveId=? AND lsaname IS NULL";
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 1);
        _stmt.bindLong(1, driveId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            final float _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getFloat(0);
            } else {
                _result = 0.0F;
            }
            return _result;
        } finally {
            _cursor.close();
            _stmt.release();
        }
    }

    @Override
    public float sumDurationWithLsa(int driveId) {
        // Uses the same lsaname test as countWithLsa, so this sum and sumDurationWithoutLsa split
        // the drive's stop durations into the same two groups as the counts.
        final String _sql = "SELECT SUM(duration) FROM stop WHERE driveId=? AND lsaname IS NOT NULL";
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 1);
        _stmt.bindLong(1, driveId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            final float _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getFloat(0);
            } else {
                _result = 0.0F;
            }
            return _result;
        } finally {
            _cursor.close();
            _stmt.release();
        }
    }
}
