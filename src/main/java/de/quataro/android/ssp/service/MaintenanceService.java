package de.quataro.android.ssp.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.preference.PreferenceManager;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.SettingsFragment;

import app.model.MaintenanceLocation;
import app.model.MaintenanceMode;
import app.model.MaintenanceParser;
import app.model.MaintenanceStatus;
import app.model.TimeRange;

import app.prognosis.HttpPrognosisClient;
import app.prognosis.HttpTransport;
import app.prognosis.WorkerState;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;

/**
 * Läuft im Hintergrund, um festzustellen, ob die Wartung des Servers gestartet wurde
 */
public class MaintenanceService extends IntentService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Die für das Loggingsystem verwendete Lebenszeichensignatur
     */
    private static final String TAG = MaintenanceService.class.getSimpleName();

    /**
     * Ob der Zustand bereits einmal an die Hauptaktivität übertragen wurde
     */
    private static boolean initialized = false;

    /**
     * Der Binder, über den Klienten mit der Dienststelle kommunizieren
     */
    public class MaintenanceBinder extends Binder {

        /**
         * Setzt den Rückrufbehandler des Klienten
         *
         * @param handler Eine Nachrichtenbearbeitung, um Meldungen an den Klienten zu übermitteln
         */
        public void setCallback(Handler handler) {
            // Replaced on every call. onUnbind resets it to null, after which state updates are
            // only logged.
            MaintenanceService.this.callbackHandler = handler;
            Logger.info(TAG, "MaintenanceBinder: Rückrufbehandler gesetzt");
        }
    }

    /**
     * Der Zustand der Arbeitsschleife dieses Dienstes
     */
    private AtomicInteger state = new AtomicInteger(WorkerState.WAIT.ordinal());

    /**
     * The loop waits on this and setState notifies it. The worker holds its own monitor for a
     * whole round, the fetch included, so setState does not wait for that one.
     */
    private final Object signal = new Object();

    /**
     * Der HTTP-Client für die Übertragung von Daten an den Server und von ihm zurück
     */
    private HttpTransport httpClient = HttpPrognosisClient.getInstance();

    /**
     * Verarbeitet die Wartungszeiten
     */
    private MaintenanceParser intervalParser = new MaintenanceParser();

    /**
     * Der aktuelle Zustand des Wartungsintervalls
     */
    private MaintenanceStatus currentIntervals;

    /**
     * Sperre für den Zugriff auf die aktuellen Wartungsintervalle
     */
    private Object lock = new Object();

    /**
     * Die Dienststelle, um mit ihr zu kommunizieren
     */
    private final IBinder binder = new MaintenanceBinder();

    /**
     * Um eine Meldung an den Klienten zu senden, falls sich der Wartungszustand geändert hat
     */
    private Handler callbackHandler;

    /**
     * Ob die Wartungsprüfung per Einstellung deaktiviert ist
     */
    private boolean disabled;

    /**
     * Der Zeitformatrechner zum Setzen der Stunde und Minute für die System-Wartungsintervall
     */
    private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC);

    /**
     * Der Zeitformatrechner zum Setzen des Tages und Monats für die System-Wartungsintervall
     */
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.").withZone(ZoneOffset.UTC);

    /**
     * Der Handler für den Zeitgeber
     */
    private Handler handler = new Handler();

    /**
     * Der Zeitgeber, der eine erneute Abfrage auslöst
     */
    Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            Logger.info(TAG, "Zeitgeber: aufgerufen!");
            // Wakes the worker loop early, so it rechecks right at a maintenance boundary instead
            // of waiting out the poll period.
            MaintenanceService.this.setState(WorkerState.WORK);
        }
    };

    /**
     * Erstellt eine Dienststelle zum Prüfen des Wartungsintervalls
     */
    public MaintenanceService() {
        super(TAG);
    }

    /**
     * Ermittelt die Wartezeit bis zur nächsten Abfrage
     *
     * @return Gibt das Wartungsintervall in Millisekunden an
     */
    private int getCheckInterval() {
        // Poll periods: 30 000 ms while no intervals are known, 60 000 ms while maintenance is
        // active, and 600 000 ms otherwise.
        if (currentIntervals == null) {
            // Noch keine Wartungsintervalle bekannt
            return 30000;
        } else {
            if (AppConstants.ready.get()) {
                // In Wartung
                return 1 * 60 * 1000;
            } else {
                // Nicht in Wartung
                return 10 * 60 * 1000;
            }
        }
    }

    /**
     * In die Hauptaktivität mit den Ergebnissen zurückkehren
     *
     * @param ready           {@code true}, falls die Wartung aktiv ist
     * @param message         {@code true}, falls wir eine Meldung veröffentlichen
     * @param ssid            Der Meldungstext
     * @param activeStartHour Die Uhrzeit, wann die Wartung endet
     * @param activeStartDate Das Datum, wann die Wartung endet
     * @param midnight        {@code true}, falls die Wartung um die kommende Mitternacht endet
     * @param midnight2       {@code true}, falls die Wartung um die übernächste Mitternacht endet
     */
    private void sendState(boolean ready, boolean message, String ssid, String activeStartHour, String activeStartDate,
                           boolean midnight, boolean midnight2) {
        // A null handler means no client is bound. The state is then not delivered, but
        // scheduleWork still stores it in AppConstants.ready. Read once, as onUnbind may clear the
        // field while the worker runs.
        Handler callbackHandler = this.callbackHandler;
        if (callbackHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("mt_state", ready);
            bundle.putBoolean("mt_show_message", message);
            bundle.putString("mt_text", ssid);
            bundle.putString("mt_endhour", activeStartHour);
            bundle.putString("mt_enddate", activeStartDate);
            // The flags keep their argument order: scheduleWork passes endMidnight as
            // "mt_midnight" and startMidnight as "mt_midnight2".
            bundle.putBoolean("mt_midnight", midnight);
            bundle.putBoolean("mt_midnight2", midnight2);

            Message msg = new Message();
            msg.setData(bundle);
            callbackHandler.sendMessage(msg);
            Logger.info(TAG, "an die Hauptaktivität versendet, Wartung=" + (ready ? "An" : "Aus"));
        } else {
            Logger.info(TAG, "nicht an die Hauptaktivität versendet, da null");
        }
    }

    /**
     * An die Hauptaktivität zurückkehren und eine Meldung anzeigen - nach 10 Sekunden wird die Meldung wieder
     * ausgeblendet.
     *
     * @param ready   {@code true}, falls die Wartung aktiv ist
     * @param message {@code true}, falls wir eine Meldung veröffentlichen
     * @param ssid    Der Meldungstext
     */
    private void sendMessage(boolean ready, boolean message, String ssid) {
        // Read once, as onUnbind may clear the field while the worker runs.
        Handler callbackHandler = this.callbackHandler;
        if (callbackHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("mt_state", ready);
            bundle.putBoolean("mt_show_message", message);
            bundle.putString("mt_text", ssid);

            Message msg = new Message();
            msg.setData(bundle);
            callbackHandler.sendMessage(msg);
            Logger.info(TAG, "an die Hauptaktivität versendet, Wartung=" + (ready ? "An" : "Aus"));
            // Only an active message gets this follow-up, 10 s later. The handler delays it, so
            // the worker does not sleep while it holds lock, which a preference change that
            // disables checking waits for. It carries a copy of the bundle with "mt_state"
            // switched to false.
            if (message && ready) {
                Message msg2 = new Message();
                msg2.setData(new Bundle(bundle));
                msg2.getData().putBoolean("mt_state", false);
                callbackHandler.sendMessageDelayed(msg2, 10000);
                Logger.info(TAG, "an die Hauptaktivität versendet, Wartung=" + (!ready ? "Aus" : "An") + " Meldung=" + ssid);
            }
        } else {
            Logger.info(TAG, "nicht an die Hauptaktivität versendet, da null");
        }
    }

    /**
     * Setzt den Zustand und weckt die wartende Schleife
     *
     * @param state Der Zustand der Dienstelle
     */
    public void setState(WorkerState state) {
        // The state is stored before notifying, so the woken loop reads the new value. notify
        // needs the same monitor the loop waits on. The loop changes the state only if it is still
        // the one it read, so a new state is not overwritten.
        this.state.set(state.ordinal());
        synchronized (signal) {
            signal.notify();
        }
    }

    /**
     * Verarbeitet die Wartungsintervalle abhängig von ihrer Art.
     *
     * @param currentIntervals Die Wartungsintervalle
     * @param firstRun         {@code true}, wenn es die erste Abfrage nach dem Start des Dienstes ist - erstmalig die
     *                         Wartung auf die Hauptaktivität übertragen
     */
    public void processIntervals(MaintenanceStatus currentIntervals, boolean firstRun) {
        // MESSAGE mode takes the notice path. Every other mode, including SERVICE and ON, takes
        // the maintenance schedule.
        if (currentIntervals.getState() == MaintenanceMode.MESSAGE) {
            processMessageIntervals(currentIntervals, firstRun);
        } else {
            scheduleWork(currentIntervals, firstRun);
        }
    }

    /**
     * Prüft, ob wir uns im Wartungsintervall des Servers befinden, meldet Änderungen an die Hauptaktivität und
     * startet bei Bedarf den Zeitgeber.
     *
     * @param currentIntervals Die Wartungsintervalle
     * @param firstRun         {@code true}, wenn es die erste Abfrage nach dem Start des Dienstes ist
     */
    public void scheduleWork(MaintenanceStatus currentIntervals, boolean firstRun) {
        TimeRange timeRange = null;
        boolean before = AppConstants.ready.get();
        boolean inActiveState = false;
        // now comes from the local wall clock converted with MaintenanceParser.zoneOffset, while
        // the midnight checks below use UTC.
        Instant now = LocalDateTime.now().toInstant(MaintenanceParser.zoneOffset);
        String activeStartHour = null;
        String activeStartDate = null;
        Boolean startMidnight = false;
        Boolean endMidnight = false;

        if (currentIntervals != null) {
            switch (currentIntervals.getState()) {
                case SERVICE:
                    TreeSet<TimeRange> ranges = currentIntervals.getRanges();
                    if (ranges != null) {
                        // ranges is a TreeSet, so iteration is ascending and the first range not
                        // yet over is the nearest one. Expired ranges are only logged.
                        for (TimeRange info : ranges) {
                            if (now.isBefore(info.getStart())) {
                                // Das Intervall liegt in der Zukunft
                                timeRange = info;
                                Logger.info(TAG, "Jetzt ist vor/in diesem Interval: " + info);
                                break;
                            } else if (info.contains(now)) {
                                // Jetzt ist zum/im Intervall
                                timeRange = info;
                                Logger.info(TAG, "Jetzt ist vor/in diesem Interval: " + info);
                                break;
                            } else {
                                Logger.info(TAG, "Abgelaufen: " + info);
                            }
                        }

                        // Only a range containing now makes maintenance active. A future range
                        // sets timeRange just for the timer below.
                        if (timeRange != null && timeRange.contains(now)) {
                            // Wir befinden uns in der Wartung
                            inActiveState = true;
                            Logger.info(TAG, "In Wartung");

                            // Überprüfen, ob dieses Intervall bis morgen Mitternacht oder darüber hinaus geht
                            Instant tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC);
                            // Example with today 10.03 in UTC. An end of 10.03 18:00 gives hour
                            // "18:00". 11.03 00:00 sets endMidnight. 12.03 00:00 sets
                            // startMidnight. 13.03 05:00 gives date "13.03.". 11.03 06:00 sets
                            // none of them.
                            endMidnight = tomorrow.equals(timeRange.getEnd());
                            if (!endMidnight) {
                                if (tomorrow.isAfter(timeRange.getEnd())) {
                                    activeStartHour = timeFormatter.format(timeRange.getEnd());
                                    Logger.info(TAG, "Endezeitpunkt der Wartung: " + activeStartHour);
                                } else {
                                    Instant tomorrow2 = LocalDate.now(ZoneOffset.UTC).plusDays(2).atStartOfDay().toInstant(ZoneOffset.UTC);
                                    startMidnight = tomorrow2.equals(timeRange.getEnd());
                                    if (tomorrow2.isBefore(timeRange.getEnd())) {
                                        activeStartDate = dateFormatter.format(timeRange.getEnd());
                                    }
                                }
                            }
                        }
                    }
                    break;

                // ON is active without ranges, so timeRange stays null and no timer is posted.
                case ON:
                    inActiveState = true;
                    break;

                default:
                    break;
            }
        }

        Logger.info(TAG, "Wartungsintervalldienst: jetzt=" + before + " neu=" + inActiveState + " initialisieren?=" + firstRun);
        // The client is told when the result differs from the stored flag, and always on the first
        // pass after the service starts.
        if (before != inActiveState || firstRun) {
            Logger.info(TAG, "Wartungsintervalldienst: setzt neuen Zustand");
            sendState(inActiveState, currentIntervals.getState() == MaintenanceMode.MESSAGE,
                    currentIntervals.getText(), activeStartHour, activeStartDate, endMidnight, startMidnight);
            AppConstants.ready.set(inActiveState);
        }

        // While active, the timer targets the end of the range, otherwise its start. A timer is
        // posted only if that boundary falls within the next poll. Example: not active, start in
        // 300 s, poll 600 s, so the timer fires after 301 s. At 900 s nothing is posted and the
        // next poll rechecks.
        if (timeRange != null) {
            Duration duration;
            long delay;
            if (AppConstants.ready.get()) {
                duration = TimeRange.of(now, timeRange.getEnd()).getDuration();
                delay = duration.getSeconds();
                // getCheckInterval() is read after ready was updated above, so a state change in
                // this call is already compared against the new poll period.
                if (delay > getCheckInterval() / 1000) {
                    Logger.info(TAG, "Tue nix, da Ende zu weit entfernt - nächste Iteration " + (getCheckInterval() / 1000) + " Sek");
                    return;
                }
            } else {
                duration = TimeRange.of(now, timeRange.getStart()).getDuration();
                delay = duration.getSeconds();
                Logger.info(TAG, "Zeit bis Wartung erreicht wird: " + delay);
                if (delay > getCheckInterval() / 1000) {
                    Logger.info(TAG, "Tue nix, da Beginn zu weit entfernt - nächste Iteration " + (getCheckInterval() / 1000) + " Sek");
                    return;
                }
            }
            Logger.info(TAG, "Starte Zeitgeber, auslösen in " + (delay + 1) + "Sek.");
            // One extra second makes the recheck land past the boundary rather than on it.
            handler.postDelayed(timerTask, (delay + 1) * 1000);
        }
    }

    /**
     * Prüft, ob eine Störungsmeldung an die Hauptaktivität übertragen werden muss.
     *
     * @param currentIntervals Die Wartungsintervalle
     * @param firstRun         {@code true}, wenn es die erste Abfrage nach dem Start des Dienstes ist
     */
    public void processMessageIntervals(MaintenanceStatus currentIntervals, boolean firstRun) {
        TimeRange timeRange = null;
        boolean before = AppConstants.ready.get();
        boolean inActiveState = false;
        Instant now = LocalDateTime.now().toInstant(MaintenanceParser.zoneOffset);

        TreeSet<TimeRange> ranges = currentIntervals.getRanges();
        // Without ranges, a message is active whenever its text is non-empty. With ranges, it is
        // active only while one of them contains now.
        inActiveState = ranges == null && currentIntervals.getText() != null && currentIntervals.getText().length() > 0;
        if (ranges != null) {
            for (TimeRange info : ranges) {
                if (now.isBefore(info.getStart())) {
                    // Das Intervall liegt in der Zukunft
                    timeRange = info;
                    Logger.info(TAG, "Jetzt ist vor/in diesem Interval: " + info);
                    break;
                } else if (info.contains(now)) {
                    // Jetzt ist zum/im Intervall
                    timeRange = info;
                    Logger.info(TAG, "Jetzt ist vor/in diesem Interval: " + info);
                    break;
                } else {
                    Logger.info(TAG, "Abgelaufen: " + info);
                }
            }

            if (timeRange != null && timeRange.contains(now)) {
                // Wir befinden uns in der Wartung
                inActiveState = true;
                Logger.info(TAG, "In Wartung");
            }
        }

        boolean repeat = false;
        if (inActiveState && currentIntervals.getUpdatedAt() != null) {
            // Repeats once more than 5 minutes have passed since updatedAt. The display below
            // restamps updatedAt, so an active notice is shown again at the first poll after each
            // 5 minutes.
            repeat = currentIntervals.getUpdatedAt().plusMinutes(5).isBefore(LocalDateTime.now());
        }

        Logger.info(TAG, "Wartungsintervalldienst: jetzt=" + before + " neu=" + inActiveState + " erneut anz.=" + repeat + " initialisieren?=" + firstRun);
        // The message is shown when it just became active, on the first pass, on a repeat, or when
        // onHandleIntent flagged changed text through setEnabled(true).
        if (!before && inActiveState || firstRun || repeat || currentIntervals.isEnabled()) {
            Logger.info(TAG, "Wartungsintervalldienst: zeige Meldung an");
            sendMessage(inActiveState, true, currentIntervals.getText());
            // Clearing enabled and restamping updatedAt consume both triggers, so the next poll
            // does not show the message again at once.
            currentIntervals.setEnabled(false);
            currentIntervals.setUpdatedAt(LocalDateTime.now());
            AppConstants.ready.set(inActiveState);
        }
    }

    /**
     * Ermittelt die aktuellen Wartungsintervalle
     *
     * @return Die Wartungsintervalle oder {@code null}
     */
    public MaintenanceStatus fetchIntervals() {
        MaintenanceStatus result = null;
        try {
            MaintenanceLocation area = AppConstants.currentCity;
            // Without a current area, no request is made and null is returned.
            if (area != null) {
                int param1 = area.getCode();
                String intervals = this.httpClient.get(AppConstants.SERVER_SELECTION_URL + "?area=" + Integer.toString(param1) + "&key=" + AppConstants.DEFAULT_CODE);

                Logger.info(TAG, "Wartungsintervalldienst: Gebiet=" + param1 + " Ergebnis als Text=" + intervals);
                result = intervalParser.parse(intervals);
                Logger.info(TAG, "Wartungsintervalldienst: Ergebnis als Wartungsintervalle=" + result);
            }
        } catch (Exception e) {
            // Any failure in the request or the parsing is logged and gives null. onHandleIntent
            // then keeps the intervals it already has.
            Logger.error(TAG, "Ausnahme gefangen: " + e);
        }
        return result;
    }

    /**
     * Liefert den Binder für Klienten
     *
     * @param intent Absicht, die die Verbindung herstellt
     * @return Findet den Servicevermittler
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "binde betreten...");
        return binder;
    }

    /**
     * Wird ausgeführt, nachdem die Verbindung zwischen einem Dienst und einem Akteur geschlossen wird
     *
     * @param intent Absicht zur Ablösung
     * @return Das Ergebnis der Oberklasse
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info(TAG, "löse betreten...");
        // Ends the loop once the client unbinds, and drops the handler so nothing more is sent to
        // it.
        setState(WorkerState.STOP);
        callbackHandler = null;
        return super.onUnbind(intent);
    }

    /**
     * Hält die Arbeitsschleife an und räumt auf
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "Wartungsintervalldienst: zerstöre mich");
        setState(WorkerState.STOP);
        // initialized is static, so it is reset here. The next service instance then treats its
        // first pass as firstRun.
        initialized = false;
        // Removes a pending boundary timer so it cannot set WORK after destruction.
        handler.removeCallbacks(timerTask);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        // Quits the worker's looper, so its thread ends once the loop has stopped.
        super.onDestroy();
    }

    /**
     * Prüft in einer Schleife regelmäßig die Wartungsintervalle, bis die Dienststelle angehalten wird
     *
     * @param intent Absicht, die die Verbindung herstellt
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before registering the listener. Later changes arrive through
        // onSharedPreferenceChanged.
        disabled = prefs.getBoolean(SettingsFragment.maintenanceIgnore, false);
        prefs.registerOnSharedPreferenceChangeListener(this);

        Logger.info(TAG, "Wartungsintervalldienst startet, neu initialisieren=" + !initialized);
        boolean stopping = false;
        // Runs on the IntentService worker thread until the state is STOP or an exception escapes.
        while (!stopping) {
            try {
                // The loop holds this monitor for each round but waits on signal, so the notify in
                // setState wakes it without waiting for a round to end.
                synchronized (MaintenanceService.this) {
                    int interval = getCheckInterval();

                    Logger.verbose(TAG, "Wartungsintervalldienst Status=" + state.get() + " Wartezeit=" + interval + "ms");
                    WorkerState myState = WorkerState.fromOrdinal(state.get());
                    switch (myState) {
                        case WAIT:
                            try {
                                // Set to WORK before waiting, so a wait ended by timeout, notify
                                // or interrupt always leads to a fetch on the next round. A
                                // setState(STOP) during the wait overrides it; one set before
                                // the wait skips it.
                                synchronized (signal) {
                                    if (state.compareAndSet(WorkerState.WAIT.ordinal(), WorkerState.WORK.ordinal())) {
                                        signal.wait(interval);
                                    }
                                }
                                break;
                            } catch (InterruptedException e) {
                                // Ignorieren, läuft weiter
                                Logger.info(TAG, "Wartungsintervalldienst: Warten wurde unterbrochen");
                                break;
                            }

                        case WORK:
                            // Reset to WAIT first, so after this fetch or the continue below, the
                            // next round waits again, unless setState has set another state.
                            state.compareAndSet(WorkerState.WORK.ordinal(), WorkerState.WAIT.ordinal());
                            if (disabled) {
                                Logger.info(TAG, "Wartungsintervalldienst: deaktiviert");
                                // continue restarts the while loop, skipping the fetch and the
                                // processing.
                                continue;
                            }
                            Logger.info(TAG, "Wartungsintervalldienst: Intervalle abfragen");
                            MaintenanceStatus currentIntervals = fetchIntervals();
                            synchronized (lock) {
                                // disabled is checked again inside lock because the preference may
                                // have changed during the network fetch.
                                if (currentIntervals != null && !disabled) {
                                    if (this.currentIntervals != null) {
                                        // Carrying over updatedAt keeps a refetch from restarting
                                        // the 5-minute repeat.
                                        currentIntervals.setUpdatedAt(this.currentIntervals.getUpdatedAt());
                                        MaintenanceMode newMode = currentIntervals.getState();
                                        MaintenanceMode original = this.currentIntervals.getState();
                                        // Switching between MESSAGE and another mode clears ready,
                                        // so the first pass of the new mode sees a change from
                                        // inactive.
                                        if (newMode == MaintenanceMode.MESSAGE && original != MaintenanceMode.MESSAGE ||
                                                newMode != MaintenanceMode.MESSAGE && original == MaintenanceMode.MESSAGE) {
                                            // Von einer Wartungsmeldung zur Wartungsinformation oder andersrum wechseln
                                            AppConstants.ready.set(false);
                                        }
                                        // In MESSAGE mode with changed text, the enabled flag
                                        // makes processMessageIntervals show the new text
                                        // immediately.
                                        if (newMode == MaintenanceMode.MESSAGE && original == MaintenanceMode.MESSAGE &&
                                                currentIntervals.getText() != null && this.currentIntervals.getText() != null &&
                                                !currentIntervals.getText().equals(this.currentIntervals.getText())) {
                                            Logger.info(TAG, "Störungsmeldung hat sich geändert vorher=" + this.currentIntervals.getText() +
                                                    " jetzt=" + currentIntervals.getText());
                                            currentIntervals.setEnabled(true);
                                        }
                                    }
                                    this.currentIntervals = currentIntervals;
                                }
                                // A null fetch reuses the previous intervals. The field is null
                                // only before the first successful fetch or after disabling
                                // cleared it.
                                if (this.currentIntervals != null) {
                                    // firstRun is true only for the first processing since
                                    // initialized was last reset.
                                    processIntervals(this.currentIntervals, !MaintenanceService.initialized);
                                    MaintenanceService.initialized = true;
                                }
                            }
                            break;

                        case STOP:
                            stopping = true;
                            break;

                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.exception(TAG, "Wartungsintervalldienst: Ausnahme gefangen", e);
                // Any exception ends the loop and with it onHandleIntent.
                break;
            }
        }

        Logger.info(TAG, "Wartungsintervalldienst startet...fertig");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the ignore setting is handled. Turning it on discards the intervals, which also
        // drops the poll period back to 30 000 ms.
        if (key.equals(SettingsFragment.maintenanceIgnore)) {
            disabled = sharedPreferences.getBoolean(SettingsFragment.maintenanceIgnore, false);
            Logger.info(TAG, "Einstellung " + SettingsFragment.maintenanceIgnore + "=" + (disabled ? "Ein" : "Aus"));
            if (disabled) {
                synchronized (lock) {
                    this.currentIntervals = null;
                }
            }
        }
    }
}
