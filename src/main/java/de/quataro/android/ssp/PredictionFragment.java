/*
 * Runs the main prediction screen. It inflates the overlay views and starts, binds and stops the
 * location, server-selection and start-message services across the lifecycle. It turns what those
 * services send into scene updates, error banners, traffic messages, detour signs and a drive-data
 * and achievement panel. Most input arrives through two handlers: ServiceMessageHandler, behind
 * the messenger given to services, queues and clears status codes and registers client messengers,
 * while PrognosisMessageHandler, published as the static prognosisHandler, carries location fixes
 * and prognosis strings. Status codes share errorQueue, which reportError and clearError edit,
 * getFirstError sorts and showErrorMessage renders from its head.
 */
package de.quataro.android.ssp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.SlidingDrawer;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.quataro.android.ssp.service.GeoPositionService;
import de.quataro.android.ssp.service.PrognosisQueryService;
import de.quataro.android.ssp.service.ServerSelectionService;
import de.quataro.android.ssp.service.StartMessageService;
import de.quataro.android.ssp.service.VersionService;
import de.quataro.android.ssp.view.MainView;
import de.quataro.ssp.client.AppMessage1;

import app.achievement.AchievementManager;
import app.achievement.AchievementTarget;
import app.achievement.EventRecorder;
import app.achievement2.AchievementType;
import detour.Detour;
import detour.DetourSign;
import app.cyvezo.CyveZoAdvisor;
import app.cyvezo.TtsSpeaker;
import app.guidance.ForecastManager;
import app.guidance.OverlayRenderer;
import app.guidance.PredictionViewThread;
import app.guidance.RenderConfig;
import app.guidance.SimulationThread;
import app.model.AppData;
import app.model.AppMessage;
import app.model.PrognosisStatus;
import log.Logger;
import sorting.StatusComparator;
import trip.TripData;
import trip.TripRecorder;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PredictionFragment extends Fragment implements OnSharedPreferenceChangeListener
{
    /**
     * Static so that geoPositionConnection can hand it to the geo position binder. onCreateView
     * assigns a new PrognosisMessageHandler each time it runs on the service path, so the field
     * always refers to the handler of the most recently created view.
     */
    public static Handler prognosisHandler;

    /**
     * Wraps a ServiceMessageHandler that holds this fragment only weakly. It is handed to
     * StartMessageService, GeoPositionService and the RenderConfig, and whatever they send to it
     * arrives in ServiceMessageHandler.handleMessage.
     */
    private final Messenger messenger = new Messenger(new ServiceMessageHandler(this));
    /**
     * Registered as its own preference listener in onCreateView, and unregistered and stopped in
     * onDestroy. This fragment also feeds it speeds, speed limits, bicycle mode and the
     * announce-all setting.
     */
    private CyveZoAdvisor settingsListener;
    private LinearLayout driveDataRow10;
    private LinearLayout driveDataRow103;
    private LinearLayout driveDataRow11;
    private LinearLayout driveDataRow20;
    private LinearLayout driveDataRow21;
    private LinearLayout driveDataColumn0;
    private LinearLayout driveDataColumn1;
    private TextView redLightsText;
    private TextView greenPassedText;
    private TextView speedText;
    private TextView distanceText;
    private TextView durationText;
    private TextView stopsTotalText;
    private TextView stopTimeText;
    private TextView ascentText;
    private TextView descentText;
    private TextView maxSpeedText;
    private TextView totalDistanceText;
    private TextView totalTripsText;
    /**
     * Error banner views, filled and sized by showErrorMessage. infoView and its children are
     * instead handed to signDisplayHelper for traffic messages.
     */
    private RelativeLayout errorView;
    private ImageView errorImage;
    private TextView errorText;
    private RelativeLayout infoView;
    private ImageView infoImage;
    private TextView infoText;
    /**
     * Mirrors the showStatistics preference, read in onCreate and updated in
     * onSharedPreferenceChanged. Together with trackingEnabled it decides whether the drive-data
     * panel can be offered at all.
     */
    private boolean driveDataEnabled = false;
    /**
     * Mirrors the showGamification preference and also decides whether AchievementManager is
     * started or stopped.
     */
    private boolean trackingEnabled = false;
    /**
     * Read once in onCreate from statsLangYouUsage. When true, "you" is prefixed to the
     * achievement string resource names.
     */
    private boolean youModeEnabled = false;
    private boolean updateDisplay = false;
    /**
     * Active status codes, without duplicates, guarded by synchronizing on the list itself.
     * reportError appends, clearError removes, getFirstError sorts it in place, and onResume and
     * sendErrorsToClients read it.
     */
    private LinkedList errorQueue = new LinkedList();
    /**
     * Shared comparator that orders errorQueue so that its head is the status to display.
     */
    private static StatusComparator errorComparator = new StatusComparator();
    private LinearLayout invalidKeyDialog;
    private LinearLayout achievementDetailLayout;
    private ImageView detailImage;
    private TextView detailShortText;
    private TextView detailLongText;
    private TextView detailStatusText;
    private TextView noActiveTargetsText;
    private TextView noOpenTargetsText;
    private TextView noReachedTargetsText;
    /**
     * Fix time in ms of the first slow location in the current standstill, or 0 while no
     * standstill is being timed; see onLocationUpdate.
     */
    private long firstSlowTimestamp;
    /**
     * Mirrors showStatsAutomatically. When true, a standstill opens the drive-data panel by itself
     * instead of offering statisticsButton.
     */
    private boolean statisticsAutoShow;
    /**
     * True while statisticsButton is being offered after a standstill and has not yet been hidden
     * by movement or a preference change.
     */
    private boolean statisticsButtonShown = false;
    private ImageView activeTargetImage0;
    private ImageView activeTargetImage1;
    private ImageView activeTargetImage2;
    private TextView activeTargetText0;
    private TextView activeTargetText1;
    private TextView activeTargetText2;
    private ImageView openTargetImage0;
    private ImageView openTargetImage1;
    private ImageView openTargetImage2;
    private TextView openTargetText0;
    private TextView openTargetText1;
    private TextView openTargetText2;
    private ImageView reachedTargetImage0;
    private ImageView reachedTargetImage1;
    private ImageView reachedTargetImage2;
    private TextView reachedTargetText0;
    private TextView reachedTargetText1;
    private TextView reachedTargetText2;
    private LinearLayout targetsLayout;
    private LinearLayout driveDataAll;
    private PredictionViewThread mainThread;
    /**
     * Messengers that registered with a what 3 message. sendErrorsToClients sends each of them the
     * full error list. A messenger is added at most once and is not removed anywhere in this
     * class.
     */
    private ArrayList clientMessengers = new ArrayList();
    /**
     * Chooses between the services with PrognosisMessageHandler (false) and a SimulationThread
     * driven by mainThread (true). onCreateView, onDestroy, onStart, onStop and the prognosis
     * handler all branch on it.
     */
    private boolean useServerThread = false;
    private SimulationThread prognosisThread;
    private FloatingActionButton voiceModeButton;
    private FloatingActionButton statisticsButton;
    private Button endTestDriveButton;
    private TtsSpeaker voiceOutputHelper;
    /**
     * Counts ERROR_HTTP_CODE reports since clearError last reset it for that code. reportError
     * queues the status only from the third report on.
     */
    private int consecutiveHttpErrors = 0;
    /**
     * Prognosis failures counted while moving. It is reset to 0 whenever a prognosis string
     * arrives, and when it reaches exactly 2 the shown predictions are cleared.
     */
    private int prognosisErrorCount;
    /**
     * Once connected, hands this fragment's messenger to StartMessageService through its local
     * binder, so that service's messages reach ServiceMessageHandler.
     */
    private ServiceConnection startMessageConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Logger.debug("PredictionFragment", "Verbindung zum Startmeldungendienst aufgebaut");
            ((StartMessageService.LocalBinder) binder).attach(messenger);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Logger.debug("PredictionFragment", "Verbindung zum Startmeldungendienst abgebaut");
        }
    };
    private ServiceConnection geoPositionConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Logger.debug("PredictionFragment", "Verbindung zum GeoPositionsdienst aufgebaut");
            // The geo position binder gets both prognosisHandler and messenger, so it can reach
            // PrognosisMessageHandler as well as ServiceMessageHandler.
            GeoPositionService.GeoPositionBinder geoBinder = (GeoPositionService.GeoPositionBinder) binder;
            geoBinder.setFragmentHandler(prognosisHandler);
            geoBinder.registerMessenger(messenger);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };
    private ServiceConnection serverSelectionConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Logger.debug("PredictionFragment", "Verbindung zum Serverauswahldienst aufgebaut");
            // Kept so that the NOT_IN_RANGE branch of PrognosisMessageHandler can call
            // wakeService(). It is null until connected and after a disconnect, and that branch
            // checks for null.
            serverSelectionBinder = (ServerSelectionService.ServiceBinder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Logger.debug("PredictionFragment", "Verbindung zum Serverauswahldienst abgebaut");
            serverSelectionBinder = null;
        }
    };
    private ServerSelectionService.ServiceBinder serverSelectionBinder;
    private NetworkReceiver networkReceiver;
    private DecimalFormat decimalFormat;
    private VolumeObserver volumeObserver;
    /**
     * Shared message store. It receives each batch of traffic messages and virtual signs, and the
     * bicycle-mode setting from onStart and the preference listener.
     */
    private MessageStore messageStore = TrafficMessageStore.getInstance();
    /**
     * Shows the messages that messageStore reports as visible in infoView, infoText and infoImage,
     * and can speak them through the TtsSpeaker.
     */
    private MessageBoxView signDisplayHelper = new MessageBoxView();
    /**
     * Incremented before each decoded virtual sign, so the ids given to the signs run 1, 2, 3 and
     * so on for the life of this fragment.
     */
    private long virtualSignCounter = 0L;
    /**
     * Set at the end of teardown and checked by the delayed runnable posted in onStart.
     */
    private boolean destroyed;
    /**
     * Ring layered over each reached target's icon in updateDisplayState.
     */
    private Drawable targetRingDrawable;
    /**
     * Detour sign container. showDetourSign positions it, and updateDetourSign or HideDetourTask
     * hide it.
     */
    private RelativeLayout detourView;
    private ImageView detourSignImage;
    /**
     * Half of this width is subtracted in showDetourSign so that every detour sign is centred on
     * the same point.
     */
    private int detourSignWidth;

    /**
     * Formats the span from startTime to endTime, both epoch ms, as h:mm:ss from one hour up and
     * as m:ss below that, with a leading minus when endTime is earlier. For example, 0 to
     * 3,725,000 ms is 3725 s, which gives 1:02:05, and 65,000 to 0 is -65 s, which gives -1:05.
     */
    private String formatDuration(long startTime, long endTime)
    {
        // Duration.between measures zoned times on the instant time-line, so a daylight-saving
        // change between them does not move the result.
        final ZonedDateTime t0 = Instant.ofEpochMilli(startTime).atZone(ZoneId.systemDefault());
        final ZonedDateTime t1 = Instant.ofEpochMilli(endTime).atZone(ZoneId.systemDefault());

        Duration duration = Duration.between(t0, t1);

        long duration0 = duration.getSeconds();
        // The absolute value is split into fields so that the minus sign is added once in front
        // rather than to each field.
        long duration1 = Math.abs(duration0);
        long hours = duration1 / 3600;
        long minutes = (duration1 % 3600) / 60;
        long seconds = duration1 % 60;
        String text;
        if (hours >= 1)
            text = String.format("%d:%02d:%02d", hours, minutes, seconds);
        else
            text = String.format("%d:%02d", minutes, seconds);
        text = (duration0 < 0 ? "-" : "") + text;
        return text;
    }

    /**
     * Resolves a drawable by name at runtime in the package named by AppConstants.packageName, so a
     * name that does not exist only fails here.
     */
    private Drawable getDrawableByName(String name)
    {
        int resId = getResources().getIdentifier(name, "drawable", AppConstants.packageName);
        Logger.debug("PredictionFragment", "Name=" + name + " ResID=" + resId);
        return getContext().getDrawable(resId);
    }

    /**
     * Looks up a string resource by name in AppConstants.packageName and formats it with value as
     * its only argument. As with getDrawableByName, an unknown name yields id 0 and the failure
     * happens in getString.
     */
    private String getStringByName(String name, int value)
    {
        int resId = getResources().getIdentifier(name, "string", AppConstants.packageName);
        Logger.debug("PredictionFragment", "Name=" + name + " ResID=" + resId);
        return getString(resId, value);
    }

    /**
     * Inflates the layout, binds each view to its field, creates the TtsSpeaker and the
     * CyveZoAdvisor, and wires mainThread's renderer and the three buttons. It then creates
     * prognosisHandler or the simulation thread. Service binding and receiver registration are
     * left to onStart, and the click handlers rely on the preference flags already set in
     * onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.debug("PredictionFragment", "onCreateView() aufgerufen");
        // Ansicht erzeugen
        View rootView = inflater.inflate(R.layout.ssp_prediction_fragment, container, false);

        targetRingDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_zielkranz);

        driveDataAll = (LinearLayout) rootView.findViewById(R.id.drive_data_all);
        driveDataRow10 = (LinearLayout) rootView.findViewById(R.id.drivedata_10);
        driveDataRow103 = (LinearLayout) rootView.findViewById(R.id.drivedata_10_3);
        driveDataRow11 = (LinearLayout) rootView.findViewById(R.id.drivedata_11);
        driveDataRow20 = (LinearLayout) rootView.findViewById(R.id.drivedata_20);
        driveDataRow21 = (LinearLayout) rootView.findViewById(R.id.drivedata_21);
        driveDataColumn0 = (LinearLayout) rootView.findViewById(R.id.drive_data_ls0);
        driveDataColumn1 = (LinearLayout) rootView.findViewById(R.id.drive_data_ls1);
        achievementDetailLayout = (LinearLayout) rootView.findViewById(R.id.achievement_detail);
        detailImage = (ImageView) rootView.findViewById(R.id.detailimage);
        detailShortText = (TextView) rootView.findViewById(R.id.tkurz);
        detailLongText = (TextView) rootView.findViewById(R.id.tlang);
        detailStatusText = (TextView) rootView.findViewById(R.id.distatus);
        targetsLayout = (LinearLayout) rootView.findViewById(R.id.aziele);
        activeTargetImage0 = (ImageView) rootView.findViewById(R.id.aziel0);
        activeTargetImage1 = (ImageView) rootView.findViewById(R.id.aziel1);
        activeTargetImage2 = (ImageView) rootView.findViewById(R.id.aziel2);
        activeTargetText0 = (TextView) rootView.findViewById(R.id.aziel0text);
        activeTargetText1 = (TextView) rootView.findViewById(R.id.aziel1text);
        activeTargetText2 = (TextView) rootView.findViewById(R.id.aziel2text);
        noActiveTargetsText = (TextView) rootView.findViewById(R.id.anodata);
        openTargetImage0 = (ImageView) rootView.findViewById(R.id.nziel0);
        openTargetImage1 = (ImageView) rootView.findViewById(R.id.nziel1);
        openTargetImage2 = (ImageView) rootView.findViewById(R.id.nziel2);
        openTargetText0 = (TextView) rootView.findViewById(R.id.nziel0text);
        openTargetText1 = (TextView) rootView.findViewById(R.id.nziel1text);
        openTargetText2 = (TextView) rootView.findViewById(R.id.nziel2text);
        noOpenTargetsText = (TextView) rootView.findViewById(R.id.nnodata);
        reachedTargetImage0 = (ImageView) rootView.findViewById(R.id.erfolg0);
        reachedTargetImage1 = (ImageView) rootView.findViewById(R.id.erfolg1);
        reachedTargetImage2 = (ImageView) rootView.findViewById(R.id.erfolg2);
        reachedTargetText0 = (TextView) rootView.findViewById(R.id.erfolg0text);
        reachedTargetText1 = (TextView) rootView.findViewById(R.id.erfolg1text);
        reachedTargetText2 = (TextView) rootView.findViewById(R.id.erfolg2text);
        noReachedTargetsText = (TextView) rootView.findViewById(R.id.enodata);
        distanceText = (TextView) rootView.findViewById(R.id.drivedata_km);
        speedText = (TextView) rootView.findViewById(R.id.drivedata_geschw);
        redLightsText = (TextView) rootView.findViewById(R.id.drivedata_schoko);
        greenPassedText = (TextView) rootView.findViewById(R.id.drivedata_gruen);
        durationText = (TextView) rootView.findViewById(R.id.drivedata_duration);
        stopsTotalText = (TextView) rootView.findViewById(R.id.drivedata_stops2);
        stopTimeText = (TextView) rootView.findViewById(R.id.drivedata_stops1);
        ascentText = (TextView) rootView.findViewById(R.id.drivedata_hm);
        descentText = (TextView) rootView.findViewById(R.id.drivedata_hm2);
        maxSpeedText = (TextView) rootView.findViewById(R.id.drivedata_speedv);
        totalDistanceText = (TextView) rootView.findViewById(R.id.drivedata_gesamtkm);
        totalTripsText = (TextView) rootView.findViewById(R.id.drivedata_gesamtfahrten);

        errorView = (RelativeLayout) rootView.findViewById(R.id.error_message_view);
        errorImage = (ImageView) rootView.findViewById(R.id.error_message_image);
        errorText = (TextView) rootView.findViewById(R.id.error_message_text);
        invalidKeyDialog = (LinearLayout) rootView.findViewById(R.id.invalidkeydialog);

        infoView = (RelativeLayout) rootView.findViewById(R.id.info_message_view);
        infoImage = (ImageView) rootView.findViewById(R.id.info_message_image);
        infoText = (TextView) rootView.findViewById(R.id.info_message_text);

        detourView = (RelativeLayout) rootView.findViewById(R.id.detour_view);
        detourSignImage = (ImageView) rootView.findViewById(R.id.detourSign);

        // Measures the end-of-detour vector once. If the vector cannot be created, 215 stays as
        // the width used to centre signs.
        Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.umleitungende, getContext().getTheme());
        detourSignWidth = 215;
        if (drawable != null)
            detourSignWidth = drawable.getIntrinsicWidth();

        voiceOutputHelper = new TtsSpeaker(getContext());

        // The advisor is registered directly on the default preferences, separately from this
        // fragment, so both of them see every change. onDestroy unregisters both.
        settingsListener = new CyveZoAdvisor();
        settingsListener.setResources(getResources());
        settingsListener.setSpeaker(voiceOutputHelper);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        sp.registerOnSharedPreferenceChangeListener(settingsListener);

        MainView mainView = rootView.findViewById(R.id.sspMainView);
        // mainThread comes from this layout's MainView. Touches, scene metrics and prediction
        // updates all go through it from here on.
        mainThread = mainView.getThread();

        // Every touch is forwarded to mainThread and consumed by returning true, so the view does
        // no other touch handling.
        mainView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                mainThread.handleTouch(event);
                return true;
            }
        });

        String msg = getResources().getString(R.string.greendurationuncertain);
        String watchTraffic = getResources().getString(R.string.watchthetraffic);

        // getBitmapFromDrawable throws IllegalArgumentException if this drawable is neither a
        // bitmap nor a vector.
        Bitmap watchTrafficBitmap2 = getBitmapFromDrawable(getContext(), R.drawable.ic_verkehrbeachten);
        Drawable bikePerspectiveLeft = AppCompatResources.getDrawable(getContext(), R.drawable.ic_fahrrad_perspektive_links);
        Drawable bikePerspectiveMid = AppCompatResources.getDrawable(getContext(), R.drawable.ic_fahrrad_perspektive_mitte);
        Drawable bikePerspectiveRight = AppCompatResources.getDrawable(getContext(), R.drawable.ic_fahrrad_perspektive_rechts);

        // The renderer receives the uncertain-green and watch-traffic texts, the rasterised
        // watch-traffic image, this fragment's messenger and the three bicycle perspective
        // drawables.
        mainThread.setRenderer(new RenderConfig(true, msg, watchTraffic, watchTrafficBitmap2, messenger,
                bikePerspectiveLeft, bikePerspectiveMid, bikePerspectiveRight));
        mainThread.setVoice(voiceOutputHelper);

        voiceModeButton = rootView.findViewById(R.id.voiceModeFAB);
        voiceModeButton.setOnClickListener(new FloatingActionButton.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // toggleEnabled returns the new state. The icon chosen for it also takes the
                // current media volume into account.
                boolean enabled = voiceOutputHelper.toggleEnabled();
                updateVoiceButton(enabled);
            }
        });

        statisticsButton = rootView.findViewById(R.id.statisticsFAB);
        statisticsButton.setOnClickListener(new FloatingActionButton.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Does nothing unless drive data or tracking is on. It rebuilds the panel, then
                // flips driveDataShown.
                if (driveDataEnabled || trackingEnabled)
                {
                    // updateDisplayState also disables this button, so it cannot toggle again
                    // until dismissOverlay or a new standstill enables it.
                    updateDisplayState(getContext(), mainThread.getScene());
                    AppConstants.driveDataShown.set(!AppConstants.driveDataShown.get());
                }
            }
        });

        endTestDriveButton = rootView.findViewById(R.id.endtestdrive);
        endTestDriveButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Logger.info("PredictionFragment", "Test- oder Demofahrt beenden");

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sp.edit();
                // Clearing testDriveFilename fires onSharedPreferenceChanged, which hides this
                // button and removes any detour sign. apply changes the values in memory at once
                // and writes them to disk in the background.
                editor.putString(SettingsFragment.testDriveFilename, "");
                editor.putBoolean(SettingsFragment.testDrivePlay, false);
                editor.apply();
                AppConstants.areaName = null;
            }
        });
        // Same visibility rule as the testDriveFilename branch of the preference listener.
        String test = sp.getString(SettingsFragment.testDriveFilename, "");
        if (!test.isEmpty())
        {
            // The label is chosen from AppConstants.running at the moment the view is created.
            endTestDriveButton.setText(getResources().getString(AppConstants.running.get() ? R.string.predfrag_button_end_demodrive :
                    R.string.predfrag_button_end_testdrive));
            endTestDriveButton.setVisibility(Button.VISIBLE);
        }
        else
            endTestDriveButton.setVisibility(Button.INVISIBLE);

        // On the service path, the handler is recreated for each new view and replaces the static
        // field.
        if (!useServerThread)
            prognosisHandler = new PrognosisMessageHandler(this);
        else
        {
            prognosisThread = new SimulationThread(mainThread);
            prognosisThread.start();
        }

        // The status is only queued here. It is shown later from the runnable posted in onResume.
        if (!isNetworkAvailable())
        {
            // Locked like every other change to errorQueue.
            synchronized (errorQueue)
            {
                errorQueue.add(PrognosisStatus.NETWORK_DISABLED);
            }
        }

        // Registered in onStart and unregistered in onStop.
        networkReceiver = new NetworkReceiver();

        return rootView;
    }

    /**
     * Tears down what onCreate and onCreateView set up: the speaker, both preference listeners,
     * queued prognosis messages, the volume observer and StartMessageService.
     * removeCallbacksAndMessages(null) drops every pending message and runnable on
     * prognosisHandler, so nothing already queued reaches the view after teardown.
     */
    @Override
    public void onDestroy()
    {
        Logger.debug("PredictionFragment", "Zerstören");
        // The receiver was already unregistered in onStop, so only the reference is dropped here.
        networkReceiver = null;
        voiceOutputHelper.shutdown();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        prefs.unregisterOnSharedPreferenceChangeListener(settingsListener);
        settingsListener.stop();
        if (!useServerThread)
            prognosisHandler.removeCallbacksAndMessages(null);
        getContext().getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
        getActivity().stopService(new Intent(getActivity(), StartMessageService.class));

        destroyed = true;
        // AchievementManager is running only while tracking is on, so it is stopped only in that
        // case.
        if (trackingEnabled)
            AchievementManager.getInstance().stop();
        super.onDestroy();
    }

    /**
     * Decides from each location fix whether to withdraw the drive-data offer or make one.
     * Location.getSpeed is in metres per second. A speed above 2 hides the button and any
     * auto-shown panel. A standstill below 1 that lasts 3 s either opens the panel
     * (statisticsAutoShow) or shows statisticsButton with a progress ring. Speeds between 1 and 2
     * leave an existing offer as it is and restart the timing otherwise.
     */
    public void onLocationUpdate(Location location)
    {
        // There is nothing to offer while both the drive-data and the tracking sections are off.
        if (!driveDataEnabled && !trackingEnabled)
            return;

        Logger.debug("PredictionFragment", "Standort eingetroffen, Geschw.=" + location.getSpeed() +
                " Schaltfläche sichtbar=" + (statisticsButtonShown ? "ja" : "nein"));
        // vorhandene Fahrzeuginfo-Seite verstecken wenn Fahrzeug fährt
        if ((statisticsButtonShown || (statisticsAutoShow && AppConstants.driveDataShown.get())))
        {
            if (location.getSpeed() > 2)
            {
                statisticsButtonShown = false;
                firstSlowTimestamp = 0;
                statisticsButton.setVisibility(FloatingActionButton.GONE);
                statisticsButton.setEnabled(false);
                if (AppConstants.driveDataShown.get())
                {
                    driveDataAll.setVisibility(LinearLayout.GONE);
                    AppConstants.driveDataShown.set(false);
                }
            }
        }
        // unter Bedingungen Fahrzeuginfo-Seite anzeigen
        else if (!AppConstants.driveDataShown.get() && location.getSpeed() < 1.0f)
        {
            // nach mindestens 3 Sekunden Stillstand Fahrdaten anbieten
            if (firstSlowTimestamp == 0)
                firstSlowTimestamp = location.getTime();
            else
            {
                // firstSlowTimestamp is not cleared after the offer, because every later fix then
                // takes the first branch above.
                if (location.getTime() - firstSlowTimestamp >= 3000)
                {
                    // buildTripData may return null, in which case the ring stays at 0.
                    TripData tripData = TripRecorder.getInstance().buildTripData(false);
                    float progress = 0;
                    if (tripData != null)
                    {
                        float passed = tripData.getPassedLsas();
                        Logger.debug("PredictionFragment", "Fahrdaten anzeigen, grün passiert=" + tripData.getPassedLsasNoStop() +
                                " insgesamt=" + passed);
                        // The ring shows the share of lights passed without stopping. For example,
                        // 6 of 8 gives 0.75.
                        if (passed > 0)
                            progress = 1.0f * ((float) tripData.getPassedLsasNoStop()) / ((float) passed);
                        else
                            progress = passed;
                    }
                    // The icon is refreshed even in auto-show mode, where the button itself is not
                    // made visible.
                    statisticsButton.setImageBitmap(createProgressIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_ziel_green_tl), 0xff1ec83f, progress));
                    if (statisticsAutoShow)
                    {
                        updateDisplayState(getContext(), mainThread.getScene());
                        AppConstants.driveDataShown.set(true);
                    }
                    else
                    {
                        statisticsButton.setEnabled(true);
                        statisticsButton.setVisibility(LinearLayout.VISIBLE);
                        statisticsButtonShown = true;
                    }
                }
                else
                    Logger.debug("PredictionFragment", "warte..., Zeit vergangen=" + (location.getTime() - firstSlowTimestamp));
            }
        }
        else
            firstSlowTimestamp = 0;
    }

    /**
     * Returns the bitmap of a bitmap drawable directly, or rasterises a vector drawable at its
     * intrinsic size into a new ARGB_8888 bitmap. Any other type, including a null drawable,
     * throws IllegalArgumentException.
     */
    public Bitmap getBitmapFromDrawable(Context context, int drawableId)
    {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        if (drawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        else if (drawable instanceof VectorDrawableCompat || drawable instanceof VectorDrawable)
        {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }
        else
            throw new IllegalArgumentException("unsupported drawable type");
    }

    /**
     * Draws a 352 px square icon in layers: a background disc, a pie wedge in progressColor
     * sweeping clockwise from the top by percentage of a full turn, white lines along both edges
     * of a partial wedge, and drawable stretched over the whole square. For 0.25 the wedge spans
     * 90 degrees and p is 0, so the second line runs from the centre (176, 176) to (352, 176). At
     * 0 or 1 no edge lines are drawn.
     */
    public Bitmap createProgressIcon(Drawable drawable, int progressColor, float percentage)
    {
        int z = 352;
        // Hintergrund, grau
        Bitmap bmp = Bitmap.createBitmap(z, z, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColor(0xff666666);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        c.drawCircle(z / 2, z / 2, z / 2, paint);
        // Fortschrittsbalken
        Paint paintProgress = new Paint();
        paintProgress.setColor(progressColor);
        paintProgress.setAntiAlias(true);
        paintProgress.setStyle(Paint.Style.FILL_AND_STROKE);
        // A start angle of -90 is the top of the circle, and positive sweeps turn clockwise.
        // useCenter true makes the arc a filled wedge.
        c.drawArc(0, 0, z, z, -90, 360 * percentage, true, paintProgress);

        if (percentage > 0 && percentage < 1)
        {
            Paint whitePaint = new Paint();
            whitePaint.setColor(Color.WHITE);
            whitePaint.setAntiAlias(true);
            whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            whitePaint.setStrokeWidth(10);
            // The first edge runs from the centre straight up to the top of the circle, where the
            // wedge starts.
            c.drawLine(z / 2, z / 2, z / 2, 0, whitePaint);
            // p is the wedge's end angle in radians. Like drawArc, it is measured from the
            // positive x-axis with y growing downward.
            double p = 2 * percentage * Math.PI - Math.PI / 2;
            double f = (double) z / 2;
            Logger.info("PredictionFragment", "DynImage z=" + f + ", p=" + p + " cos(p)=" + Math.cos(p) +
                    " sin(p)=" + Math.sin(p));
            int a = (int) Math.round(f + Math.cos(p) * f);
            int b = (int) Math.round(f + Math.sin(p) * f);
            Logger.info("PredictionFragment", "DynImage a=" + a + ", b=" + b);
            c.drawLine(z / 2, z / 2, a, b, whitePaint);
        }

        // The foreground drawable is drawn last, so it covers the disc and the wedge wherever it
        // is opaque.
        drawable.setBounds(0, 0, z, z);
        drawable.draw(c);

        return bmp;
    }

    public Messenger getServiceMessenger()
    {
        return messenger;
    }

    public PredictionViewThread getViewThread()
    {
        return mainThread;
    }

    @Override
    public void onPause()
    {
        Logger.debug("PredictionFragment", "Pause");
        super.onPause();
    }

    /**
     * Closes the topmost overlay and reports whether one was open. The achievement detail is
     * closed first, then the drive-data panel. Returns false when neither flag is set.
     */
    public boolean dismissOverlay()
    {
        if (AppConstants.achievementDetailShown.get())
        {
            achievementDetailLayout.setVisibility(LinearLayout.GONE);
            AppConstants.achievementDetailShown.set(false);
            return true;
        }
        else if (AppConstants.driveDataShown.get())
        {
            driveDataAll.setVisibility(LinearLayout.GONE);
            // With auto-show on, closing the panel turns the button offer on instead, so the data
            // can be reopened by a tap.
            if (statisticsAutoShow)
                statisticsButtonShown = true;
            statisticsButton.setVisibility(statisticsButtonShown ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);
            // updateDisplayState disabled the button when the panel opened. It is enabled again
            // here even when it stays GONE.
            statisticsButton.setEnabled(true);
            AppConstants.driveDataShown.set(false);
            return true;
        }
        else
            return false;
    }

    /**
     * Handles messages sent to messenger: what 1 queues a status through reportError, what 2
     * clears one through clearError, and what 3 registers message.replyTo as a client for error
     * lists. It is static and holds the fragment weakly, so queued messages do not keep the
     * fragment reachable, and messages arriving after the fragment is collected are dropped. The
     * status text must be a PrognosisStatus constant name, because valueOf throws
     * IllegalArgumentException for any other text.
     */
    static class ServiceMessageHandler extends Handler
    {
        private WeakReference<PredictionFragment> fragmentRef;

        ServiceMessageHandler(PredictionFragment fragment)
        {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message message)
        {
            PredictionFragment fragment = (PredictionFragment) fragmentRef.get();
            BaseBundle data = message.getData();
            if (fragment != null && data != null)
            {
                switch (message.what)
                {
                    case 1:
                        String errorString = data.getString("errortext");
                        if (errorString != null && !errorString.isEmpty())
                        {
                            String errorSource = data.getString("errorsource");
                            Logger.debug("PredictionFragment", "Fehlermeldung empfangen " + errorString +
                                    " Herkunft=" + (errorSource == null ? "unbekannt" : errorSource));
                            fragment.reportError(fragment.getContext(), PrognosisStatus.valueOf(errorString));
                        }
                        break;
                    case 2:
                        errorString = data.getString("errortext");
                        if (errorString != null && !errorString.isEmpty())
                        {
                            Logger.debug("PredictionFragment", "Fehlermeldungen aufheben " + errorString);
                            fragment.clearError(fragment.getContext(), PrognosisStatus.valueOf(errorString));
                        }
                        break;
                    case 3:
                        Logger.debug("PredictionFragment", "Anmeldung am Nachrichtendienst");
                        // A replyTo that is already registered is not added twice, so a client
                        // that registers again still gets one copy of each list.
                        if (message.replyTo != null && !fragment.clientMessengers.contains(message.replyTo))
                        {
                            fragment.clientMessengers.add(message.replyTo);
                            Logger.debug("PredictionFragment", "Nachrichtendienst(" + (message.replyTo.getClass().getSimpleName()) + ") erfolgreich angemeldet");
                        }
                        break;
                    default:
                        super.handleMessage(message);
                }

            }
        }
    }

    /**
     * Sends every registered client one what 4 message with the queue's status names under
     * server_error_list, in the queue's current order. onResume calls getFirstError first, so the
     * list arrives sorted. The names are copied under the queue lock so the send loop runs without
     * it. A client that fails with RemoteException is logged and the loop moves on to the next
     * one.
     */
    private void sendErrorsToClients()
    {
        if (clientMessengers.isEmpty())
            return;
        ArrayList<String> errors = new ArrayList<String>();
        synchronized (errorQueue)
        {
            Iterator iterator = errorQueue.iterator();
            while (iterator.hasNext())
                errors.add(((PrognosisStatus) iterator.next()).toString());
        }
        // Fehlerliste an angemeldete Clients senden
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("server_error_list", errors);

        for (Messenger msgr : (ArrayList<Messenger>) clientMessengers)
        {
            // Each client gets a new Message, but all of them share one Bundle.
            Message message = new Message();
            message.what = 4;
            message.setData(bundle);

            try
            {
                msgr.send(message);
            } catch (RemoteException err)
            {
                Logger.warn("PredictionFragment", "Message kann nicht gesendet werden! Messenger existiert nicht!", err);
            }
        }
    }

    /**
     * Shows the voice-off icon when voice output is off. When it is on, the sound-off icon is
     * picked if the media stream volume is 0, and the voice-on icon otherwise.
     */
    private void updateVoiceButton(boolean enabled)
    {
        if (enabled)
        {
            AudioManager manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Logger.debug("PredictionFragment", "Lautstärke=" + volume);
            voiceModeButton.setImageResource((volume == 0 ? R.drawable.ic_sound_off : R.drawable.ic_voice_on));
        } else
        {
            voiceModeButton.setImageResource(R.drawable.ic_voice_off);
        }
    }

    /**
     * Makes the same icon choice as the one-argument form, with the volume test done by the
     * caller. VolumeObserver passes volume > 0 as voiceOn.
     */
    private void updateVoiceButton(boolean enabled, boolean voiceOn)
    {
        if (enabled)
            voiceModeButton.setImageResource(voiceOn ? R.drawable.ic_voice_on : R.drawable.ic_sound_off);
        else
            voiceModeButton.setImageResource(R.drawable.ic_voice_off);
    }

    /**
     * Rebuilds the drive-data panel and shows it. Rows follow the two enable flags and the
     * bicycle-mode preference. Target slots are filled from AchievementManager when tracking is
     * on, and trip figures from TripRecorder when drive data is on. Callers set
     * AppConstants.driveDataShown themselves. This method disables statisticsButton, makes the
     * panel visible and gives the detail layout the same margins at a higher Z.
     */
    private void updateDisplayState(Context context, OverlayRenderer scene)
    {
        statisticsButton.setEnabled(false);

        // The panel is hidden first so that its rows and texts change while it is not drawn. It is
        // shown again at the end.
        driveDataAll.setVisibility(LinearLayout.GONE);
        driveDataRow10.setVisibility((driveDataEnabled ? LinearLayout.VISIBLE : LinearLayout.GONE));
        driveDataRow11.setVisibility((driveDataEnabled ? LinearLayout.VISIBLE : LinearLayout.GONE));
        driveDataRow20.setVisibility((trackingEnabled ? LinearLayout.VISIBLE : LinearLayout.GONE));
        driveDataRow21.setVisibility((trackingEnabled ? LinearLayout.VISIBLE : LinearLayout.GONE));

        boolean bicycleModePref = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(SettingsFragment.viewBicycleMode, false);
        driveDataRow103.setVisibility(bicycleModePref ? LinearLayout.VISIBLE : LinearLayout.GONE);

        // When getTextColor() returns 2 and exactly one section is enabled, the columns sit side
        // by side and the second wraps its content. With both sections enabled they stack
        // vertically and the second fills the width.
        if (scene.getTextColor() == 2)
        {
            if (driveDataEnabled ^ trackingEnabled) // für nur eine Spalte
            {
                driveDataColumn0.setOrientation(LinearLayout.HORIZONTAL);
                ((MarginLayoutParams) driveDataColumn1.getLayoutParams()).width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else
            {
                driveDataColumn0.setOrientation(LinearLayout.VERTICAL);
                ((MarginLayoutParams) driveDataColumn1.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            // Setting the same params object back makes the view lay itself out again with the
            // changed width.
            driveDataColumn1.setLayoutParams(driveDataColumn1.getLayoutParams());
        }
        if (trackingEnabled)
        {
            // Each of the three lists fills at most three slots. With an empty list, all slots are
            // hidden and the placeholder text is shown. Otherwise, slots beyond the list size are
            // blanked but keep whatever visibility they had.
            List<AchievementTarget> targets = AchievementManager.getInstance().getActiveTargets();
            int count = targets.size();
            if (count == 0)
            {
                activeTargetImage0.setVisibility(ImageView.GONE);
                activeTargetText0.setVisibility(TextView.GONE);
                activeTargetImage1.setVisibility(ImageView.GONE);
                activeTargetText1.setVisibility(TextView.GONE);
                activeTargetImage2.setVisibility(ImageView.GONE);
                activeTargetText2.setVisibility(TextView.GONE);
                noActiveTargetsText.setText(getResources().getString(R.string.goal_noactivetargets));
            }
            else
            {
                noActiveTargetsText.setText("");
                if (targets.size() > 0)
                    showTargetItem(targets.get(0), activeTargetImage0, activeTargetText0);
                else
                {
                    activeTargetImage0.setImageBitmap(null);
                    activeTargetText0.setText("");
                }
                if (targets.size() > 1)
                    showTargetItem(targets.get(1), activeTargetImage1, activeTargetText1);
                else
                {
                    activeTargetImage1.setImageBitmap(null);
                    activeTargetText1.setText("");
                }
                if (targets.size() > 2)
                    showTargetItem(targets.get(2), activeTargetImage2, activeTargetText2);
                else
                {
                    activeTargetImage2.setImageBitmap(null);
                    activeTargetText2.setText("");
                }
            }

            // getAllTargets fills the open-target row the same way.
            targets = AchievementManager.getInstance().getAllTargets();
            count = targets.size();
            if (count == 0)
            {
                openTargetImage0.setVisibility(ImageView.GONE);
                openTargetText0.setVisibility(TextView.GONE);
                openTargetImage1.setVisibility(ImageView.GONE);
                openTargetText1.setVisibility(TextView.GONE);
                openTargetImage2.setVisibility(ImageView.GONE);
                openTargetText2.setVisibility(TextView.GONE);
                noOpenTargetsText.setText(getResources().getString(R.string.goal_noopentarget));
            }
            else
            {
                noOpenTargetsText.setText("");
                if (targets.size() > 0)
                    showTargetItem(targets.get(0), openTargetImage0, openTargetText0);
                else
                {
                    openTargetImage0.setImageBitmap(null);
                    openTargetText0.setText("");
                }
                if (targets.size() > 1)
                    showTargetItem(targets.get(1), openTargetImage1, openTargetText1);
                else
                {
                    openTargetImage1.setImageBitmap(null);
                    openTargetText1.setText("");
                }
                if (targets.size() > 2)
                    showTargetItem(targets.get(2), openTargetImage2, openTargetText2);
                else
                {
                    openTargetImage2.setImageBitmap(null);
                    openTargetText2.setText("");
                }
            }

            // Reached targets show their icon under targetRingDrawable instead of a progress icon.
            // Their click handlers are set here and use the done label, whereas showTargetItem
            // uses status0.
            targets = AchievementManager.getInstance().getAchievements();
            count = targets.size();
            if (count == 0)
            {
                reachedTargetImage0.setVisibility(ImageView.GONE);
                reachedTargetText0.setVisibility(TextView.GONE);
                reachedTargetImage1.setVisibility(ImageView.GONE);
                reachedTargetText1.setVisibility(TextView.GONE);
                reachedTargetImage2.setVisibility(ImageView.GONE);
                reachedTargetText2.setVisibility(TextView.GONE);
                noReachedTargetsText.setText(getResources().getString(R.string.goal_noreachedtarget));
            }
            else
            {
                noReachedTargetsText.setText("");
                // A LayerDrawable draws index 0 at the bottom, so the ring at index 1 sits over
                // the icon. Slot 0 is replaced for each target before its LayerDrawable is built.
                Drawable drawables[] = new Drawable[2];
                drawables[1] = targetRingDrawable;
                if (targets.size() > 0)
                {
                    reachedTargetImage0.setVisibility(ImageView.VISIBLE);
                    reachedTargetText0.setVisibility(TextView.VISIBLE);

                    AchievementTarget target = targets.get(0);
                    // Title, description and icon are resolved the same way as in showTargetItem.
                    target.setTitle(getStringByName((youModeEnabled ? "you" : "") + target.getTitleName(), target.getTargetValue()));
                    target.setDescription(getStringByName((youModeEnabled ? "you" : "") + target.getDescriptionName(), target.getTargetValue()));
                    if (target.getIcon() == null)
                        target.setIcon(getDrawableByName(target.getIconName()));
                    drawables[0] = target.getIcon();
                    // The click handler captures this LayerDrawable and this target, so the detail
                    // view shows the same image and text as the slot.
                    LayerDrawable layers = new LayerDrawable(drawables);
                    reachedTargetImage0.setImageDrawable(layers);
                    reachedTargetImage0.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            detailImage.setImageDrawable(layers);
                            detailShortText.setText(target.getTitle());
                            detailLongText.setText(target.getDescription());
                            // The reached-target status uses the "done" label. A null getProgress()
                            // is shown as "0".
                            detailStatusText.setText(getResources().getString(R.string.achievementdetail_status_done) +
                                    " " + (target.getProgress() == null ? "0" : Integer.toString(target.getProgress().getValue())) +
                                    " " + getResources().getString(R.string.achievementdetail_status1) + " " +
                                    Integer.toString(target.getAchievement().getTarget()));
                            achievementDetailLayout.setVisibility(LinearLayout.VISIBLE);
                            // achievementDetailShown marks the detail view as open. dismissOverlay closes it
                            // before the drive-data panel.
                            AppConstants.achievementDetailShown.set(true);
                        }
                    });
                    reachedTargetText0.setText(target.getTitle());
                }
                else
                {
                    reachedTargetImage0.setImageBitmap(null);
                    reachedTargetText0.setText("");
                }
                if (targets.size() > 1)
                {
                    reachedTargetImage1.setVisibility(ImageView.VISIBLE);
                    reachedTargetText1.setVisibility(TextView.VISIBLE);

                    AchievementTarget target = targets.get(1);
                    target.setTitle(getStringByName((youModeEnabled ? "you" : "") + target.getTitleName(), target.getTargetValue()));
                    target.setDescription(getStringByName((youModeEnabled ? "you" : "") + target.getDescriptionName(), target.getTargetValue()));
                    if (target.getIcon() == null)
                        target.setIcon(getDrawableByName(target.getIconName()));
                    drawables[0] = target.getIcon();
                    LayerDrawable layers = new LayerDrawable(drawables);
                    reachedTargetImage1.setImageDrawable(layers);
                    reachedTargetImage1.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            detailImage.setImageDrawable(layers);
                            detailShortText.setText(target.getTitle());
                            detailLongText.setText(target.getDescription());
                            detailStatusText.setText(getResources().getString(R.string.achievementdetail_status_done) +
                                    " " + (target.getProgress() == null ? "0" : Integer.toString(target.getProgress().getValue())) +
                                    " " + getResources().getString(R.string.achievementdetail_status1) + " " +
                                    Integer.toString(target.getAchievement().getTarget()));
                            achievementDetailLayout.setVisibility(LinearLayout.VISIBLE);
                            AppConstants.achievementDetailShown.set(true);
                        }
                    });
                    reachedTargetText1.setText(target.getTitle());
                }
                else
                {
                    reachedTargetImage1.setImageBitmap(null);
                    reachedTargetText1.setText("");
                }
                if (targets.size() > 2)
                {
                    reachedTargetImage2.setVisibility(ImageView.VISIBLE);
                    reachedTargetText2.setVisibility(TextView.VISIBLE);

                    AchievementTarget target = targets.get(2);
                    target.setTitle(getStringByName((youModeEnabled ? "you" : "") + target.getTitleName(), target.getTargetValue()));
                    target.setDescription(getStringByName((youModeEnabled ? "you" : "") + target.getDescriptionName(), target.getTargetValue()));
                    if (target.getIcon() == null)
                        target.setIcon(getDrawableByName(target.getIconName()));
                    drawables[0] = target.getIcon();
                    LayerDrawable layers = new LayerDrawable(drawables);
                    reachedTargetImage2.setImageDrawable(layers);
                    reachedTargetImage2.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            detailImage.setImageDrawable(layers);
                            detailShortText.setText(target.getTitle());
                            detailLongText.setText(target.getDescription());
                            detailStatusText.setText(getResources().getString(R.string.achievementdetail_status_done) +
                                    " " + (target.getProgress() == null ? "0" : Integer.toString(target.getProgress().getValue())) +
                                    " " + getResources().getString(R.string.achievementdetail_status1) + " " +
                                    Integer.toString(target.getAchievement().getTarget()));
                            achievementDetailLayout.setVisibility(LinearLayout.VISIBLE);
                            AppConstants.achievementDetailShown.set(true);
                        }
                    });
                    reachedTargetText2.setText(target.getTitle());
                }
                else
                {
                    reachedTargetImage2.setImageBitmap(null);
                    reachedTargetText2.setText("");
                }
            }
        }
        if (driveDataEnabled)
        {
            // When buildTripData returns null, every figure keeps its previous text.
            TripData tripData = TripRecorder.getInstance().buildTripData(true);
            if (tripData != null)
            {
                // Distance is divided by 1000 and speeds are multiplied by 3.6, with one decimal
                // at most in the locale's format. For example, 12,345 becomes 12.3 and 5 becomes
                // 18.
                distanceText.setText(decimalFormat.format(tripData.getDistance() / 1000.0f));
                speedText.setText(decimalFormat.format(tripData.getAverageSpeed() * 3.6f));
                redLightsText.setText(Integer.toString(tripData.calculateCalories()));
                // Shown as lights passed without a stop over all lights passed, for example 6/8.
                greenPassedText.setText(Integer.toString(tripData.getPassedLsasNoStop()) + "/" +
                        Integer.toString(tripData.getPassedLsas()));
                durationText.setText(formatDuration(tripData.getStartTime(), tripData.getEndTime()));
                // Both the stop count and the stop time add the stops before a light to the stops
                // elsewhere. The time is rounded before TripData.formatDuration formats it.
                stopsTotalText.setText(Integer.toString(tripData.getStopsBeforeLsa() + tripData.getStopsWithoutLsa()));
                stopTimeText.setText(tripData.formatDuration(
                        Math.round(tripData.getStopTimeBeforeLsa() + tripData.getStopTimeWithoutLsa())));
                ascentText.setText(decimalFormat.format(tripData.getAscent()) + "\u2191");
                descentText.setText(decimalFormat.format(tripData.getDescent()) + "\u2193");
                maxSpeedText.setText(decimalFormat.format(tripData.getSpread() * 3.6f));
                totalDistanceText.setText(decimalFormat.format(tripData.getTotalKm()));
                totalTripsText.setText(Integer.toString(tripData.getTripCount()));
            }
        }
        MarginLayoutParams params = (MarginLayoutParams) driveDataAll.getLayoutParams();
        // The top margin is 6 paddings when getTextColor() returns 2 and 5 paddings otherwise, for
        // example 240 or 200 px at a padding of 40.
        params.setMargins(0, (int) (scene.getTextColor() == 2 ? scene.getPaddingLeft() * 6 : scene.getPaddingLeft() * 5), 0, 0);
        driveDataAll.setLayoutParams(params);
        driveDataAll.setZ(1000);
        driveDataAll.setVisibility(LinearLayout.VISIBLE);
        // The detail layout reuses the same params object, so both views share the margins. Its Z
        // of 2000 puts it above the panel's 1000.
        achievementDetailLayout.setLayoutParams(params);
        achievementDetailLayout.setZ(2000);
    }

    /**
     * Refreshes the voice icon from the preference and places both floating buttons from scene
     * metrics. It then rebuilds the drive-data panel if it is marked shown, or clears that mark if
     * no section is enabled. It does nothing once the fragment has no context. Example with
     * opacity 100, distance 0 and padding 40: the voice button gets top 200 and right 180 when
     * getTextColor() returns 2, or right 20 otherwise. The statistics button gets right 200 or 40
     * and bottom 172.
     */
    private void updateButtonMargins()
    {
        if (getContext() != null)
        {
            boolean voiceMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(SettingsFragment.voiceOutModeOn, false);
            updateVoiceButton(voiceMode);

            OverlayRenderer scene = mainThread.getScene();

            MarginLayoutParams params = (MarginLayoutParams) voiceModeButton.getLayoutParams();
            int topMargin = (int) scene.getOpacity();
            topMargin += Math.round(scene.getPaddingLeft() * 2.5f);
            params.setMargins(0, topMargin,
                    (int) scene.getDistance() + (scene.getTextColor() == 2 ?
                            Math.round(scene.getPaddingLeft() * 4.5f) : Math.round(scene.getPaddingLeft() * 0.5f)), 0);
            voiceModeButton.setLayoutParams(params);
            params = (MarginLayoutParams) statisticsButton.getLayoutParams();
            params.setMargins(0, 0,
                    (int) scene.getDistance() + (scene.getTextColor() == 2 ?
                            Math.round(scene.getPaddingLeft() * 5.0f) : Math.round(scene.getPaddingLeft() * 1.0f)),
                    Math.round(scene.getPaddingLeft() * 4.3f));
            statisticsButton.setLayoutParams(params);
            if (AppConstants.driveDataShown.get())
            {
                if (driveDataEnabled || trackingEnabled)
                    updateDisplayState(getContext(), scene);
                else
                    AppConstants.driveDataShown.set(false);
            }
        }
    }

    /**
     * Reacts to connectivity broadcasts by clearing or queuing NETWORK_DISABLED. Both calls are
     * posted to a Handler on the receiving thread's looper, so they run after onReceive has
     * returned. Any exception is logged and swallowed.
     */
    private class NetworkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                // Connected means an active network that reports isConnected. isNetworkAvailable,
                // used when the view is created, tests isAvailable instead.
                boolean connected = (networkInfo != null) && networkInfo.isConnected();
                Logger.debug("PredictionFragment", "Netzwerkverbindung " + (connected ? "besteht" : "besteht nicht"));
                if (connected)
                {
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            clearError(getContext(), PrognosisStatus.NETWORK_DISABLED);
                        }
                    });
                }
                else
                {
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            reportError(getContext(), PrognosisStatus.NETWORK_DISABLED);
                        }
                    });
                }
            } catch (Exception e)
            {
                Logger.error("PredictionFragment", "Fehler: " + e.toString());
            }
        }
    }

    /**
     * Handles what prognosisHandler receives: what 5 carries a Location under location, and what 6
     * carries a prognosis string under prognosis or, failing that, a PrognosisStatus name under
     * prognosis_error. Any exception while handling is logged and the message dropped, so one bad
     * message does not stop later ones. Unqualified calls such as onLocationUpdate and reportError
     * go to the enclosing fragment.
     */
    public class PrognosisMessageHandler extends Handler
    {
        private WeakReference<PredictionFragment> fragmentRef;

        PrognosisMessageHandler(PredictionFragment fragment)
        {
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message message)
        {
            try
            {
                BaseBundle data = message.getData();
                PredictionFragment fragment = (PredictionFragment) this.fragmentRef.get();
                if (fragment != null && data != null)
                {
                    switch (message.what)
                    {
                        case 5:
                        {
                            Location location = (Location) data.get("location");
                            if (location != null)
                            {
                                fragment.mainThread.updateLocation(location);
                                // The advisor also gets each fix's speed.
                                fragment.settingsListener.setSpeed(location.getSpeed());

                                onLocationUpdate(location);
                            }
                            break;
                        }
                        case 6:
                        {
                            String forecasts = data.getString("prognosis");
                            String errorMsg;
                            if (forecasts != null)
                            {
                                // Any prognosis string that arrives ends a failure streak.
                                fragment.prognosisErrorCount = 0;
                                long start = data.getLong("prognosisReqStartTime");
                                long end = data.getLong("prognosisReqEndTime");
                                // In the simple form, the string is passed to
                                // ForecastManager.updateLatency with the request start and end
                                // times, and the resulting list goes to mainThread. The full form
                                // is parsed into an AppData with predictions, messages, signs and
                                // a detour header.
                                if (data.getBoolean("prognosisSimple"))
                                {
                                    LinkedList newPredictions = ForecastManager.getInstance().updateLatency(forecasts, start, end);
                                    fragment.mainThread.onForecastUpdate(newPredictions);
                                } else
                                {
                                    AppData forecastsObj = ForecastManager.getInstance().parseForecasts(forecasts, start, end);
                                    Logger.debug("PredictionFragment", (forecastsObj == null ? "Prognosen sind null" :
                                            "Prognosen Anzahl=" + (forecastsObj.getPendingItems() != null ? forecastsObj.getPendingItems().size() : "0") +
                                                    " Umleitung=" + forecastsObj.getHeader()));
                                    // update the scene with the newly arrived prediction data,
                                    // or update the control panel
                                    if (forecastsObj != null)
                                    {
                                        if (forecastsObj.getPendingItems() != null && forecastsObj.getPendingItems().size() > 0)
                                        {
                                            // applyPredictions reports whether the scene accepted
                                            // the predictions. When it did not, the advisor gets a
                                            // new speed limit and is asked to refresh its text.
                                            // Otherwise the advisor is only marked as updated.
                                            boolean r = fragment.mainThread.applyPredictions(forecastsObj);
                                            if (!r)
                                            {
                                                float limit = -1;
                                                if (forecastsObj.getPendingItems() != null && forecastsObj.getPendingItems().size() != 0)
                                                    limit = forecastsObj.getSpeed();
                                                fragment.settingsListener.setSpeedLimit(limit);
                                                fragment.settingsListener.requestTextUpdate();
                                            } else
                                                fragment.settingsListener.markUpdate();
                                        }
                                        // Verkehrsmeldungen und virtuelle Tafeln sammeln
                                        List<AppMessage> messages = new LinkedList<>();
                                        if (forecastsObj.getItems() != null && forecastsObj.getItems().size() > 0)
                                        {
                                            for (AppMessage1 m : (List<AppMessage1>) forecastsObj.getItems())
                                            {
                                                messages.add(new AppMessage(m));
                                                Logger.debug("PredictionFragment", "Verkehrsmeldung Text=" + m.getText() + " hinzugefügt");
                                            }
                                        }
                                        if (forecastsObj.getTags() != null && forecastsObj.getTags().size() > 0)
                                        {
                                            // virtuelle Tafeln kommen als Base64-kodierte Bilder
                                            for (String encoded : (List<String>) forecastsObj.getTags())
                                            {
                                                Logger.debug("PredictionFragment",
                                                        "Virtuelle Tafel, Textlänge=" + encoded.length());
                                                // Invalid Base64 makes Base64.decode throw
                                                // IllegalArgumentException. The outer catch logs it,
                                                // and the rest of this prognosis is not processed.
                                                byte[] decodedString = Base64.decode(encoded, Base64.DEFAULT);
                                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
                                                        decodedString.length);
                                                String counter = Long.toString(++virtualSignCounter);
                                                messages.add(new AppMessage(decodedByte, counter, "virtvms"));
                                                Logger.debug("PredictionFragment", "Virtuelle Tafel " + counter + " hinzugefügt");
                                            }
                                        }
                                        if (messages.size() > 0)
                                        {
                                            OverlayRenderer scene = fragment.mainThread.getScene();
                                            // Usable width for messages: getColumnCount() rounded,
                                            // less round(4 paddings + getColumnCount() -
                                            // getWeightFactor()) when getTextColor() returns 2.
                                            // For example, 1080 columns, padding 40 and weight
                                            // factor 900 give 1080 - 340 = 740. showErrorMessage
                                            // sizes its banner the same way.
                                            int c = Math.round(scene.getColumnCount());
                                            if (scene.getTextColor() == 2)
                                                c -= Math.round(scene.getPaddingLeft() * 4 + scene.getColumnCount() -
                                                        scene.getWeightFactor());
                                            int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;
                                            messageStore.updateMessages(messages, scene.getPaddingLeft(), c, densityDpi);
                                            // The display helper starts only when the store
                                            // reports something visible after the update.
                                            if (messageStore.hasVisibleMessages())
                                            {
                                                signDisplayHelper.start(fragment.mainThread.getScene(), messageStore,
                                                        fragment.getActivity(), fragment.infoView,
                                                        fragment.voiceModeButton, fragment.infoText, fragment.infoImage,
                                                        fragment.voiceOutputHelper, densityDpi);
                                            }
                                        }
                                        // Detour state lives in AppConstants.mapData. With a
                                        // stored detour, a new header replaces it, or clears it
                                        // when the header's id is null, and updateDetourSign then
                                        // compares new with old. A missing header leaves mapData
                                        // as it is but passes null, which hides the sign. Without
                                        // a stored detour, only a non-null header is stored and
                                        // shown.
                                        Detour d = AppConstants.mapData;
                                        if (d != null) // vorhandene Umleitung aktualisieren
                                        {
                                            Detour changedForecastsObj = forecastsObj.getHeader();
                                            if (changedForecastsObj != null)
                                            {
                                                if (changedForecastsObj.getDetourId() == null)
                                                    AppConstants.mapData = null;
                                                else
                                                    AppConstants.mapData = changedForecastsObj;
                                            }
                                            updateDetourSign(changedForecastsObj, d, fragment.getActivity());
                                        } else
                                        { // neues Umleitungsschild?
                                            if (forecastsObj.getHeader() != null)
                                            {
                                                AppConstants.mapData = forecastsObj.getHeader();
                                                updateDetourSign(AppConstants.mapData, null, fragment.getActivity());
                                            }
                                        }
                                    }
                                }
                            } else
                            {
                                // Without a prognosis, the reason is looked up by name. An unknown
                                // name is logged with its bytes and otherwise ignored.
                                errorMsg = data.getString("prognosis_error");
                                PrognosisStatus progError = null;
                                if (errorMsg != null)
                                {
                                    try
                                    {
                                        progError = PrognosisStatus.valueOf(errorMsg);
                                        Logger.warn("PredictionFragment", "Keine Prognose empfangen, Fehler: " + progError);
                                    } catch (IllegalArgumentException ex)
                                    {
                                        Logger.error("PredictionFragment", "Unbekannter Fehlerkode! progError=" + errorMsg + " " + Arrays.toString(errorMsg.getBytes()), ex);
                                    }
                                }
                                if (progError != null)
                                {
                                    // Leaving the prediction area clears the predictions, resets
                                    // the stored server address and VersionService's address, and
                                    // wakes server selection if it is bound.
                                    if (progError.equals(PrognosisStatus.NOT_IN_RANGE))
                                    {
                                        Logger.debug("PredictionFragment", "Statt einer Prognose Bereich verlassen=" + progError.toString());
                                        fragment.mainThread.applyPredictions(null);
                                        ServerAddressStore.getInstance().setAddress(-1, null);
                                        VersionService.setServerAddress(null);
                                        if (fragment.serverSelectionBinder != null)
                                            fragment.serverSelectionBinder.wakeService();
                                    }
                                    else if (progError.equals(PrognosisStatus.NO_PERMISSION))
                                    {
                                        Logger.debug("PredictionFragment", "Keine Berechtigung " + progError);
                                        reportError(fragment.getContext(), PrognosisStatus.NO_PERMISSION);
                                    }
                                    else
                                    {
                                        // Failures count only while mainThread reports a speed
                                        // above 0.8333333. Because the test is for exactly 2,
                                        // later failures do not clear the predictions again until
                                        // a prognosis resets the count.
                                        if (fragment.mainThread.getSpeed() > 0.8333333f)
                                            ++fragment.prognosisErrorCount;
                                        if (fragment.prognosisErrorCount == 2)
                                        { // letzte Prognose entfernen, wenn zwei Mal keine empfangen wurde
                                            Logger.warn("PredictionFragment", "Zum 2-nten Mal keine Prognose empfangen -> lösche bestehende Prognosen!");
                                            fragment.mainThread.applyPredictions(null);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }

                }
            } catch (Exception e)
            {
                Logger.error("PredictionFragment", "Ausnahme beim Nachrichtenbearbeiten", e);
            }
        }
    }

    /**
     * Shows, replaces or hides the detour sign, given the new detour forecastsObj and the previous
     * one d. With no previous detour, forecastsObj must be non-null, and its sign is shown. With a
     * previous detour, a null forecastsObj hides the view, and a new detour with a sign is shown.
     * A new detour with a null sign changes nothing.
     */
    public void updateDetourSign(Detour forecastsObj, Detour d, FragmentActivity activity)
    {
        Logger.debug("PredictionFragment", "Umleitung=" + forecastsObj + " vorherige Uml.=" + d);
        if (d == null) // neue Umleitung wird angezeigt
        {
            if (forecastsObj.getSign() != null)
            {
                showDetourSign(forecastsObj.getSign());
                detourView.setVisibility(View.VISIBLE);
            }
        } else
        {
            if (forecastsObj == null) // Umleitung soll nicht mehr angezeigt werden
            {
                Logger.debug("PredictionFragment", "Umleitung:  Schild verstecken");
                detourView.setVisibility(View.INVISIBLE);
            } else // neue Umleitung ersetzt bestehende
            {
                Logger.debug("PredictionFragment", "Umleitung: Schild anzeigen");
                if (forecastsObj.getSign() != null)
                {
                    showDetourSign(forecastsObj.getSign());
                    detourView.setVisibility(View.VISIBLE);
                    // Example: the preference listener passes a LEAVE detour with a null id as
                    // both arguments, so the leave sign shows and disappears 10 s later.
                    if (forecastsObj.getDetourId() == null) // Schild nach 10 Sekunden verstecken
                    {
                        Timer timer = new Timer();
                        // Each such sign gets its own Timer thread. The task cancels its timer
                        // once it has run.
                        timer.schedule(new HideDetourTask(activity, timer), 10000);
                    }
                }
            }
        }
    }

    /**
     * Removes one status from errorQueue and redisplays the new head, or hides the banner when the
     * queue is empty. ERROR_HTTP_CODE also restarts the three-report count, even when that status
     * was not queued. A status that is not in the queue returns without touching the display. A
     * null status skips removal and only redisplays.
     */
    public void clearError(Context context, PrognosisStatus progError)
    {
        Logger.debug("PredictionFragment", "setze Fehlermeldung " + progError + " zurück");

        if (progError != null)
        {
            if (progError.equals(PrognosisStatus.ERROR_HTTP_CODE))
                consecutiveHttpErrors = 0;
            // check for valid message which could no longer be in list
            synchronized (errorQueue)
            {
                if (!errorQueue.contains(progError))
                    return;
                else
                    errorQueue.remove(progError);
            }
        }
        PrognosisStatus status = getFirstError();

        showErrorMessage(context, status);
    }

    /**
     * With queued statuses, this waits 500 ms, then shows the first one and sends the full list to
     * registered clients. With an empty queue nothing is scheduled.
     */
    @Override
    public void onResume()
    {
        Logger.verbose("PredictionFragment", "Resume aufgerufen");
        super.onResume();
        if (!errorQueue.isEmpty())
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // show first error, if any
                    PrognosisStatus err = getFirstError();
                    showErrorMessage(getContext(), err);
                    // send error list to registered clients, if any
                    sendErrorsToClients();
                }
            }, 500);
        }
    }

    /**
     * Schedules button and drawer layout for when the scene is ready. Pushes the bicycle, voice
     * and contrast preferences into the view thread, the advisor, the message store and
     * achievements. Starts voice output, registers networkReceiver and binds the services. onStop
     * undoes the receiver and, outside background mode, the services and voice output.
     */
    @Override
    public void onStart()
    {
        Logger.debug("PredictionFragment", "Start");
        super.onStart();

        {
            // warten, bis die Szene bereit ist, dann Ränder und Schublade einrichten
            final Handler handler = new Handler();
            // The runnable holds the fragment weakly and also checks destroyed, so a late run
            // after onDestroy does nothing.
            final WeakReference<PredictionFragment> fragmentRef = new WeakReference(this);
            handler.post(new Runnable()
            {
                PredictionFragment fragment;

                @Override
                public void run()
                {
                    fragment = fragmentRef.get();
                    if (!destroyed && fragment != null)
                    {
                        if (mainThread != null)
                        {
                            OverlayRenderer r = mainThread.getScene();
                            // Checks again in 100 ms until the scene reports enabled. The thread
                            // this handler runs on stays free meanwhile.
                            if (r != null && !r.isEnabled())
                            {
                                handler.postDelayed(this, 100);
                                return;
                            }
                        }
                        updateButtonMargins();

                        // Looked up again from the fragment's view, replacing the field set in
                        // onCreateView.
                        endTestDriveButton = (Button) fragment.getView().findViewById(R.id.endtestdrive);
                        OverlayRenderer scene = mainThread.getScene();
                        MarginLayoutParams params = (MarginLayoutParams) endTestDriveButton.getLayoutParams();
                        // The bottom margin is 4 paddings when getTextColor() returns 2 and 5
                        // paddings otherwise, for example 160 or 200 px at a padding of 40.
                        params.bottomMargin = Math.round(scene.getPaddingLeft() * (scene.getTextColor() == 2 ? 4.0f : 5.0f));
                        endTestDriveButton.setLayoutParams(params);

                        View drawer;
                        OverlayRenderer r = mainThread.getScene();
                        // The drawer starts below the top area at twice getPaddingLeft() plus
                        // getOpacity(), for example 2 * 40 + 100 = 180 px.
                        float offset = r.getPaddingLeft() * 2 + r.getOpacity();
                        Logger.debug("PredictionFragment", "Y-Offset Verkehrsmeldungen " + offset);
                        // DrawerController's drawer is used once it is ready, and the activity's
                        // SlidingDrawer otherwise. In both cases it is hidden before showDrawer is
                        // called.
                        if (DrawerController.getInstance().isReady())
                            drawer = (DrawerController.getInstance().getDrawer());
                        else
                            drawer = (SlidingDrawer) getActivity().findViewById(R.id.drawer);
                        params = (MarginLayoutParams) drawer.getLayoutParams();
                        params.setMargins(0, (int) offset, 0, 0);
                        drawer.setLayoutParams(params);
                        drawer.setVisibility(LinearLayout.GONE);
                        DrawerController.getInstance().showDrawer();
                    }
                }
            });
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        boolean bikeMode = sp.getBoolean(SettingsFragment.viewBicycleMode, false);
        Logger.debug("PredictionFragment", "Fahrradmodus beim Start=" + bikeMode);
        // Each start re-reads these preferences. The preference listener updates bicycle mode only
        // for the message store and achievements, not for mainThread or the advisor.
        mainThread.setBikeMode(bikeMode);
        messageStore.setMode(bikeMode);
        settingsListener.setBicycle(bikeMode);
        AchievementManager.getInstance().setBikeMode(bikeMode);

        boolean fullInfoState = sp.getBoolean(SettingsFragment.voiceOutModeFully, true);
        Logger.debug("PredictionFragment", "Sprachausgabe \"vollständiger Modus\" beim Start=" + (fullInfoState ? "an" : "aus"));
        // The achievement event is recorded each time the fragment starts with the option on.
        if (fullInfoState)
            EventRecorder.getInstance().recordEvent(AchievementType.TEST_EXT_VOICEOUT);
        settingsListener.setAnnounceAll(fullInfoState);

        boolean highContrastState = sp.getBoolean(SettingsFragment.viewBrightMode, false);
        Logger.debug("PredictionFragment", "onStart() hoher Kontrast=" + highContrastState);
        if (highContrastState)
            EventRecorder.getInstance().recordEvent(AchievementType.TEST_SUNMODE);
        mainThread.setNightMode(highContrastState);

        voiceOutputHelper.start();

        getContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        boolean background = sp.getBoolean(SettingsFragment.backgroundMode, false);
        if (!useServerThread)
        {
            // The geo service is bound with BIND_AUTO_CREATE and also started, so it
            // keeps running after the binding is released.
            Intent intent = new Intent(getActivity(), GeoPositionService.class);
            getActivity().bindService(intent, geoPositionConnection, Context.BIND_AUTO_CREATE);
            getActivity().startService(intent);

            intent = new Intent(getActivity(), ServerSelectionService.class);
            // In background mode, the server selection service is first unbound and stopped.
            // Unbinding a connection that is not bound throws, and that exception is ignored
            // before the service is bound again.
            if (background)
            {
                try
                {
                    getActivity().unbindService(serverSelectionConnection);
                    getActivity().stopService(intent);
                } catch (Exception ex)
                {
                }
            }
            getActivity().bindService(intent, serverSelectionConnection, Context.BIND_AUTO_CREATE);
        } else
            prognosisThread.setRunning(true);
    }

    @Override
    public void onStop()
    {
        Logger.debug("PredictionFragment", "Stop");
        getContext().unregisterReceiver(networkReceiver);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The background preference is read again here, so changing it between start and stop
        // changes which teardown runs.
        boolean background = sp.getBoolean(SettingsFragment.backgroundMode, false);
        // In background mode voice output and the services keep running. Only the network receiver
        // is unregistered, matching its registration in onStart.
        if (!background)
        {
            voiceOutputHelper.stop();
            if (!useServerThread)
            {
                getActivity().unbindService(geoPositionConnection);
                getActivity().unbindService(serverSelectionConnection);
                getActivity().stopService(new Intent(getActivity(), PrognosisQueryService.class));
            } else
                prognosisThread.setRunning(false);
        }
        super.onStop();
    }

    /**
     * Checked once in onCreateView. A false result queues NETWORK_DISABLED until NetworkReceiver
     * clears it.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean r = (activeNetworkInfo != null && activeNetworkInfo.isAvailable());
        Logger.debug("PredictionFragment", "isNetworkAvailable() returns " + r);
        return r;
    }

    /**
     * Sets the image for the sign's direction and places detourView from scene metrics. The height
     * is five paddings, and the view is centred horizontally on half the grid columns. The top is
     * getOpacity() plus (getMinHeight() - 7) paddings when getTextColor() returns 2, or minus 10
     * otherwise. For example, opacity 100, min height 12 and padding 40 give 100 + 2 * 40 = 180 px
     * outside that mode. A null sign returns before any view changes.
     */
    private void showDetourSign(DetourSign detourSign)
    {
        if (detourSign == null)
            return;
        int res = 0;
        switch (detourSign)
        {
            case LEFT:
                res = R.drawable.umleitunglinks;
                break;
            case LEFTISH:
                res = R.drawable.umleitunghalblinks;
                break;
            case AHEAD:
                res = R.drawable.umleitunggerade;
                break;
            case RIGHTISH:
                res = R.drawable.umleitunghalbrechts;
                break;
            case RIGHT:
                res = R.drawable.umleitungrechts;
                break;
            case END:
                res = R.drawable.umleitungende;
                break;
            case LEAVE:
                res = R.drawable.umleitungverlassen;
                break;
        }
        detourSignImage.setImageResource(res);
        {
            OverlayRenderer scene = mainThread.getScene();
            MarginLayoutParams params = (MarginLayoutParams) detourView.getLayoutParams();
            params.height = scene.getPaddingLeft() * 5;
            int weightDiff = (scene.getTextColor() == 2) ? 7 : 10;
            int left = Math.round(scene.getDistance());
            // The view is centred on half of getPriority(), the grid columns. For example, distance
            // 0, 10 columns, padding 40 and width 215 give 200 - 107 = 93 px.
            left += (scene.getPriority() / 2) * scene.getPaddingLeft();
            left -= detourSignWidth / 2;
            int top = Math.round(scene.getOpacity());
            top += (scene.getMinHeight() - weightDiff) * scene.getPaddingLeft();
            Logger.debug("PredictionFragment", "Umleitung Ränder: (" + left + "," + top + ")");
            params.setMargins(left, top, 0, 0);
            detourView.setLayoutParams(params);
            detourView.requestLayout();
        }
    }

    /**
     * Fills one active or open target slot with a progress icon and a title, and makes the slot
     * visible. Tapping the slot opens the detail layout with the same bitmap, the title, the
     * description and a status line built from getProgress() and the achievement's target.
     */
    private void showTargetItem(AchievementTarget at, ImageView ivw, TextView tvw)
    {
        ivw.setVisibility(ImageView.VISIBLE);
        tvw.setVisibility(TextView.VISIBLE);

        // Resource names are built from the target's fields, with "you" in front in you-mode. Each
        // string is formatted with getTargetValue() as its only argument.
        at.setTitle(getStringByName((youModeEnabled ? "you" : "") + at.getTitleName(), at.getTargetValue()));
        at.setDescription(getStringByName((youModeEnabled ? "you" : "") + at.getDescriptionName(), at.getTargetValue()));
        // The icon is looked up by name only while getIcon() is null.
        if (at.getIcon() == null)
            at.setIcon(getDrawableByName(at.getIconName()));
        float progress = 0.0f;
        // Progress is getProgressValue() / getTargetValue(), for example 3 / 10 = 0.3. A target of 0
        // or less gives 0 and avoids dividing by zero.
        if (at.getTargetValue() > 0)
            progress = (float) at.getProgressValue() / at.getTargetValue();
        final Bitmap bitmap = createProgressIcon(at.getIcon(), 0xff1ea0e6, progress);
        ivw.setImageBitmap(bitmap);
        ivw.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                detailImage.setImageBitmap(bitmap);
                detailShortText.setText(at.getTitle());
                detailLongText.setText(at.getDescription());
                detailStatusText.setText(getResources().getString(R.string.achievementdetail_status0) +
                        " " + (at.getProgress() == null ? "0" : Integer.toString(at.getProgress().getValue())) +
                        " " + getResources().getString(R.string.achievementdetail_status1) + " " +
                        Integer.toString(at.getAchievement().getTarget()));
                achievementDetailLayout.setVisibility(LinearLayout.VISIBLE);
                AppConstants.achievementDetailShown.set(true);
            }
        });

        tvw.setText(at.getTitle());
    }

    /**
     * Queues a status if it is one of the listed kinds and not queued yet, then shows the head of
     * the sorted queue. ERROR_HTTP_CODE is queued only on its third consecutive report since
     * clearError last reset it, so reports 1 and 2 return silently. A duplicate returns without
     * redisplay. A null or unlisted status queues nothing but still redisplays.
     */
    public void reportError(Context context, PrognosisStatus errorMsg)
    {
        Logger.debug("PredictionFragment", "setze Fehlermeldung=" + errorMsg);
        if (errorMsg != null)
        {
            if (errorMsg.equals(PrognosisStatus.NETWORK_DISABLED) ||
                    errorMsg.equals(PrognosisStatus.ERROR_LOCAL_NO_CONNECTION) ||
                    errorMsg.equals(PrognosisStatus.LOCATION_PROVIDER_DISABLED) ||
                    errorMsg.equals(PrognosisStatus.ERROR_URL_NOT_FOUND) ||
                    errorMsg.equals(PrognosisStatus.ERROR_HTTP_CODE) ||
                    errorMsg.equals(PrognosisStatus.NOT_IN_RANGE) ||
                    errorMsg.equals(PrognosisStatus.NO_PERMISSION) ||
                    errorMsg.equals(PrognosisStatus.INVALID_KEY) ||
                    errorMsg.equals(PrognosisStatus.LOCATION_NO_UPDATE_RECEIVED) ||
                    errorMsg.equals(PrognosisStatus.NO_LOCATION) ||
                    errorMsg.equals(PrognosisStatus.SERVER_CONNECTING) ||
                    errorMsg.equals(PrognosisStatus.PROGNOSISSERVER_CONNECTING) ||
                    errorMsg.equals(PrognosisStatus.DRIVEDIRECTION_UNKNOWN) ||
                    errorMsg.equals(PrognosisStatus.NO_PREDICTION_TO_SHOW) ||
                    errorMsg.equals(PrognosisStatus.LSA_NOT_IN_SYSTEM) ||
                    errorMsg.equals(PrognosisStatus.LSA_OR_SG_BLOCKED) ||
                    errorMsg.equals(PrognosisStatus.ERROR_SERVER_NO_ANSWER)
                    )
            {
                if (errorMsg.equals(PrognosisStatus.ERROR_HTTP_CODE))
                {
                    consecutiveHttpErrors++;
                    if (consecutiveHttpErrors < 3)
                        return; // einzelne HTTP-Fehler werden nicht angezeigt
                }
                // check for valid message which could be already in list
                synchronized (errorQueue)
                {
                    if (errorQueue.contains(errorMsg))
                        return;
                    errorQueue.addLast(errorMsg);
                }
            }
        }
        PrognosisStatus status = getFirstError();

        showErrorMessage(context, status);
    }

    /**
     * Sorts errorQueue in place with errorComparator and returns its head, or null when the queue
     * is empty. Later readers of the queue, such as sendErrorsToClients, see this order.
     */
    private PrognosisStatus getFirstError()
    {
        PrognosisStatus status = null;
        if (!errorQueue.isEmpty())
        {
            synchronized (errorQueue)
            {
                Collections.sort(errorQueue, errorComparator);
                // erstes Element nach der Sortierung
                {status = (PrognosisStatus) errorQueue.getFirst();}
            }
        }
        return status;
    }

    /**
     * Renders status in the error banner, or hides the banner when status is null. Each listed
     * status picks an icon, a text and a background colour. A status outside the switch is logged
     * and leaves the banner unchanged. Without a context, the fixed fallback text is shown on the
     * default background. Any Throwable is logged instead of thrown.
     */
    private void showErrorMessage(Context context, PrognosisStatus status)
    {
        try
        {
            if (status == null)
            {
                Logger.debug("PredictionFragment", "Fehlernachricht versteckt");
                if (errorView.getVisibility() != RelativeLayout.GONE)
                    errorView.setVisibility(RelativeLayout.GONE);
                return;
            }
            Logger.debug("PredictionFragment", "Fehlernachricht=" + status);
            // Fallback ohne Kontext
            String errorMessage = "Keine Serverantwort";
            int backgroundColor = R.color.colorErrorRed;
            int image = R.drawable.error_icon_network_not_available;
            // Only whether textColor is set matters below. The three warnings that set it use
            // scene.getLevel() as the text colour, and every other status uses scene.getWidth().
            Integer textColor = null;
            if (context != null)
            {
                switch (status)
                {
                    // Server not reachable
                    case ERROR_URL_NOT_FOUND:
                    case ERROR_HTTP_CODE:
                        image = R.drawable.error_icon_server_unreachable;
                        errorMessage = context.getString(R.string.error_message_server_unreachable);
                        backgroundColor = R.color.colorErrorLightRed;
                        break;
                    // server reachable, but does not respond
                    case ERROR_SERVER_NO_ANSWER:
                        errorMessage = context.getString(R.string.error_message_server_no_answer);
                        break;
                    case NOT_IN_RANGE:
                        image = R.drawable.error_icon_outside_of_prediction_range;
                        errorMessage = context.getString(R.string.error_message_outside_of_prediction_range);
                        backgroundColor = R.color.colorErrorLightRed;
                        break;
                    case NO_PERMISSION:
                        image = R.drawable.error_icon_outside_of_prediction_range;
                        errorMessage = context.getString(R.string.error_no_permission);
                        backgroundColor = R.color.colorErrorLightRed;
                        break;
                    case INVALID_KEY:
                        image = R.drawable.error_icon_outside_of_prediction_range;
                        errorMessage = context.getString(R.string.error_invalid_key);
                        backgroundColor = R.color.colorErrorLightRed;
                        break;
                    // network connection not available
                    case NETWORK_DISABLED:
                    case ERROR_LOCAL_NO_CONNECTION:
                        errorMessage = context.getString(R.string.error_message_network_not_available);
                        break;
                    // location provider does not function
                    case LOCATION_PROVIDER_DISABLED:
                        image = R.drawable.error_icon_location_provider_disabled;
                        errorMessage = context.getString(R.string.error_message_location_provider_disabled);
                        break;
                    // no new coordinates received
                    case LOCATION_NO_UPDATE_RECEIVED:
                        image = R.drawable.error_icon_location_provider_disabled;
                        errorMessage = context.getString(R.string.error_message_location_no_update);
                        break;
                    // no location found
                    case NO_LOCATION:
                        backgroundColor = R.color.colorBasicGreen;
                        image = R.drawable.info_icon_location_provider;
                        errorMessage = context.getString(R.string.info_message_determine_position);
                        break;
                    case SERVER_CONNECTING:
                        backgroundColor = R.color.colorBasicGreen;
                        image = R.drawable.info_icon_network;
                        errorMessage = context.getString(R.string.info_message_connecting);
                        break;
                    case PROGNOSISSERVER_CONNECTING:
                        backgroundColor = R.color.colorBasicGreen;
                        image = R.drawable.ic_server;
                        errorMessage = context.getString(R.string.info_message_progserver_connecting);
                        break;
                    case DRIVEDIRECTION_UNKNOWN:
                        image = R.drawable.ic_warnungkeinerichtung;
                        errorMessage = context.getString(R.string.error_message_direction_undetermined);
                        backgroundColor = R.color.colorErrorLightRed;
                        break;
                    case NO_PREDICTION_TO_SHOW:
                        image = R.drawable.error_icon_no_prediction;
                        textColor = R.color.colorErrorGray;
                        backgroundColor = R.color.colorErrorDarkGray;
                        errorMessage = context.getString(R.string.warning_message_no_prognosis);
                        break;
                    case LSA_NOT_IN_SYSTEM:
                        image = R.drawable.ic_warnungnichtimsystem;
                        textColor = R.color.colorErrorGray;
                        backgroundColor = R.color.colorErrorDarkGray;
                        errorMessage = context.getString(R.string.warning_lsa_not_in_system);
                        break;
                    case LSA_OR_SG_BLOCKED:
                        image = R.drawable.ic_warnungprognosegesperrt;
                        textColor = R.color.colorErrorGray;
                        backgroundColor = R.color.colorErrorDarkGray;
                        errorMessage = context.getString(R.string.warning_message_no_prognosis_perm);
                        break;
                    default:
                        Logger.error("PredictionFragment", "" + status);
                        return;
                }
            } else
            {
                errorMessage = "Keine Serverantwort";
                Logger.error("PredictionFragment", "Kontext ist Null - " + status);
            }
            errorImage.setImageResource(image);
            errorText.setText(errorMessage);
            OverlayRenderer scene = mainThread.getScene();
            if (textColor != null)
                errorText.setTextColor(scene.getLevel());
            else
                errorText.setTextColor(scene.getWidth());
            MarginLayoutParams params = (MarginLayoutParams) errorView.getLayoutParams();
            // Height is twice getPaddingLeft(), for example 40 gives 80 px. Layout mode 2 adds the
            // screen height below the grid, getRowCount() - getWeight(), and mode 1 instead lifts the
            // banner by that much plus two cells, above the speedometer strip.
            params.height = Math.round(scene.getPaddingLeft() * 2.0f);
            // For example, 1080 - 340 = 740 px when getTextColor() returns 2, the same as the
            // message width in PrognosisMessageHandler.
            params.width = Math.round(scene.getColumnCount());
            if (scene.getTextColor() == 2)
            {
                params.height += scene.getRowCount() - scene.getWeight();
                params.width -= Math.round(scene.getPaddingLeft() * 4 + scene.getColumnCount() - scene.getWeightFactor());
            }
            // For example, padding 40, row count 1920 and weight 1800 give a bottom margin of 80 +
            // 120 = 200 px.
            int bottomMargin = (scene.getTextColor() == 1 ?
                    (int) (scene.getPaddingLeft() * 2 + (scene.getRowCount() - scene.getWeight())) : 0);
            params.setMargins(0, 0, 0, bottomMargin);
            errorView.setLayoutParams(params);
            errorView.setBackgroundResource(backgroundColor);
            errorView.setVisibility(RelativeLayout.VISIBLE);

            // The invalid-key dialog opens only while that status heads the queue, and any other
            // status hides it. Its top margin is 6 or 5 paddings, as for the drive-data panel. Its
            // bottom margin is 2 paddings, plus 2 more when getTextColor() returns 1, for example
            // 160 px at a padding of 40.
            if (status == PrognosisStatus.INVALID_KEY)
            {
                params = (MarginLayoutParams) invalidKeyDialog.getLayoutParams();
                if (scene.getTextColor() == 2)
                {
                    params.width = Math.round(scene.getColumnCount());
                    params.width -= Math.round(scene.getPaddingLeft() * 4 + scene.getColumnCount() - scene.getWeightFactor());
                }
                float topMargin = (scene.getTextColor() == 2 ? scene.getPaddingLeft() * 6.0f : scene.getPaddingLeft() * 5.0f);
                bottomMargin = 2 * scene.getPaddingLeft();
                bottomMargin += (scene.getTextColor() == 1 ?
                        scene.getPaddingLeft() * 2 : 0);
                params.setMargins(0, Math.round(topMargin), 0, bottomMargin);
                invalidKeyDialog.setLayoutParams(params);
                invalidKeyDialog.setVisibility(LinearLayout.VISIBLE);
            } else
            {
                invalidKeyDialog.setVisibility(LinearLayout.GONE);
            }
        } catch (Throwable ex)
        {
            Logger.error("PredictionFragment", "Ausnahme gefangen", ex);
        }
    }

    /**
     * Applies one changed preference: the drive-data and tracking flags, auto-show, bicycle mode
     * for the message store and achievements, the test-drive button and detour sign, and turning
     * virtual signs off. statsLangYouUsage is not read here, so youModeEnabled keeps its onCreate
     * value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        boolean updateDisplay = false;
        if (key.equals(SettingsFragment.showStatistics))
        {
            driveDataEnabled = sharedPreferences.getBoolean(SettingsFragment.showStatistics, false);
            Logger.debug("PredictionFragment", "Einstellung " + SettingsFragment.showStatistics + " neu gesetzt=" + driveDataEnabled);
            updateDisplay = true;
        }
        if (key.equals(SettingsFragment.showGamification))
        {
            trackingEnabled = sharedPreferences.getBoolean(SettingsFragment.showGamification, false);
            Logger.debug("PredictionFragment", "Einstellung " + SettingsFragment.showGamification + " neu gesetzt=" + trackingEnabled);
            // AchievementManager is started or stopped to match, as in onCreate.
            if (trackingEnabled)
                AchievementManager.getInstance().start();
            else
                AchievementManager.getInstance().stop();
            updateDisplay = true;
        }
        if (key.equals(SettingsFragment.showStatsAutomatically))
            statisticsAutoShow = sharedPreferences.getBoolean(SettingsFragment.showStatsAutomatically, false);
        if (updateDisplay)
        {
            // Only the offered button is hidden. An open panel stays until it is dismissed.
            if (statisticsButtonShown && !(driveDataEnabled || trackingEnabled))
            {
                statisticsButtonShown = false;
                statisticsButton.setVisibility(FloatingActionButton.GONE);
            }
        }
        if (SettingsFragment.viewBicycleMode.equals(key))
        {
            boolean bikeMode = sharedPreferences.getBoolean(SettingsFragment.viewBicycleMode, false);
            messageStore.setMode(bikeMode);
            AchievementManager.getInstance().setBikeMode(bikeMode);
            Logger.debug("PredictionFragment", "Fahrradmodus geändert");
        }
        if (SettingsFragment.testDriveFilename.equals(key))
        {
            Activity act = getActivity();
            // The change can arrive while the fragment has no activity or no button. It is then
            // only logged.
            if (act == null || endTestDriveButton == null)
            {
                if (act == null)
                    Logger.warn("PredictionFragment", "Fragment ist null");
                if (endTestDriveButton == null)
                    Logger.warn("PredictionFragment", "Button ist null");
                return;
            }
            act.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    String test = sharedPreferences.getString(SettingsFragment.testDriveFilename, "");
                    if (!test.isEmpty())
                    {
                        endTestDriveButton.setText(getResources().getString(AppConstants.running.get() ? R.string.predfrag_button_end_demodrive :
                                R.string.predfrag_button_end_testdrive));
                        endTestDriveButton.setVisibility(Button.VISIBLE);
                    } else
                    {
                        // An empty file name ends the test drive. Passing null as the new detour
                        // and a LEAVE detour as the previous one makes updateDetourSign hide the
                        // sign at once.
                        Detour detour = new Detour(null, DetourSign.LEAVE, 0, 0);
                        updateDetourSign(null, detour, getActivity());
                        endTestDriveButton.setVisibility(Button.INVISIBLE);
                    }
                }
            });
        }
        if (key.equals(SettingsFragment.showVirtualVms))
        {
            boolean showBoxes = sharedPreferences.getBoolean(SettingsFragment.showVirtualVms, false);
            Logger.debug("PredictionFragment", "virtuelle Tafeln+Umleitungen anzeigen=" + showBoxes);
            // Turning virtual signs off forgets the stored detour and passes a LEAVE detour with a
            // null id as both arguments, so the leave sign shows and HideDetourTask hides it 10 s
            // later.
            if (!showBoxes)
            {
                // vorhandene Umleitung ausschalten und entfernen
                if (AppConstants.mapData != null)
                {
                    AppConstants.mapData = null;
                    Detour detour = new Detour(null, DetourSign.LEAVE, 0, 0);
                    updateDetourSign(detour, detour, getActivity());
                }
            }
        }
    }

    /**
     * Prepares the state that needs no views: a number format with at most one decimal, the
     * preference flags, the AchievementManager state, the volume observer and StartMessageService.
     * It registers this fragment as a preference listener, which onDestroy unregisters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.debug("PredictionFragment", "Erstellen");

        // The locale's DecimalFormat keeps its own separators after applyPattern, so 12.345 shows
        // as 12,3 in a comma locale. The fallback pattern also uses the default locale's symbols.
        NumberFormat loc = NumberFormat.getInstance(Locale.getDefault());
        if (loc instanceof DecimalFormat)
        {
            decimalFormat = (DecimalFormat) loc;
            decimalFormat.applyPattern("#.#");
        } else
        {
            decimalFormat = new DecimalFormat("#.#");
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        sp.registerOnSharedPreferenceChangeListener(this);
        driveDataEnabled = sp.getBoolean(SettingsFragment.showStatistics, false);
        trackingEnabled = sp.getBoolean(SettingsFragment.showGamification, false);
        if (trackingEnabled)
            AchievementManager.getInstance().start();
        else
            AchievementManager.getInstance().stop();
        youModeEnabled = sp.getBoolean(SettingsFragment.statsLangYouUsage, false);
        statisticsAutoShow = sp.getBoolean(SettingsFragment.showStatsAutomatically, false);

        volumeObserver = new VolumeObserver(getContext(), new Handler());
        // Watches all system settings, descendants included, on the application context, so volume
        // changes reach VolumeObserver. onDestroy unregisters it.
        getContext().getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, volumeObserver);

        Intent intent = new Intent(getActivity(), StartMessageService.class);
        // startService returns null when the service cannot be found, and that case is only
        // logged.
        ComponentName cn = getActivity().startService(intent);
        if (cn == null)
            Logger.error("PredictionFragment", "StartMeldungen konnte nicht gestartet werden, ComponentName=null");
    }

    /**
     * Updates the voice button when a system setting changes, reading the media stream volume at
     * that moment. It runs on the Handler created in onCreate and does nothing if no AudioManager
     * was found.
     */
    public class VolumeObserver extends ContentObserver
    {
        AudioManager audioManager;

        public VolumeObserver(Context context, Handler handler)
        {
            super(handler);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public boolean deliverSelfNotifications()
        {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            if (audioManager != null)
            {
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Logger.debug("PredictionFragment", "Volumenänderung Lautstärke=" + currentVolume);
                // The icon shows sound-off when voice output is on but the volume is 0.
                updateVoiceButton(voiceOutputHelper.isEnabled(), currentVolume > 0);
            }
        }
    }

    /**
     * Runs once on its Timer's thread and hides detourView through the activity's UI thread, since
     * views may only be changed there.
     */
    public class HideDetourTask extends TimerTask
    {
        FragmentActivity activity;
        Timer timer;

        public HideDetourTask(FragmentActivity activity, Timer timer)
        {
            this.activity = activity;
            this.timer = timer;
        }

        @Override
        public void run()
        {
            Logger.debug("PredictionFragment", "Ausführung Zeitgeber Umleitung");
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    detourView.setVisibility(View.INVISIBLE);
                }
            });
            // The task runs once, so its timer and the timer's thread end with it.
            timer.cancel();
        }
    }
}
