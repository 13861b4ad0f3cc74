/*
 * Maps Trip objects to rows of the Drive table and back, and loads the Position rows whose driveId
 * matches a drive. Inserts, deletes and updates go through adapters built once in the constructor,
 * and each call runs in a single transaction. getById, getCount, getAverageSpeed, getAll and
 * getMaxId each acquire a RoomSQLiteQuery, read it through a cursor, and close and release both in
 * finally. getSummary first reads the drive row and collects its id into a LongSparseArray of
 * empty lists. The private relationship loader then fills those lists with GpsPosition objects
 * before the DriveWithPositions result is built. The only state the methods share is the database
 * handle and the adapters and statement built from it.
 */
package app.achievement2;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Reads and writes rows of the `Drive` table and the `Position` rows tied to them. Writes run
 * between beginTransaction() and endTransaction(); reads close their cursor in a finally block.
 */
public final class DriveDaoImpl implements TripDao {
  /**
   * Every adapter, statement and query in this class runs against this database, and all
   * transaction calls go to it.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused by insert(); it holds the INSERT text and the rule for binding one
   * Trip's fields to it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTrip;

  /**
   * Used by delete(); its statement matches rows by id alone, so only a Trip's id decides which
   * row is removed.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTrip;

  /**
   * Used by update(); it rewrites every column of the row whose id equals the Trip's id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTrip;

  /**
   * A single compiled UPDATE of the mode column, shared across calls to deleteRange(); each use
   * must pair acquire() with release().
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateMode;

  /**
   * Only builds the adapters; no SQL runs until a DAO method is called, so constructing this
   * against an open database has no side effects on the tables.
   */
  public DriveDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrip = new EntityInsertionAdapter(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes SQLite stop the statement and throw on a constraint conflict, such as a
        // duplicate id. Inside insert()'s transaction that also rolls back the rows written
        // earlier in the same call.
        return "INSERT OR ABORT INTO `Drive` (`id`,`mode`,`areaIndex`,`active`,`startTime`,`endTime`,`startHeight`,`endHeight`,`heigthUp`,`heigthDown`,`distance`,`averageSpeed`,`passedLsas`,`passedLsasWithoutStop`,`stopsWithLsa`,`stopsWithoutLsa`,`stopTimeWithLSA`,`stopTimeWithoutLSA`,`variance`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Object value) {
        bind(statement, (Trip) value);
      }

