/*
 * Gathers location fixes from the Play Services fused provider, from LocationManager, or from a
 * recorded or demo drive, and filters and averages them into a buffer of three positions.
 * Prognosis requests built from that buffer go out through a QueryDispatcher. Each fix is also
 * passed to bound fragments, registered handlers and the trip recorder. Results come back through
 * onResult and go to the fragment handler, while error states are kept in pendingErrors and
 * reported to a registered Messenger. onCreate reads preferences and picks the provider, onBind
 * sets up the dispatcher and a watchdog timer, onStartCommand requests updates, and onUnbind stops
 * them so the next start command requests them again.
 */
package de.quataro.android.ssp.service;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.DemoLabelMap;
import de.quataro.android.ssp.ServerAddressStore;
import de.quataro.android.ssp.SettingsFragment;
import de.quataro.android.ssp.drive.DriveFinalizeWorker;
import de.quataro.android.ssp.model.PrognosisResultReceiver;
import de.quataro.ssp.client.ClientPosition5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import app.gps.GpsRecord;
import app.gps.GpsRecordList;
import app.gps.SgQuery;
import app.guidance.ForecastManager;
import com.google.gson.Gson;
import log.Logger;
import app.prognosis.QueryDispatcher;
import app.prognosis.QueryServiceLauncher;
import app.model.NamedFlag;
import app.model.PrognosisStatus;
import app.model.SignalGroup;
import trip.TripListener;
import trip.TripRecorder;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

/**
 * State here is reached from the main thread, from location callbacks, from the watchdog Timer
 * thread and from drive threads. The buffers shared with drive code are locked on the list objects
 * themselves.
 */
