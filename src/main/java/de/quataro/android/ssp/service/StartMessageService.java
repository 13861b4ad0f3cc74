/*
 * A bound client passes a reply Messenger and starts the sequence. The worker loop in
 * onHandleIntent then binds GeoPositionService, then ServerSelectionService, then
 * GeoPositionService again. At each step it sends the client a code-1 message naming the status
 * entered and a code-2 message for the status left. Handlers registered on those bindings, the
 * server connection and a 30 s timer report progress by proposing a phase; stop() or code 10 from
 * the prognosis binding proposes the end, after which the worker unbinds and switches
 * DeferredUrlNotifier to direct mode. workState independently drives the loop: WAIT parks the
 * worker, WORK runs one transition pass and STOP ends it.
 */
package de.quataro.android.ssp.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.DeferredUrlNotifier;

import app.prognosis.WorkerState;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;

import app.model.PrognosisStatus;

/**
 * Runs the start sequence DETERMINE_LOCATION -> CONNECTING_TO_CENTER ->
 * CONNECTING_TO_PROGNOSISSERVER (-> UNKNOWN_DIRECTION) on the IntentService worker thread.
 * Callbacks only write pendingState under stateLock and then, with stateLock released, wake the
 * worker (the worker takes its monitor before stateLock). The worker performs the
 * side effects and commits the change. A null pendingState while state is non-null means the
 * sequence ends.
 */
public class StartMessageService extends IntentService {
    private static final String LOG_TAG = StartMessageService.class.getSimpleName();

    /**
     * Phases in the order the worker commits them; UNKNOWN_DIRECTION is reached only from
     * CONNECTING_TO_PROGNOSISSERVER, through PrognosisTimeoutTask.
     */
    enum StartPhase {
        DETERMINE_LOCATION,
        CONNECTING_TO_CENTER,
        CONNECTING_TO_PROGNOSISSERVER,
        UNKNOWN_DIRECTION;
        @Override
        public String toString() {
            String result = null;
            switch (this) {
                case DETERMINE_LOCATION:
                    result = "BESTIMME_STANDORT";
                    break;
                case CONNECTING_TO_CENTER:
                    result = "VERBINDUNGSAUFBAU";
                    break;
                case CONNECTING_TO_PROGNOSISSERVER:
                    result = "PROGNOSEDIENST_STARTEN";
                    break;
                case UNKNOWN_DIRECTION:
                    result = "FAHRTRICHTUNG_UNBEKANNT";
                    break;
            }
            return result;
        }
    }

    /**
     * Runs on the Timer thread 30000 ms after the prognosis phase is entered, and proposes
     * UNKNOWN_DIRECTION only if that phase is still committed, so a run after the sequence moved
     * on does nothing.
     */
    class PrognosisTimeoutTask extends TimerTask {
        @Override
        public void run() {
            boolean notify = false;
            synchronized (stateLock) {
                if (state == StartPhase.CONNECTING_TO_PROGNOSISSERVER) {
                    pendingState = StartPhase.UNKNOWN_DIRECTION;
                    notify = true;
                }
            }
            if (notify) {
                wakeWorker();
            }
        }
    }

    public StartMessageService() {
        // IntentService uses this name for its worker thread.
        super(LOG_TAG);
    }

	@Override
    public boolean onUnbind(Intent intent) {
        // Unbinding only logs; a running sequence and the worker loop go on until stop() or
        // onDestroy.
        Logger.info(LOG_TAG, "Hebe Bindung auf");
	    return super.onUnbind(intent);
    }

