package de.quataro.android.ssp.drive;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.achievement.EventRecorder;

import app.achievement2.AchievementType;

import log.Logger;

import trip.TripRecorder;

/**
 * Die Hintergrundaufgabe, um die Fahrt abzuschliessen.
 */
public class DriveFinalizeWorker extends Worker {

    /**
     * Kennung für das Logging des Systems
     */
    private static final String TAG = DriveFinalizeWorker.class.getSimpleName();


    public DriveFinalizeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Stays failure() if getState() or anything after it throws, because the Throwable is only
        // logged and this initial value is returned.
        ListenableWorker.Result result = ListenableWorker.Result.failure();
        try {
            Logger.info(TAG, "Aufgabe 'Fahrt abschliessen' ausführen");

            // Die Fahrt abschliessen
            int status = TripRecorder.getInstance().getState();
            // Recorder state mapping: zero gives success(), negative gives failure(), positive gives
            // retry().
            if (status == 0) {
                result = ListenableWorker.Result.success();
            } else if (status < 0) {
                result = ListenableWorker.Result.failure();
            } else {
                result = ListenableWorker.Result.retry();
            }

            // One SPEED_LIMIT event is counted whatever the state value was. A throw before this
            // line skips the count.
            Logger.info(TAG, "Aufgabe 'Fahrt abschliessen' ausführen, Ergebnis=" + status + "...fertig");

            // Ereignis für die Erfolge zählen
            EventRecorder.getInstance().recordCount(AchievementType.SPEED_LIMIT, 1);
        } catch (Throwable e) {
            Logger.info(TAG, "Ausnahme gefangen " + e);
        }
        return result;
   }

}
