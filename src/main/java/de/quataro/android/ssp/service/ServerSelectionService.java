/*
 * Runs a background worker that sends the device's last known location as JSON to a fixed query
 * address. From the reply it picks the prognosis area and the server addresses for prognosis
 * queries, file transfer and version checks. Bound clients drive the worker through the binder,
 * which sets a shared atomic WorkerState and notifies the signal monitor the worker waits on. The
 * loop in onHandleIntent queries in WORK, waits one hour after a success or ten seconds after a
 * failure in WAIT, blocks in SLEEP until woken, and ends on STOP, which onUnbind sets. Each result
 * is stored with its time and sent to a registered callback handler, while query errors go to the
 * inherited error list and are reported through the messenger that initErrorHandling sets.
 */
package de.quataro.android.ssp.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.preference.PreferenceManager;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.R;
import de.quataro.android.ssp.ServerAddressStore;
import de.quataro.android.ssp.SettingsFragment;

import exceptions.ConnectionException;
import exceptions.LocalException;
import exceptions.ServerException;

import app.gps.GpsRecordWithKey;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;

import app.prognosis.HttpPrognosisClient;
import app.prognosis.HttpTransport;
import app.prognosis.WorkerState;

import app.model.MaintenanceLocation;
import app.model.PrognosisStatus;

public class ServerSelectionService extends HttpService {
    private final String queryUrl = AppConstants.QUERY_URL;
    /**
     * Letzter Standort
     */
    private static Location lastLocation;
    /**
     * Outcome of one query pass: whether a usable answer arrived, whether the server reported
     * NOT_IN_RANGE, and when the pass ended. The worker's callback message uses the first two, and
     * isLastResultSuccessful uses the success flag and the time.
     */
    private class QueryResult {
        private boolean success = false;
        private boolean notInRange = false;
        private long timestamp = 0;
        public boolean isSuccess() {
            return success;
        }
        public void setSuccess(boolean success_) {
            success = success_;
        }
        public long getTimestamp() {
            return timestamp;
        }
        public void setTimestamp(long ts) {
            timestamp = ts;
        }
        public void setNotInRange(boolean b) {notInRange = b;}
    }
    private final IBinder binder = new ServiceBinder();
    private static final String LOG_TAG = "ServerSelectionService";
    static String getLogTag() {
        return LOG_TAG;
    }
    /**
     * Ordinal of the current WorkerState, shared between binder calls on other threads and the
     * worker loop. It starts at WAIT, so a newly started worker first waits the initial interval
     * unless it is woken.
     */
    private AtomicInteger state = new AtomicInteger(WorkerState.WAIT.ordinal());
    /**
     * The worker waits on this and updateState notifies it. The worker holds its own monitor for a
     * whole pass, the query included, so binder calls do not wait for that one.
     */
    private final Object signal = new Object();
    /**
     * Für ausgehende Nachrichten: Rückruf an aufrufenden Thread
     */
    private Handler callbackHandler;
    /**
     * Transport for the JSON post; the constructor takes the shared HttpPrognosisClient instance.
     */
    private HttpTransport client;
    /**
     * Guards callbackHandler, so the worker's null check and sendMessage cannot interleave with
     * registerCallback or unregisterCallback.
     */
    private Object lock;
    /**
     * Milliseconds that the WAIT state waits. It is one hour at first and after a successful
     * query, ten seconds after a failed one, and it is reduced by the elapsed time when a wait
     * ends early.
     */
    private AtomicInteger waitInterval;
    /**
     * Written by the worker after each query and read by binder threads; it stays null until the
     * first query finishes.
     */
    private QueryResult lastResult;
    /**
     * These static accessors are how the inner ServiceBinder reaches the service's lock, result,
     * state, interval and callback handler.
     */
    static Object getLock(ServerSelectionService sss) {
        return sss.lock;
    }
    static QueryResult getLastResult(ServerSelectionService sss) {
        return sss.lastResult;
    }
    static AtomicInteger getState(ServerSelectionService sss) {
        return sss.state;
    }
    static AtomicInteger getWaitInterval(ServerSelectionService sss) {
        return sss.waitInterval;
    }
    static void setCallbackHandler(ServerSelectionService sss, Handler h) {
        sss.callbackHandler = h;
    }

