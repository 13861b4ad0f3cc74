/*
 * Keeps a countdown, 30 minutes by default, at whose end a new random UUID is written to the
 * default shared preferences, if the privacy setting asks for it and no test drive is being
 * recorded. The worker loop in onHandleIntent waits on this object's monitor for the remaining
 * time and subtracts the time that actually passed. A WORK pass regenerates the UUID once less
 * than one second is left. Clients put the loop into SLEEP or wake it through UuidBinder, and
 * unbinding or destruction sets STOP.
 */
package de.quataro.android.ssp.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

import de.quataro.android.ssp.SettingsFragment;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import log.Logger;

import app.prognosis.WorkerState;

public class UuidChangeService extends IntentService {
    private final static String LOG_TAG = UuidChangeService.class.getSimpleName();

    /**
     * Remaining milliseconds until the next change; static, so all instances in the process share
     * it and it carries over when the service is recreated.
     */
    private static AtomicLong refreshIntervalMillis = new AtomicLong(1800000L);
    private AtomicInteger state = new AtomicInteger(WorkerState.WAIT.ordinal());

    public UuidChangeService() {
		super(LOG_TAG);
	}

    public class UuidBinder extends Binder {
        /**
         * From SLEEP it resumes the countdown with a WAIT pass; from any other state it forces a
         * WORK pass, which changes the UUID only if less than one second remains.
         */
        public void requestWake() {
            WorkerState newState = WorkerState.WORK;
            WorkerState currentState = WorkerState.fromOrdinal(state.get());
            if (currentState == WorkerState.SLEEP) {
                newState = WorkerState.WAIT;
            }
            UuidChangeService.this.requestState(newState);
        }
        public void requestSleep() {
            UuidChangeService.this.requestState(WorkerState.SLEEP);
        }
    }

	private final IBinder binder = new UuidBinder();

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
        requestState(WorkerState.STOP);

	    return super.onUnbind(intent);
    }

	@Override
	public void onDestroy() {
        requestState(WorkerState.STOP);
        // Quits the worker's looper, so its thread ends once the loop has stopped.
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
        boolean go = true;
        while (go) {
            try {
                synchronized(this) {
                    switch (WorkerState.fromOrdinal(state.get())) {
                        case WAIT:
                            // The remaining time is never below 1 ms, because of the floor applied
                            // after each wait, so wait() never gets 0, which would mean no
                            // timeout. Example: woken after 600000 of 1800000 ms leaves 1200000; a
                            // full timeout leaves 1.
                            long startWait = System.currentTimeMillis();
                            try {
                                // Set before waiting, so a timeout and a notify both lead to a
                                // WORK pass unless a request replaced the state.
                                state.set(WorkerState.WORK.ordinal());
                                wait(refreshIntervalMillis.get());
                            } catch (InterruptedException ie) {
                                Logger.info(LOG_TAG, "Uuid Änderungsdienst: Warten unterbrochen");
                            }
                            refreshIntervalMillis.set(Math.max(1L, refreshIntervalMillis.get() - (System.currentTimeMillis() - startWait)));
                            break;
                        case WORK:
                            state.set(WorkerState.WAIT.ordinal());
                            // Below 1000 ms counts as due; the countdown restarts at 30 minutes
                            // even when the preferences prevent the change.
                            if (refreshIntervalMillis.get() < 1000 ) {
                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                                boolean privacyChangesUuid = sharedPrefs.getBoolean(SettingsFragment.privacyChangeUuid, false);
                                boolean testdriveRecording = sharedPrefs.getBoolean(SettingsFragment.testDriveRecord, false);
                                if (privacyChangesUuid && !testdriveRecording) {
                                    Logger.info(LOG_TAG, "Uuid Änderungsdienst: Uuid neu erzeugt");
                                    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                                    prefsEditor.putString(SettingsFragment.uuidKey, UUID.randomUUID().toString());
                                    // apply() updates the preferences in memory at once and writes
                                    // them to disk in the background.
                                    prefsEditor.apply();
                                }
                                refreshIntervalMillis.set(1800000L); // 30 min
                            }
                            break;
                        case SLEEP:
                            long startSleep = System.currentTimeMillis();
                            try {
                                // Waits with no timeout until a request notifies, yet the time
                                // asleep still counts down, so after a long sleep the countdown is
                                // 1 ms and the next WAIT then WORK pass changes the UUID.
                                wait();
                            } catch (InterruptedException ie) {
                                Logger.info(LOG_TAG, "Schlafen wurde unterbrochen");
                            }
                            long timePassed = System.currentTimeMillis() - startSleep;
                            refreshIntervalMillis.set(Math.max(1L, refreshIntervalMillis.get() - timePassed));
                            break;
                        case STOP:
                            go = false;
                            break;
                    }
                }
            } catch (Exception e) {
                // An exception ends the loop just as STOP does.
                Logger.error(LOG_TAG, "Uuid Änderungsdienst: Ausnahme gefangen", e);
                go = false;
            }
        }
    }

    /**
     * The state is set under the monitor the worker holds while it reads and replaces the state,
     * so the worker cannot overwrite a request, and it sees the new state on wake. This blocks
     * while the worker holds the monitor outside wait().
     */
    public void requestState(final WorkerState newState) {
        synchronized (this) {
            state.set(newState.ordinal());
            notify();
        }
    }
}
