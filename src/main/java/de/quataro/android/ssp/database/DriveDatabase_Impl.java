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
import p0.h_2;

public final class DriveDatabase_Impl extends DriveDatabase {
  /**
   * Field names do not follow their types: driveDao holds the AchievementDao, lsaDao the TripDao
   * built as DriveDaoImpl, positionDao the LsaDao, stopDao the PositionDao, and achievementDao the
   * StopDao.
   */
  private volatile AchievementDao driveDao;

  private volatile AchievementVersionDao achievementVersionDao;

  private volatile TripDao lsaDao;

  private volatile LsaDao positionDao;

  private volatile PositionDao stopDao;

  private volatile StopDao achievementDao;

  private volatile TargetDao targetDao;

  @Override
  public AchievementDao getAchievementDao() {
    // The unlocked read relies on the field being volatile, so no thread sees a partly constructed
    // DAO. The second check inside the lock stops two threads that both saw null from building two
    // instances. All seven getters lock on this, so their first calls run one at a time.
    if (driveDao != null) {
      return driveDao;
    } else {
      synchronized(this) {
        if(driveDao == null) {
          driveDao = new AchievementDaoImpl(this);
        }
        return driveDao;
      }
    }
  }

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

  @Override
  protected l0.o_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The seven names are exactly the tables created in a. There are no shadow tables or views, so
    // both maps stay empty.
    return new l0.o_2(this, _shadowTablesMap, _viewTables, "Drive","Position","Lsa","Stop","Achievement","AchievementVersion","Target");
  }

  @Override
  protected h_2 h(l0.f_2 configuration) {
    final l0.w_2 _openCallback = new l0.w_2(configuration, new l0.w_2.b_2(1) {
      @Override
      public void a(p0.g_2 _db) {
        // Drive.id has no AUTOINCREMENT, unlike Position, Lsa, Stop and Target, so SQLite may
        // reuse the id of a deleted highest row.
        _db.m("CREATE TABLE IF NOT EXISTS `Drive` (`id` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `areaIndex` INTEGER NOT NULL, `active` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `startHeight` REAL NOT NULL, `endHeight` REAL NOT NULL, `heigthUp` REAL NOT NULL, `heigthDown` REAL NOT NULL, `distance` REAL NOT NULL, `averageSpeed` REAL NOT NULL, `passedLsas` INTEGER NOT NULL, `passedLsasWithoutStop` INTEGER NOT NULL, `stopsWithLsa` INTEGER NOT NULL, `stopsWithoutLsa` INTEGER NOT NULL, `stopTimeWithLSA` REAL NOT NULL, `stopTimeWithoutLSA` REAL NOT NULL, `variance` REAL NOT NULL, PRIMARY KEY(`id`))");
        _db.m("CREATE TABLE IF NOT EXISTS `Position` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `driveId` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `altitude` REAL NOT NULL, `speed` REAL NOT NULL, `heading` REAL NOT NULL, FOREIGN KEY(`driveId`) REFERENCES `Drive`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexing driveId lets a cascading delete from Drive find the child rows without scanning
        // the whole table. Lsa and Stop get the same index.
        _db.m("CREATE INDEX IF NOT EXISTS `index_Position_driveId` ON `Position` (`driveId`)");
        _db.m("CREATE TABLE IF NOT EXISTS `Lsa` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `driveId` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `tlUid` TEXT, `sgUid` TEXT, `stopid` INTEGER NOT NULL, FOREIGN KEY(`driveId`) REFERENCES `Drive`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.m("CREATE INDEX IF NOT EXISTS `index_Lsa_driveId` ON `Lsa` (`driveId`)");
        _db.m("CREATE TABLE IF NOT EXISTS `Stop` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `driveId` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `duration` REAL NOT NULL, `lsaname` TEXT, FOREIGN KEY(`driveId`) REFERENCES `Drive`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.m("CREATE INDEX IF NOT EXISTS `index_Stop_driveId` ON `Stop` (`driveId`)");
        // Achievement, AchievementVersion and Target declare no foreign keys. Deleting a Drive
        // never touches them, and Target.achId is not checked against Achievement.id.
        _db.m("CREATE TABLE IF NOT EXISTS `Achievement` (`id` INTEGER NOT NULL, `predecessor` INTEGER NOT NULL, `linenr` INTEGER NOT NULL, `mode` INTEGER, `target` INTEGER NOT NULL, `type` INTEGER, `text` TEXT, PRIMARY KEY(`id`))");
        _db.m("CREATE TABLE IF NOT EXISTS `AchievementVersion` (`id` INTEGER NOT NULL, `hash` TEXT, PRIMARY KEY(`id`))");
        _db.m("CREATE TABLE IF NOT EXISTS `Target` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `achId` INTEGER NOT NULL, `value` INTEGER NOT NULL, `extraLong` INTEGER NOT NULL, `extraText` TEXT, `timeStamp` INTEGER NOT NULL)");
        _db.m("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here is the same string passed first after the callback to l0.w_2
        // below. INSERT OR REPLACE on the fixed id 42 keeps a single row in room_master_table
        // however often this runs.
        _db.m("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '880a4f69e40b236d755a94d94cbb6f49')");
      }

      @Override
      public void b(p0.g_2 _db) {
        // IF EXISTS turns each drop into a no-op when the table is already gone, so this sequence
        // also runs on a partly built schema.
        _db.m("DROP TABLE IF EXISTS `Drive`");
        _db.m("DROP TABLE IF EXISTS `Position`");
        _db.m("DROP TABLE IF EXISTS `Lsa`");
        _db.m("DROP TABLE IF EXISTS `Stop`");
        _db.m("DROP TABLE IF EXISTS `Achievement`");
        _db.m("DROP TABLE IF EXISTS `AchievementVersion`");
        _db.m("DROP TABLE IF EXISTS `Target`");
        // When h_3 is null no entry is called. The size is read once, so entries added during the
        // loop are not visited.
        if (DriveDatabase_Impl.this.h_3 != null) {
          final int _size = DriveDatabase_Impl.this.h_3.size();
          for (int _i = 0; _i < _size; _i++) {
            // Each entry's b receives _db only after all seven tables are dropped.
            DriveDatabase_Impl.this.h_3.get(_i).b(_db);
          }
        }
      }

      @Override
      public void c(p0.g_2 _db) {
        if (DriveDatabase_Impl.this.h_3 != null) {
          final int _size = DriveDatabase_Impl.this.h_3.size();
          for (int _i = 0; _i < _size; _i++) {
            DriveDatabase_Impl.this.h_3.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(p0.g_2 _db) {
        DriveDatabase_Impl.this.a = _db;
        // SQLite leaves foreign key enforcement off on every new connection. Without this
        // statement the ON DELETE CASCADE clauses on Position, Lsa and Stop would not fire, and
        // deleting a Drive would leave its child rows behind. It runs on every open, not only when
        // the tables are first created.
        _db.m("PRAGMA foreign_keys = ON");
        DriveDatabase_Impl.this.u(_db);
        if (DriveDatabase_Impl.this.h_3 != null) {
          final int _size = DriveDatabase_Impl.this.h_3.size();
          for (int _i = 0; _i < _size; _i++) {
            // The entries' c run after foreign keys are switched on and after u.
            DriveDatabase_Impl.this.h_3.get(_i).c(_db);
          }
        }
      }

      // e does nothing with _db.
      @Override
      public void e(p0.g_2 _db) {
      }

      @Override
      public void f(p0.g_2 _db) {
        n0.b_2.a(_db);
      }

      @Override
      public l0.w_2.c_2 g(p0.g_2 _db) {
        // Each column entry has to agree with the CREATE statement in a. The boolean follows NOT
        // NULL: it is false only for tlUid, sgUid, lsaname, Achievement.mode, type, text, hash and
        // extraText. The integer after it is 1 only for the primary key column. Editing a table in
        // one place but not the other makes the comparison fail on open.
        final HashMap<String, n0.e_2.a_2> _columnsDrive = new HashMap<String, n0.e_2.a_2>(19);
        _columnsDrive.put("id", new n0.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsDrive.put("mode", new n0.e_2.a_2("mode", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("areaIndex", new n0.e_2.a_2("areaIndex", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("active", new n0.e_2.a_2("active", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("startTime", new n0.e_2.a_2("startTime", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("endTime", new n0.e_2.a_2("endTime", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("startHeight", new n0.e_2.a_2("startHeight", "REAL", true, 0, null, 1));
        _columnsDrive.put("endHeight", new n0.e_2.a_2("endHeight", "REAL", true, 0, null, 1));
        _columnsDrive.put("heigthUp", new n0.e_2.a_2("heigthUp", "REAL", true, 0, null, 1));
        _columnsDrive.put("heigthDown", new n0.e_2.a_2("heigthDown", "REAL", true, 0, null, 1));
        _columnsDrive.put("distance", new n0.e_2.a_2("distance", "REAL", true, 0, null, 1));
        _columnsDrive.put("averageSpeed", new n0.e_2.a_2("averageSpeed", "REAL", true, 0, null, 1));
        _columnsDrive.put("passedLsas", new n0.e_2.a_2("passedLsas", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("passedLsasWithoutStop", new n0.e_2.a_2("passedLsasWithoutStop", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("stopsWithLsa", new n0.e_2.a_2("stopsWithLsa", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("stopsWithoutLsa", new n0.e_2.a_2("stopsWithoutLsa", "INTEGER", true, 0, null, 1));
        _columnsDrive.put("stopTimeWithLSA", new n0.e_2.a_2("stopTimeWithLSA", "REAL", true, 0, null, 1));
        _columnsDrive.put("stopTimeWithoutLSA", new n0.e_2.a_2("stopTimeWithoutLSA", "REAL", true, 0, null, 1));
        _columnsDrive.put("variance", new n0.e_2.a_2("variance", "REAL", true, 0, null, 1));
        final HashSet<n0.e_2.c_2> _foreignKeysDrive = new HashSet<n0.e_2.c_2>(0);
        final HashSet<n0.e_2.e_3> _indicesDrive = new HashSet<n0.e_2.e_3>(0);
        final n0.e_2 _infoDrive = new n0.e_2("Drive", _columnsDrive, _foreignKeysDrive, _indicesDrive);
        final n0.e_2 _existingDrive = n0.e_2.a(_db, "Drive");
        // Validation stops at the first table whose columns, foreign keys or indices differ. Later
        // tables are not checked, and the message names only that table with its expected and
        // found descriptions.
        if (! _infoDrive.equals(_existingDrive)) {
          return new l0.w_2.c_2(false, "Drive(de.quataro.android.ssp.database.Drive).\n"
                  + " Expected:\n" + _infoDrive + "\n"
                  + " Found:\n" + _existingDrive);
        }
        final HashMap<String, n0.e_2.a_2> _columnsPosition = new HashMap<String, n0.e_2.a_2>(8);
        _columnsPosition.put("id", new n0.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsPosition.put("driveId", new n0.e_2.a_2("driveId", "INTEGER", true, 0, null, 1));
        _columnsPosition.put("timeStamp", new n0.e_2.a_2("timeStamp", "INTEGER", true, 0, null, 1));
        _columnsPosition.put("longitude", new n0.e_2.a_2("longitude", "REAL", true, 0, null, 1));
        _columnsPosition.put("latitude", new n0.e_2.a_2("latitude", "REAL", true, 0, null, 1));
        _columnsPosition.put("altitude", new n0.e_2.a_2("altitude", "REAL", true, 0, null, 1));
        _columnsPosition.put("speed", new n0.e_2.a_2("speed", "REAL", true, 0, null, 1));
        _columnsPosition.put("heading", new n0.e_2.a_2("heading", "REAL", true, 0, null, 1));
        final HashSet<n0.e_2.c_2> _foreignKeysPosition = new HashSet<n0.e_2.c_2>(1);
        // This foreign key (parent Drive, CASCADE on delete, NO ACTION on update, driveId to id)
        // and the index below repeat the Position DDL exactly. Lsa and Stop follow the same
        // pattern.
        _foreignKeysPosition.add(new n0.e_2.c_2("Drive", "CASCADE", "NO ACTION",Arrays.asList("driveId"),Arrays.asList("id")));
        final HashSet<n0.e_2.e_3> _indicesPosition = new HashSet<n0.e_2.e_3>(1);
        _indicesPosition.add(new n0.e_2.e_3("index_Position_driveId", false, Arrays.asList("driveId"),Arrays.asList("ASC")));
        final n0.e_2 _infoPosition = new n0.e_2("Position", _columnsPosition, _foreignKeysPosition, _indicesPosition);
        final n0.e_2 _existingPosition = n0.e_2.a(_db, "Position");
        if (! _infoPosition.equals(_existingPosition)) {
          return new l0.w_2.c_2(false, "Position(de.quataro.android.ssp.database.Position).\n"
                  + " Expected:\n" + _infoPosition + "\n"
                  + " Found:\n" + _existingPosition);
        }
        final HashMap<String, n0.e_2.a_2> _columnsLsa = new HashMap<String, n0.e_2.a_2>(6);
        _columnsLsa.put("id", new n0.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsLsa.put("driveId", new n0.e_2.a_2("driveId", "INTEGER", true, 0, null, 1));
        _columnsLsa.put("timeStamp", new n0.e_2.a_2("timeStamp", "INTEGER", true, 0, null, 1));
        _columnsLsa.put("tlUid", new n0.e_2.a_2("tlUid", "TEXT", false, 0, null, 1));
        _columnsLsa.put("sgUid", new n0.e_2.a_2("sgUid", "TEXT", false, 0, null, 1));
        _columnsLsa.put("stopid", new n0.e_2.a_2("stopid", "INTEGER", true, 0, null, 1));
        final HashSet<n0.e_2.c_2> _foreignKeysLsa = new HashSet<n0.e_2.c_2>(1);
        _foreignKeysLsa.add(new n0.e_2.c_2("Drive", "CASCADE", "NO ACTION",Arrays.asList("driveId"),Arrays.asList("id")));
        final HashSet<n0.e_2.e_3> _indicesLsa = new HashSet<n0.e_2.e_3>(1);
        _indicesLsa.add(new n0.e_2.e_3("index_Lsa_driveId", false, Arrays.asList("driveId"),Arrays.asList("ASC")));
        final n0.e_2 _infoLsa = new n0.e_2("Lsa", _columnsLsa, _foreignKeysLsa, _indicesLsa);
        final n0.e_2 _existingLsa = n0.e_2.a(_db, "Lsa");
        if (! _infoLsa.equals(_existingLsa)) {
          return new l0.w_2.c_2(false, "Lsa(de.quataro.android.ssp.database.Lsa).\n"
                  + " Expected:\n" + _infoLsa + "\n"
                  + " Found:\n" + _existingLsa);
        }
        final HashMap<String, n0.e_2.a_2> _columnsStop = new HashMap<String, n0.e_2.a_2>(5);
        _columnsStop.put("id", new n0.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsStop.put("driveId", new n0.e_2.a_2("driveId", "INTEGER", true, 0, null, 1));
        _columnsStop.put("timeStamp", new n0.e_2.a_2("timeStamp", "INTEGER", true, 0, null, 1));
        _columnsStop.put("duration", new n0.e_2.a_2("duration", "REAL", true, 0, null, 1));
        _columnsStop.put("lsaname", new n0.e_2.a_2("lsaname", "TEXT", false, 0, null, 1));
        final HashSet<n0.e_2.c_2> _foreignKeysStop = new HashSet<n0.e_2.c_2>(1);
        _foreignKeysStop.add(new n0.e_2.c_2("Drive", "CASCADE", "NO ACTION",Arrays.asList("driveId"),Arrays.asList("id")));
        final HashSet<n0.e_2.e_3> _indicesStop = new HashSet<n0.e_2.e_3>(1);
        _indicesStop.add(new n0.e_2.e_3("index_Stop_driveId", false, Arrays.asList("driveId"),Arrays.asList("ASC")));
        final n0.e_2 _infoStop = new n0.e_2("Stop", _columnsStop, _foreignKeysStop, _indicesStop);
        final n0.e_2 _existingStop = n0.e_2.a(_db, "Stop");
        if (! _infoStop.equals(_existingStop)) {
          return new l0.w_2.c_2(false, "Stop(de.quataro.android.ssp.database.Stop).\n"
                  + " Expected:\n" + _infoStop + "\n"
                  + " Found:\n" + _existingStop);
        }
        final HashMap<String, n0.e_2.a_2> _columnsAchievement = new HashMap<String, n0.e_2.a_2>(7);
        _columnsAchievement.put("id", new n0.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsAchievement.put("predecessor", new n0.e_2.a_2("predecessor", "INTEGER", true, 0, null, 1));
        _columnsAchievement.put("linenr", new n0.e_2.a_2("linenr", "INTEGER", true, 0, null, 1));
        _columnsAchievement.put("mode", new n0.e_2.a_2("mode", "INTEGER", false, 0, null, 1));
        _columnsAchievement.put("target", new n0.e_2.a_2("target", "INTEGER", true, 0, null, 1));
        _columnsAchievement.put("type", new n0.e_2.a_2("type", "INTEGER", false, 0, null, 1));
        _columnsAchievement.put("text", new n0.e_2.a_2("text", "TEXT", false, 0, null, 1));
        final HashSet<n0.e_2.c_2> _foreignKeysAchievement = new HashSet<n0.e_2.c_2>(0);
        final HashSet<n0.e_2.e_3> _indicesAchievement = new HashSet<n0.e_2.e_3>(0);
        final n0.e_2 _infoAchievement = new n0.e_2("Achievement", _columnsAchievement, _foreignKeysAchievement, _indicesAchievement);
        final n0.e_2 _existingAchievement = n0.e_2.a(_db, "Achievement");
        if (! _infoAchievement.equals(_existingAchievement)) {
          return new l0.w_2.c_2(false, "Achievement(de.quataro.android.ssp.database.Achievement).\n"
                  + " Expected:\n" + _infoAchievement + "\n"
                  + " Found:\n" + _existingAchievement);
        }
        final HashMap<String, n0.e_2.a_2> _columnsAchievementVersion = new HashMap<String, n0.e_2.a_2>(2);
        _columnsAchievementVersion.put("id", new n0.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsAchievementVersion.put("hash", new n0.e_2.a_2("hash", "TEXT", false, 0, null, 1));
        final HashSet<n0.e_2.c_2> _foreignKeysAchievementVersion = new HashSet<n0.e_2.c_2>(0);
        final HashSet<n0.e_2.e_3> _indicesAchievementVersion = new HashSet<n0.e_2.e_3>(0);
        final n0.e_2 _infoAchievementVersion = new n0.e_2("AchievementVersion", _columnsAchievementVersion, _foreignKeysAchievementVersion, _indicesAchievementVersion);
        final n0.e_2 _existingAchievementVersion = n0.e_2.a(_db, "AchievementVersion");
        if (! _infoAchievementVersion.equals(_existingAchievementVersion)) {
          return new l0.w_2.c_2(false, "AchievementVersion(de.quataro.android.ssp.database.AchievementVersion).\n"
                  + " Expected:\n" + _infoAchievementVersion + "\n"
                  + " Found:\n" + _existingAchievementVersion);
        }
        final HashMap<String, n0.e_2.a_2> _columnsTarget = new HashMap<String, n0.e_2.a_2>(6);
        _columnsTarget.put("id", new n0.e_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsTarget.put("achId", new n0.e_2.a_2("achId", "INTEGER", true, 0, null, 1));
        _columnsTarget.put("value", new n0.e_2.a_2("value", "INTEGER", true, 0, null, 1));
        _columnsTarget.put("extraLong", new n0.e_2.a_2("extraLong", "INTEGER", true, 0, null, 1));
        _columnsTarget.put("extraText", new n0.e_2.a_2("extraText", "TEXT", false, 0, null, 1));
        _columnsTarget.put("timeStamp", new n0.e_2.a_2("timeStamp", "INTEGER", true, 0, null, 1));
        final HashSet<n0.e_2.c_2> _foreignKeysTarget = new HashSet<n0.e_2.c_2>(0);
        final HashSet<n0.e_2.e_3> _indicesTarget = new HashSet<n0.e_2.e_3>(0);
        final n0.e_2 _infoTarget = new n0.e_2("Target", _columnsTarget, _foreignKeysTarget, _indicesTarget);
        final n0.e_2 _existingTarget = n0.e_2.a(_db, "Target");
        if (! _infoTarget.equals(_existingTarget)) {
          return new l0.w_2.c_2(false, "Target(de.quataro.android.ssp.database.Target).\n"
                  + " Expected:\n" + _infoTarget + "\n"
                  + " Found:\n" + _existingTarget);
        }
        // Reached only when all seven tables match their expected descriptions.
        return new l0.w_2.c_2(true, null);
      }
    }, "880a4f69e40b236d755a94d94cbb6f49", "eee91778b2ccf948bd49b979905d6507");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a).d(configuration.b).c(_openCallback).b();
    final h_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  /**
   * autoMigrationSpecs is ignored; the result is always an empty list.
   */
  @Override
  public List<m0.b_2> j(final Map autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public Set o(){
    // Always a new, empty set.
    final HashSet _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO interface is keyed to the class its getter builds; TripDao pairs with DriveDaoImpl,
    // as in getTripDao.
    _typeConvertersMap.put(TripDao.class, DriveDaoImpl.emptyList());
    _typeConvertersMap.put(PositionDao.class, PositionDaoImpl.emptyList());
    _typeConvertersMap.put(LsaDao.class, LsaDaoImpl.emptyList());
    _typeConvertersMap.put(StopDao.class, StopDaoImpl.emptyList());
    _typeConvertersMap.put(AchievementDao.class, AchievementDaoImpl.emptyList());
    _typeConvertersMap.put(AchievementVersionDao.class, AchievementVersionDaoImpl.emptyList());
    _typeConvertersMap.put(TargetDao.class, TargetDaoImpl.emptyList());
    return _typeConvertersMap;
  }
}