    public ServerSelectionService() {
        super(LOG_TAG);
        client = HttpPrognosisClient.getInstance();
        lock = new Object();
        waitInterval = new AtomicInteger(3600000);
    }
    public class ServiceBinder extends Binder {
        /**
         * Rückruf registrieren, über den letztendlich an den klientenseitigen Handler Erfolg und Misserfolg der Abfrage gemeldet werden
         */
        public void registerCallback(Handler h) {
            Logger.info(getLogTag(), "Binder: Rückruf registrieren");
            synchronized (getLock(ServerSelectionService.this)) {
                setCallbackHandler(ServerSelectionService.this, h);
            }
            // The interval is above ten seconds after a success or before any query, unless an
            // early wake has counted it down. In that case a new client triggers a fresh query. At
            // ten seconds or less a retry is due soon anyway, so no wake is sent.
            if (getWaitInterval(ServerSelectionService.this).get() > 10000) {
                wakeService();
            }
        }
        /**
         * Runs under the same lock the worker holds while sending, so once this returns the old
         * handler gets no further result messages.
         */
        public void unregisterCallback() {
            Logger.info(getLogTag(), "Binder: Rückruf entfernen");
            synchronized (getLock(ServerSelectionService.this)) {
                setCallbackHandler(ServerSelectionService.this, null);
            }
        }
        /**
         * From SLEEP this only returns to WAIT, which then waits out the remaining interval. From
         * WAIT or WORK it sets WORK, so the notify ends any pending wait and the worker queries on
         * its next pass.
         */
        public void wakeService() {
            Logger.info(getLogTag(), "Binder: aufwecken");
            //aus dem Schlafzustand in den Wartezustand, sonst sofort abfragen
            WorkerState ws = WorkerState.fromOrdinal(getState(ServerSelectionService.this).get());
            updateState(ws == WorkerState.SLEEP ? WorkerState.WAIT : WorkerState.WORK);
        }
        /**
         * Only a successful result younger than 5000 ms counts. A success stored 3 s ago gives
         * true, while one stored 6 s ago gives false, as do any failure and the case where no
         * result exists yet.
         */
        public boolean isLastResultSuccessful() {
            boolean ret = false;
            if (getLastResult(ServerSelectionService.this) != null) {
                Logger.info(getLogTag(), "Binder: letztes Ergebnis="+
                        getLastResult(ServerSelectionService.this).isSuccess()+
                        " von vor ms="+(System.currentTimeMillis() - getLastResult(ServerSelectionService.this).getTimestamp()));
                if (getLastResult(ServerSelectionService.this).isSuccess() &&
                        (System.currentTimeMillis() - getLastResult(ServerSelectionService.this).getTimestamp()) < 5000) {
                    ret = true;
                }
            }
            Logger.info(getLogTag(), "Binder: letztes Ergebnis erfolgreich="+ret);
            return ret;
        }
        /**
         * Stores the messenger used by the inherited error reporting, which performQuery checks
         * before calling setError or clearing errors. It then forces an immediate query and sends
         * a ping.
         */
        public void initErrorHandling(Messenger messenger) {
            Logger.info(getLogTag(), "Binder: Fehlerbehandlung initialisiert");
            //Service Messenger, um Fehlermeldungen abzusetzen
            serviceMessenger = messenger;
            updateState(WorkerState.WORK);
            sendPing();
        }
        /**
         * SLEEP makes the worker wait with no timeout until wakeService or onUnbind changes the
         * state.
         */
        public void sleepService() {
            Logger.info(getLogTag(), "Binder: Dienst wird schlafen gelegt");
            updateState(WorkerState.SLEEP);
        }
    }
    /**
     * The worker waits on signal, so notify must run while holding that monitor. The state is set
     * first, so the woken worker sees the new value. The worker changes the state only if it is
     * still the one it read, so a new state is not overwritten.
     */
    public void updateState(WorkerState s) {
        state.set(s.ordinal());
        synchronized (signal) {
            signal.notify();
        }
    }
    /**
     * The field is static, so a location set by any caller is used by the worker's next query;
     * without a location the query is skipped and counts as a failure.
     */
    public static void setLastLocation(Location l) {
        lastLocation = l;
    }
    /**
     * Runs on the worker thread and builds the request from lastLocation. A readable answer of the
     * form "address;areaIndex" updates the current area, the stored prognosis address, the
     * preferences and the version service address, while server, connection and local failures
     * update the error list instead. Success means a non-empty trimmed answer that parsed, and the
     * timestamp is set in every case.
     */
    private QueryResult performQuery() {
        QueryResult ret = new QueryResult();

        String gpsRecord = null;
        if (lastLocation != null) {
            // Location fields are passed in the order the GpsRecordWithKey constructor takes them,
            // with a fixed 0.0 and AppConstants.DEFAULT_CODE, and the record is sent as a JSON
            // object string.
            gpsRecord = (new GpsRecordWithKey(
                    lastLocation.getLongitude(),
                    lastLocation.getLatitude(),
                    lastLocation.getAltitude(),
                    lastLocation.getSpeed(),
                    lastLocation.getBearing(), 0.0,
                    lastLocation.getTime(), AppConstants.DEFAULT_CODE)).
                    toJsonObject().toString();
        } else {
            Logger.info(ServerSelectionService.getLogTag(), "Kein Standort vorhanden");
        }
        if (gpsRecord != null && !gpsRecord.isEmpty()) {
            Logger.info(ServerSelectionService.getLogTag(), "AbfrageUrl=" + queryUrl);
            Logger.info(ServerSelectionService.getLogTag(), "Versende gpsRecord=" + gpsRecord);
            String answer = null;
            try {
                answer = client.postJson(queryUrl, gpsRecord);
                answer = answer.trim();
                if (answer != null && !answer.isEmpty()) {
                    Logger.info(ServerSelectionService.getLogTag(), "Antwort=" + answer);
                    // Worked example: the answer "A/position;2" splits into "A/position" and "2".
                    // That gives area index 2, prognosis address "A/position/v17", file transfer
                    // address "A/filetransfer/v2" and version address "A/version/v2". Text after a
                    // second ";" is ignored.
                    String[] parts = answer.split(";");
                    Integer j = Integer.valueOf(parts[1]);
                    // An index outside the MaintenanceLocation values only logs a warning.
                    // currentCity then keeps its previous value, and the address below is stored
                    // under that area's code.
                    if (j >= 0 && j < MaintenanceLocation.values().length) {
                        AppConstants.currentCity = MaintenanceLocation.values()[j];
                    } else {
                        Logger.warn(ServerSelectionService.getLogTag(), "Prognosegebietsindex außerhalb gültigem Bereich, Wert="+j);
                    }
                    //URL zusammensetzen
                    String url = parts[0]+"/v"+Integer.toString(17);
                    ServerAddressStore.getInstance().setAddress(AppConstants.currentCity.getCode(), url);
                    SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(ServerSelectionService.this).edit();
                    sharedPreferencesEditor.putString(SettingsFragment.prognosisArea,
                            AppConstants.currentCity.getLabel());
                    // Every "position" in the address is replaced here, with or without a slash,
                    // whereas the version address below replaces only "/position".
                    String urlFiletransferService = parts[0].replace("position", "filetransfer") + "/v" + Integer.toString(2);
                    sharedPreferencesEditor.putString(SettingsFragment.lastKnownServerUrl, urlFiletransferService);
                    // apply stores the area label and the file transfer address together without
                    // blocking the worker.
                    sharedPreferencesEditor.apply();
                    //noch die URL des Versionsdienstes herausfinden:
                    //"/position" durch "/version" ersetzen
                    url = parts[0].replace("/position", "/version") + "/v" +
                            Integer.toString(2);
                    Logger.info(getLogTag(), "ServerUrl für VersionService: "+url);
                    VersionService.setServerAddress(url);
                    //Fehlerliste bereinigen, Standortfehler bleiben bestehen
                    if (!errors.isEmpty() && serviceMessenger != null) {
                        // Runs only when a messenger is set. Each removed status is also cleared
                        // through clearError, while LOCATION_PROVIDER_DISABLED and
                        // LOCATION_NO_UPDATE_RECEIVED stay in the list.
                        for (Iterator<PrognosisStatus> i = errors.iterator(); i.hasNext();) {
                            PrognosisStatus ps = i.next();
                            if (ps == PrognosisStatus.LOCATION_PROVIDER_DISABLED ||
                                    ps == PrognosisStatus.LOCATION_NO_UPDATE_RECEIVED) {
                                Logger.info(LOG_TAG, "setze Fehler NICHT zurück: " + ps.toString());
                            } else {
                                Logger.info(LOG_TAG, "setze Fehler zurück: " + ps.toString());
                                clearError(ps);
                                i.remove();
                            }
                        }
                    }
                }
            } catch (ServerException e) {
                //Verbindungs- und Serverfehler zurücksetzen
                Iterator<PrognosisStatus> i = errors.iterator();
                // Before the server status is recorded, any connection, HTTP code and no-answer
                // errors are cleared and removed, so the new server status takes their place.
                while (i.hasNext()) {
                    PrognosisStatus ps = i.next();
                    if (ps == PrognosisStatus.ERROR_LOCAL_NO_CONNECTION ||
                            ps == PrognosisStatus.ERROR_HTTP_CODE ||
                            ps == PrognosisStatus.ERROR_SERVER_NO_ANSWER) {
                        clearError(ps);
                        i.remove();
                    }
                }

                // A status already in the list is neither added again nor reported again.
                if (!errors.contains(e.getStatus())) {
                    Logger.info(ServerSelectionService.getLogTag(), "Fehlercode " + e.getStatus());
                    errors.add(e.getStatus());
                    if (serviceMessenger != null) {
                        setError(e.getStatus(), ServerSelectionService.getLogTag());
                    }
                }
                if (e.getStatus() == PrognosisStatus.NOT_IN_RANGE) {
                    ret.setNotInRange(true);
                }
                //bei ungültigem Gebiet oder Schlüssel die Prognoseabfrage-URL löschen
                if (e.getStatus() == PrognosisStatus.NOT_IN_RANGE ||
                        e.getStatus() == PrognosisStatus.INVALID_KEY) {
                    // For NOT_IN_RANGE or INVALID_KEY the stored prognosis address is reset to -1
                    // and null, and the area preference goes back to the default summary text.
                    // NOT_IN_RANGE also sets notInRange for the callback.
                    Logger.info(LOG_TAG, "loadServerUrl(): Prognoseabfrage-URL gelöscht");
                    ServerAddressStore.getInstance().setAddress(-1, null);
                    SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    sharedPreferencesEditor.putString(SettingsFragment.prognosisArea, getResources().getString(R.string.pref_prognosis_area_summary));
                    sharedPreferencesEditor.apply();
                }
            } catch (ConnectionException e) {
                // Unlike the server and local branches, setError runs on every connection failure,
                // even when the status was already listed.
                if (!errors.contains(e.getStatus())) {
                    errors.add(e.getStatus());
                }
                if (serviceMessenger != null) {
                    setError(e.getStatus(), LOG_TAG);
                }
            } catch (LocalException e) {
                if (!errors.contains(e.getStatus())) {
                    errors.add(e.getStatus());
                    if (serviceMessenger != null) {
                        setError(e.getStatus(), ServerSelectionService.getLogTag());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                // Without ";" or a number after it, the answer is not used and the query fails.
                Logger.warn(ServerSelectionService.getLogTag(), "Antwort nicht lesbar: " + answer);
                answer = null;
            }
            // answer stays null when postJson threw, and the parse branch sets it to null, so
            // every caught failure gives false. A trimmed empty answer also gives false.
            ret.setSuccess(answer != null && !answer.isEmpty() ? true : false);
        } else {
            ret.setSuccess(false);
        }
        ret.setTimestamp(System.currentTimeMillis());
        return ret;
    }

    /**
     * Worker loop: each pass reads the state while holding the service's own monitor and acts on
     * it once. STOP ends the loop, and so does any exception that escapes a pass, after it is
     * logged.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        boolean stop = false;
        Logger.info(LOG_TAG, "Serverauswahl Start");
        while (!stop) {
            try {
                synchronized (this) {
                    Logger.info(LOG_TAG, "Serverauswahl: status=" + WorkerState.fromOrdinal(state.get()) + " Wartezeit=" + waitInterval.get()/1000);
                    switch (WorkerState.fromOrdinal(state.get())) {
                        case STOP:
                            stop = true;
                            break;
                        // The state check inside the signal monitor matters: if updateState
                        // changed the state and notified between the switch and this wait, an
                        // untimed wait would otherwise never end.
                        case SLEEP:
                            try {
                                // Unless updateState has already ended the sleep
                                synchronized (signal) {
                                    if (state.get() == WorkerState.SLEEP.ordinal()) {
                                        signal.wait();
                                    }
                                }
                            } catch (InterruptedException e) {
                                Logger.info(LOG_TAG, "Serverauswahl: Warten wurde unterbrochen");
                            }
                            break;
                        case WORK:
                            // Switching to WAIT before the query makes the next pass wait. The
                            // compareAndSet keeps a SLEEP or STOP set meanwhile by a binder call,
                            // and a WORK set during the query leads to another query on the next
                            // pass.
                            state.compareAndSet(WorkerState.WORK.ordinal(), WorkerState.WAIT.ordinal());
                            lastResult = performQuery();
                            // One hour until the next query after a success, and a ten-second
                            // retry after a failure.
                            waitInterval.set(lastResult.isSuccess() ? 3600000 :
                                    10000);
                            // Message 9 carries qpserver1 for success and qpserver2 for notInRange
                            // in its data bundle, and it is sent only while a handler is
                            // registered.
                            synchronized (lock) {
                                if (callbackHandler != null) {
                                    Logger.info(LOG_TAG, "Versende Abfrageergebnis " + (lastResult.isSuccess() ? "Erfolg" : "Mißerfolg"));
                                    Bundle b = new Bundle();
                                    b.putBoolean("qpserver1", lastResult.isSuccess());
                                    b.putBoolean("qpserver2", lastResult.notInRange);
                                    Message m = new Message();
                                    m.setData(b);
                                    m.what = 9;
                                    callbackHandler.sendMessage(m);
                                }
                            }
                            break;
                        case WAIT:
                            long wakeup = System.currentTimeMillis();
                            // State is set to WORK before waiting, so both a timeout and a
                            // wakeService() notify lead to a query on the next pass. Only
                            // updateState(SLEEP or STOP) prevents it; a state set before the
                            // wait skips the wait.
                            try {
                                synchronized (signal) {
                                    if (state.compareAndSet(WorkerState.WAIT.ordinal(), WorkerState.WORK.ordinal())) {
                                        signal.wait(waitInterval.get());
                                    }
                                }
                            } catch (InterruptedException e) {
                                Logger.info(LOG_TAG, "Serverauswahl: Warten wurde unterbrochen");
                            }
                            // Example: with a 3600000 ms interval and a wake after 600000 ms, the
                            // interval becomes 3000000, so a later WAIT, for instance after SLEEP
                            // and then wakeService, waits only the rest. The 10 ms margin lets a
                            // timeout that returns slightly early count as complete and leave the
                            // interval unchanged.
                            wakeup = System.currentTimeMillis() - wakeup;
                            //vorzeitig aufgeweckt
                            if (wakeup + 10L < waitInterval.get()) {
                                //um die Zeit, die vom Warten übrig bleibt, runterzählen
                                waitInterval.set(waitInterval.get() - (((Long) wakeup).intValue()));
                                Logger.info(LOG_TAG, "Serverauswahl: neue Wartespanne gesetzt=" + waitInterval.get() / 1000 + " Sek.");
                            }
                            break;
                        default: //sollte nicht eintreten
                    }
                } //synchronized
            } catch (Exception e) {
                // An exception leaving a pass ends the worker, not just that pass.
                Logger.error(LOG_TAG, "Serverauswahl: Ausnahme gefangen", e);
                break;
            }
        } //Schleife
        Logger.info(LOG_TAG, "Serverauswahl: Ende");
    }

    /**
     * Every client gets the same binder instance, so all of them control one worker.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(LOG_TAG, "Bindung erstellt");
        return binder;
    }

    /**
     * STOP plus the notify ends the worker loop whether it is sleeping or waiting, and a pass that
     * is already running finishes first.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info(LOG_TAG, "Hebe Bindung auf");
        updateState(WorkerState.STOP);
        return super.onUnbind(intent);
    }
}
