/*
 * Implements PositionDao on Room, writing GpsPosition objects to the `Position` table and reading
 * them back, one row per fix of a drive. Adapters built in the constructor bind the object's id
 * (from getId2), drive id, timestamp and five float values. Inserts and deletes run an adapter
 * over the whole array inside one transaction that rolls back if any row fails. Reads bind the
 * drive id into a pooled query, turn cursor rows into GpsPosition objects whose ids are set
 * afterwards, and close the cursor and release the query in finally.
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

public final class PositionDaoImpl implements PositionDao {
    /**
     * Room database used by every adapter and query of this class.
     */
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    private final SharedSQLiteStatement deleteByDriveStatement;

    public PositionDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0, the value of a GpsPosition never given an id,
                // into NULL, so no literal 0 key is inserted; OR ABORT makes a conflict throw so
                // the caller's transaction rolls back.
                return "INSERT OR ABORT INTO `Position` (`id`,`driveId`,`timeStamp`,`longitude`,`latitude`,`altitude`,`speed`,`heading`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object value) {
                // Casts each element handed in by Room; a value that is not a GpsPosition throws
                // ClassCastException.
                bind(statement, (GpsPosition) value);
            }

            public void bind(SupportSQLiteStatement statement, GpsPosition value) {
                // getId2 supplies the id; bindDouble widens each float to double exactly, and
                // reads convert it back with getFloat.
                statement.bindLong(1, value.getId2());
                statement.bindLong(2, value.getDriveId());
                statement.bindLong(3, value.getTimestamp());
                statement.bindDouble(4, value.getLongitude());
                statement.bindDouble(5, value.getLatitude());
                statement.bindDouble(6, value.getAltitude());
                statement.bindDouble(7, value.getSpeed());
                statement.bindDouble(8, value.getHeading());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public String createQuery() {
                // Deletes by key only, so only getId2 of each passed position matters.
                return "DELETE FROM `Position` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object value) {
                bind(statement, (GpsPosition) value);
            }

            public void bind(SupportSQLiteStatement statement, GpsPosition value) {
                statement.bindLong(1, value.getId2());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public String createQuery() {
                // The id appears both in SET and in WHERE, hence nine placeholders for eight
                // columns.
                return "UPDATE OR ABORT `Position` SET `id` = ?,`driveId` = ?,`timeStamp` = ?,`longitude` = ?,`latitude` = ?,`altitude` = ?,`speed` = ?,`heading` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object value) {
                bind(statement, (GpsPosition) value);
            }

            public void bind(SupportSQLiteStatement statement, GpsPosition value) {
                statement.bindLong(1, value.getId2());
                statement.bindLong(2, value.getDriveId());
                statement.bindLong(3, value.getTimestamp());
                statement.bindDouble(4, value.getLongitude());
                statement.bindDouble(5, value.getLatitude());
                statement.bindDouble(6, value.getAltitude());
                statement.bindDouble(7, value.getSpeed());
                statement.bindDouble(8, value.getHeading());
                // Same id as placeholder 1, so the matched row keeps its key; a missing id updates
                // nothing.
                statement.bindLong(9, value.getId2());
            }
        };
        this.deleteByDriveStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes all positions of one drive in a single reusable statement.
                return "DELETE FROM position where driveId=?";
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
    public void insert(GpsPosition... positions) {
        // Room's check that this blocking call is not made from inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        // The whole array is one transaction: a failing insert skips setTransactionSuccessful, so
        // endTransaction rolls back the rows already inserted.
        database.beginTransaction();
        try {
            insertionAdapter.insert(positions);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void delete(GpsPosition... positions) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Binds each position's id and runs the DELETE once per element; ids with no row are
            // ignored.
            deletionAdapter.handleMultiple(positions);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long getMaxTimestamp(int driveId) {
        // MAX over the drive's rows yields exactly one row even when the drive has none, and that
        // row then holds NULL, which is read through getLong. The 0L branch below covers only a
        // cursor with no row at all.
        final String _sql = "SELECT MAX(timeStamp) FROM position WHERE driveId=?";
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 1);
        _stmt.bindLong(1, driveId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            final long _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0L;
            }
            return _result;
        } finally {
            _cursor.close();
            _stmt.release();
        }
    }

    @Override
    public List<GpsPosition> getPositionsSince(int driveId, long timeStamp) {
        // The lower bound is inclusive and results come newest first; for example, positions at
        // 100, 200 and 300 with timeStamp=200 give them in the order 300, 200. Passing
        // getMaxTimestamp's value returns only the fixes at that latest time.
        final String _sql = "SELECT * FROM position WHERE driveId=? AND timeStamp>=? ORDER BY timeStamp DESC";
        // The 2 matches the two placeholders; the pooled query is released in finally.
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, 2);
        _stmt.bindLong(1, driveId);
        _stmt.bindLong(2, timeStamp);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // Indices are resolved by column name once, and getColumnIndexOrThrow fails if a
            // column is missing from SELECT *.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
            final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
            final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
            final List<GpsPosition> _result = new ArrayList<GpsPosition>(_cursor.getCount());
            // Visits each row once, and none for an empty result.
            while (_cursor.moveToNext()) {
                final GpsPosition _item;
                final int _tmpDriveId;
                _tmpDriveId = _cursor.getInt(_cursorIndexOfDriveId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final float _tmpLongitude;
                _tmpLongitude = _cursor.getFloat(_cursorIndexOfLongitude);
                final float _tmpLatitude;
                _tmpLatitude = _cursor.getFloat(_cursorIndexOfLatitude);
                final float _tmpAltitude;
                _tmpAltitude = _cursor.getFloat(_cursorIndexOfAltitude);
                final float _tmpSpeed;
                _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
                final float _tmpHeading;
                _tmpHeading = _cursor.getFloat(_cursorIndexOfHeading);
                // The constructor has no id parameter, so setId follows: positions read here carry
                // their stored key, while newly constructed ones keep 0.
                _item = new GpsPosition(_tmpDriveId, _tmpTimestamp, _tmpLongitude, _tmpLatitude, _tmpAltitude, _tmpSpeed, _tmpHeading);
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs even if mapping throws, freeing the cursor and returning the query to its pool.
            _cursor.close();
            _stmt.release();
        }
    }
}
