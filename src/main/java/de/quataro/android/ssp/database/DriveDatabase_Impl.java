/*
 * Implements a Room database over SQLite with seven tables: Drive, Position, Lsa, Stop,
 * Achievement, AchievementVersion and Target. createOpenHelper wraps an inner delegate in a
 * RoomOpenHelper. The delegate creates the tables on a fresh database, switches on foreign keys at
 * every open and checks the schema on disk against the expected one. The seven getters create one
 * DAO implementation each on first call, caching it in a volatile field under a lock on this.
 * clearAllTables deletes every row in one transaction, and the tracker, migration and converter
 * methods describe the same seven tables to the Room superclass, whose mDatabase and mCallbacks
 * fields the delegate reads and writes.
 */
package de.quataro.android.ssp.database;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.achievement2.AchievementDao;
import app.achievement2.AchievementDaoImpl;
import app.achievement2.AchievementVersionDao;
import app.achievement2.AchievementVersionDaoImpl;
import app.achievement2.DriveDaoImpl;
import app.achievement2.LsaDao;
import app.achievement2.LsaDaoImpl;
import app.achievement2.PositionDao;
import app.achievement2.PositionDaoImpl;
import app.achievement2.StopDao;
import app.achievement2.StopDaoImpl;
import app.achievement2.TargetDao;
import dao.TargetDaoImpl;
import app.achievement2.TripDao;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class DriveDatabase_Impl extends DriveDatabase {
  /**
   * Holds the AchievementDaoImpl that getAchievementDao builds and stays null until that first
   * call. Like the other six DAO fields it is volatile, so a thread that reads a non-null
   * reference outside the lock also sees the object fully constructed.
   */
  private volatile AchievementDao driveDao;

  /**
   * Filled by getLogEntryDao with an AchievementVersionDaoImpl.
   */
  private volatile AchievementVersionDao achievementVersionDao;

  /**
   * Filled by getTripDao with a DriveDaoImpl, held under the TripDao type.
   */
  private volatile TripDao lsaDao;

  /**
   * Filled by getLsaDao with an LsaDaoImpl.
   */
  private volatile LsaDao positionDao;

  /**
   * Filled by getPositionDao with a PositionDaoImpl.
   */
  private volatile PositionDao stopDao;

  /**
   * Filled by getStopDao with a StopDaoImpl.
   */
  private volatile StopDao achievementDao;

  /**
   * Filled by getTargetDao with a TargetDaoImpl.
   */
  private volatile TargetDao targetDao;

  /**
   * Uses double-checked lazy creation. The fast path returns the cached field without locking.
   * Otherwise it takes the lock on this and tests the field again, so two threads racing on the
   * first call build only one AchievementDaoImpl and both receive it. The six getters below follow
   * the same pattern with their own field.
   */
  @Override
  public AchievementDao getAchievementDao() {
    if (driveDao != null) {
      return driveDao;
    } else {
      synchronized(this) {
        // This second null test is needed because another thread may have created and stored the
        // object between the unlocked read and taking the lock.
        if(driveDao == null) {
          driveDao = new AchievementDaoImpl(this);
        }
        return driveDao;
      }
    }
  }

  /**
   * Returns the AchievementVersionDaoImpl, built at most once under the lock on this and then
   * reused.
   */
  @Override
  public AchievementVersionDao getLogEntryDao() {
    if (achievementVersionDao != null) {
      return achievementVersionDao;
    } else {
      synchronized(this) {
        if(achievementVersionDao == null) {
          achievementVersionDao = new AchievementVersionDaoImpl(this);
        }
        return achievementVersionDao;
      }
    }
  }

  /**
   * Returns a DriveDaoImpl as the TripDao, created on first call and cached in lsaDao.
   */
  @Override
  public TripDao getTripDao() {
    if (lsaDao != null) {
      return lsaDao;
    } else {
      synchronized(this) {
        if(lsaDao == null) {
          lsaDao = new DriveDaoImpl(this);
        }
        return lsaDao;
      }
    }
  }

  /**
   * Returns an LsaDaoImpl, created on first call and cached in positionDao.
   */
  @Override
  public LsaDao getLsaDao() {
    if (positionDao != null) {
      return positionDao;
    } else {
      synchronized(this) {
        if(positionDao == null) {
          positionDao = new LsaDaoImpl(this);
        }
        return positionDao;
      }
    }
  }

  /**
   * Returns a PositionDaoImpl, created on first call and cached in stopDao.
   */
  @Override
  public PositionDao getPositionDao() {
    if (stopDao != null) {
      return stopDao;
    } else {
      synchronized(this) {
        if(stopDao == null) {
          stopDao = new PositionDaoImpl(this);
        }
        return stopDao;
      }
    }
  }

  /**
   * Returns a StopDaoImpl, created on first call and cached in achievementDao.
   */
  @Override
  public StopDao getStopDao() {
    if (achievementDao != null) {
      return achievementDao;
    } else {
      synchronized(this) {
        if(achievementDao == null) {
          achievementDao = new StopDaoImpl(this);
        }
        return achievementDao;
      }
    }
  }

  /**
   * Returns a TargetDaoImpl, created on first call and cached in targetDao.
   */
  @Override
  public TargetDao getTargetDao() {
    if (targetDao != null) {
      return targetDao;
    } else {
      synchronized(this) {
        if(targetDao == null) {
          targetDao = new TargetDaoImpl(this);
        }
        return targetDao;
      }
    }
  }

  /**
   * Empties the seven tables inside one transaction and leaves the tables and indexes in place. If
   * any DELETE throws, setTransactionSuccessful is skipped, so endTransaction in the finally block
   * rolls back every delete already done.
   */
  @Override
  public void clearAllTables() {
    // Room throws here when this runs on the main thread, unless main-thread queries were allowed
    // when the database was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // With foreign keys on (see onOpen), deleting Drive rows also removes their Position, Lsa
      // and Stop rows through ON DELETE CASCADE. The next three DELETEs may therefore find those
      // tables already empty.
      _db.execSQL("DELETE FROM `Drive`");
      _db.execSQL("DELETE FROM `Position`");
      _db.execSQL("DELETE FROM `Lsa`");
      _db.execSQL("DELETE FROM `Stop`");
      // Achievement, AchievementVersion and Target have no foreign keys, so their place in this
      // order does not matter.
      _db.execSQL("DELETE FROM `Achievement`");
      _db.execSQL("DELETE FROM `AchievementVersion`");
      _db.execSQL("DELETE FROM `Target`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  /**
   * Registers the seven tables with the InvalidationTracker, so writes to any of them can notify
   * observers of that table.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The seven names are exactly the tables created in createAllTables. There are no shadow
    // tables or views, so both maps stay empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Drive","Position","Lsa","Stop","Achievement","AchievementVersion","Target");
  }

  /**
   * Builds the open helper that the superclass uses. On open, RoomOpenHelper calls the delegate
   * below and compares the identity hash stored in room_master_table with the expected one.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. getAutoMigrations below supplies no migrations for
    // it.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Drive is the parent of Position, Lsa and Stop and is created first. Its id is a primary
        // key without AUTOINCREMENT, unlike the ids of Position, Lsa, Stop and Target.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Drive` (`id` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `areaIndex` INTEGER NOT NULL, `active` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `startHeight` REAL NOT NULL, `endHeight` REAL NOT NULL, `heigthUp` REAL NOT NULL, `heigthDown` REAL NOT NULL, `distance` REAL NOT NULL, `averageSpeed` REAL NOT NULL, `passedLsas` INTEGER NOT NULL, `passedLsasWithoutStop` INTEGER NOT NULL, `stopsWithLsa` INTEGER NOT NULL, `stopsWithoutLsa` INTEGER NOT NULL, `stopTimeWithLSA` REAL NOT NULL, `stopTimeWithoutLSA` REAL NOT NULL, `variance` REAL NOT NULL, PRIMARY KEY(`id`))");
        // Each Position row references Drive(id). Deleting a drive deletes its positions, while
        // changing a drive id takes no action on them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Position` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `driveId` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `altitude` REAL NOT NULL, `speed` REAL NOT NULL, `heading` REAL NOT NULL, FOREIGN KEY(`driveId`) REFERENCES `Drive`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // This index on driveId is the one onValidateSchema expects for Position; it serves
        // lookups and cascade deletes by drive.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Position_driveId` ON `Position` (`driveId`)");
        // tlUid and sgUid are the only nullable columns of Lsa. stopid is a plain integer with no
        // foreign key to Stop.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Lsa` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `driveId` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `tlUid` TEXT, `sgUid` TEXT, `stopid` INTEGER NOT NULL, FOREIGN KEY(`driveId`) REFERENCES `Drive`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Lsa_driveId` ON `Lsa` (`driveId`)");
        // In Stop only lsaname may be null. Like Position and Lsa, it cascades on deletion of its
        // Drive row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Stop` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `driveId` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `duration` REAL NOT NULL, `lsaname` TEXT, FOREIGN KEY(`driveId`) REFERENCES `Drive`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Stop_driveId` ON `Stop` (`driveId`)");
        // In Achievement, mode, type and text may be null. predecessor and target are plain
        // integers with no foreign key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Achievement` (`id` INTEGER NOT NULL, `predecessor` INTEGER NOT NULL, `linenr` INTEGER NOT NULL, `mode` INTEGER, `target` INTEGER NOT NULL, `type` INTEGER, `text` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AchievementVersion` (`id` INTEGER NOT NULL, `hash` TEXT, PRIMARY KEY(`id`))");
        // achId has no foreign key to Achievement, so deleting an achievement leaves its Target
        // rows in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Target` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `achId` INTEGER NOT NULL, `value` INTEGER NOT NULL, `extraLong` INTEGER NOT NULL, `extraText` TEXT, `timeStamp` INTEGER NOT NULL)");
        // room_master_table is the table from which RoomOpenHelper reads the stored identity hash
        // on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here is the same string passed first after the delegate to
        // RoomOpenHelper below. INSERT OR REPLACE on the fixed id 42 keeps a single row in
        // room_master_table however often this runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '880a4f69e40b236d755a94d94cbb6f49')");
      }

      // Drops the seven tables. IF EXISTS lets this run on a database where some of them were
      // never created. room_master_table is left in place here.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Drive`");
        _db.execSQL("DROP TABLE IF EXISTS `Position`");
        _db.execSQL("DROP TABLE IF EXISTS `Lsa`");
        _db.execSQL("DROP TABLE IF EXISTS `Stop`");
        _db.execSQL("DROP TABLE IF EXISTS `Achievement`");
        _db.execSQL("DROP TABLE IF EXISTS `AchievementVersion`");
        _db.execSQL("DROP TABLE IF EXISTS `Target`");
        // When mCallbacks is null no entry is called. The size is read once, so entries added
        // during the loop are not visited.
        if (DriveDatabase_Impl.this.mCallbacks != null) {
          final int _size = DriveDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            // Each entry's onDestructiveMigration receives _db only after all seven tables are dropped.
            DriveDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs on a freshly created database after createAllTables, only to pass _db to the
      // registered callbacks. As in dropAllTables, it reads the list size once.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (DriveDatabase_Impl.this.mCallbacks != null) {
          final int _size = DriveDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            DriveDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        DriveDatabase_Impl.this.mDatabase = _db;
        // SQLite leaves foreign key enforcement off on every new connection, so it is switched on
        // at each open. Without this, the ON DELETE CASCADE clauses of Position, Lsa and Stop
        // would not fire.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracker on this connection, so writes to the seven tables registered in
        // createInvalidationTracker can be observed.
        DriveDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (DriveDatabase_Impl.this.mCallbacks != null) {
          final int _size = DriveDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            // The entries' onOpen run after foreign keys are switched on and the tracker is set up.
            DriveDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // onPostMigrate does nothing with _db.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Before migrating, removes any FTS sync triggers through DBUtil. None of the seven tables
      // here is declared as FTS.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the tables on disk with the expected schema in the order Drive, Position, Lsa,
      // Stop, Achievement, AchievementVersion, Target. It returns at the first mismatch with a
      // message holding the expected and found descriptions. For example, if Lsa's tlUid were NOT
      // NULL on disk, Drive and Position pass, Lsa fails, and Stop onward are never read.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The Column arguments are name, SQL type, not-null flag, position in the primary key (1
        // for id, 0 otherwise), default value (none) and created-from marker 1. The capacity 19
        // equals the number of Drive columns put below.
        final HashMap<String, TableInfo.Column> _columnsDrive = new HashMap<String, TableInfo.Column>(19);
        _columnsDrive.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsDrive.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("areaIndex", new TableInfo.Column("areaIndex", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("startHeight", new TableInfo.Column("startHeight", "REAL", true, 0, null, 1));
        _columnsDrive.put("endHeight", new TableInfo.Column("endHeight", "REAL", true, 0, null, 1));
        _columnsDrive.put("heigthUp", new TableInfo.Column("heigthUp", "REAL", true, 0, null, 1));
        _columnsDrive.put("heigthDown", new TableInfo.Column("heigthDown", "REAL", true, 0, null, 1));
        _columnsDrive.put("distance", new TableInfo.Column("distance", "REAL", true, 0, null, 1));
        _columnsDrive.put("averageSpeed", new TableInfo.Column("averageSpeed", "REAL", true, 0, null, 1));
        _columnsDrive.put("passedLsas", new TableInfo.Column("passedLsas", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("passedLsasWithoutStop", new TableInfo.Column("passedLsasWithoutStop", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("stopsWithLsa", new TableInfo.Column("stopsWithLsa", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("stopsWithoutLsa", new TableInfo.Column("stopsWithoutLsa", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("stopTimeWithLSA", new TableInfo.Column("stopTimeWithLSA", "REAL", true, 0, null, 1));
        _columnsDrive.put("stopTimeWithoutLSA", new TableInfo.Column("stopTimeWithoutLSA", "REAL", true, 0, null, 1));
        _columnsDrive.put("variance", new TableInfo.Column("variance", "REAL", true, 0, null, 1));
        // Drive declares no foreign keys or indexes, so these sets stay empty and must match empty
        // sets read from disk.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDrive = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDrive = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDrive = new TableInfo("Drive", _columnsDrive, _foreignKeysDrive, _indicesDrive);
        // Reads the actual columns, foreign keys and indexes of Drive from _db, for comparison
        // with the expected TableInfo.
        final TableInfo _existingDrive = TableInfo.read(_db, "Drive");
        if (! _infoDrive.equals(_existingDrive)) {
          return new RoomOpenHelper.ValidationResult(false, "Drive(de.quataro.android.ssp.database.Drive).\n"
                  + " Expected:\n" + _infoDrive + "\n"
                  + " Found:\n" + _existingDrive);
        }
        final HashMap<String, TableInfo.Column> _columnsPosition = new HashMap<String, TableInfo.Column>(8);
        _columnsPosition.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPosition.put("driveId", new TableInfo.Column("driveId", "INTEGER", true, 0, null, 1));
        _columnsPosition.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, 1));
        _columnsPosition.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsPosition.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsPosition.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, 1));
        _columnsPosition.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, 1));
        _columnsPosition.put("heading", new TableInfo.Column("heading", "REAL", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPosition = new HashSet<TableInfo.ForeignKey>(1);
        // The ForeignKey arguments are referenced table, on-delete action, on-update action, local
        // columns and referenced columns, matching the clause written in createAllTables.
        _foreignKeysPosition.add(new TableInfo.ForeignKey("Drive", "CASCADE", "NO ACTION",Arrays.asList("driveId"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPosition = new HashSet<TableInfo.Index>(1);
        // The Index arguments are name, unique flag (false), columns and sort orders, so driveId
        // is ascending as in CREATE INDEX.
        _indicesPosition.add(new TableInfo.Index("index_Position_driveId", false, Arrays.asList("driveId"),Arrays.asList("ASC")));
        final TableInfo _infoPosition = new TableInfo("Position", _columnsPosition, _foreignKeysPosition, _indicesPosition);
        final TableInfo _existingPosition = TableInfo.read(_db, "Position");
        if (! _infoPosition.equals(_existingPosition)) {
          return new RoomOpenHelper.ValidationResult(false, "Position(de.quataro.android.ssp.database.Position).\n"
                  + " Expected:\n" + _infoPosition + "\n"
                  + " Found:\n" + _existingPosition);
        }
        final HashMap<String, TableInfo.Column> _columnsLsa = new HashMap<String, TableInfo.Column>(6);
        _columnsLsa.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsLsa.put("driveId", new TableInfo.Column("driveId", "INTEGER", true, 0, null, 1));
        _columnsLsa.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, 1));
        // tlUid and sgUid have not-null false, matching the nullable TEXT columns created for Lsa.
        _columnsLsa.put("tlUid", new TableInfo.Column("tlUid", "TEXT", false, 0, null, 1));
        _columnsLsa.put("sgUid", new TableInfo.Column("sgUid", "TEXT", false, 0, null, 1));
        _columnsLsa.put("stopid", new TableInfo.Column("stopid", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLsa = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysLsa.add(new TableInfo.ForeignKey("Drive", "CASCADE", "NO ACTION",Arrays.asList("driveId"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLsa = new HashSet<TableInfo.Index>(1);
        _indicesLsa.add(new TableInfo.Index("index_Lsa_driveId", false, Arrays.asList("driveId"),Arrays.asList("ASC")));
        final TableInfo _infoLsa = new TableInfo("Lsa", _columnsLsa, _foreignKeysLsa, _indicesLsa);
        final TableInfo _existingLsa = TableInfo.read(_db, "Lsa");
        if (! _infoLsa.equals(_existingLsa)) {
          return new RoomOpenHelper.ValidationResult(false, "Lsa(de.quataro.android.ssp.database.Lsa).\n"
                  + " Expected:\n" + _infoLsa + "\n"
                  + " Found:\n" + _existingLsa);
        }
        final HashMap<String, TableInfo.Column> _columnsStop = new HashMap<String, TableInfo.Column>(5);
        _columnsStop.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsStop.put("driveId", new TableInfo.Column("driveId", "INTEGER", true, 0, null, 1));
        _columnsStop.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, 1));
        _columnsStop.put("duration", new TableInfo.Column("duration", "REAL", true, 0, null, 1));
        // lsaname is the one nullable Stop column, as in createAllTables.
        _columnsStop.put("lsaname", new TableInfo.Column("lsaname", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStop = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysStop.add(new TableInfo.ForeignKey("Drive", "CASCADE", "NO ACTION",Arrays.asList("driveId"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesStop = new HashSet<TableInfo.Index>(1);
        _indicesStop.add(new TableInfo.Index("index_Stop_driveId", false, Arrays.asList("driveId"),Arrays.asList("ASC")));
        final TableInfo _infoStop = new TableInfo("Stop", _columnsStop, _foreignKeysStop, _indicesStop);
        final TableInfo _existingStop = TableInfo.read(_db, "Stop");
        if (! _infoStop.equals(_existingStop)) {
          return new RoomOpenHelper.ValidationResult(false, "Stop(de.quataro.android.ssp.database.Stop).\n"
                  + " Expected:\n" + _infoStop + "\n"
                  + " Found:\n" + _existingStop);
        }
        final HashMap<String, TableInfo.Column> _columnsAchievement = new HashMap<String, TableInfo.Column>(7);
        _columnsAchievement.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAchievement.put("predecessor", new TableInfo.Column("predecessor", "INTEGER", true, 0, null, 1));
        _columnsAchievement.put("linenr", new TableInfo.Column("linenr", "INTEGER", true, 0, null, 1));
        // mode is nullable here, although Drive's mode column is NOT NULL.
        _columnsAchievement.put("mode", new TableInfo.Column("mode", "INTEGER", false, 0, null, 1));
        _columnsAchievement.put("target", new TableInfo.Column("target", "INTEGER", true, 0, null, 1));
        _columnsAchievement.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
        _columnsAchievement.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAchievement = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAchievement = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAchievement = new TableInfo("Achievement", _columnsAchievement, _foreignKeysAchievement, _indicesAchievement);
        final TableInfo _existingAchievement = TableInfo.read(_db, "Achievement");
        if (! _infoAchievement.equals(_existingAchievement)) {
          return new RoomOpenHelper.ValidationResult(false, "Achievement(de.quataro.android.ssp.database.Achievement).\n"
                  + " Expected:\n" + _infoAchievement + "\n"
                  + " Found:\n" + _existingAchievement);
        }
        final HashMap<String, TableInfo.Column> _columnsAchievementVersion = new HashMap<String, TableInfo.Column>(2);
        _columnsAchievementVersion.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        // hash is nullable TEXT, as created in AchievementVersion.
        _columnsAchievementVersion.put("hash", new TableInfo.Column("hash", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAchievementVersion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAchievementVersion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAchievementVersion = new TableInfo("AchievementVersion", _columnsAchievementVersion, _foreignKeysAchievementVersion, _indicesAchievementVersion);
        final TableInfo _existingAchievementVersion = TableInfo.read(_db, "AchievementVersion");
        if (! _infoAchievementVersion.equals(_existingAchievementVersion)) {
          return new RoomOpenHelper.ValidationResult(false, "AchievementVersion(de.quataro.android.ssp.database.AchievementVersion).\n"
                  + " Expected:\n" + _infoAchievementVersion + "\n"
                  + " Found:\n" + _existingAchievementVersion);
        }
        final HashMap<String, TableInfo.Column> _columnsTarget = new HashMap<String, TableInfo.Column>(6);
        _columnsTarget.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        // achId is checked only as a NOT NULL integer, since Target's foreign key set stays empty.
        _columnsTarget.put("achId", new TableInfo.Column("achId", "INTEGER", true, 0, null, 1));
        _columnsTarget.put("value", new TableInfo.Column("value", "INTEGER", true, 0, null, 1));
        _columnsTarget.put("extraLong", new TableInfo.Column("extraLong", "INTEGER", true, 0, null, 1));
        _columnsTarget.put("extraText", new TableInfo.Column("extraText", "TEXT", false, 0, null, 1));
        _columnsTarget.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTarget = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTarget = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTarget = new TableInfo("Target", _columnsTarget, _foreignKeysTarget, _indicesTarget);
        final TableInfo _existingTarget = TableInfo.read(_db, "Target");
        if (! _infoTarget.equals(_existingTarget)) {
          return new RoomOpenHelper.ValidationResult(false, "Target(de.quataro.android.ssp.database.Target).\n"
                  + " Expected:\n" + _infoTarget + "\n"
                  + " Found:\n" + _existingTarget);
        }
        // Reached only after all seven tables have matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "880a4f69e40b236d755a94d94cbb6f49", "eee91778b2ccf948bd49b979905d6507");
    // Passes the configured context and name, with the RoomOpenHelper as callback, to the factory
    // taken from configuration. That factory decides which SQLite open helper is built.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Ignores autoMigrationSpecs and returns an empty list, so no automatic migrations exist for
   * this schema.
   */
  @Override
  public List<Migration> getAutoMigrations(final Map autoMigrationSpecs) {
    return Arrays.asList();
  }

  /**
   * Declares no required auto migration spec classes and returns a new empty set on each call.
   */
  @Override
  public Set getRequiredAutoMigrationSpecs(){
    final HashSet _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Maps the seven DAO interfaces to converter lists taken from static methods of their
   * implementations. PositionDao, LsaDao and StopDao use getEmptyList, the others
   * getRequiredConverters.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // TripDao is keyed to DriveDaoImpl's list, matching the DriveDaoImpl that getTripDao returns.
    _typeConvertersMap.put(TripDao.class, DriveDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PositionDao.class, PositionDaoImpl.getEmptyList());
    _typeConvertersMap.put(LsaDao.class, LsaDaoImpl.getEmptyList());
    _typeConvertersMap.put(StopDao.class, StopDaoImpl.getEmptyList());
    _typeConvertersMap.put(AchievementDao.class, AchievementDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(AchievementVersionDao.class, AchievementVersionDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(TargetDao.class, TargetDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