      // Binding is positional: index n fills the nth column named in the INSERT, so reordering
      // either the column list or these calls shifts values into the wrong columns.
      public void bind(SupportSQLiteStatement statement, Trip value) {
        statement.bindLong(1, value.getTripId());
        statement.bindLong(2, value.getMode());
        statement.bindLong(3, value.getAreaIndex());
        statement.bindLong(4, value.getActive());
        statement.bindLong(5, value.getStartTime());
        statement.bindLong(6, value.getEndTime());
        statement.bindDouble(7, value.getAscent());
        statement.bindDouble(8, value.getSpeed());
        statement.bindDouble(9, value.getMaxSpeed());
        statement.bindDouble(10, value.getAvgSpeed());
        statement.bindDouble(11, value.getCalories());
        statement.bindDouble(12, value.getDistance());
        statement.bindLong(13, value.getLapCount());
        statement.bindLong(14, value.getHeartRate());
        statement.bindLong(15, value.getMinAltitude());
        statement.bindLong(16, value.getMaxAltitude());
        statement.bindDouble(17, value.getPauseTime());
        statement.bindDouble(18, value.getRideTime());
        statement.bindDouble(19, value.getTemperature());
      }
    };
    this.__deletionAdapterOfTrip = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      public String createQuery() {
        // Only the id placeholder exists, so deleting a Trip whose id matches no row changes
        // nothing and does not throw.
        return "DELETE FROM `Drive` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Object value) {
        bind(statement, (Trip) value);
      }

      // The other fields of the Trip are ignored here; only its id is bound.
      public void bind(SupportSQLiteStatement statement, Trip value) {
        statement.bindLong(1, value.getTripId());
      }
    };
    this.__updateAdapterOfTrip = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      public String createQuery() {
        // The statement has 20 placeholders: 19 for the SET list in the same order as the INSERT,
        // plus the WHERE id at the end.
        return "UPDATE OR ABORT `Drive` SET `id` = ?,`mode` = ?,`areaIndex` = ?,`active` = ?,`startTime` = ?,`endTime` = ?,`startHeight` = ?,`endHeight` = ?,`heigthUp` = ?,`heigthDown` = ?,`distance` = ?,`averageSpeed` = ?,`passedLsas` = ?,`passedLsasWithoutStop` = ?,`stopsWithLsa` = ?,`stopsWithoutLsa` = ?,`stopTimeWithLSA` = ?,`stopTimeWithoutLSA` = ?,`variance` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Object value) {
        bind(statement, (Trip) value);
      }

      public void bind(SupportSQLiteStatement statement, Trip value) {
        statement.bindLong(1, value.getTripId());
        statement.bindLong(2, value.getMode());
        statement.bindLong(3, value.getAreaIndex());
        statement.bindLong(4, value.getActive());
        statement.bindLong(5, value.getStartTime());
        statement.bindLong(6, value.getEndTime());
        statement.bindDouble(7, value.getAscent());
        statement.bindDouble(8, value.getSpeed());
        statement.bindDouble(9, value.getMaxSpeed());
        statement.bindDouble(10, value.getAvgSpeed());
        statement.bindDouble(11, value.getCalories());
        statement.bindDouble(12, value.getDistance());
        statement.bindLong(13, value.getLapCount());
        statement.bindLong(14, value.getHeartRate());
        statement.bindLong(15, value.getMinAltitude());
        statement.bindLong(16, value.getMaxAltitude());
        statement.bindDouble(17, value.getPauseTime());
        statement.bindDouble(18, value.getRideTime());
        statement.bindDouble(19, value.getTemperature());
        // The WHERE id is bound from the same getter as the SET id at index 1, so the row keeps
        // its id. A Trip whose id has no row updates nothing.
        statement.bindLong(20, value.getTripId());
      }
    };
    this.__preparedStmtOfUpdateMode = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new mode value and placeholder 2 the id of the row to change.
        final String _query = "UPDATE drive SET mode = ? WHERE id=?";
        return _query;
      }
    };
  }

  /**
   * Fills the lists already stored in _map: for each Position row whose driveId is a key of _map,
   * it appends one GpsPosition to that key's list. Nothing is returned; callers read the results
   * back from the same map.
   */
  private void __fetchRelationshipPositionAsPersistencePositions(final LongSparseArray _map) {
    // With no keys the IN list would be empty, so no query is run.
    if (_map.isEmpty()) {
      return;
    }
    // Large key sets are queried in batches of 999 keys
    if (_map.size() > 999) {
      // The inner map receives the same ArrayList objects as the outer map, so positions appended
      // during a recursive call land in the caller's lists without copying.
      LongSparseArray _tmpInnerMap = new LongSparseArray(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        final long _key = _map.keyAt(_mapIndex);
        final ArrayList<GpsPosition> _values = (ArrayList<GpsPosition>) _map.valueAt(_mapIndex);
        _tmpInnerMap.put(_key, _values);
        _mapIndex++;
        _tmpIndex++;
        // For 2500 keys this fires after the 999th and 1998th keys, so the first two recursive
        // calls get 999 keys each. The loop then ends with 502 keys left over.
        if (_tmpIndex == 999) {
          __fetchRelationshipPositionAsPersistencePositions(_tmpInnerMap);
          _tmpIndex = 0;
          _tmpInnerMap = new LongSparseArray(999);
        }
      }
      // Sends the last partial batch, the 502 keys in the 2500-key example; when the key count is
      // an exact multiple of 999 nothing is left and this is skipped.
      if (_tmpIndex > 0) {
        __fetchRelationshipPositionAsPersistencePositions(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The column order here fixes the cursor positions read below: id is 0, driveId 1, timeStamp
    // 2, longitude 3, latitude 4, altitude 5, speed 6 and heading 7.
    _stringBuilder.append("SELECT `id`,`driveId`,`timeStamp`,`longitude`,`latitude`,`altitude`,`speed`,`heading` FROM `Position` WHERE `driveId` IN (");
    final int _inputSize = _map.size();
    // Appends one placeholder per key, for example three keys give "?,?,?", so the argument count
    // always equals the key count.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the order keyAt returns them, ascending for a LongSparseArray; each
    // placeholder gets exactly one key.
    for (int _i = 0; _i < _map.size(); _i++) {
      final long _item = _map.keyAt(_i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "driveId");
      // If driveId were missing from the result, the lists would stay empty and no exception would
      // be thrown.
      if (_itemKeyIndex == -1) {
        return;
      }
      while (_cursor.moveToNext()) {
        // A row with a null driveId cannot be assigned to any list, so it is skipped.
        if (_cursor.isNull(_itemKeyIndex)) {
          continue;
        }
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<GpsPosition> _values_1 = (ArrayList<GpsPosition>) _map.get(_tmpKey);
        // A row whose driveId has no list in the map is skipped instead of creating a new entry.
        if (_values_1 != null) {
          final int _tmpDriveId;
          // These reads use fixed positions instead of name lookups, so they stay correct only
          // while the SELECT above keeps its column order.
          _tmpDriveId = _cursor.getInt(1);
          final long _tmpTimeStamp;
          _tmpTimeStamp = _cursor.getLong(2);
          final float _tmpLongitude;
          _tmpLongitude = _cursor.getFloat(3);
          final float _tmpLatitude;
          _tmpLatitude = _cursor.getFloat(4);
          final float _tmpAltitude;
          _tmpAltitude = _cursor.getFloat(5);
          final float _tmpSpeed;
          _tmpSpeed = _cursor.getFloat(6);
          final float _tmpHeading;
          _tmpHeading = _cursor.getFloat(7);
          final GpsPosition _item_1;
          _item_1 = new GpsPosition(_tmpDriveId,_tmpTimeStamp,_tmpLongitude,_tmpLatitude,_tmpAltitude,_tmpSpeed,_tmpHeading);
          // The row id is not a constructor argument, so it is assigned afterward from column 0.
          _item_1.setId(_cursor.getInt(0));
          _values_1.add(_item_1);
        }
      }
    } finally {
      // Closed even when reading throws, so the cursor is never left open.
      _cursor.close();
    }
  }

  /**
   * Returns an empty list that cannot be modified.
   */
  public static List getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final Trip... drive) {
    // endTransaction() sits in the finally block, so every beginTransaction() is paired with it
    // even when the adapter throws. setTransactionSuccessful() is reached only when the adapter
    // returns normally.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All trips passed in one call are written in the same transaction.
      __insertionAdapterOfTrip.insert(drive);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each given Trip by its id within one transaction; if any delete throws, the earlier
   * deletes of the same call are rolled back.
   */
  @Override
  public void delete(final Trip... drive) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the DELETE once per Trip and returns the number of rows
      // removed; that count is ignored here.
      __deletionAdapterOfTrip.handleMultiple(drive);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Trip... trips) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every Trip passed in is written within one transaction, so either all of the updates stay
      // or none do.
      __updateAdapterOfTrip.handleMultiple(trips);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRange(final int startId, final int endId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction begins; the finally block below
    // returns it whatever the outcome.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMode.acquire();
    // endId goes into placeholder 1, the new mode value, and startId into placeholder 2, the id
    // matched by the WHERE clause.
    _stmt.bindLong(1, endId);
    _stmt.bindLong(2, startId);
    __db.beginTransaction();
    try {
      // This runs the single UPDATE; the number of rows it changed is not returned to the caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // The transaction ends before the statement is released, and both run even if the update
    // throws.
      __db.endTransaction();
      __preparedStmtOfUpdateMode.release(_stmt);
    }
  }

  @Override
  public Trip getById(final int startId) {
    // Looks up one drive by id and builds a Trip from it, or returns null when no row has that id.
    final String _sql = "SELECT * FROM drive WHERE id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name, and the lookup throws if the column is absent; a
      // renamed column therefore fails here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfAreaIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "areaIndex");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfStartHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "startHeight");
      final int _cursorIndexOfEndHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "endHeight");
      final int _cursorIndexOfHeigthUp = CursorUtil.getColumnIndexOrThrow(_cursor, "heigthUp");
      final int _cursorIndexOfHeigthDown = CursorUtil.getColumnIndexOrThrow(_cursor, "heigthDown");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "averageSpeed");
      final int _cursorIndexOfPassedLsas = CursorUtil.getColumnIndexOrThrow(_cursor, "passedLsas");
      final int _cursorIndexOfPassedLsasWithoutStop = CursorUtil.getColumnIndexOrThrow(_cursor, "passedLsasWithoutStop");
      final int _cursorIndexOfStopsWithLsa = CursorUtil.getColumnIndexOrThrow(_cursor, "stopsWithLsa");
      final int _cursorIndexOfStopsWithoutLsa = CursorUtil.getColumnIndexOrThrow(_cursor, "stopsWithoutLsa");
      final int _cursorIndexOfStopTimeWithLSA = CursorUtil.getColumnIndexOrThrow(_cursor, "stopTimeWithLSA");
      final int _cursorIndexOfStopTimeWithoutLSA = CursorUtil.getColumnIndexOrThrow(_cursor, "stopTimeWithoutLSA");
      final int _cursorIndexOfVariance = CursorUtil.getColumnIndexOrThrow(_cursor, "variance");
      final Trip _result;
      // Only the first row is turned into a Trip; any further rows matching the same id would be
      // ignored.
      if (_cursor.moveToFirst()) {
        final int _tmpTripId;
        _tmpTripId = _cursor.getInt(_cursorIndexOfId);
        final short _tmpMode;
        _tmpMode = _cursor.getShort(_cursorIndexOfMode);
        final short _tmpAreaIndex;
        _tmpAreaIndex = _cursor.getShort(_cursorIndexOfAreaIndex);
        final short _tmpActive;
        _tmpActive = _cursor.getShort(_cursorIndexOfActive);
        // The first four columns go into the constructor; the remaining fifteen are applied
        // through setters below.
        _result = new Trip(_tmpTripId,_tmpMode,_tmpAreaIndex,_tmpActive);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        // Each setter reads the column that the insert and update adapters fill from the matching
        // getter. For example, startHeight is filled by getAscent and read back into setAscent, so
        // a written Trip reads back with the same field layout.
        _result.setStartTime(_tmpStartTime);
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _result.setEndTime(_tmpEndTime);
        final float _tmpAscent;
        _tmpAscent = _cursor.getFloat(_cursorIndexOfStartHeight);
        _result.setAscent(_tmpAscent);
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfEndHeight);
        _result.setSpeed(_tmpSpeed);
        final float _tmpMaxSpeed;
        _tmpMaxSpeed = _cursor.getFloat(_cursorIndexOfHeigthUp);
        _result.setMaxSpeed(_tmpMaxSpeed);
        final float _tmpAvgSpeed;
        _tmpAvgSpeed = _cursor.getFloat(_cursorIndexOfHeigthDown);
        _result.setAvgSpeed(_tmpAvgSpeed);
        final float _tmpCalories;
        _tmpCalories = _cursor.getFloat(_cursorIndexOfDistance);
        _result.setCalories(_tmpCalories);
        final double _tmpDistance;
        _tmpDistance = _cursor.getDouble(_cursorIndexOfAverageSpeed);
        _result.setDistance(_tmpDistance);
        final int _tmpLapCount;
        _tmpLapCount = _cursor.getInt(_cursorIndexOfPassedLsas);
        _result.setLapCount(_tmpLapCount);
        final int _tmpHeartRate;
        _tmpHeartRate = _cursor.getInt(_cursorIndexOfPassedLsasWithoutStop);
        _result.setHeartRate(_tmpHeartRate);
        final int _tmpMinAltitude;
        _tmpMinAltitude = _cursor.getInt(_cursorIndexOfStopsWithLsa);
        _result.setMinAltitude(_tmpMinAltitude);
        final int _tmpMaxAltitude;
        _tmpMaxAltitude = _cursor.getInt(_cursorIndexOfStopsWithoutLsa);
        _result.setMaxAltitude(_tmpMaxAltitude);
        final float _tmpPauseTime;
        _tmpPauseTime = _cursor.getFloat(_cursorIndexOfStopTimeWithLSA);
        _result.setPauseTime(_tmpPauseTime);
        final float _tmpRideTime;
        _tmpRideTime = _cursor.getFloat(_cursorIndexOfStopTimeWithoutLSA);
        _result.setRideTime(_tmpRideTime);
        final float _tmpTemperature;
        _tmpTemperature = _cursor.getFloat(_cursorIndexOfVariance);
        _result.setTemperature(_tmpTemperature);
      } else {
        // An empty result gives null rather than a Trip with default values, so callers must check
        // for null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the query object is released back to its pool, and both happen
      // even when a column lookup throws.
      _statement.release();
    }
  }

  @Override
  public int getCount() {
    // COUNT(*) always yields exactly one row; the zero branch below only covers a cursor that
    // unexpectedly has no row.
    final String _sql = "SELECT COUNT(*) FROM drive";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp;
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public float getAverageSpeed() {
    // Returns the SUM of the distance column over every drive row, read as a float; no other
    // column is used in the result.
    final String _sql = "SELECT SUM(distance) FROM drive";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final float _result;
      if (_cursor.moveToFirst()) {
        final float _tmp;
        _tmp = _cursor.getFloat(0);
        _result = _tmp;
      } else {
        _result = 0.0f;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List getAll() {
    // Returns only the rows whose active column equals 1, each mapped to a Trip in the same way as
    // getById.
    final String _sql = "SELECT * FROM drive WHERE active=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfAreaIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "areaIndex");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfStartHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "startHeight");
      final int _cursorIndexOfEndHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "endHeight");
      final int _cursorIndexOfHeigthUp = CursorUtil.getColumnIndexOrThrow(_cursor, "heigthUp");
      final int _cursorIndexOfHeigthDown = CursorUtil.getColumnIndexOrThrow(_cursor, "heigthDown");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "averageSpeed");
      final int _cursorIndexOfPassedLsas = CursorUtil.getColumnIndexOrThrow(_cursor, "passedLsas");
      final int _cursorIndexOfPassedLsasWithoutStop = CursorUtil.getColumnIndexOrThrow(_cursor, "passedLsasWithoutStop");
      final int _cursorIndexOfStopsWithLsa = CursorUtil.getColumnIndexOrThrow(_cursor, "stopsWithLsa");
      final int _cursorIndexOfStopsWithoutLsa = CursorUtil.getColumnIndexOrThrow(_cursor, "stopsWithoutLsa");
      final int _cursorIndexOfStopTimeWithLSA = CursorUtil.getColumnIndexOrThrow(_cursor, "stopTimeWithLSA");
      final int _cursorIndexOfStopTimeWithoutLSA = CursorUtil.getColumnIndexOrThrow(_cursor, "stopTimeWithoutLSA");
      final int _cursorIndexOfVariance = CursorUtil.getColumnIndexOrThrow(_cursor, "variance");
      // The list is pre-sized to the number of rows; with no active rows it stays empty rather
      // than becoming null.
      final List<Trip> _result = new java.util.ArrayList<Trip>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Trip _item;
        final int _tmpTripId;
        _tmpTripId = _cursor.getInt(_cursorIndexOfId);
        final short _tmpMode;
        _tmpMode = _cursor.getShort(_cursorIndexOfMode);
        final short _tmpAreaIndex;
        _tmpAreaIndex = _cursor.getShort(_cursorIndexOfAreaIndex);
        final short _tmpActive;
        _tmpActive = _cursor.getShort(_cursorIndexOfActive);
        _item = new Trip(_tmpTripId,_tmpMode,_tmpAreaIndex,_tmpActive);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.setStartTime(_tmpStartTime);
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.setEndTime(_tmpEndTime);
        final float _tmpAscent;
        _tmpAscent = _cursor.getFloat(_cursorIndexOfStartHeight);
        _item.setAscent(_tmpAscent);
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfEndHeight);
        _item.setSpeed(_tmpSpeed);
        final float _tmpMaxSpeed;
        _tmpMaxSpeed = _cursor.getFloat(_cursorIndexOfHeigthUp);
        _item.setMaxSpeed(_tmpMaxSpeed);
        final float _tmpAvgSpeed;
        _tmpAvgSpeed = _cursor.getFloat(_cursorIndexOfHeigthDown);
        _item.setAvgSpeed(_tmpAvgSpeed);
        final float _tmpCalories;
        _tmpCalories = _cursor.getFloat(_cursorIndexOfDistance);
        _item.setCalories(_tmpCalories);
        final double _tmpDistance;
        _tmpDistance = _cursor.getDouble(_cursorIndexOfAverageSpeed);
        _item.setDistance(_tmpDistance);
        final int _tmpLapCount;
        _tmpLapCount = _cursor.getInt(_cursorIndexOfPassedLsas);
        _item.setLapCount(_tmpLapCount);
        final int _tmpHeartRate;
        _tmpHeartRate = _cursor.getInt(_cursorIndexOfPassedLsasWithoutStop);
        _item.setHeartRate(_tmpHeartRate);
        final int _tmpMinAltitude;
        _tmpMinAltitude = _cursor.getInt(_cursorIndexOfStopsWithLsa);
        _item.setMinAltitude(_tmpMinAltitude);
        final int _tmpMaxAltitude;
        _tmpMaxAltitude = _cursor.getInt(_cursorIndexOfStopsWithoutLsa);
        _item.setMaxAltitude(_tmpMaxAltitude);
        final float _tmpPauseTime;
        _tmpPauseTime = _cursor.getFloat(_cursorIndexOfStopTimeWithLSA);
        _item.setPauseTime(_tmpPauseTime);
        final float _tmpRideTime;
        _tmpRideTime = _cursor.getFloat(_cursorIndexOfStopTimeWithoutLSA);
        _item.setRideTime(_tmpRideTime);
        final float _tmpTemperature;
        _tmpTemperature = _cursor.getFloat(_cursorIndexOfVariance);
        _item.setTemperature(_tmpTemperature);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getMaxId() {
    // Returns the largest id in the drive table as read by getInt from the single row that MAX
    // produces.
    final String _sql = "SELECT MAX(id) FROM drive";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp;
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DriveWithPositions getSummary(final int TPId) {
    // Returns the drive with the given id together with its positions, or null when no drive row
    // has that id.
    final String _sql = "SELECT * FROM drive WHERE id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, TPId);
    __db.assertNotSuspendingTransaction();
    // The drive row and its positions are read in the same transaction. setTransactionSuccessful()
    // is called only after the result has been built.
    __db.beginTransaction();
    try {
      // The drive query and the position query both run inside the transaction begun above.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
        final int _cursorIndexOfAreaIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "areaIndex");
        final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
        final int _cursorIndexOfStartHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "startHeight");
        final int _cursorIndexOfEndHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "endHeight");
        final int _cursorIndexOfHeigthUp = CursorUtil.getColumnIndexOrThrow(_cursor, "heigthUp");
        final int _cursorIndexOfHeigthDown = CursorUtil.getColumnIndexOrThrow(_cursor, "heigthDown");
        final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
        final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "averageSpeed");
        final int _cursorIndexOfPassedLsas = CursorUtil.getColumnIndexOrThrow(_cursor, "passedLsas");
        final int _cursorIndexOfPassedLsasWithoutStop = CursorUtil.getColumnIndexOrThrow(_cursor, "passedLsasWithoutStop");
        final int _cursorIndexOfStopsWithLsa = CursorUtil.getColumnIndexOrThrow(_cursor, "stopsWithLsa");
        final int _cursorIndexOfStopsWithoutLsa = CursorUtil.getColumnIndexOrThrow(_cursor, "stopsWithoutLsa");
        final int _cursorIndexOfStopTimeWithLSA = CursorUtil.getColumnIndexOrThrow(_cursor, "stopTimeWithLSA");
        final int _cursorIndexOfStopTimeWithoutLSA = CursorUtil.getColumnIndexOrThrow(_cursor, "stopTimeWithoutLSA");
        final int _cursorIndexOfVariance = CursorUtil.getColumnIndexOrThrow(_cursor, "variance");
        // Maps each drive id found to the list that the relationship loader will fill with that
        // drive's positions.
        final LongSparseArray _collectionPositions = new LongSparseArray();
        while (_cursor.moveToNext()) {
          // A row with a null id has no key under which positions could be grouped, so it is left
          // out of the map.
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<GpsPosition> _positionsCollection = (ArrayList<GpsPosition>) _collectionPositions.get(_tmpKey);
            // A list is created only the first time an id is seen, so repeated ids share one list
            // instead of replacing it.
            if (_positionsCollection == null) {
              _positionsCollection = new ArrayList<GpsPosition>();
              _collectionPositions.put(_tmpKey, _positionsCollection);
            }
          }
        }
        // Rewinds the cursor after the first pass so that it can be read again when the result is
        // built.
        _cursor.moveToPosition(-1);
        // Must run before the result is built: it fills the lists in _collectionPositions in
        // place. For example, a map of {7: []} becomes {7: three positions} when three Position
        // rows have driveId 7.
        __fetchRelationshipPositionAsPersistencePositions(_collectionPositions);
        final DriveWithPositions _result;
        // Only the first row becomes the result; this is where a missing drive leads to a null
        // return.
        if (_cursor.moveToFirst()) {
          final Trip _tmpDrive;
          // The Trip is set to null only when every one of the 19 columns is null; a row with any
          // non-null column is fully mapped.
          if ((_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfMode) && _cursor.isNull(_cursorIndexOfAreaIndex) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfStartTime) && _cursor.isNull(_cursorIndexOfEndTime) && _cursor.isNull(_cursorIndexOfStartHeight) && _cursor.isNull(_cursorIndexOfEndHeight) && _cursor.isNull(_cursorIndexOfHeigthUp) && _cursor.isNull(_cursorIndexOfHeigthDown) && _cursor.isNull(_cursorIndexOfDistance) && _cursor.isNull(_cursorIndexOfAverageSpeed) && _cursor.isNull(_cursorIndexOfPassedLsas) && _cursor.isNull(_cursorIndexOfPassedLsasWithoutStop) && _cursor.isNull(_cursorIndexOfStopsWithLsa) && _cursor.isNull(_cursorIndexOfStopsWithoutLsa) && _cursor.isNull(_cursorIndexOfStopTimeWithLSA) && _cursor.isNull(_cursorIndexOfStopTimeWithoutLSA) && _cursor.isNull(_cursorIndexOfVariance))) {
            _tmpDrive = null;
          } else {
            final int _tmpTripId;
            _tmpTripId = _cursor.getInt(_cursorIndexOfId);
            final short _tmpMode;
            _tmpMode = _cursor.getShort(_cursorIndexOfMode);
            final short _tmpAreaIndex;
            _tmpAreaIndex = _cursor.getShort(_cursorIndexOfAreaIndex);
            final short _tmpActive;
            _tmpActive = _cursor.getShort(_cursorIndexOfActive);
            _tmpDrive = new Trip(_tmpTripId,_tmpMode,_tmpAreaIndex,_tmpActive);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            _tmpDrive.setStartTime(_tmpStartTime);
            final long _tmpEndTime;
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
            _tmpDrive.setEndTime(_tmpEndTime);
            final float _tmpAscent;
            _tmpAscent = _cursor.getFloat(_cursorIndexOfStartHeight);
            _tmpDrive.setAscent(_tmpAscent);
            final float _tmpSpeed;
            _tmpSpeed = _cursor.getFloat(_cursorIndexOfEndHeight);
            _tmpDrive.setSpeed(_tmpSpeed);
            final float _tmpMaxSpeed;
            _tmpMaxSpeed = _cursor.getFloat(_cursorIndexOfHeigthUp);
            _tmpDrive.setMaxSpeed(_tmpMaxSpeed);
            final float _tmpAvgSpeed;
            _tmpAvgSpeed = _cursor.getFloat(_cursorIndexOfHeigthDown);
            _tmpDrive.setAvgSpeed(_tmpAvgSpeed);
            final float _tmpCalories;
            _tmpCalories = _cursor.getFloat(_cursorIndexOfDistance);
            _tmpDrive.setCalories(_tmpCalories);
            final double _tmpDistance;
            _tmpDistance = _cursor.getDouble(_cursorIndexOfAverageSpeed);
            _tmpDrive.setDistance(_tmpDistance);
            final int _tmpLapCount;
            _tmpLapCount = _cursor.getInt(_cursorIndexOfPassedLsas);
            _tmpDrive.setLapCount(_tmpLapCount);
            final int _tmpHeartRate;
            _tmpHeartRate = _cursor.getInt(_cursorIndexOfPassedLsasWithoutStop);
            _tmpDrive.setHeartRate(_tmpHeartRate);
            final int _tmpMinAltitude;
            _tmpMinAltitude = _cursor.getInt(_cursorIndexOfStopsWithLsa);
            _tmpDrive.setMinAltitude(_tmpMinAltitude);
            final int _tmpMaxAltitude;
            _tmpMaxAltitude = _cursor.getInt(_cursorIndexOfStopsWithoutLsa);
            _tmpDrive.setMaxAltitude(_tmpMaxAltitude);
            final float _tmpPauseTime;
            _tmpPauseTime = _cursor.getFloat(_cursorIndexOfStopTimeWithLSA);
            _tmpDrive.setPauseTime(_tmpPauseTime);
            final float _tmpRideTime;
            _tmpRideTime = _cursor.getFloat(_cursorIndexOfStopTimeWithoutLSA);
            _tmpDrive.setRideTime(_tmpRideTime);
            final float _tmpTemperature;
            _tmpTemperature = _cursor.getFloat(_cursorIndexOfVariance);
            _tmpDrive.setTemperature(_tmpTemperature);
          }
          final ArrayList<GpsPosition> _tmpPositionsCollection;
          // Picks up the list filled by the relationship loader for this id; a null id gives no
          // list.
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpPositionsCollection = (ArrayList<GpsPosition>) _collectionPositions.get(_tmpKey_1);
          } else {
            _tmpPositionsCollection = null;
          }
          // Falls back to a new empty list so that positions is never null, even for a drive with
          // no Position rows.
          final List<GpsPosition> _tmpPositionsCollection_1 = _tmpPositionsCollection != null ? _tmpPositionsCollection : new ArrayList<GpsPosition>();
          _result = new DriveWithPositions();
          _result.drive = _tmpDrive;
          _result.positions = _tmpPositionsCollection_1;
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      // Ends the transaction on every path. Because setTransactionSuccessful is skipped when an
      // exception is thrown, that path ends without marking the transaction successful.
      __db.endTransaction();
    }
  }
}
