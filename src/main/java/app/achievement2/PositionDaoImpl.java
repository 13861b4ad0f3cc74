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
 * DAO for the Position table. Longitude, latitude, altitude, speed and heading are written and
 * read back as float.
 */
public final class PositionDaoImpl implements PositionDao {
    private final u_2 database;

    private final i_2 insertionAdapter;

    private final h_2 deletionAdapter;

    private final h_2 updateAdapter;

    private final a0_2 deleteByDriveStatement;

    public PositionDaoImpl(u_2 database) {
        this.database = database;
        this.insertionAdapter = new i_2(database) {
            @Override
            public String e() {
                // nullif stores an id of 0 as NULL. OR ABORT fails the statement on a constraint
                // conflict.
                return "INSERT OR ABORT INTO `Position` (`id`,`driveId`,`timeStamp`,`longitude`,`latitude`,`altitude`,`speed`,`heading`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void i(k_2 statement, Object value) {
                bind(statement, (GpsPosition) value);
            }

            public void bind(k_2 statement, GpsPosition value) {
                statement.Q(1, value.getId2());
                statement.Q(2, value.getDriveId());
                statement.Q(3, value.getTimestamp());
                statement.C(4, value.getLongitude());
                statement.C(5, value.getLatitude());
                statement.C(6, value.getAltitude());
                statement.C(7, value.getSpeed());
                statement.C(8, value.getHeading());
            }
        };
        this.deletionAdapter = new h_2(database) {
            @Override
            public String e() {
                return "DELETE FROM `Position` WHERE `id` = ?";
            }

            @Override
            public void i(k_2 statement, Object value) {
                bind(statement, (GpsPosition) value);
            }

            public void bind(k_2 statement, GpsPosition value) {
                statement.Q(1, value.getId2());
            }
        };
        this.updateAdapter = new h_2(database) {
            @Override
            public String e() {
                return "UPDATE OR ABORT `Position` SET `id` = ?,`driveId` = ?,`timeStamp` = ?,`longitude` = ?,`latitude` = ?,`altitude` = ?,`speed` = ?,`heading` = ? WHERE `id` = ?";
            }

            @Override
            public void i(k_2 statement, Object value) {
                bind(statement, (GpsPosition) value);
            }

            public void bind(k_2 statement, GpsPosition value) {
                statement.Q(1, value.getId2());
                statement.Q(2, value.getDriveId());
                statement.Q(3, value.getTimestamp());
                statement.C(4, value.getLongitude());
                statement.C(5, value.getLatitude());
                statement.C(6, value.getAltitude());
                statement.C(7, value.getSpeed());
                statement.C(8, value.getHeading());
                statement.Q(9, value.getId2());
            }
        };
        this.deleteByDriveStatement = new a0_2(database) {
            @Override
            public String e() {
                return "DELETE FROM position where driveId=?";
            }
        };
    }

    public static List getEmptyList() {
        return Collections.emptyList();
    }

    @Override
    public void insert(GpsPosition... positions) {
        database.d();
        database.e();
        try {
            insertionAdapter.k(positions);
            database.B();
        } finally {
            database.i();
        }
    }

    @Override
    public void delete(GpsPosition... positions) {
        database.d();
        database.e();
        try {
            deletionAdapter.k(positions);
            database.B();
        } finally {
            database.i();
        }
    }

    @Override
    public long getMaxTimestamp(int driveId) {
        // With no positions for the drive, MAX still returns one row holding NULL, so the 0L
        // branch does not cover that case. The result then comes from reading that NULL as a long.
        final String _sql = "SELECT MAX(timeStamp) FROM position WHERE driveId=?";
        final x_2 _stmt = x_2.l(_sql, 1);
        _stmt.Q(1, driveId);
        database.d();
        final Cursor _cursor = b_2.b(database, _stmt, false, null);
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
            _stmt.u();
        }
    }

    @Override
    public List<GpsPosition> getPositionsSince(int driveId, long timeStamp) {
        // timeStamp>= keeps a position at exactly the given time. Rows come newest first, the
        // reverse of GpsPosition's natural ascending order.
        final String _sql = "SELECT * FROM position WHERE driveId=? AND timeStamp>=? ORDER BY timeStamp DESC";
        final x_2 _stmt = x_2.l(_sql, 2);
        _stmt.Q(1, driveId);
        _stmt.Q(2, timeStamp);
        database.d();
        final Cursor _cursor = b_2.b(database, _stmt, false, null);
        try {
            final int _cursorIndexOfId = a_2.d(_cursor, "id");
            final int _cursorIndexOfDriveId = a_2.d(_cursor, "driveId");
            final int _cursorIndexOfTimestamp = a_2.d(_cursor, "timeStamp");
            final int _cursorIndexOfLongitude = a_2.d(_cursor, "longitude");
            final int _cursorIndexOfLatitude = a_2.d(_cursor, "latitude");
            final int _cursorIndexOfAltitude = a_2.d(_cursor, "altitude");
            final int _cursorIndexOfSpeed = a_2.d(_cursor, "speed");
            final int _cursorIndexOfHeading = a_2.d(_cursor, "heading");
            final List<GpsPosition> _result = new ArrayList<GpsPosition>(_cursor.getCount());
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
                _item = new GpsPosition(_tmpDriveId, _tmpTimestamp, _tmpLongitude, _tmpLatitude, _tmpAltitude, _tmpSpeed, _tmpHeading);
                // id is not a constructor argument, so it is set after construction. getId2 reads
                // it back when binding.
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _stmt.u();
        }
    }
}
