/*
 * Room database kept as a process-wide singleton that hands out the app's DAOs. openDatabase
 * builds the instance once, remembers the application context and counts its calls for logging.
 * getInstance returns the instance, opening it from the remembered context if needed, and returns
 * null when no context was ever given. On each open, a callback queues a task on a two-thread
 * executor that inserts a default AchievementVersion row when that table is empty.
 */
package de.quataro.android.ssp.database;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.achievement2.AchievementDao;
import app.achievement2.AchievementVersion;
import app.achievement2.AchievementVersionDao;
import app.achievement2.LsaDao;
import app.achievement2.PositionDao;
import app.achievement2.StopDao;
import app.achievement2.TargetDao;
import app.achievement2.TripDao;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import log.Logger;

abstract public class DriveDatabase extends RoomDatabase {
	/**
	 * Counts openDatabase calls; used only in log messages here.
	 */
	private static AtomicInteger openCounter = new AtomicInteger();
	private static Context appContext;
	/**
	 * volatile so the unlocked null checks see a fully built instance.
	 */
	private static volatile DriveDatabase instance = null;
	private static final String TAG = DriveDatabase.class.getSimpleName();

	/**
	 * Runs the seeding task off the thread that opens the database.
	 */
	static final ExecutorService executor = Executors.newFixedThreadPool(2);

	abstract public AchievementDao getAchievementDao();

	abstract public AchievementVersionDao getLogEntryDao();

	abstract public TripDao getTripDao();

	abstract public LsaDao getLsaDao();

	abstract public PositionDao getPositionDao();

	abstract public StopDao getStopDao();

	abstract public TargetDao getTargetDao();

	static DriveDatabase peekInstance() {
		return instance;
	}

	/**
	 * Liefert die Instanz. Ist sie noch nicht geöffnet, wird sie mit dem gemerkten Kontext geöffnet;
	 * ohne Kontext wird null zurückgegeben.
	 */
	public static DriveDatabase getInstance() {
		if (instance == null) {
			synchronized (DriveDatabase.class) {
				if (instance == null) {
					// Without a prior openDatabase call there is no context, so the method returns
					// null.
					if (appContext != null) {
						openDatabase(appContext);
					}
				}
			}
		}
		return instance;
	}

	public static DriveDatabase openDatabase(Context context) {
		int counternummer = openCounter.incrementAndGet();
		Logger.debug(TAG, "Datenbank Zeiger holen, Zähler=" + counternummer);
		if (instance == null) {
			appContext = context.getApplicationContext();
			Logger.debug(TAG, "Datenbank Zeiger holen, Instanz=null, Zähler=" + counternummer);
			synchronized (DriveDatabase.class) {
				// The second check under the lock stops two threads that both saw null from
				// building two databases.
				if (instance == null) {
					Logger.debug(TAG, "Datenbank holen, Zähler=" + counternummer);
					instance = Room.databaseBuilder(context.getApplicationContext(), DriveDatabase.class, "drivedatabase.db")
						.addCallback(openCallback)
						.build();
					Logger.debug(TAG, "Datenbank=" + instance + "holen...fertig");
				}
			}
		}

		Logger.debug(TAG, "Datenbank holen=" + instance + " Zähler=" + counternummer + "...fertig");
		return instance;
	}

	public static RoomDatabase.Callback openCallback = new RoomDatabase.Callback() {
			@Override
			public void onOpen(SupportSQLiteDatabase db) {
				super.onOpen(db);

				// Standardeintrag im Hintergrund einfügen, falls noch keiner vorhanden ist
				executor.execute(() -> seedAchievementVersion());
			}

			private void seedAchievementVersion() {
				// peekInstance reads the field directly instead of going through getInstance and
				// its locking; onOpen fires on first real database use, after instance was
				// assigned.
				AchievementVersionDao versionDao = peekInstance().getLogEntryDao();
				int count = versionDao.getCount();

				// Inserting only on an empty table keeps repeated opens from adding duplicate
				// rows.
				if (count == 0) {
					versionDao.insert(new AchievementVersion(0, ""));
				}
			}
		};
}