public class GeoPositionService extends Service implements PrognosisResultReceiver.ResultListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    public final long initialDelayMillis = 0;

    /**
     * wie häufig soll geprüft werden, ob Standortdaten aktualisiert wurden
     */
    public final long checkIntervalMillis = 3000;

    /**
     * wie lange nicht aktualisierte Standortdaten OK sind, bis Fehlermeldung erzeugt wird
     */
    private final long staleLocationMillis = 30000;

    /**
     * wie lange soll zum nächsten Standort gewartet werden
     */
    private final long minUpdateIntervalMillis = 1000;

    /**
     * wie weit muss das gefundene Fix vom letzten Fix entfernt sein, damit es als neues Fix
     * angenommen wird.
     */
    private final double minDistanceMeters = 15.99;

    private final int maxPositions = 5;

    /**
     * Kennung für das Protokoll
     */
    private static final String TAG = GeoPositionService.class.getSimpleName();

    /**
     * Returned by onBind. Its methods are the only way a bound client installs handlers and the
     * reply Messenger.
     */
    private final IBinder binder = new GeoPositionBinder();

    /**
     * Der Nachrichtendienst nimmt Nachrichten an
     */
    private final Messenger messenger = new Messenger(new IncomingMessageHandler(this));

    /**
     * Turns the SignalGroup JSON stored under testDriveInstance into the object that
     * startTestDrive needs.
     */
    final Gson gson = new Gson();

    /**
     * Static, so it is shared by every instance of the service in the process. onCreate sets it
     * once. After that it receives every broadcast location, the tracking flags and bike mode
     * changes.
     */
    private static TripListener tripRecorder;

    /**
     * beinhaltet die letzten Fixes zur Mittelwertbildung
     */
    private LinkedList recentLocations = new LinkedList();

    /**
     * beinhaltet die letzten drei Positionen für die Prognoseanfrage
     */
    private LinkedList positionBuffer = new LinkedList();

    /**
     * speichert Testfahrtdaten
     */
    private LinkedList testDriveLocations = new LinkedList();

    /**
     * Sperre für exklusiven Zugriff auf die Testfahrtpositionsliste
     */
    Object testDriveLock = new Object();

    /**
     * wie viele Positionen werden der Serverseite für die Testfahrt gesendet
     */
    private final int testDriveBatchSize = 10;

    /**
     * Handlers that receive every broadcast location as message code 5. Register, unregister and
     * broadcastLocation all synchronize on the list itself.
     */
    private List locationListeners = new LinkedList();

    /**
     * Created in onBind and cancelled and set to null in onUnbind. A timer that is still present
     * in onBind is cancelled before a new one replaces it.
     */
    private Timer locationTimer;

    /**
     * Behandler, der vor Prognoseanfragen benachrichtigt wird
     */
    private Handler locationHandler = new Handler();

    /**
     * Sperre des Behandlers
     */
    private Object handlerLock = new Object();

    /**
     * kommuniziert mit dem Prognoseanfragedienst
     */
    private QueryDispatcher requestSender = new QueryServiceLauncher();

    /**
     * noch offene Fehlerzustände
     */
    private LinkedList pendingErrors = new LinkedList();

    /**
     * Standort des letzten übernommenen Fixes
     */
    private Location lastFixLocation = new Location(LocationManager.GPS_PROVIDER);

    /**
     * zuletzt gepufferte Position
     */
    private GpsRecord lastPosition;

    /**
     * Behandler des Prognosefragments
     */
    private Handler fragmentHandler;

    /**
     * Behandler des Webviewfragments
     */
    private Handler webviewHandler;

    /**
     * Zeitpunkt der letzten Prognoseanfrage (elapsedRealtime)
     */
    private static Long lastCheckTime;

    /**
     * Startzeit, wird neu gesetzt, wenn die letzte Anfrage über 1 Stunde zurückliegt
     * (elapsedRealtime)
     */
    private static long startTimeMillis;

    /**
     * ersetzt letzte Position, da zu dicht dran
     */
    private boolean replaceLastPosition = false;

    /**
     * Counts toward the next prognosis request. updatePositionBuffer sends a request once the
     * count is at least 2 and then sets it back to 0. Storing the third position, replacing the
     * oldest one, or collecting a slow fix in handleLocation sets it straight to 2. It is static,
     * so it survives a new service instance in the same process.
     */
    private static int pendingFixCount;

    /**
     * Zeitpunkt des letzten empfangenen Standorts
     */
    private AtomicLong lastLocationTime = new AtomicLong(0);

    /**
     * Geschwindigkeitsschwelle für langsame Bewegung
     */
    private float speedThreshold;

    /**
     * Messengerkontakt
     */
    private Messenger replyMessenger;

    /**
     * Used when a drive starts. On connect it tells StartMessageService to stop its work and then
     * unbinds one second later.
     */
    private ServiceConnection startMessageConnection;

    /**
     * Used when a drive is stopped through preferences. On connect it tells StartMessageService to
     * start its work again and then unbinds one second later.
     */
    private ServiceConnection startMessageConnection2;

    /**
     * zeigt an, dass Fahrradmodus aktiv ist
     */
    private boolean cyclingMode = false;

    /**
     * zeigt an, ob virtuelle Tafeln anzeigen erwünscht
     */
    private boolean showVirtualSigns = false;

    /**
     * Kennung des Geräts
     */
    private String sessionId;

    private String testDriveName = "";

    private boolean testDriveRunning;

    /**
     * Aufzeichnung der Testfahrtmeldungen ausführen
     */
    private boolean testDriveRecording;

    /**
     * Google Play Fuse-Anbieter wird verwendet
     */
    private boolean useFusedProvider = false;

    /**
     * Sperre für den Startvorgang
     */
    private Object stateLock = new Object();

    /**
     * achtet auf Standortdatenaktualisierungen
     */
    public class LocationWatchdogTask extends TimerTask {
        /**
         * The only status this watchdog raises and clears. Other entries in pendingErrors are left
         * alone.
         */
        private PrognosisStatus pendingError = PrognosisStatus.LOCATION_NO_UPDATE_RECEIVED;
        /**
         * Stays 0 until the first run. Until a fix has arrived, it is the reference time for
         * measuring staleness.
         */
        private long startTime = 0;
        /**
         * Together with staleCount, used only for the periodic log line below.
         */
        private int checkCount;
        private int staleCount;
        // pendingErrors is used on the main thread, so the watchdog changes it there as well
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * Runs on the main thread through mainHandler. The error is stored only once. It is sent
         * with code 1 only when a Messenger is registered; otherwise it waits in pendingErrors and
         * registerMessenger replays it later.
         */
        private void addPendingError() {
            if (!pendingErrors.contains(pendingError)) {
                pendingErrors.add(pendingError);
                if (null != replyMessenger) {
                    sendErrorWithSource(pendingError);
                }
            }
        }

        /**
         * Called on every fresh check. It acts only while the error is pending and then sends the
         * status with code 2, the message used wherever an error is cleared.
         */
        private void removePendingError() {
            if (pendingErrors.contains(pendingError)) {
                pendingErrors.remove(pendingError);
                if (null != replyMessenger) {
                    sendErrorToMessenger(pendingError);
                }
            }
        }

        /**
         * Runs on the Timer thread every checkIntervalMillis. Until a location arrives, age is
         * measured from the first run. With a 3000 ms period and a 30000 ms limit, the first error
         * falls about eleven checks after the first run. The error is stored once and withdrawn on
         * the first run with fresh data; both happen on the main thread.
         */
        public void run() {

            // Example: with no fix ever received, lastLocationTime is 0, so the age is measured
            // from this first run and grows by 3000 ms per check.
            if (0L == startTime) {
                startTime = System.currentTimeMillis();
            }

            // Once any fix has arrived, its wall-clock time replaces startTime for good, because
            // lastLocationTime never returns to 0.
            long testStart = (0L != lastLocationTime.get()) ? lastLocationTime.get() : startTime;
            if ((System.currentTimeMillis() - testStart) > staleLocationMillis) {
                mainHandler.post(this::addPendingError);
                staleCount++;
            } else {
                mainHandler.post(this::removePendingError);
            }
            checkCount++;
            // At 3000 ms per run, 1000 runs take 3,000,000 ms, so this line logs about every 50
            // minutes.
            if ((checkCount % 1000) == 0) {
                Logger.debug(TAG, "Prüfung ob Standortmeldungen eintreffen Anzahl="
                        + checkCount + " davon Fehler festgestellt="+staleCount);
            }
        }
    }

    /**
     * A placeholder. Each onBind replaces it with a fresh task for the new timer.
     */
    private LocationWatchdogTask locationWatchdog = new LocationWatchdogTask();

    /**
     * Obtained in onCreate in every case. Location updates use it only when fusedClient is null.
     */
    private LocationManager locationManager;

    /**
     * Set only when LocationManager updates were actually requested. onUnbind and onDestroy check
     * for null here before removing updates.
     */
    private AndroidLocationListener androidLocationListener;

    /**
     * Created together with fusedClient. The same instance is used to request updates and later to
     * remove them.
     */
    private FusedLocationListener fusedLocationListener;

    /**
     * Set to true when a ford search request is sent. Further ford searches are blocked until a
     * fix faster than speedThreshold clears it, so each slow phase triggers at most one.
     */
    private boolean fordSearchActive = false;

    /**
     * Not null only if Play services reported SUCCESS in onCreate. This choice decides which
     * provider onStartCommand, onUnbind and onDestroy use.
     */
    private FusedLocationProviderClient fusedClient;

    /**
     * Aufgabe zum Aufräumen verwaister Fahrten
     */
    private PeriodicWorkRequest driveFinalizeRequest;

    /**
     * Testfahrt-Thread, liefert Positionsmeldungen
     */
    private PositionLoaderThread alternateWorker = null;

    private PositionLoaderThread testDriveRunner;

    /**
     * verwendet statt des Smartphone-Standortanbieters die Positionsdaten
     * aus einer Datei
     */
    private boolean useAlternateWorker;

    /**
     * Guarded by stateLock in onStartCommand. It is true once location updates have been
     * requested, and onUnbind and onDestroy set it back to false.
     */
    private boolean started;

    /**
     * Millisecond constants held as int. One hour is 3,600,000, well within int range.
     */
    private final int oneMinuteMillis = 60 * 1000;

    private final int oneHourMillis = 60 * oneMinuteMillis;

    /**
     * this is used to interact with the service
     */
    public class GeoPositionBinder extends Binder {

        /**
         * register for location changes
         * @param handler the handler to call when a new location is available
         */
        public void registerLocationHandler(Handler handler) {
            Logger.debug(TAG, "Registriere für Standortmeldungen");
            // The same handler can be added twice and would then get each location twice.
            // unregisterLocationHandler removes only one entry per call.
            synchronized (locationListeners) {
                locationListeners.add(handler);
            }
        }

        /**
         * sets the webview location handler
         */
        public void setWebviewHandler(Handler webviewLocationHandler) {
            Logger.debug(TAG,
                    "Rückrufbehandler für Positionsmeldungen an das Webviewfragment gesetzt");
            // Only one webview handler is held, and each call replaces it. It gets code 7 for each
            // location and code 8 with the three buffered positions for each full request.
            // onUnbind clears it.
            webviewHandler = webviewLocationHandler;
        }

        public void setFragmentHandler(Handler theFragmentHandler) {
            final String debugStr = "Rückrufbehandler für Positionsmeldungen an das Prognosefragment gesetzt";
            Logger.debug(TAG, debugStr);
            // Receives code 5 for each location and code 6 for prognosis results and errors. While
            // it is null, onResult ignores all results.
            fragmentHandler = theFragmentHandler;
        }

        public void registerMessenger(Messenger messenger) {
            // Errors noted while no Messenger was registered, such as a disabled provider at
            // start, are now sent with code 1. The list is not emptied here.
            replyMessenger = messenger;
            // sende ggf. vorhandene Fehler, da diese noch nicht verarbeitet wurden
            if (!pendingErrors.isEmpty()) {
                ListIterator iterator = pendingErrors.listIterator();
                while (iterator.hasNext()) {
                    PrognosisStatus status = (PrognosisStatus)iterator.next();
                    sendErrorWithSource(status);
                }
            }
            // Registration gives the other side this service's own Messenger, which lets it send
            // code 4 server error lists back.
            sendRegistrationMessage();
        }

        public void clearLocationHandler() {
            synchronized (handlerLock) {
                // After this, requestPrognosis sends no code 10 reset notices until
                // setLocationHandler is called again.
                locationHandler = null;
            }
        }

        public void unregisterLocationHandler(Handler handler) {
            Logger.debug(TAG, "De-Registriere für Standortmeldungen");
            synchronized (locationListeners) {
                ListIterator iterator = locationListeners.listIterator();
                while (iterator.hasNext()) {
                    Handler h = (Handler) iterator.next();
                    // Compares by reference. Only the first matching entry is removed.
                    if (h == handler) {
                        Logger.debug(TAG, "Behandler entfernt");
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        public void setLocationHandler(Handler handler) {
            synchronized (handlerLock) {
                // The single handler that receives code 10 before each prognosis or update
                // request. handlerLock keeps set, clear and send from overlapping.
                locationHandler = handler;
            }
        }
    }

    /**
     * Static and holding only a weak reference, so the Messenger built on this handler does not
     * keep the service strongly reachable. Messages that arrive after the service is gone are
     * dropped.
     */
    public static class IncomingMessageHandler extends Handler {
        // schwache Referenz auf den Dienst
        private WeakReference serviceRef;
        public IncomingMessageHandler(GeoPositionService positionService) {
            serviceRef = new WeakReference(positionService);
        }
        public void handleMessage(Message msg) {
            GeoPositionService service = (GeoPositionService) serviceRef.get();
            if (null != service) {
                Bundle bundle = msg.getData();
                if (null != bundle) {
                   switch (msg.what) {
                       case 4:
                           // Code 4 carries status names. PrognosisStatus.valueOf throws
                           // IllegalArgumentException for a name that is not an enum constant.
                           ArrayList<String> serverErrors = msg.getData().getStringArrayList("server_error_list");
                           if (null!=serverErrors) {
                               boolean clearError = false;
                               for (String err : serverErrors) {
                                   // The first pass only looks for INVALID_KEY. Example: ["X",
                                   // "INVALID_KEY"] adds nothing, while ["X", "Y"] adds both.
                                   PrognosisStatus status = PrognosisStatus.valueOf(err);
                                   // INVALID_KEY gefunden, ignoriere alle Fehler
                                   if (PrognosisStatus.INVALID_KEY.equals(status)) {
                                       Logger.debug(TAG,"Fehler INVALID_KEY gefunden - Fehler werden ingnoriert");
                                       clearError = true;
                                   }
                               }
                               if (!clearError) {
                                   for (String err : serverErrors) {
                                       PrognosisStatus status = PrognosisStatus.valueOf(err);
                                       // Added without the contains check used elsewhere, so a
                                       // status already pending can appear twice.
                                       service.pendingErrors.add(status);
                                   }
                               }
                           }
                           break;
                       default:
                           super.handleMessage(msg);
                   }
                }
            }
        }
    }

    /**
     * initialize the service. Start all necessary underlying services
     */
    @Override
    public void onCreate() {
        // tripRecorder is static, so it is fetched once per process.
        if (null == tripRecorder) {
            tripRecorder = TripRecorder.getInstance();
        }
        if (null == driveFinalizeRequest) {
            Logger.debug(TAG, "Starte Aufgabe 'Fahrten aufräumen'");
            // Runs DriveFinalizeWorker every hour, with the first run ten minutes after
            // enqueueing.
            driveFinalizeRequest = new PeriodicWorkRequest.Builder
                    (DriveFinalizeWorker.class, 1, TimeUnit.HOURS).
                    setInitialDelay(10, TimeUnit.MINUTES)
                    .build();
           // The request field starts as null in each new instance, so this runs on every
           // onCreate. With a unique name and KEEP, work already queued under that name keeps its
           // schedule and the new request is dropped.
           WorkManager.getInstance(getApplicationContext())
                   .enqueueUniquePeriodicWork("FahrtenAbschliessen", ExistingPeriodicWorkPolicy.KEEP,
                   driveFinalizeRequest);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        cyclingMode = prefs.getBoolean(
                SettingsFragment.viewBicycleMode, false);
        // Must follow reading cyclingMode, because the threshold depends on the mode.
        setSpeedThreshold(cyclingMode);
        testDriveRecording = prefs.getBoolean(
                SettingsFragment.testDriveRecord, false);
        Logger.debug(TAG, "GeoPosition wird gestartet"
                +", Fahrradmodus=" + cyclingMode
                +" Testfahrtaufzeichnung="+testDriveRecording);
        // Defaults to an empty string. A later change of uuidKey updates it through
        // onSharedPreferenceChanged.
        sessionId = prefs.getString(SettingsFragment.uuidKey, "");

        // derzeitigen Zustand der virtuellen Tafeln lesen
        showVirtualSigns = prefs.getBoolean(
                SettingsFragment.showVirtualVms, false);

        // Einstellungen-Listener registrieren
        prefs.registerOnSharedPreferenceChangeListener(this);
        // prüfe, ob Google Play Dienste verfügbar
        try {
            // If anything here throws, fusedClient stays null, and onStartCommand then falls back
            // to startAndroidLocationUpdates.
            useFusedProvider = isGooglePlayServicesAvailable();
            if (useFusedProvider) {
                Logger.debug(TAG, "Verwende Standort-SST mit Fuse-Anbieter");
                fusedClient = LocationServices.getFusedLocationProviderClient(this);
                fusedLocationListener = new FusedLocationListener();
            } else {
                Logger.warning(TAG,"Play Dienste konnten nicht aktiviert werden" +
                        " -> nutze Standard Android SST");
            }
        } catch (Exception e) {
            Logger.debug(TAG,"Ausnahme in isGooglePlayServiceAvailable() gefangen "+e);
        }
        // Obtained even when the fused provider is used, so it is never null in the fallback
        // paths.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // falls Testfahrt, diese starten
        testDriveName = prefs.getString(SettingsFragment.testDriveFilename,"");
        // The demo entry is stored under the label "Demo *". DemoLabelMap turns it into the
        // resource base name that startDemoDrive looks up.
        if ("Demo *".equals(testDriveName)) {
            Logger.debug(TAG,"Abspielen Demofahrt");
            testDriveName = DemoLabelMap.getInstance().getKeyByValue(testDriveName);
            boolean playLoop = prefs.getBoolean(
                    SettingsFragment.testDrivePlayLoop, false);
            startDemoDrive(playLoop);
        } else if (isTestDriveActive()) {
                Logger.debug(TAG,"Testfahrtdateiname="+testDriveName);
                boolean playLoop = prefs.getBoolean(
                        SettingsFragment.testDrivePlayLoop, false);
                // The drive description is JSON stored in preferences. startTestDrive takes the
                // drive data from it instead of raw resources.
                String data = prefs.getString(SettingsFragment.testDriveInstance,"");
                SignalGroup sg = (SignalGroup) gson.fromJson(data, SignalGroup.class);
                startTestDrive(playLoop, sg);
        }
    }

    /**
     * liest den InputStream in einen String ein
     *
     * @param is the stream to read
     * @return the String
     */
    public String readStream(InputStream is) {
        // Reads in 1 KB chunks. toString decodes the bytes with the platform default charset. An
        // IOException ends the loop and whatever was read so far is returned. Both streams are
        // closed in finally.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int length;
        try {
            while ((length = is.read(data)) != -1) {
                bo.write(data,0,length);
            }
        } catch (IOException e) {
        } finally {
            try {
                bo.close();
                is.close();
            } catch (IOException e) {
            }
        }
        return bo.toString();
    }

    /**
     * startet eine Demofahrt aus Raw-Ressourcen, Namenspräfix ist der Testfahrtname
     *  ohne Endung = Standortaktualisierungen
     *  _prog = initiale Prognosen
     *  _progup = Prognoseaktualisierungen
     *  _error = Fehlermeldungen
     */
    private void startDemoDrive(boolean repeat) {

        Logger.debug(TAG,"Testfahrt starten "+testDriveName);

        // initialisieren
        String driveContent = null;
        // null marks a resource that does not exist. Only driveContent is required for the drive
        // to start.
        String progContent = null;
        String progUpContent = null;
        String errorContent = null;
        // initialise IDs
        int resId = getResources().getIdentifier(testDriveName,
                "raw", getPackageName());
        // getIdentifier returns 0 when no raw resource of that name exists, which the > 0 checks
        // below rely on. Example: for the base name "x", the files are x, x_prog, x_progup and
        // x_error.
        int progId = getResources().getIdentifier(testDriveName+"_prog",
                "raw", getPackageName());
        int progUpId = getResources().getIdentifier(testDriveName+"_progup",
                "raw", getPackageName());
        int errorId = getResources().getIdentifier(testDriveName+"_error",
                "raw", getPackageName());

        // lese Inhalt mit Fehlermeldungen, falls existent
        if (errorId > 0) {
            InputStream is = getResources().openRawResource(errorId);
            errorContent = readStream(is);
        }

        // lese Basisprognose, falls existent
        if (progId > 0) {
            InputStream is = getResources().openRawResource(progId);
            progContent = readStream(is);
        }

        // lese Update-Prognose, falls existent
        if (progUpId > 0) {
            InputStream is = getResources().openRawResource(progUpId);
            progUpContent = readStream(is);
        }

        // lese Simulationsspur
        if (resId > 0) {
            InputStream is = getResources().openRawResource(resId);
            driveContent = readStream(is);
        }

        // starte Simulationsfahrt
        if (null != driveContent) {

            if (null != alternateWorker) {
                Logger.warning(TAG,"Testfahrt noch aktiv????");
            }

            // Both buffers are emptied so fixes from before the drive are not mixed into its first
            // request or average.
            synchronized (positionBuffer) {
                positionBuffer.clear();
            }
            synchronized (recentLocations) {
                recentLocations.clear();
            }

            // starte Startmeldungen
            Intent i = new Intent(this, StartMessageService.class);
          // Flags 0 means the bind does not create StartMessageService itself. When connected,
          // startMessageConnection calls stopWork and unbinds after one second.
          bindService(i, startMessageConnection, 0);
            // Only when both prognosis files exist does a PrognosisThread replay results into
            // onResult. Otherwise a TestDriveThread replays positions only.
            if (null != progContent && null!=progUpContent) {
                // new Handler() binds to the calling thread's Looper, so onResult runs on that
                // thread.
                PrognosisResultReceiver prognosisReceiver = new PrognosisResultReceiver(new Handler());
                prognosisReceiver.setListener(this);
                alternateWorker =
                        new PrognosisThread(this, new FileLocationListener(), prognosisReceiver,
                                driveContent, progContent,
                                progUpContent, errorContent, repeat, null);
            } else {
                alternateWorker = new TestDriveThread(this, new FileLocationListener(), driveContent, repeat, null);
            }
            alternateWorker.start(); // runs its own thread
            // Marks the drive as running, so a later change of the drive name does not start a
            // second worker.
            testDriveRunning = true;
        }
    }

    /**
     * initializes and starts the drive thread
      * @param repeat stores whether the drive should be played forever
     * @param driveprog contains the test drive data
     */
    private void startTestDrive(final boolean repeat, SignalGroup driveprog) {
        Logger.debug(TAG, "Testfahrt starten "+testDriveName);
        if (null != alternateWorker) {
            Logger.warning(TAG,"Testfahrt noch aktiv????");
        }
        synchronized (positionBuffer) {
            positionBuffer.clear();
        }
        synchronized (recentLocations) {
            recentLocations.clear();
        }
        // starte Startmeldungen
        Intent i = new Intent(this, StartMessageService.class);
        bindService(i, startMessageConnection, 0);
        // A non-null progUpKey in the description selects PrognosisThread. File contents are
        // passed as null because the data comes from driveprog.
        if (null != driveprog.getProgUpKey()) {
            PrognosisResultReceiver prognosisReceiver = new PrognosisResultReceiver(new Handler());
            prognosisReceiver.setListener(this);
            alternateWorker =
                    new PrognosisThread(this, new FileLocationListener(), prognosisReceiver, null, null,
                            null, null, repeat, driveprog);
        } else {
            alternateWorker = new TestDriveThread(this, new FileLocationListener(), null,
                    repeat, driveprog);
        }
        alternateWorker.start(); // runs its own thread
        testDriveRunning = true;
    }

    /**
     * läuft im Simulationsmodus
     *
     * @return true, wenn Simulationsmodus aktiv
     */
    private boolean isTestDriveActive() {
        // Routes fixes: the device listeners drop fixes while this is true, and
        // FileLocationListener passes them only while it is true. After demo mapping the name is
        // the resource key, which is still non-empty.
        return ((null != testDriveName) && !testDriveName.isEmpty());
    }

    private void setSpeedThreshold(boolean modeBicycle) {
        // In metres per second, the unit of Location.getSpeed. Example: 1.0 m/s counts as slow in
        // car mode (1.4) but as moving in bike mode (0.7).
        speedThreshold = (modeBicycle ? 0.7f : 1.4f);
    }

    /**
     * auf Einstellungsänderungen reagieren
     *
     * @param sharedPrefs Einstellungen (bereits aktualisiert)
     * @param key der Name der Einstellung, die sich geändert hat
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {

        // Each key is checked in its own if. Only the block whose constant equals key runs.
        if (key.equals(SettingsFragment.uuidKey)) {
            sessionId = sharedPrefs.getString(SettingsFragment.uuidKey,"");
            Logger.debug(TAG, "Einstellung " + SettingsFragment.uuidKey
                    + " neu gesetzt=" + sessionId);
        }

        if (key.equals(SettingsFragment.testDriveRecord)) {
            boolean cfgRecord = sharedPrefs.getBoolean(
                    SettingsFragment.testDriveRecord, false);
            Logger.debug(TAG,"Testfahrt vorher="+testDriveRecording +
                            " ab jetzt="+cfgRecord);
            testDriveRecording = cfgRecord;
            // The new recording state is sent to the server right away as a NamedFlag tagged with
            // the current session id.
            sendRecordingState(testDriveRecording);
        }

        if (key.equals(SettingsFragment.viewBicycleMode)) {
            cyclingMode = sharedPrefs.getBoolean(
                    SettingsFragment.viewBicycleMode, false);
            Logger.debug(TAG, "Fahrradmodus=" + cyclingMode);
            setSpeedThreshold(cyclingMode);
            // The trip recorder is kept in the same mode as the speed threshold.
            tripRecorder.setBikeMode(cyclingMode);
        }

        if (key.equals(SettingsFragment.showVirtualVms)) {
            showVirtualSigns = sharedPrefs.getBoolean(
                    SettingsFragment.showVirtualVms, false);
            Logger.debug(TAG, "virtuelle Tafeln+Umleitungen anzeigen=" + showVirtualSigns);
        }

        if (key.equals(SettingsFragment.testDriveFilename)) {
            testDriveName = sharedPrefs.getString(SettingsFragment.testDriveFilename,"");
            Logger.debug(TAG,"Testfahrtdateiname="+testDriveName);
            // A non-empty name starts a drive only if none is running. An empty name stops the
            // running one.
            if (isTestDriveActive()) {
                if (!testDriveRunning) {
                    if ("Demo *".equals(testDriveName)) {
                        Logger.debug(TAG,"Abspielen Demofahrt");
                        testDriveName = DemoLabelMap.getInstance().getKeyByValue(testDriveName);
                        boolean playLoop = sharedPrefs.getBoolean(
                                SettingsFragment.testDrivePlayLoop, false);
                        startDemoDrive(playLoop);

                    } else {
                        Logger.debug(TAG, "Testfahrtdateiname=" + testDriveName);
                        boolean playLoop = sharedPrefs.getBoolean(
                                SettingsFragment.testDrivePlayLoop, false);
                        String data = sharedPrefs.getString(SettingsFragment.testDriveInstance, "");
                        SignalGroup sg = (SignalGroup) gson.fromJson(data, SignalGroup.class);
                        startTestDrive(playLoop, sg);
                    }
                }
                else {
                    Logger.warning(TAG,"Testfahrt bereits gestartet???");
                }
            }
            else {

                // keine Testfahrt mehr: laufende Testfahrt stoppen
                if ((null != alternateWorker) && testDriveRunning) {
                    Logger.debug(TAG,"Testfahrt stoppen");
                    synchronized (positionBuffer) {
                        positionBuffer.clear();
                    }
                    synchronized (recentLocations) {
                        recentLocations.clear();
                    }
                    // The worker is asked to stop and its reference is dropped. testDriveRunning
                    // is set to false, so the next non-empty name can start a new drive.
                    alternateWorker.setRunning(false);
                    alternateWorker = null;
                    testDriveRunning = false;

                    // starte stattdessen wieder die Startmeldungen
                    Logger.debug(TAG,"Startmeldungen starten");
                    Intent i = new Intent(this, StartMessageService.class);
                    // startMessageConnection2 calls startWork on connect and unbinds one second
                    // later. The bind result is only logged.
                    boolean status = bindService(i, startMessageConnection2, 0);
                    Logger.debug(TAG,"Startmeldungen starten, Ergebnis="+status);
                } else {
                    Logger.warning(TAG,"Testfahrt bereits gestoppt???");
                }
            }
        }
    }

    /**
     * Prognoseergebnis ist eingetroffen.
     * Übermittle an beteiligte Behandlungsobjekte.
     *
     * @param resultCode 0 = Prognose, 1 bis 3 = Fehlermeldungen mit unterschiedlicher Behandlung
     * @param resultData Daten, beinhaltet die eigentliche Prognose oder den Fehlertext
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // With no fragment handler, every result code is dropped, including the error bookkeeping.
        if (null != fragmentHandler) {
            switch (resultCode) {
                case 0 : // Prognose
                    // Code 0 copies the prognosis text, its simple flag and the request start and
                    // end times into a new bundle, sent as code 6.
                    String prognose = resultData.getString("prognosis");
                    if (null != prognose) {
                        Bundle bundle = new Bundle();
                        // füge Einfach-Marker hinzu
                        boolean isSimple = resultData.getBoolean("prognosisSimple");
                        bundle.putBoolean("prognosisSimple", isSimple);
                        // lese Prognose und füge diese hinzu
                        bundle.putString("prognosis", prognose);
                        // Start- und Endzeit der Anfrage
                        bundle.putLong("prognosisReqStartTime",
                                resultData.getLong("prognosisReqStartTime"));
                        bundle.putLong("prognosisReqEndTime",
                                resultData.getLong("prognosisReqEndTime"));

                        Message msg = new Message();
                        msg.setData(bundle);
                        msg.what = 6;
                        fragmentHandler.sendMessage(msg);

                        // sende Fehler, falls es welche gibt
                        if (!pendingErrors.isEmpty()) {
                            // A successful prognosis clears every pending error. Each one is sent
                            // with code 2 when a Messenger exists, and the list is emptied either
                            // way.
                            ListIterator iterator = pendingErrors.listIterator();
                            while (iterator.hasNext()) {
                                PrognosisStatus status = (PrognosisStatus)iterator.next();
                                if (null != replyMessenger) {
                                    sendErrorToMessenger(status);
                                }
                                iterator.remove();
                            }
                        }
                    }
                    break;

                case 1: // Prognosefehler an Fragment und Nachrichtendienst
                    String progupdate = resultData.getString("prognosis_error");
                    if (null != progupdate) {
                        // valueOf throws IllegalArgumentException if the text is not a
                        // PrognosisStatus name.
                        PrognosisStatus status = PrognosisStatus.valueOf(progupdate);
                        // an Fragment senden
                        Bundle bundle = new Bundle();
                        bundle.putString("prognosis_error", progupdate);
                        Message msg = new Message();
                        msg.setData(bundle);
                        msg.what = 6;
                        // The fragment gets the error name as code 6, in the same message code as
                        // a prognosis but under the prognosis_error key.
                        fragmentHandler.sendMessage(msg);
                        // an Nachrichtendienst weiterleiten, aber als Fehler
                        if (!pendingErrors.contains(status)) {
                            pendingErrors.add(status);
                            if (null != replyMessenger) {
                                sendErrorWithSource(status);
                            }
                        }
                        // Verbindungsfehler zurücknehmen
                        ListIterator iterator = pendingErrors.listIterator();
                        while (iterator.hasNext()) {
                            PrognosisStatus pStatus = (PrognosisStatus)iterator.next();
                            if ((pStatus == PrognosisStatus.ERROR_LOCAL_NO_CONNECTION)
                                    || (pStatus == PrognosisStatus.ERROR_HTTP_CODE)
                                    || (pStatus == PrognosisStatus.ERROR_SERVER_NO_ANSWER)) {
                                if (null != replyMessenger) {
                                    sendErrorToMessenger(pStatus);
                                }
                                // Fehler aus Liste löschen, unabhängig davon ob Nachrichtendienst aktiv
                                iterator.remove();
                            }
                        }
                    }
                    break;

                // Code 2 is stored once but sent with code 1 on every arrival while a Messenger is
                // registered.
                case 2: // Fehler, wird immer gemeldet
                    String error = resultData.getString("prognosis_error");
                    if (null != error) {
                        PrognosisStatus status = PrognosisStatus.valueOf(error);
                        if (!pendingErrors.contains(status)) {
                            pendingErrors.add(status);
                        }
                        if (null != replyMessenger) {
                            sendErrorWithSource(status);
                        }
                    }
                    break;

                // Code 3 is sent only when the status is not pending yet, so repeats stay silent
                // until a prognosis clears the list.
                case 3: // Fehler, wird nur beim ersten Auftreten gemeldet
                    String newError = resultData.getString("prognosis_error");
                    if (null != newError) {
                        PrognosisStatus status = PrognosisStatus.valueOf(newError);
                        if (!pendingErrors.contains(status)) {
                            pendingErrors.add(status);
                            if (null != replyMessenger) {
                                sendErrorWithSource(status);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Dienst bindet an seinen Aufrufer.
     *
     * Richtet die Prognoseanfragen und den Prüfzeitgeber ein, der Start der
     * Standortdatenmonitore erfolgt erst beim Startkommando.
     *
     * @param intent Intention mit Informationen rund um die Verbindung
     * @return Binder für IPC
     */
   @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "Bindung erstellt ");

        // The dispatcher is set up only while isReady reports false. Its receiver Handler is bound
        // to the thread that runs onBind.
        if (!requestSender.isReady()) {
            PrognosisResultReceiver prognosisReceiver = new PrognosisResultReceiver(new Handler());
            prognosisReceiver.setListener(this);
            requestSender.attachContext(this);
            requestSender.setReceiver(prognosisReceiver);
        }

        // starte Prüfzeitgeber
        if (null != locationTimer) {
            Logger.warning(TAG,"Zeitgeber nicht aufgeräumt!");
            locationTimer.cancel();
            locationTimer.purge();
        }
        locationTimer = new Timer("Standortprüfer");
        // A TimerTask can be scheduled only once, so each timer gets a new watchdog.
        locationWatchdog = new LocationWatchdogTask();
        // First check after 3000 ms, then every 3000 ms at a fixed rate measured from the
        // scheduled start times.
        locationTimer.scheduleAtFixedRate(locationWatchdog, checkIntervalMillis, checkIntervalMillis);

        return binder;
    }

    private void startAndroidLocationUpdates() {
        // Asks for fine accuracy with speed and bearing, which handleLocation and
        // updatePositionBuffer read from every fix.
        Criteria locationCriteria = new Criteria();
        locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        locationCriteria.setSpeedRequired(true);
        locationCriteria.setBearingRequired(true);
        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        // verfügbare prüfen
        List<String> providerList = locationManager.getAllProviders();
        for (String pname : providerList) {
            Logger.warning(TAG,"Standortanbieter="+pname);
        }
        // false lets getBestProvider return a disabled provider too, which the isProviderEnabled
        // check below then handles.
        String provider = locationManager.getBestProvider(locationCriteria,false);

        if (null != provider) {

            if (locationManager.isProviderEnabled(provider)) {

                try {
                    // Permission is checked explicitly. A SecurityException from the request is
                    // still caught and logged.
                    if (PackageManager.PERMISSION_GRANTED == getApplicationContext().
                            getPackageManager().checkPermission(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            getApplicationContext().getPackageName())
                            ) {
                        androidLocationListener = new AndroidLocationListener();
                        // Minimum time 1000 ms and minimum distance 0, so all distance filtering
                        // happens in updatePositionBuffer.
                        locationManager.requestLocationUpdates(provider, minUpdateIntervalMillis, 0,
                                androidLocationListener);
                        Logger.debug(TAG, "Standortdaten "+provider+" angefordert");
                    } else {
                        Logger.debug(TAG, "Standortdaten NICHT angefordert");
                    }
                } catch (SecurityException e) {
                    Logger.exception(TAG, "Standortdaten Sicherheitsausnahme", e);
                }
            }
            else {
                Logger.warning(TAG,"Standortanbieter ist deaktiviert");
                // Noted without being sent. registerMessenger replays it, and the next fix in
                // handleLocation withdraws it.
                if (!pendingErrors.contains(PrognosisStatus.LOCATION_PROVIDER_DISABLED)) {
                    pendingErrors.add(PrognosisStatus.LOCATION_PROVIDER_DISABLED);
                    // Fehler wird später gesendet
                    Logger.debug(TAG, "Standortanbieter deaktiviert -> Fehler gesetzt");
                }
            }
        } else {
            Logger.warning(TAG, "Standortanbieter nicht aktiviert (=null)");
            if (!pendingErrors.contains(PrognosisStatus.LOCATION_PROVIDER_DISABLED)) {
                pendingErrors.add(PrognosisStatus.LOCATION_PROVIDER_DISABLED);
                // Fehler wird später gesendet
                Logger.debug(TAG, "Standortanbieter deaktiviert -> Fehler gesetzt");
            }
        }
    }

    private class AndroidLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
            Logger.verbose(TAG, "Standort Android: " + location.toString());
            // Fixes from the device are dropped while a test or demo drive is selected, so only
            // replayed positions reach handleLocation.
            if (!isTestDriveActive()) {
                handleLocation(location);
            }
        }

        public void onProviderDisabled(String provider) {
            // Sent with code 1 at once if a Messenger is registered. onProviderEnabled does not
            // clear it; the next received fix does.
            if (!pendingErrors.contains(PrognosisStatus.LOCATION_PROVIDER_DISABLED)) {
                pendingErrors.add(PrognosisStatus.LOCATION_PROVIDER_DISABLED);
                if (null != replyMessenger) {
                    Logger.debug(TAG, "Standortanbieter deaktiviert -> Fehler gesetzt");
                    sendErrorWithSource(PrognosisStatus.LOCATION_PROVIDER_DISABLED);
                }
            }
        }

        public void onProviderEnabled(String provider) {
            Logger.verbose(TAG, "Anbieter "+provider+" aktiviert");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status values outside the three cases leave the text null in the log.
            String scodeStr = null;
            switch (status) {
                case LocationProvider.AVAILABLE:
                    scodeStr = "verfügbar";
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    scodeStr = "kaputt";
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    scodeStr = "kurzzeitig ausgefallen";
                    break;
            }
            Logger.verbose(TAG, "Zustandsänderung: "
                    + provider + " Status=" + scodeStr);
        }

    }

    private class FusedLocationListener implements com.google.android.gms.location.LocationListener {
        public void onLocationChanged(Location location) {
            Logger.info(TAG, "Standort Fuse: " + location.toString());
            // Same filter as AndroidLocationListener: fused fixes are ignored while a drive is
            // selected.
            if (!isTestDriveActive()) {
                handleLocation(location);
            }
        }
    }


    /**
     * empfängt Positionsdaten von einer Datei
     */

    public class FileLocationListener implements LocationListener {

        public FileLocationListener() {
        }

        public void resetTestDrive () {
            // Empties both buffers under their own locks, so the next fix starts a new
            // three-position buffer from size 0.
            Logger.info(TAG, "Testfahrt zu Ende, setze Positionen zurück");
            synchronized (positionBuffer) {
                positionBuffer.clear();
            }
            synchronized (recentLocations) {
                recentLocations.clear();
            }
        }

        public void onLocationChanged(Location location) {
            Logger.info(TAG, "Standort aus Datei: " + location.toString());
            // The opposite filter to the device listeners: replayed fixes count only while a drive
            // name is set.
            if (isTestDriveActive()) {
                handleLocation(location);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * prüft, ob Google Play Dienst verfügbar
     *
     * @return true, wenn Fuse Standortdienst verfügbar
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        String msg = (status == ConnectionResult.SUCCESS) ?
                "Google Play Dienste vorhanden" :
                ("Google Play Dienste nicht verfügbar, Ergebnis=" + status);
        Logger.debug(TAG,msg);
        // Any result code other than SUCCESS, including codes that mean an update is needed,
        // selects the LocationManager path.
        return (status == ConnectionResult.SUCCESS);
    }


    /**
     * broadcasts location changes
     *
     * @param location the new location
     */
    private void broadcastLocation(Location location) {
        // at first send fragment message
        if (null != fragmentHandler) {
            // Each receiver gets its own Message and Bundle, because a Message that has been sent
            // is in use and cannot be sent to another handler.
            Bundle bundle = new Bundle();
            bundle.putParcelable("location", location);
            // Zeitstempel (elapsedRealtime) mitsenden
            bundle.putLong("elapsedRealtime", SystemClock.elapsedRealtime());
            Message msg = new Message();
            msg.setData(bundle);
            msg.what = 5;
            fragmentHandler.sendMessage(msg);
        }
        // then send webview message
        if (null != webviewHandler) {
            Logger.debug(TAG, "Versende Standort an Webview");
            Bundle bundle = new Bundle();
            bundle.putParcelable("location", location);
            Message msg = new Message();
            msg.setData(bundle);
            msg.what = 7;
            webviewHandler.sendMessage(msg);
        }
        // then report the location to the server selection
        ServerSelectionService.setLastLocation(location);
        // finally update location listeners
        synchronized (locationListeners) {
            ListIterator iterator = locationListeners.listIterator();
            while (iterator.hasNext()) {
                Handler listener = (Handler) iterator.next();
                Logger.debug(TAG, "Versende Standort an registrierte Zuhörer");
                Bundle bundle = new Bundle();
                bundle.putParcelable("location", location);
                Message msg = new Message();
                msg.setData(bundle);
                msg.what = 5;
                listener.sendMessage(msg);
            }
        }
        // The trip recorder gets the raw fix last, after all handlers and before any filtering or
        // averaging.
        tripRecorder.onLocation(location);
    }

    /**
     * handles incoming location messages from all location sources
     *
     * @param location the new location
     */
    private void handleLocation(Location location) {
        // Set first, so any fix, even one the buffer later rejects, counts as fresh for the
        // watchdog on the Timer thread. The fix is then broadcast unfiltered.
        lastLocationTime.set(System.currentTimeMillis());

        Logger.debug(TAG, "Geschw.="+location.getSpeed() + " Richtung="+location.getBearing()+" Position="
                + location.toString());

        // broadcast location to interested parties
        broadcastLocation(location);

        // Standortsammlung für Testfahrt
        if (testDriveRecording) {
            // Recorded fixes are raw and carry distance 0, independent of the three-position
            // buffer.
            final GpsRecord record = new GpsRecord(location.getLongitude(),
                    location.getLatitude(), location.getAltitude(), location.getSpeed(),
                    location.getBearing(), 0, location.getTime());
            testDriveLocations.add(record);
            // The batch goes out when exactly 10 records are present. The list is swapped for a
            // new one, so the sent list is not added to afterward.
            if (testDriveLocations.size() == testDriveBatchSize) {
                synchronized (testDriveLock) {
                    final LinkedList sendDriveLocations = testDriveLocations;
                    testDriveLocations = new LinkedList();

                    Logger.info(TAG,"Testfahrt: Standorte versenden");
                    sendPositions(sendDriveLocations);
                }
            }
        }


        // Standort wieder verfügbar: Fehler "Anbieter deaktiviert" zurücknehmen
        if (pendingErrors.contains(PrognosisStatus.LOCATION_PROVIDER_DISABLED)) {
            // Any fix shows that location works again, so a pending provider-disabled error is
            // withdrawn with code 2 and removed.
            if (null != replyMessenger) {
                sendErrorToMessenger(PrognosisStatus.LOCATION_PROVIDER_DISABLED);
            }
            pendingErrors.remove(PrognosisStatus.LOCATION_PROVIDER_DISABLED);
        }

        // A slow fix counts only once the buffer holds a position. Example in car mode: fixes at
        // 0.5 m/s are collected until four are stored. The fifth falls through to averaging over
        // five fixes. A fast fix with nothing collected goes into the buffer unchanged.
        if (!(location.getSpeed() > speedThreshold) && (positionBuffer.size() >= 1)) {
            if (recentLocations.size() < 4) {
               recentLocations.add(location);
               // langsame Bewegung: Standort sammeln, Prognoseanforderung bei der
               // nächsten Position auslösen
               pendingFixCount = 2;
               return;
            }
        }
        else if (recentLocations.size() <= 0) {
            updatePositionBuffer(location);
            return;
        }
        // Reached by a fast fix after slow ones, or by a slow fix once four are collected. Either
        // way the collection is averaged in and then emptied.
        updatePositionBuffer(averageLocations(location));
    }

    private void sendRecordingState(boolean state) {
        // The server learns the state together with the session id, which carries the T- prefix
        // during drives.
        requestSender.sendTimeData(new NamedFlag(getSessionId(), state));
    }

    private String getSessionId() {
        // During a drive, the first two characters are replaced. Example: "ab1234" becomes
        // "T-1234". Ids of two characters or fewer are returned unchanged.
        if (isTestDriveActive() && (null != sessionId) && (sessionId.length() > 2)) {
            return "T-" + sessionId.substring(2);
        }
        return sessionId;
    }

    private void updatePositionBuffer(Location location) {
        // The buffer holds at most three GpsRecords, newest at index 0. Drive threads clear it
        // under the same lock.
        synchronized (positionBuffer) {
            // Undoes a provisional replacement from the last call by putting back the last
            // accepted record, before the size decides what happens to the new fix.
            if (replaceLastPosition) {
                // letzte Position wiederherstellen
                if (positionBuffer.size() > 0) {
                    positionBuffer.removeFirst();
                    positionBuffer.addFirst(lastPosition);
                }
                replaceLastPosition = false;
            }
            switch (positionBuffer.size()) {
                case 0:
                    // The first position carries distance 0 and becomes the reference for the
                    // distance checks that follow.
                    GpsRecord gpsWu = new GpsRecord(location.getLongitude(),
                            location.getLatitude(), location.getAltitude(),
                            location.getSpeed(), location.getBearing(), 0.0,
                            location.getTime());
                    lastPosition = gpsWu;
                    positionBuffer.addFirst(gpsWu);
                    lastFixLocation.set(location);
                    Logger.info(TAG, "Position 1 hinzu - " + location.toString());
                    break;

                case 1:
                    // Measured from the last accepted fix, not from the last received one. The
                    // comparison is strict: 16 m is accepted and 15 m is dropped, as are a
                    // rejected fix's neighbours up to 15.99 m.
                    double distanceFromFirst = lastFixLocation.distanceTo(location);
                    if (distanceFromFirst > minDistanceMeters) {
                        gpsWu = new GpsRecord(location.getLongitude(),
                                location.getLatitude(), location.getAltitude(),
                                location.getSpeed(), location.getBearing(), distanceFromFirst,
                                location.getTime());
                        lastPosition = gpsWu;
                        positionBuffer.addFirst(gpsWu);
                        lastFixLocation.set(location);
                        Logger.info(TAG, "Position 2 hinzu, Distanz=" + distanceFromFirst
                                + " - " + location.toString());
                    }
                    break;

                case 2:
                    distanceFromFirst = lastFixLocation.distanceTo(location);
                    if (distanceFromFirst > minDistanceMeters) {
                        gpsWu = new GpsRecord(location.getLongitude(),
                                location.getLatitude(), location.getAltitude(),
                                location.getSpeed(), location.getBearing(),
                                location.distanceTo(lastFixLocation),
                                location.getTime());
                        lastPosition = gpsWu;
                        positionBuffer.addFirst(gpsWu);
                        lastFixLocation.set(location);
                        // The third position makes the buffer full and triggers the first full
                        // request.
                        pendingFixCount = 2;
                        Logger.info(TAG, "Position 3 hinzu, Distanz=" + distanceFromFirst
                                + " - " + location.toString());
                    }
                    break;

                case 3:
                    // Incremented before the distance check, so close fixes also move toward the
                    // next request.
                    pendingFixCount += 1;
                    distanceFromFirst = lastFixLocation.distanceTo(location);
                    if (distanceFromFirst > minDistanceMeters) {
                        // A far fix drops the oldest record at the end and starts a new count.
                        positionBuffer.removeLast();
                        gpsWu = new GpsRecord(location.getLongitude(),
                                location.getLatitude(), location.getAltitude(),
                                location.getSpeed(), location.getBearing(),
                                distanceFromFirst, location.getTime());
                        lastPosition = gpsWu;
                        positionBuffer.addFirst(gpsWu);
                        lastFixLocation.set(location);
                        pendingFixCount = 2;
                        Logger.info(TAG, "Position 4 hinzu (1 entf) - " + location.toString());
                    }
                    else if (pendingFixCount >= 2) {
                        // letzte Position nahe genug, neueste Position vorläufig ersetzen
                        replaceLastPosition = true;
                        // Close fix trace, starting at count 0 after a request: fix A makes it 1
                        // and nothing changes. Fix B makes it 2, replaces the head with B and
                        // sends a request. Fix C restores the head first. lastPosition and
                        // lastFixLocation keep the accepted values throughout.
                        positionBuffer.removeFirst();
                        positionBuffer.addFirst(new GpsRecord(location.getLongitude(),
                                location.getLatitude(), location.getAltitude(), location.getSpeed(),
                                location.getBearing(), distanceFromFirst, location.getTime()));
                        Logger.info(TAG, "Position 3 ersetzt - " + location.toString());
                    }
                    break;

                default:
                    // Unreachable while every path adds at most one record at size 3 or below.
                    Logger.error(TAG, "Fehler: Elementeanzahl zwischen 0 und 3 erwartet, Element=" + positionBuffer.size());
                    break;
            }
        }
        // Moving fast again allows the next slow phase to start a new ford search.
        if (location.getSpeed() > speedThreshold) {
            fordSearchActive = false;
        }
        // Prognose anfordern, sobald genug Fixes vorliegen
        if (pendingFixCount >= 2) {

            // Fahren bei < speedThreshold und geschaltetem Fahrradmodus -> Fahrrad Furten finden
            boolean lookForVirtualFords = (cyclingMode && (location.getSpeed() <= speedThreshold))
                    && !fordSearchActive;
            // A ford search takes precedence only in bike mode, at or below the threshold, and
            // when none has been sent in this slow phase.
            if (lookForVirtualFords) {
                Logger.debug(TAG, "Geringe Geschwindigkeit und Fahrrad -> Fahrrad Furten finden"
                        +" ("+pendingFixCount+",2)");
            }
            if (!lookForVirtualFords) {
                // langsame Fahrt -> Prognoseaktualisierung für bekannte Meldungen
                List<Long> updateIds = ForecastManager.getInstance().getNearbyIds();
                // Slow movement with known nearby forecasts asks only for updates. Anything else
                // asks for a full prognosis.
                if ((location.getSpeed() <= speedThreshold) && !updateIds.isEmpty()) {
                    Logger.debug(TAG, "Geringe Geschwindigkeit -> Prognose-Aktualisierung durchführen"
                    +" ("+pendingFixCount+",2)");
                    requestPrognosis(true, false, updateIds);
                }
                else {
                    requestPrognosis(false, false, null);
                }
            } else {
                fordSearchActive = true;
                // Marked before sending, so the next slow fixes take the update or full-request
                // path instead.
                requestPrognosis(false, true, null);
            }
            // sende, Zähler zurücksetzen
            pendingFixCount = 0;
        }
    }

    /**
     * Prognose anfordern vom Server mit den 3 ermittelten Positionen
     * oder zur Aktualisierung einzelner Meldungen
     *
     * @param isUpdate Update erwünscht (true) oder vollständige Prognose (false)?
     * @param isFordGuide Fahrrad Furten suchen
     * @param updateIds Identifizierungen der bereits bekannten Prognosemeldungen (nur für Update)
     */
    private void requestPrognosis(boolean isUpdate, boolean isFordGuide, List<Long> updateIds) {
        // elapsedRealtime is monotonic and ignores changes to the wall clock, which keeps the
        // one-hour and one-minute checks reliable.
        final long currentTime = SystemClock.elapsedRealtime();

        // Status der Fahrt anhängen
        if ((lastCheckTime == null) || ((currentTime - lastCheckTime) > oneHourMillis)) {
            // The trip start resets after a pause. Example: a request 70 minutes after the
            // previous one sets startTimeMillis to now.
            startTimeMillis = currentTime;
            Logger.debug(TAG,"Startzeit (zurück)gesetzt");
        }
        lastCheckTime = currentTime;
        // The low bit is 1 once the trip is older than one minute, or whenever a drive runs or
        // recording is on. Example: 40 s into a plain trip gives 0.
        int status = ((currentTime - startTimeMillis) > oneMinuteMillis)
                || isTestDriveActive() || testDriveRecording ? 1:0;
        // Adds flag values. Example: bike mode, 90 s in, virtual signs off, ford search gives 2 +
        // 1 + 0 + 4 = 7. With virtual signs on and nothing else it is 8.
        int requestStatus = (cyclingMode ? 2 : 0) + status + (showVirtualSigns ? 8 : 0)
                + (isFordGuide ? 4 : 0);

        if (!isUpdate) {
            // prüfe ob drei Positionen betrachtet wurden
            if (positionBuffer.size() != 3) {
                // A full request needs exactly three positions. Earlier triggers end here,
                // although the caller still resets the count.
                return;
            }

            // The location handler gets code 10 before every request that is actually sent, full
            // or update.
            sendLocationHandlerReset();
            if (null != ServerAddressStore.getInstance().getServerAddress()) {
                // Tracking settings reach the trip recorder only when a server address is known.
                tripRecorder.setTracking(cyclingMode, isTestDriveActive());
            }
            final String virtVmData = (showVirtualSigns && (null != AppConstants.mapData))
                    ? AppConstants.mapData.getDetourId() : null;
            // Held while the request is built from the buffer and while its entries are handed to
            // the webview.
            synchronized (positionBuffer) {
                Logger.debug(TAG, "Prognosen anfordern, Wert=" + requestStatus
                        + " Umleitung=" + virtVmData);
                requestSender.sendPosition(new ClientPosition5(
                        System.currentTimeMillis(), // Systemzeit (nicht elapsedRealtime) dorthin senden
                        getSessionId(),
                        positionBuffer, AppConstants.DEFAULT_CODE, AppConstants.counter,
                        requestStatus, virtVmData));
                if (null != webviewHandler) { // nur wenn Webview aktiv, Nachricht versenden
                    Logger.debug(TAG, "Versende Standorte an Webview");
                    Bundle bundle = new Bundle();
                    // The newest position is at index 0, so location1 is the most recent and
                    // location3 the oldest.
                    bundle.putSerializable("location1", ((Serializable) positionBuffer.get(0)));
                    bundle.putSerializable("location2", ((Serializable) positionBuffer.get(1)));
                    bundle.putSerializable("location3", ((Serializable) positionBuffer.get(2)));
                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 8;
                    webviewHandler.sendMessage(msg);
                }
            }
        } else {
            // updates only
            if (updateIds != null && !updateIds.isEmpty()){
                Logger.debug(TAG, "Prognoseaktualisierungen anfordern für " + updateIds);

                sendLocationHandlerReset();

                // The update query carries only the low status bit, not the bike, sign or ford
                // flags.
                requestSender.sendPositionUpdate(new SgQuery(System.currentTimeMillis(), // Systemzeit dorthin senden
                        getSessionId(),
                        updateIds, AppConstants.DEFAULT_CODE, AppConstants.counter, status));
            }
        }
    }

    private void sendPositions(List positions) {

        // Sends a batch of recorded raw fixes as a GpsRecordList, tagged with the session id.
        Logger.debug(TAG, "Positionen versenden");

        // sende Positionen
        requestSender.sendQuery(new GpsRecordList(
                getSessionId(),
                positions, AppConstants.DEFAULT_CODE));
    }

    private void sendLocationHandlerReset() {
        synchronized (handlerLock) {
            // Checked under handlerLock, so a concurrent clear cannot leave a null handler between
            // the check and the send.
            if (null != locationHandler) {
                Bundle bundle = new Bundle();
                Message msg = new Message();
                msg.setData(bundle);
                msg.what = 10;
                locationHandler.sendMessage(msg);
            }
        }
    }

    /**
     * bildet den Mittelwert aus dem neuen Standort und den gesammelten Fixes,
     * die gesammelten Fixes werden danach gelöscht
     *
     * @param location the new location
     * @return the averaged location
     */
    private Location averageLocations(Location location) {
        // The averaged fix takes its provider from the newest fix. Only the fields set below are
        // filled.
        Location average = new Location(location.getProvider());
        synchronized (recentLocations) {
            // The new fix counts too. Example: new latitude 52.0 and one collected 52.2 give a
            // count of 2 and an average of 52.1.
            int locCount = recentLocations.size() + 1;
            ListIterator current = recentLocations.listIterator();
            double avgLat = location.getLatitude();
            double avgLon = location.getLongitude();
            float avgSpd = location.getSpeed();
            float avgBear = location.getBearing();
            while (current.hasNext()) {
                Location tmp = (Location) current.next();
                avgLat += tmp.getLatitude();
                avgLon += tmp.getLongitude();
                avgSpd += tmp.getSpeed();
                avgBear += tmp.getBearing();
            }
            avgLat /= locCount;
            avgLon /= locCount;
            avgSpd /= (float) locCount;
            avgBear /= (float) locCount;
            average.setLatitude(avgLat);
            average.setLongitude(avgLon);
            average.setSpeed(avgSpd);
            average.setBearing(avgBear);
            // Time and accuracy are taken from the newest fix, not averaged.
            average.setTime(location.getTime());
            average.setAccuracy(location.getAccuracy());

            // Emptied, so the next slow phase starts collecting from zero.
            recentLocations.clear();

            return average;
        }
    }

    /**
     * sendet eine Fehlermeldung an den Nachrichtendienst
     *
     * @param error Fehlertext
     */
    private void sendErrorToMessenger(PrognosisStatus error) {
        // Code 2 with only errortext. This is the message sent wherever a pending error is
        // cleared. Callers check replyMessenger for null first.
        Bundle informeBundle = new Bundle();
        informeBundle.putString("errortext", error.toString());
        Message informeMessage = new Message();
        informeMessage.what = 2;
        informeMessage.setData(informeBundle);
        try {
            // A failed send is only logged. The pending error list has already been changed by
            // then.
            replyMessenger.send(informeMessage);
        } catch (RemoteException e) {
            Logger.errorWithException(TAG,
                    "Nachricht kann nicht gesendet werden! Nachrichtendienst existiert nicht!", e);
        }
    }

    /**
     * sendet einen Fehler mit Quellenangabe an den Nachrichtendienst
     *
     * @param serror Fehlertext
     */
    private void sendErrorWithSource(PrognosisStatus serror) {
        // Code 1 with the status name and this class's simple name as errorsource. It is used
        // whenever an error is raised or repeated.
        Bundle errorBundle = new Bundle();
        errorBundle.putString("errortext", serror.toString());
        errorBundle.putString("errorsource", TAG);
        Message errorMessage = new Message();
        errorMessage.what = 1;
        errorMessage.setData(errorBundle);
        try {
            replyMessenger.send(errorMessage);
        } catch (RemoteException e) {
            Logger.errorWithException(TAG,
                    "Nachricht kann nicht gesendet werden! Nachrichtendienst existiert nicht!", e);
        }
    }

    /**
     * meldet dem Nachrichtendienst den eigenen Messenger für Rückmeldungen
     */
    private void sendRegistrationMessage() {
        Message msgRegistration = new Message();
        // replyTo carries this service's messenger. The message has no bundle.
        msgRegistration.replyTo = messenger;
        msgRegistration.what = 3;
        try {
            replyMessenger.send(msgRegistration);
        } catch (RemoteException e) {
            Logger.errorWithException(TAG,
                    "Nachricht kann nicht gesendet werden! Nachrichtendienst existiert nicht!", e);
        }
    }

    /**
     * starts the location monitoring on the first start command, and again on the first one
     * after all clients have unbound
     *
     * @param intent  the intent containing data for further action
     * @param flags   flags
     * @param startId which request was sent
     * @return START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "Startkommando erhalten mit startid="+startId + ": " + intent);

        // stateLock keeps concurrent start commands from both seeing started as false.
        synchronized (stateLock) {
            // Standortmonitor nur einmal starten (bis alle Clients die Bindung aufheben)
            if (!started) {
                started = true;
                // Collected slow fixes from an earlier run are dropped before new updates begin.
                synchronized (recentLocations) {
                    recentLocations.clear();
                }
                // When set, the location sources and the drive and preset handling below are
                // skipped.
                if (useAlternateWorker) {
                    testDriveRunner.start();
                    return START_STICKY;
                } else {
                    boolean result = false;
                    // The fused provider is used whenever onCreate created its client. Otherwise
                    // LocationManager is used.
                    if (null != fusedClient) {
                        // use Fused provider
                        try {
                            boolean permission = (PackageManager.PERMISSION_GRANTED ==
                                    getApplicationContext().getPackageManager().
                                            checkPermission(
                                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                                    getApplicationContext().getPackageName()));
                            if (permission) {
                                // Interval 1000 ms and fastest interval 500 ms. The first builder
                                // argument is passed as given.
                                LocationRequest req = new LocationRequest.Builder
                                        (100, minUpdateIntervalMillis).
                                        setMinUpdateIntervalMillis(minUpdateIntervalMillis/2).build();
                                fusedClient.requestLocationUpdates(req, fusedLocationListener, null);
                                result = true;
                            }
                            final String msg = "Standortdaten(GP) "
                                    + (result ? "angefordert" : "NICHT angefordert");
                            Logger.debug(TAG, msg);

                        } catch (SecurityException e) {
                            Logger.exception(TAG, "Standortdaten(GP) Sicherheitsausnahme", e);
                        }
                    }
                    else {
                        // This path may leave a disabled-provider error pending instead of
                        // requesting updates.
                        startAndroidLocationUpdates();
                    }
                }
                if (isTestDriveActive()) {
                    // A drive prepared earlier but not yet running is started here once.
                    if ((null != alternateWorker) && !testDriveRunning) {
                        alternateWorker.start();
                        testDriveRunning = true;
                    }
                }

                // vorgemerkte Testfahrt starten
                if ((AppConstants.areaName != null) && !(AppConstants.areaName.isEmpty())
                        && (AppConstants.orientation != AppConstants.driveStartOrientation)) {
                    // A preset drive is started by writing its name to preferences. apply notifies
                    // onSharedPreferenceChanged, registered in onCreate, which then starts the
                    // drive. Setting driveStartOrientation to orientation keeps the same preset from being started
                    // again.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    Logger.debug(TAG, "Testfahrt " + AppConstants.areaName + " starten");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(SettingsFragment.testDriveFilename, AppConstants.areaName);
                    editor.putBoolean(SettingsFragment.testDrivePlay, true);
                    editor.apply();
                    // running is true only when the preset is the demo label.
                    AppConstants.running.set("Demo *".equals(AppConstants.areaName));
                    AppConstants.driveStartOrientation = AppConstants.orientation;
                }
            }
            // Every path returns START_STICKY, including repeated start commands while started is
            // true.
            return START_STICKY;
        }
    }

    /**
     * called whenever all of the clients have been unbound
     *
     * @param intent the intent that caused this method to be called
     * @return result of the base class
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "Bindung aufgehoben");

        // gebe Prüfzeitgeber frei
        if (null != locationTimer) {
            // The watchdog stops with the last binding, so no staleness errors are raised while
            // unbound.
            locationTimer.cancel();
            locationTimer.purge();
            locationTimer = null;
        }


        // Webview und Darstellungsfenster entfernen
        fragmentHandler = null;
        // Dropping both handlers stops location and result messages to the unbound views. onResult
        // then ignores results.
        webviewHandler = null;

        // beende Standortverfolgung
        if (useAlternateWorker) {
            testDriveRunner.setRunning(false);
            testDriveRunner.interrupt();
        } else {
            // A failure while removing fused updates is logged and does not stop the cleanup.
            if (null != fusedClient) {
                try {
                    if (null != fusedClient) {
                        fusedClient.removeLocationUpdates(fusedLocationListener);
                        Logger.debug(TAG, "Positionsaktualisierungen Fuse entfernt");
                    }
                } catch (Throwable t) {
                    Logger.exception(TAG, "Fehler!", t);
                }
            } else if (null != androidLocationListener) {
                // The listener is set to null so onDestroy does not remove it a second time.
                locationManager.removeUpdates(androidLocationListener);
                androidLocationListener = null;
                Logger.debug(TAG, "Positionsaktualisierungen Std entfernt");
            }
        }
        // the next start command requests location updates again
        started = false;
        return super.onUnbind(intent);
    }

    /**
     * aufräumen
     */
    @Override
    public void onDestroy() {
        started = false;
        // a started service that was never bound still holds its location updates
        if (null != fusedClient) {
            // Both provider paths are checked here, as in onUnbind.
            fusedClient.removeLocationUpdates(fusedLocationListener);
        } else if (null != androidLocationListener) {
            locationManager.removeUpdates(androidLocationListener);
            androidLocationListener = null;
        }
        if (useAlternateWorker) {
            testDriveRunner.setRunning(false);
        }
        // A running drive worker is asked to stop. testDriveRunning is set to false for
        // consistency with the preference path.
        if (isTestDriveActive() && (null != alternateWorker) && testDriveRunning) {
            alternateWorker.setRunning(false);
            testDriveRunning = false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Pairs with the registration in onCreate, so a destroyed instance no longer receives
        // preference changes.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
        Logger.debug(TAG, "beendet");
    }

    /**
     * löst die Verbindung zum Startmeldungendienst
     */
    private class UnbindStartMessageTask extends TimerTask {

        @Override
        public void run() {
            Logger.debug(TAG, "Verbindung zum Startmeldungendienst lösen");
            // Runs on the Timer thread one second after the connection was made.
            unbindService(startMessageConnection);
        }
    }

    /**
     * löst die zweite Verbindung zum Startmeldungendienst
     */
    private class UnbindStartMessage2Task extends TimerTask {

        @Override
        public void run() {
            Logger.debug(TAG, "Verbindung2 zum Startmeldungendienst lösen");
            unbindService(startMessageConnection2);
        }
    }

    {
        // This initializer runs during construction, after the field initializers above, so both
        // connections exist before onCreate can start a drive.
        startMessageConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug(TAG, "Verbindung zum Startmeldungendienst aufgebaut");
                StartMessageService.LocalBinder binder =
                        (StartMessageService.LocalBinder)service;
                // Stops StartMessageService's work for the duration of a drive, then schedules the
                // unbind on a new Timer.
                binder.stopWork();
                new Timer().schedule(new UnbindStartMessageTask(), 1000);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(TAG, "Verbindung zum Startmeldungendienst gelöst");
            }
        };
        startMessageConnection2 = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug(TAG, "Verbindung2 zum Startmeldungendienst aufgebaut");
                StartMessageService.LocalBinder binder =
                        (StartMessageService.LocalBinder)service;
                // Restarts StartMessageService's work after a drive ends, then unbinds one second
                // later the same way.
                binder.startWork();
                new Timer().schedule(new UnbindStartMessage2Task(), 1000);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(TAG, "Verbindung2 zum Startmeldungendienst gelöst");
            }
        };
    }

}