    /**
     * Registered on the location binding in locationConnection; message code 5 carries a location
     * and moves the first phase forward.
     */
    public class LocationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Logger.info(LOG_TAG, "Meldung(=Standort) vom Standortdienst eingetroffen");
			Bundle b = msg.getData();
			if (b != null) {
				switch (msg.what) {
				case 5:
                    // The transition is proposed only while DETERMINE_LOCATION is committed, but a
                    // location arriving in any phase still unregisters the handler below, so later
                    // locations are no longer delivered here.
                    boolean notify = false;
                    synchronized (stateLock) {
                        if (state == StartPhase.DETERMINE_LOCATION) {
                            pendingState = StartPhase.CONNECTING_TO_CENTER;
                            notify = true;
                        }
                    }
                    if (notify) {
                        wakeWorker();
                    }
					if (locationBinder != null) {
						locationBinder.unregisterLocationHandler(locationHandler);
						locationBinder = null;
					}
					break;
				}
			}
		}
	}

	/**
	 * Installed on the second GeoPositionService binding; code 10 ends the sequence from either
	 * prognosis phase.
	 */
	public class PrognosisHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Logger.info(LOG_TAG, "Meldung vom Standortdienst eingetroffen: Prognoseanfrage gestellt");
			Bundle b = msg.getData();
			if (b != null) {
				switch (msg.what) {
				case 10:
                    boolean notify = false;
                    synchronized (stateLock) {
                        if (state == StartPhase.CONNECTING_TO_PROGNOSISSERVER
                                || state == StartPhase.UNKNOWN_DIRECTION) {
                            // Deferred notifications are flushed here, while stateLock is held,
                            // before the worker later calls enableDirect for the null transition.
                            DeferredUrlNotifier.getInstance().flushDeferred();
                            // A null pending value ends the sequence: the worker cancels the
                            // timer, unbinds prognosisConnection and commits null, after which
                            // start() may run the sequence again.
                            pendingState = null;
                            notify = true;
                        }
                    }
                    if (notify) {
                        wakeWorker();
                    }

					if (prognosisBinder != null) {
						prognosisBinder.clearLocationHandler();
						prognosisBinder = null;
					}
					break;
				}
			}
		}
	}

	/**
	 * Registered only when server selection had not yet succeeded at connect time; code 9 carries
	 * two flags, each read as false when absent from the bundle.
	 */
	public class ServerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Logger.info(LOG_TAG, "Meldung von der Servervauswahl eingetroffen");
			Bundle b = msg.getData();
			if (b != null) {
				switch (msg.what) {
				case 9:
                    boolean qpserver1 = b.getBoolean("qpserver1");

					// dritte Phase nur starten, wenn erforderliche
					// Kommunikationsserver gefunden wurden
					if (qpserver1) {
                        boolean notify = false;
                        synchronized (stateLock) {
                            if (StartMessageService.this.state == StartPhase.CONNECTING_TO_CENTER) {
                                pendingState = StartPhase.CONNECTING_TO_PROGNOSISSERVER;
                                notify = true;
                            }
                        }
                        if (notify) {
                            wakeWorker();
                        }

                        // The callback is dropped only after a qpserver1 result, so a result
                        // without it keeps the handler registered for a later one.
                        if (serverBinder != null) {
							serverBinder.unregisterCallback();
                            serverBinder = null;
                        }
                    }
					boolean qpserver2 = b.getBoolean("qpserver2");
					// qpserver2 ends the sequence through stop(), independently of qpserver1; if
					// both are set, stop() replaces the prognosis proposal with null, or ends the
					// prognosis phase if the worker has already committed it.
					if (qpserver2) {
						stop();
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Committed phase, written by commitPendingState on the worker thread and by onCreate; null
	 * before start and after the sequence ends.
	 */
	private StartPhase state = null;
	/**
	 * Next phase proposed by callbacks, the timer, start() and stop(); null ends a running
	 * sequence but is ignored by the worker while state is null.
	 */
	private StartPhase pendingState = null;
	/**
	 * The worker holds this lock across a whole transition, including its minimum-delay sleep and
	 * service calls, so callbacks that need it wait until the transition is done.
	 */
	private Object stateLock = new Object();

	/**
	 * Both GeoPositionService binders come from separate connections: this one uses register and
	 * unregister, prognosisBinder uses set and clear.
	 */
	private GeoPositionService.GeoPositionBinder locationBinder;
	private GeoPositionService.GeoPositionBinder prognosisBinder;
	private ServerSelectionService.ServiceBinder serverBinder;

	private LocationHandler locationHandler = new LocationHandler();
	private PrognosisHandler prognosisHandler = new PrognosisHandler();
	private ServerHandler serverHandler = new ServerHandler();

	/**
	 * Holds a WorkerState ordinal. Other threads write it under the monitor, so a pass of the
	 * worker loop, which holds the monitor, cannot overwrite it; the loop reads it on each pass.
	 */
	private AtomicInteger workState = new AtomicInteger(WorkerState.WAIT.ordinal());

	/**
	 * Set by wakeWorker and cleared by the worker when it wakes, both under the monitor, so a wake
	 * that comes before the worker waits is not lost.
	 */
	private boolean wakeRequested = false;

	/**
	 * Ends the timeout thread of the prognosis connecting phase when the sequence leaves it.
	 */
	private Timer timer;

	/**
	 * Set by LocalBinder.attach; every message goes through it, so it must be set before the
	 * worker makes its first transition.
	 */
	private Messenger replyMessenger;
	/**
	 * Start time of the current location or server phase, taken after the phase is bound and read
	 * by waitMinimumDelay on the next transition.
	 */
	private long startTime;

    /**
     * If the worker is inside its loop body, this blocks until the worker releases the monitor in
     * wait(), including through its 1400 ms sleep in the WAIT branch. The request is kept until
     * the worker takes it, so a worker that is not waiting yet does not miss it.
     */
    private void wakeWorker() {
        synchronized(this) {
            wakeRequested = true;
            notify();
        }
    }

    /**
     * attach and startWork both call start(), which is ignored while a sequence is committed;
     * attach still replaces the reply Messenger in that case.
     */
    public class LocalBinder extends Binder {
		public void attach(final Messenger replyTo) {
			replyMessenger = replyTo;
			start();
		}

		public void startWork() {
			start();
		}

		public void stopWork () {
			stop();
		}
	}

	private final IBinder binder = new LocalBinder();

	private ServiceConnection locationConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
            Logger.info(LOG_TAG, "Verbindung zum GeoPositionsdienst aufgebaut");
			locationBinder = (GeoPositionService.GeoPositionBinder) binder;
			locationBinder.registerLocationHandler(locationHandler);
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
            Logger.info(LOG_TAG, "Verbindung zum GeoPositionsdienst abgebaut");
		}
	};

	private ServiceConnection serverConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
            Logger.info(LOG_TAG, "Verbindung zum Serverauswahldienst aufgebaut");
			serverBinder = (ServerSelectionService.ServiceBinder) binder;
			// If a selection already succeeded before this binding, no callback is registered and
			// the sequence moves on through advanceToPrognosis on this callback's thread.
			if (!serverBinder.isLastResultSuccessful()) {
                Logger.info(LOG_TAG, "Serveranfrage war nicht erfolgreich");
				serverBinder.registerCallback(serverHandler);
			} else {
                Logger.info(LOG_TAG, "Serveranfrage war erfolgreich");
                advanceToPrognosis();
            }
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
            Logger.info(LOG_TAG, "Verbindung zum Serverauswahldienst abgebaut");
            // Cleared on disconnect, so ServerHandler skips unregistering a lost binder.
            serverBinder = null;
		}
	};

	private ServiceConnection prognosisConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
            Logger.info(LOG_TAG, "Verbindung zum GeoPositionsdienst aufgebaut");
			prognosisBinder = (GeoPositionService.GeoPositionBinder) binder;
			prognosisBinder.setLocationHandler(prognosisHandler);
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
            Logger.info(LOG_TAG, "Verbindung zum GeoPositionsdienst abgebaut");
		}
	};

	/**
	 * Sends code 2 with the status text and this class name as source; the worker sends it for
	 * each phase it leaves and, at start, for all three later statuses. A RemoteException is
	 * logged and the sequence goes on.
	 */
	private void sendErrorMessage(final PrognosisStatus errorText) {
		Bundle b = new Bundle();
		b.putString("errortext", errorText.toString());
		b.putString("errorsource", StartMessageService.class.getSimpleName());
		Message msg = new Message();
		msg.what = 2;
		msg.setData(b);
		try {
			replyMessenger.send(msg);
		} catch (RemoteException e) {
			Logger.critical(LOG_TAG, "Nachricht kann nicht gesendet werden! Nachrichtendienst existiert nicht!", e);
		}
	}

    /**
     * Same bundle layout as sendErrorMessage with a caller-chosen what code; the keys stay
     * errortext and errorsource even for status messages.
     */
    private void sendMessage(final PrognosisStatus errorText, int msgKey) {
        Bundle b = new Bundle();
        b.putString("errortext", errorText.toString());
        b.putString("errorsource", StartMessageService.class.getSimpleName());
        Message msg = new Message();
        msg.what = msgKey;
        msg.setData(b);
        try {
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            Logger.critical(LOG_TAG, "Nachricht kann nicht gesendet werden! Nachrichtendienst existiert nicht!", e);
        }
    }

    private void sendStatusMessage(final PrognosisStatus msg) {
        // Code 1 announces the phase being entered.
        sendMessage(msg, 1);
    }

    @Override
	public IBinder onBind(final Intent intent) {
        Logger.info(LOG_TAG, "Bindung erstellt");
		return binder;
	}

	@Override
	public void onCreate() {
	    // Both phases are reset before IntentService's onCreate starts the worker thread.
	    synchronized (stateLock) {
            state = null;
            pendingState = null;
        }
		super.onCreate();
		Logger.debug(LOG_TAG, this + " erstellt, Zustand=" + state);
	}

	@Override
	public void onDestroy() {
		// stop() proposes the end of a running sequence and wakes the worker; requestState(STOP)
		// then blocks until it gets the monitor, and the next pass that reads STOP leaves the
		// loop.
		stop();
        try { Thread.sleep(10); } catch (InterruptedException ie) {}
        requestState(WorkerState.STOP);
		super.onDestroy();
		Logger.info(LOG_TAG, "Beendet, Zustand=" + state);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Logger.info(LOG_TAG, "Startmeldungen...");
		// Each iteration takes the monitor once, so other threads get it only while the worker is
		// in wait() or between iterations.
		boolean loop = true;
                while (loop) {
                    try {
                        synchronized (this) {
                            Logger.info(LOG_TAG, "Startmeldungen Status=" + WorkerState.fromOrdinal(workState.get()) + " Zustand=" + state + " Übergang=" + pendingState);
                                switch (WorkerState.fromOrdinal(workState.get())) {
                                    case WAIT:
                                        // WORK is set before waiting, so a requested wake, or an
                                        // interrupt, yields one WORK pass; a wake requested before
                                        // this point ends the wait at once. waitMinimumDelay(100)
                                        // sleeps 1500 - 100 = 1400 ms while holding the monitor.
                                        try {
                                            workState.set(WorkerState.WORK.ordinal());
                                            waitMinimumDelay(100);
                                            while (!wakeRequested) {
                                                wait();
                                            }
                                            wakeRequested = false;
                                        } catch (InterruptedException ie) {
                                            Logger.info(LOG_TAG, "Startmeldungen: Warten wurde unterbrochen");
                                        }
                                        break;
                                    case WORK:
                                        // Reset to WAIT first. A requestState(STOP) arriving
                                        // during this pass waits for the monitor, sets STOP after
                                        // the pass and ends the loop on the next iteration.
                                        workState.set(WorkerState.WAIT.ordinal());
                                        // While no sequence is committed, only the
                                        // DETERMINE_LOCATION proposal from start() is acted on;
                                        // any other pending value is only logged.
                                        if (state == null) {
                                            // Start
                                            if (pendingState == StartPhase.DETERMINE_LOCATION) {
                                                // Code-2 messages for all three statuses go out
                                                // before the code-1 NO_LOCATION status.
                                                sendErrorMessage(PrognosisStatus.SERVER_CONNECTING);
                                                sendErrorMessage(PrognosisStatus.PROGNOSISSERVER_CONNECTING);
                                                sendErrorMessage(PrognosisStatus.DRIVEDIRECTION_UNKNOWN);
                                                // With areaName set, the proposal is dropped and
                                                // state stays null, so nothing is bound and a later
                                                // start() can try again.
                                                if (AppConstants.areaName == null) {
                                                    // Deferred mode lasts until a null transition calls
                                                    // enableDirect; on the code 10 path PrognosisHandler
                                                    // flushes the deferred notifications first.
                                                    DeferredUrlNotifier.getInstance().enableDeferred();
                                                    sendStatusMessage(PrognosisStatus.NO_LOCATION);
                                                    // Flags 0 omit BIND_AUTO_CREATE, so the connection
                                                    // callback comes only while GeoPositionService is
                                                    // running.
                                                    bindService(new Intent(this, GeoPositionService.class), locationConnection, 0);
                                                    commitPendingState();
                                                    startTime = System.currentTimeMillis();
                                                } else {
                                                    Logger.info(LOG_TAG, "Testfahrt ist aktiv, Ende");
                                                    synchronized (stateLock) {
                                                        pendingState = null;
                                                    }
                                                }
                                            } else {
                                                Logger.warn(LOG_TAG, "Ungültiger Zustandsübergang " + state + " -> " + pendingState);
                                            }
                                        } else {
                                            // The phase and pending value read here cannot change
                                            // until the commit, since the whole transition holds
                                            // stateLock.
                                            synchronized (stateLock) {
                                                switch (state) {
                                                    case DETERMINE_LOCATION:
                                                        // A null pending value ends the sequence from any
                                                        // phase in the same way: code 2 for the current
                                                        // status, unbind that phase's connection, commit
                                                        // null, direct mode.
                                                        if (pendingState == null) {
                                                            sendErrorMessage(PrognosisStatus.NO_LOCATION);
                                                            unbindService(locationConnection);
                                                            commitPendingState();
                                                            DeferredUrlNotifier.getInstance().enableDirect();
                                                            workState.set(WorkerState.WAIT.ordinal());
                                                        } else if (pendingState == StartPhase.CONNECTING_TO_CENTER) {
                                                            // Example: if the location arrives 400 ms after
                                                            // binding, the worker sleeps 1100 ms so the phase
                                                            // lasts about 1500 ms; at 0 ms or 1000 ms and more
                                                            // it does not sleep.
                                                            waitMinimumDelay(System.currentTimeMillis() - startTime);
                                                            sendErrorMessage(PrognosisStatus.NO_LOCATION);
                                                            unbindService(locationConnection);
                                                            sendStatusMessage(PrognosisStatus.SERVER_CONNECTING);
                                                            bindService(new Intent(this, ServerSelectionService.class), serverConnection, 0);
                                                            // startTime is reset for the server phase, whose
                                                            // minimum delay applies on its own next transition.
                                                            startTime = System.currentTimeMillis();
                                                            commitPendingState();
                                                        } else {
                                                            Logger.warn(LOG_TAG, "Ungültiger Zustandsübergang " + state + " -> " + pendingState);
                                                        }
                                                        break;
                                                    case CONNECTING_TO_CENTER:
                                                        if (pendingState == null) {
                                                            sendErrorMessage(PrognosisStatus.SERVER_CONNECTING);
                                                            unbindService(serverConnection);
                                                            commitPendingState();
                                                            DeferredUrlNotifier.getInstance().enableDirect();
                                                            workState.set(WorkerState.WAIT.ordinal());
                                                        } else if (pendingState == StartPhase.CONNECTING_TO_PROGNOSISSERVER) {
                                                            // Same minimum delay, measured from the start of the
                                                            // server phase.
                                                            waitMinimumDelay(System.currentTimeMillis() - startTime);
                                                            sendErrorMessage(PrognosisStatus.SERVER_CONNECTING);
                                                            unbindService(serverConnection);
                                                            sendStatusMessage(PrognosisStatus.PROGNOSISSERVER_CONNECTING);
                                                            bindService(new Intent(this, GeoPositionService.class), prognosisConnection, 0);
                                                            // A new Timer is created for each entry into this
                                                            // phase and cancelled when the sequence leaves
                                                            // it. The task checks the phase itself.
                                                            timer = new Timer();
                                                            // After 30000 ms PrognosisTimeoutTask may propose
                                                            // UNKNOWN_DIRECTION.
                                                            timer.schedule(new PrognosisTimeoutTask(), 30000);
                                                            commitPendingState();
                                                        } else {
                                                            Logger.warn(LOG_TAG, "Ungültiger Zustandsübergang " + state + " -> " + pendingState);
                                                        }
                                                        break;
                                                    case CONNECTING_TO_PROGNOSISSERVER:
                                                        if (pendingState == null) {
                                                            // timer is non-null here, because entering this
                                                            // phase always creates it and UNKNOWN_DIRECTION is
                                                            // entered only from this phase.
                                                            timer.cancel();
                                                            sendErrorMessage(PrognosisStatus.PROGNOSISSERVER_CONNECTING);
                                                            unbindService(prognosisConnection);
                                                            commitPendingState();
                                                            DeferredUrlNotifier.getInstance().enableDirect();
                                                            workState.set(WorkerState.WAIT.ordinal());
                                                        } else if (pendingState == StartPhase.UNKNOWN_DIRECTION) {
                                                            // prognosisConnection stays bound, so
                                                            // PrognosisHandler can still end the sequence from
                                                            // UNKNOWN_DIRECTION; only the announced status
                                                            // changes.
                                                            sendErrorMessage(PrognosisStatus.PROGNOSISSERVER_CONNECTING);
                                                            sendStatusMessage(PrognosisStatus.DRIVEDIRECTION_UNKNOWN);
                                                            commitPendingState();
                                                        } else {
                                                            Logger.warn(LOG_TAG, "Ungültiger Zustandsübergang " + state + " -> " + pendingState);
                                                        }
                                                        break;
                                                    case UNKNOWN_DIRECTION:
                                                        if (pendingState == null) {
                                                            timer.cancel();
                                                            sendErrorMessage(PrognosisStatus.DRIVEDIRECTION_UNKNOWN);
                                                            unbindService(prognosisConnection);
                                                            commitPendingState();
                                                            DeferredUrlNotifier.getInstance().enableDirect();
                                                            workState.set(WorkerState.WAIT.ordinal());
                                                        } else {
                                                            // No method in this class proposes a phase after
                                                            // UNKNOWN_DIRECTION, so only a null proposal moves
                                                            // on from here.
                                                            Logger.info(LOG_TAG, "Zustand " + state + " bleibt unverändert");
                                                        }
                                                        break;
                                                    default:
                                                }
                                            }
                                        }
                                        break;
                                    case STOP:
                                        // Leaving the loop always restores direct mode and ends
                                        // the timeout thread, even mid-sequence. state is left
                                        // unchanged; onCreate resets it.
                                        DeferredUrlNotifier.getInstance().enableDirect();
                                        if (timer != null) {
                                            timer.cancel();
                                        }
                                        loop = false;
                                        break;
                                    default:
                                }
                        }
                    } catch (Exception e) {
                        // An exception ends the loop at once, without passing through the STOP
                        // branch.
                        Logger.error(LOG_TAG, "Startmeldungen: Ausnahme gefangen", e);
                        loop = false;
                    }
                }
                Logger.info(LOG_TAG, "Startmeldungen...fertig");
                // Reset so a later run of onHandleIntent begins with a WAIT pass.
                workState.set(WorkerState.WAIT.ordinal());
    }

	/**
	 * Sets workState under the monitor and wakes the worker; wakeWorker re-enters the same
	 * monitor. With STOP, the worker's next pass leaves the loop.
	 */
	public void requestState(final WorkerState state) {
		synchronized (this) {
			workState.set(state.ordinal());
			wakeWorker();
		}
	}

	/**
	 * Called from serverConnection when selection had already succeeded; it proposes the prognosis
	 * phase only from a committed CONNECTING_TO_CENTER, and otherwise only logs.
	 */
	public void advanceToPrognosis() {
	    boolean notify = false;
	    synchronized (stateLock) {
            if (state == StartPhase.CONNECTING_TO_CENTER) {
                pendingState = StartPhase.CONNECTING_TO_PROGNOSISSERVER;
                Logger.info(LOG_TAG, "Startmeldungen Zustandswechsel " + state + " -> " + pendingState);
                notify = true;
            } else {
                Logger.info(LOG_TAG, "Startmeldungen unerwarteter Zustand " + state);
            }
        }
        if (notify) {
	        wakeWorker();
        }
    }

    /**
     * Sleeps the rest of 1500 ms only when 1 to 999 ms have passed: 100 gives 1400 ms, 999 gives
     * 501 ms. An interrupt cuts the sleep short silently. Callers hold the monitor, and the
     * transition callers also hold stateLock.
     */
    void waitMinimumDelay(long timePassed) {
        if (timePassed > 0 && timePassed < 1000) {
            try {
                Thread.sleep(1500 - timePassed);
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Proposes DETERMINE_LOCATION only while no phase is committed; repeated calls before the
     * worker commits just set the same value again.
     */
    public void start() {
        boolean notify = false;
	    synchronized (stateLock) {
            if (state == null) {
                pendingState = StartPhase.DETERMINE_LOCATION;
                Logger.info(LOG_TAG, "Startmeldungen start Zustandswechsel " + state + " -> " + pendingState);
                notify = true;
            } else {
                Logger.info(LOG_TAG, "Startmeldungen Wechsel in Startzustang ignoriert, da bereits in Zustand " + state );
            }
        }
	    if (notify) {
	        wakeWorker();
        }
    }

    /**
     * Always leaves pendingState null, so committing the end transition resets state to null, and
     * a forward transition waits for the next proposal.
     */
    void commitPendingState() {
        synchronized (stateLock) {
            state = pendingState;
            pendingState = null;
        }
    }

	/**
	 * Ignored while state is null, so a start() proposal the worker has not committed yet cannot
	 * be cancelled here.
	 */
	public void stop() {
	    boolean notify = false;
	    synchronized (stateLock) {
            if (state == null) {
                Logger.info(LOG_TAG, "Startmeldungen Wechsel in Endzustang ignoriert, da bereits in Zustand " + state );
            } else {
                pendingState = null;
                Logger.info(LOG_TAG, "Startmeldungen stop Zustandswechsel " + state + " -> " + pendingState);
                notify = true;
            }
        }
        if (notify) {
            wakeWorker();
        }
    }

}
