/*
 * Main screen of the app. It hosts a two-page pager (prediction view and web map), a navigation
 * drawer, a sliding message drawer and short-lived area-enter and area-leave screens, and onCreate
 * starts and binds six background services. The services report back through handlers and one
 * shared Messenger, all on the main looper. Each handler reaches the activity through a weak
 * reference and does nothing once the activity is gone. The service handlers, the database and the
 * achievement tracker are static: each new instance replaces the handlers, while the database and
 * tracker are created once per process. onStart and onStop wake and sleep three of the services,
 * and onDestroy stops all six unless background mode is set.
 */
package de.quataro.android.ssp;

import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.SlidingDrawer;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.achievement.AchievementManager;
import app.achievement.AchievementTracker;
import app.achievement.EventRecorder;
import app.achievement2.AchievementType;
import r4.LogFileWriter;
import r4.LogRouter;
import log.Logger;
import app.model.MaintenanceLocation;
import app.model.MaintenanceParser;
import app.model.PrognosisStatus;
import app.model.Version;
import v4.DrawerAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.guidance.OverlayRenderer;
import app.gps.SignalPlan;

import de.quataro.android.ssp.database.DriveDatabase;
import de.quataro.android.ssp.service.GeoPositionService;
import de.quataro.android.ssp.service.MaintenanceService;
import de.quataro.android.ssp.service.ServerSelectionService;
import de.quataro.android.ssp.service.StartMessageService;
import de.quataro.android.ssp.service.UuidChangeService;
import de.quataro.android.ssp.service.VersionService;
import de.quataro.android.ssp.view.TimeView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Besides being the screen, the activity handles drawer item clicks and listens for preference
 * changes. The preference listener is registered as the last step of onCreate and removed in
 * onDestroy.
 */
public class MainActivity extends AppCompatActivity
        implements DrawerAdapter.OnItemClickListener, ComponentCallbacks2,
        SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Hashes the prognosis area string chosen in onCreate into AppConstants.DEFAULT_CODE.
     */
    private final HashGenerator hashGenerator = new HashGenerator();

    /**
     * Static so versionConnection can hand it to the version service. Each onCreate replaces it
     * with a fresh VersionInfoHandler, and onDestroy sets it to null when background mode is off.
     */
    private static Handler versionHandler;

    /**
     * Returns the activity itself, for inner classes and handlers that need the activity rather
     * than the application context.
     */
    private Context getActivityContext() {
        return this;
    }
    /**
     * Reads the integer array stored under key. If the key is missing or any element is not an
     * integer, the catch replaces ret, so the result is an empty array rather than a partial one;
     * for example [15, "x", 17] gives length 0. The version check treats an empty array as
     * offering no version at all.
     */
    private int[] parseIntArray(JSONObject json, String key) {

        int[] ret;

        try {
            JSONArray array = json.getJSONArray(key);
            ret = new int[array.length()];

            for (int i = 0; i < array.length(); i++) {
                ret[i] = array.getInt(i);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException gefangen: " + e);
            ret = new int[0];
        }
        return ret;
    }

    private static final String TAG = "MainActivity";

    /**
     * Page FRAG_PROGNOSIS holds the prediction fragment and page FRAG_MESSAGES holds the web map.
     */
    private ViewPager pager;
    private DrawerLayout drawerLayout;
    /**
     * In-service notice with the maintenance end time; MaintenanceHandler switches it between
     * VISIBLE and INVISIBLE.
     */
    private View inServiceView;
    /**
     * Overlay message drawn over the prediction scene during maintenance; MaintenanceHandler sizes
     * and places it from the renderer's values.
     */
    private RelativeLayout maintMessageView;
    private TextView maintMessageText;
    private View leftDrawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Custom action bar view. It stays null when the activity has no support action bar.
     */
    private TimeView timeView;

    /**
     * Set either when the pager adapter creates the page or from the fragment manager after a
     * restore. It is null before that, so every user checks it first.
     */
    private PredictionFragment predictionFragment;
    private WebMapFragment messageFragment;
    /**
     * Non-null only while the matching area screen is shown. Back handling and
     * removeRegionFragmentsTask clear it again.
     */
    private AreaEnterFragment enterRegionFragment;
    private LeaveAreaFragment leaveRegionFragment;

    /**
     * Non-null while file logging is active; startLogging and stopLogging switch it on and off.
     */
    private LogFileWriter logger;

    /**
     * Latest version document parsed from the version service, replaced on every non-empty version
     * message.
     */
    private SignalPlan versionInfo;
    /**
     * This app's version name with a trailing "d" removed. It is compared with the version the
     * server offers.
     */
    private String appVersion;


    /**
     * Public and static so other components can post a "closedialog" message. Each onCreate points
     * it at the newest activity.
     */
    public static Handler closeDialogHandler;
    /**
     * Passed to the maintenance service in maintenanceConnection, so it must be assigned before
     * that callback runs; onCreate does this before binding.
     */
    private static Handler maintenanceHandler;

    /**
     * Binders stay null until their connection callback arrives, so onStart and onStop skip them
     * on the very first start.
     */
    private MaintenanceService.MaintenanceBinder maintenanceBinder;

    /**
     * Process-wide: opened or created only by the first onCreate, then kept across activity
     * instances.
     */
    private static DriveDatabase driveDatabase;
    private static AchievementTracker achievements;

    private VersionService.LocalBinder versionBinder;

    private ServerSelectionService.ServiceBinder serverSelectionBinder;
    private UuidChangeService.UuidBinder uuidChangeBinder;

    /**
     * Created in onCreate and registered with DeferredUrlNotifier; onDestroy unregisters it.
     */
    private ServerAddressStore.ServerAddressListener regionListener;

    /**
     * Counts taps on the drawer logo. Every fifth tap toggles the debug print preference.
     */
    private int logoTapCount;

    /**
     * Gives the version service the static versionHandler and the shared messenger. A null binder
     * leaves versionBinder unchanged.
     */
    private final ServiceConnection versionConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.info(TAG, "versionServiceConnection->onServiceConnected(): Verbindung zum Dienst aufgebaut");
            if (service != null) {
                versionBinder = (VersionService.LocalBinder) service;
                versionBinder.attachHandler(versionHandler);
                versionBinder.setMessenger(messenger);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.info(TAG, "versionServiceConnection->onServiceDisconnected(): Verbindung zum Dienst abgebaut");
        }
    };
    /**
     * Keeps the binder for sleep and wake, and passes the shared messenger to the service for its
     * error reporting.
     */
    private final ServiceConnection serverSelectionConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.info(TAG, "Verbindung zum Serverauswahldienst aufgebaut");
            serverSelectionBinder = (ServerSelectionService.ServiceBinder)service;
            serverSelectionBinder.initErrorHandling(messenger);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.info(TAG, "Verbindung zum Serverauswahldienst abgebaut");
        }
    };

    /**
     * Only keeps the binder so onStop and onStart can send sleep and wake requests.
     */
    private final ServiceConnection uuidChangeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.info(TAG, "Verbindung zum UUID Änderungsdienst aufgebaut");
            uuidChangeBinder = (UuidChangeService.UuidBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.info(TAG, "Verbindung zum UUID Änderungsdienst abgebaut");
        }
    };

    /**
     * Installs the static maintenanceHandler as the service callback, so that handler must already
     * exist when this runs.
     */
    private final ServiceConnection maintenanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.info(TAG, "Verbindung zum Wartungsdienst aufgebaut");
            if (service != null) {
                maintenanceBinder = (MaintenanceService.MaintenanceBinder)service;
                maintenanceBinder.setCallback(maintenanceHandler);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.info(TAG, "Verbindung zum Wartungsdienst abgebaut");
        }
    };

    /**
     * One Messenger is shared by several services. Its handler copies every message to the
     * prediction fragment and toggles the out-of-area banner.
     */
    private final Messenger messenger = new Messenger(new ActivityMessageHandler(this));

    /**
     * Only registers the shared messenger with the start message service.
     */
    private final ServiceConnection startMessageConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            StartMessageService.LocalBinder localBinder = (StartMessageService.LocalBinder)iBinder;
            localBinder.attach(messenger);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Handed to the geo-position service as its fragment handler.
     */
    private final Handler messageHandler = new ForwardingHandler();

    // Leitet Nachrichten des Positionsdienstes an das Prognosefragment weiter
    private static class ForwardingHandler extends Handler {

        /**
         * Bound to the main looper, so messages reach the prediction fragment on the UI thread
         * whichever thread sends them.
         */
        public ForwardingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Calls the fragment's static handler directly with a copy instead of queuing the
            // message. Messages that arrive while that handler is null are dropped.
            if (PredictionFragment.prognosisHandler != null) {
                PredictionFragment.prognosisHandler.handleMessage(Message.obtain(msg));
            }
        }
    }

    /**
     * Registers both the forwarding handler and the shared messenger with the position service.
     */
    private final ServiceConnection geoPositionConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.info(TAG, "Verbindung zum GeoPositionsdienst aufgebaut");
            GeoPositionService.GeoPositionBinder localBinder =  (GeoPositionService.GeoPositionBinder)service;
            localBinder.setFragmentHandler(messageHandler);
            localBinder.registerMessenger(messenger);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }
    };




    @Override
    protected void onStop() {
        // Puts the three services that support sleep and wake to sleep while the screen is not
        // visible; onStart wakes them again.
        Logger.info(TAG, "onStop() aufgerufen");

        if (serverSelectionBinder != null) {
            serverSelectionBinder.sleepService();
        }
        if (versionBinder !=  null) {
            versionBinder.sleep();
        }
        if (uuidChangeBinder != null) {
            uuidChangeBinder.requestSleep();
        }
        super.onStop();
    }

    /**
     * Set by the first back press that would leave the app. A second press within exitTimeoutMs
     * ends the activity through super.onBackPressed.
     */
    private boolean backPressed = false;
    /**
     * Length in milliseconds of the window for the confirming second back press.
     */
    private int exitTimeoutMs = 2000;
    /**
     * Milliseconds until an area-enter or area-leave screen is removed automatically.
     */
    private int regionTimeoutMs = 5000;
    /**
     * The no-argument Handler binds to the thread that builds the activity, the main thread, so
     * the reset task runs there.
     */
    private Handler backHandler = new Handler();
    /**
     * Clears backPressed, so the next press shows the exit hint again instead of leaving.
     */
    private Runnable resetBackPressedTask = new Runnable() {
        public void run() {
            Logger.debug("MainActivity", "(Zurücktaste gedrückt) zurückgesetzt");

            backPressed = false;
        }
    };

    /**
     * Drawer positions 0 to 6 are handled through the D_ constants; a higher position is only
     * logged. The drawer is closed at the end in every case.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (position < 7) {
           Intent intent;

            switch (position) {
                // D_PROGNOSE and D_MESSAGES equal FRAG_PROGNOSIS and FRAG_MESSAGES, so the drawer
                // position doubles as the pager page index.
                case D_PROGNOSE:
                case D_MESSAGES:
                    // runOnUiThread executes the Runnable's run on the UI thread. The Thread
                    // object only serves as that Runnable and is never started.
                    runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            pager.setCurrentItem(position);
                        }
                    }));
                    break;

                case D_SETTINGS:
                    Logger.event(TAG,"Einstellungen ausgewählt");
                    intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
                    break;

                case D_TUTORIAL:
                    Logger.event(TAG, "Tutorial ausgewählt");
                    intent = new Intent(this, TutorialActivity.class);
                    startActivity(intent);
                    break;

                case D_HELP:
                    Logger.event(TAG,"Hilfe ausgewählt");
                    // Opening help also records the HELP achievement event.
                    EventRecorder.getInstance().recordEvent(AchievementType.HELP);
                    intent = new Intent(this, HelpActivity.class);
                    startActivity(intent);
                    break;

                case D_ABOUT:
                    Logger.event(TAG,"Über ausgewählt");
                    intent = new Intent(this, AboutActivity.class);
                    startActivity(intent);
                    break;

                case D_DEMODRIVE:
                    Logger.event(TAG, "Demofahrt starten");
                    // A demo drive is refused while recording, simulation or test-drive playback
                    // is on. They are checked in that order, and the first one that is on picks
                    // the warning.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    String demoStringKey = null;
                    if (preferences.getBoolean(SettingsFragment.testDriveRecord, false)) {
                        demoStringKey = TAG + ".DEMO_NOT_ON;recording";
                    } else {
                        if (preferences.getBoolean(SettingsFragment.simulation, false)) {
                            demoStringKey = TAG + ".DEMO_NOT_ON;simulating";
                        } else {
                            if (preferences.getBoolean(SettingsFragment.testDrivePlay, false)) {
                                demoStringKey = TAG + ".DEMO_NOT_ON;playing";
                            }
                        }
                    }
                    if (demoStringKey != null) {
                        // Preset to the recording text; the switch then sets the text that matches
                        // the key.
                        String demoOnWarning = getResources().getString(R.string.demodrive_record_on);
                        switch (demoStringKey) {
                            case TAG + ".DEMO_NOT_ON;recording":
                                demoOnWarning = getResources().getString(R.string.demodrive_record_on);
                                break;
                            case TAG + ".DEMO_NOT_ON;simulating":
                                demoOnWarning = getResources().getString(R.string.demodrive_simulation_on);
                                break;
                            case TAG + ".DEMO_NOT_ON;playing":
                                demoOnWarning = getResources().getString(R.string.demodrive_testdrive_on);
                                break;
                            default:
                                break;
                        }
                        Toast demoNoton = Toast.makeText(this,demoOnWarning, Toast.LENGTH_LONG);
                        demoNoton.show();
                    } else {
                        // Clears the current address under code -1 before demo mode begins. It
                        // then marks the app as running and copies the current orientation as the
                        // drive's start orientation.
                        ServerAddressStore.getInstance().setAddress(-1, null);
                        AppConstants.running.set(true);
                        AppConstants.areaName = "Demo *";
                        AppConstants.driveStartOrientation = AppConstants.orientation;

                        // Mit diesem Aufruf bekommen wir für die Demofahrt die richtige Prognoseserver-Adresse
                        AppConstants.currentCity = MaintenanceLocation.DÜSSELDORF;
                        // Jetzt noch den Prognoseserver besorgen für die Demofahrt
                        int code = AppConstants.currentCity.getCode();
                        // Reuses an address already stored for the city code, and builds the fixed
                        // fallback only when there is none. Either way the result is stored back
                        // under that code.
                        String address = ServerAddressStore.getInstance().getAddress(code);
                        if (address == null) {
                            address = "https://server.example/duesseldorf/ssp";
                            address += "-apha";
                            address += "/rest/position/v" + Integer.toString(17);
                        }
                        ServerAddressStore.getInstance().setAddress(code, address);



                        // The demo consists of selecting the "Demo *" file and switching playback
                        // on. apply writes these preferences asynchronously.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(SettingsFragment.testDriveFilename, "Demo *");
                        editor.putBoolean(SettingsFragment.testDrivePlay, true);
                        editor.apply();
                        // A demo that actually starts records the DEMO achievement event; a
                        // refused one does not.
                        EventRecorder.getInstance().recordEvent(AchievementType.DEMO);
                        Logger.event(TAG, "Demofahrt starten...fertig");
                    }
                    break;

                default:
                    break;
            }
        } else {
            // Reached for any position of 7 or more.
            Logger.warn(TAG, "angeklickt: keine Sicht vorhanden");

        }
        // Closes the drawer after every click, including a refused demo and out-of-range
        // positions.
        drawerLayout.closeDrawer(leftDrawer);
    }

    @Override
    public void onBackPressed() {
        // The checks run in order. An open drawer is closed first. On the prediction page the
        // fragment may consume the press by dismissing an overlay. The messages page or any area
        // screen is handled without leaving the app. Everything else goes through the double-press
        // exit rule.
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else {
            if (pager.getCurrentItem() == FRAG_PROGNOSIS) {
                if (predictionFragment != null
                        && predictionFragment.dismissOverlay()) {
                    return;
                }
            }
            if (pager.getCurrentItem() == FRAG_MESSAGES
                    || enterRegionFragment != null
                    || leaveRegionFragment != null) {
                // These steps can combine: on the messages page with an enter screen showing, one
                // press switches to the prediction page and also pops the enter screen.
                if (pager.getCurrentItem() == FRAG_MESSAGES) {
                    pager.setCurrentItem(FRAG_PROGNOSIS);
                }
                if (enterRegionFragment != null) {
                    // Pops the back stack entry that RegionListener added for the screen. The
                    // field is cleared so removeRegionFragmentsTask does not touch the screen
                    // again; if both screens exist, two entries are popped.
                    super.onBackPressed();
                    enterRegionFragment = null;
                }
                if (leaveRegionFragment != null) {
                    super.onBackPressed();
                    leaveRegionFragment = null;
                }
            } else {
                if (backPressed) {
                    super.onBackPressed();
                } else {
                    // The first press only shows the hint and arms the reset. removeCallbacks
                    // comes first so that only one reset is ever pending.
                    Toast.makeText(this, getResources().getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
                    backPressed = true;
                    Logger.debug("MainActivity", "(Zurücktaste gedrückt) gesetzt");
                    backHandler.removeCallbacks(resetBackPressedTask);
                    backHandler.postDelayed(resetBackPressedTask, exitTimeoutMs);
                }
            }
        }
    }

    /**
     * Handler behind the shared messenger. It holds the activity weakly so a queued message cannot
     * keep a destroyed activity alive, and it returns early once the activity is gone.
     */
    private static class ActivityMessageHandler extends Handler {

        private final WeakReference activityRef;

        public ActivityMessageHandler(MainActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference(activity);
        }

        /**
         * Shows the out-of-area banner only for NOT_IN_RANGE; any other status, or null, does
         * nothing. The top padding keeps the banner below the overlaid action bar.
         */
        private void showOutOfArea(PrognosisStatus status) {
            MainActivity activity = (MainActivity)activityRef.get();
            if (activity == null) {
                return;
            }
            if (status == null) {
               return;
            }
            switch (status) {
                case NOT_IN_RANGE:
                    View outOfArea
                            = activity.findViewById(R.id.out_of_prognosis_areas_message);
                    if (outOfArea != null) {
                        // actionBarHeight is in pixels (set in onCreateView),
                        // so the banner starts below the bar.
                        outOfArea.setPadding(0, AppConstants.actionBarHeight.get(), 0, 0);
                        outOfArea.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Hides the banner with GONE, again only for NOT_IN_RANGE, so it takes no space in the
         * layout.
         */
        private void hideOutOfArea(PrognosisStatus status) {
            MainActivity activity = (MainActivity)activityRef.get();
            if (activity == null) {
                return;
            }
            if (status == null) {
                return;
            }
            switch (status) {
                case NOT_IN_RANGE:
                    View outOfArea = activity.findViewById(R.id.out_of_prognosis_areas_message);
                    if (outOfArea != null) {
                        outOfArea.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void handleMessage(Message msg) {

            MainActivity activity = (MainActivity)activityRef.get();
            if (activity == null) {
                return;
            }
            // Every message, whatever its what value, first goes to the prediction fragment's
            // service messenger. It is sent as a copy because send queues it for later, while the
            // looper recycles the original once this method returns.
            if (activity.predictionFragment != null) {
                try {
                    activity.predictionFragment.getServiceMessenger().send(Message.obtain(msg));
                } catch (RemoteException e) {
                    Logger.error("MainActivity", "Error sending start message to PredictionFragment");
                }
            }

            Bundle bundle = msg.getData();
            if (bundle == null) {
                return;
            }

            // A what of 1 shows the banner and 2 hides it. The "errortext" extra must be the exact
            // name of a PrognosisStatus constant, because valueOf throws IllegalArgumentException
            // for anything else.
            switch (msg.what) {

                case ActivityMessageHandler.MSG_OUT_OF_PROGNOSIS_AREA:
                    String response = bundle.getString("errortext");
                    if (response != null
                            && !response.isEmpty()) {
                        showOutOfArea(PrognosisStatus.valueOf(response));
                    }
                    break;

                case ActivityMessageHandler.MSG_IN_PROGNOSIS_AREA:
                    response = bundle.getString("errortext");
                    if (response != null
                            && !response.isEmpty()) {
                        hideOutOfArea(PrognosisStatus.valueOf(response));
                    }
                    break;

                default:
                    break;

            }

        }
        /**
         * These constants are private, so senders must use the raw values 1 and 2.
         */
        private final static int MSG_OUT_OF_PROGNOSIS_AREA = 1;
        private final static int MSG_IN_PROGNOSIS_AREA = 2;

    }

    /**
     * Handles maintenance service callbacks. The constructor without a looper binds it to the
     * creating thread, which is the main thread because onCreate creates it.
     */
    static class MaintenanceHandler extends Handler {

        private WeakReference activityRef;

        MaintenanceHandler(MainActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = (MainActivity)activityRef.get();

            Bundle bundle = msg.getData();
            if (bundle == null) {
                return;
            }
            if (activity == null) {
                return;
            }
            // mt_show_message chooses between the overlay message over the prediction scene and
            // the in-service notice that shows the end time.
            boolean mt_state = bundle.getBoolean("mt_state");
            boolean mt_show_message = bundle.getBoolean("mt_show_message");
            String mt_text = bundle.getString("mt_text");
            if (mt_show_message) {
                // Whenever the overlay variant is in use, the plain notice is hidden.
                activity.inServiceView.setVisibility(View.INVISIBLE);

                if (mt_state) {
                    Logger.info(TAG, "Meldung einblenden");
                    // Posted to the view so it runs on the UI thread after pending work. The
                    // message appears only when the fragment, its view thread and an enabled
                    // renderer all exist; otherwise the message is not shown at all.
                    activity.maintMessageView.post(new Runnable() {

                        @Override
                        public void run() {

                            if (activity.predictionFragment != null){
                                if (activity.predictionFragment.getViewThread() != null) {
                                    OverlayRenderer renderer = activity.predictionFragment.getViewThread().getScene();
                                    if (renderer.isEnabled()) {
                                        ViewGroup.MarginLayoutParams params
                                                = (ViewGroup.MarginLayoutParams) activity.maintMessageView.getLayoutParams();
                                        // Example: with getPaddingLeft 10, getColumnCount 1500,
                                        // getWeightFactor 1000 and getTextColor 2, height is 40
                                        // and width is 1500 - (1500 - 1000 + 40) - 500 = 460. For
                                        // any other getTextColor the middle subtraction is 0,
                                        // which gives 1000.
                                        params.height = Math.round(renderer.getPaddingLeft() * 4.0f);
                                        params.width = Math.round(renderer.getColumnCount());
                                        params.width -= renderer.getTextColor()
                                                == 2
                                                ? Math.round(renderer.getColumnCount() -  renderer.getWeightFactor() + renderer.getPaddingLeft() * 4  )
                                                : 0;
                                        params.width -= 500;
                                        // Top margin is (getMinHeight - 8) or (getMinHeight - 6)
                                        // times getPaddingLeft. Bottom margin is 4 or 2 times
                                        // getPaddingLeft plus bottom. Example with getTextColor 1,
                                        // getMinHeight 20, getPaddingLeft 10, getRowCount 900 and
                                        // getWeight 700: top is 120 and bottom is 40 + 200 = 240.
                                        float bottom = renderer.getRowCount()
                                                - renderer.getWeight();

                                        // Ausrichtung 1 und alle anderen Werte unterscheiden sich in den Abständen
                                        params.setMargins(0,
                                                renderer.getTextColor() == 1 ?
                                                        (renderer.getMinHeight() - 8) * renderer.getPaddingLeft()
                                                        : (renderer.getMinHeight() - 6) * renderer.getPaddingLeft(),
                                                0,
                                                (int)(0 + (renderer.getTextColor() == 1 ?
                                                        renderer.getPaddingLeft() * 4 : renderer.getPaddingLeft() * 2) + bottom));
                                        activity.maintMessageView.setLayoutParams(params);
                                        if (renderer.getTextColor() ==
                                                2) {
                                            // setTextSize with one argument uses scaled pixels: 22
                                            // when getTextColor is 2, 26 otherwise.
                                            activity.maintMessageText.setTextSize(22);
                                        } else {
                                            activity.maintMessageText.setTextSize(26);
                                        }
                                        activity.maintMessageText.setText(mt_text);
                                        activity.maintMessageView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    Logger.info(TAG, "Meldung ausblenden");
                    // Hiding is posted to the same view queue, so it runs after any show task that
                    // is still pending.
                    activity.maintMessageView.post(new Runnable() {
                        @Override
                        public void run() {

                        activity.maintMessageView.setVisibility(View.GONE);
                        }
                    });

                }

            } else {
                // The notice text uses the first value present: end hour, then end date, then the
                // two midnight flags, then the no-end-time text.
                String mt_endHour = bundle.getString("mt_endhour");
                String mt_endDate = bundle.getString("mt_enddate");
                boolean mt_sun_midnight = bundle.getBoolean("mt_midnight");
                boolean mt_sat_midnight = bundle.getBoolean("mt_midnight2");

                // The notice is visible only while mt_state is true; its text below is updated
                // even while hidden.
                activity.inServiceView.setVisibility(mt_state ? View.VISIBLE : View.INVISIBLE);
                String text;
                if (mt_endHour != null) {
                    text = activity.getResources().getString(R.string.maintenance_text2, mt_endHour);
                } else {
                    if (mt_endDate != null) {
                        text = activity.getResources().getString(R.string.maintenance_text2, mt_endDate);
                    } else {
                        if (mt_sun_midnight) {
                            text = activity.getResources().getString(R.string.maintenance_tiltomorrow);
                        } else {
                            if (mt_sat_midnight) {
                                text = activity.getResources().getString(R.string.maintenance_tiltomorrow2);
                            } else {
                                text = activity.getResources().getString(R.string.maintenance_noEndtime);

                            }
                        }
                    }
                }
                TextView textView = (TextView) activity.findViewById(R.id.isText2);
                // A non-empty mt_text goes on its own line above the end-time text; for example,
                // mt_text "A" gives "A\n" followed by the formatted text.
                textView.setText((mt_text != null && mt_text.length() > 0) ? mt_text + "\n" + text : text);
                // Passes the maintenance state on to the web map page once it exists.
                if (activity.messageFragment != null) {
                    activity.messageFragment.setMaintenance(mt_state);
                }
            }
        }
    }

    /**
     * An empty, missing or unparseable versioninfo is ignored. Otherwise the server's interface versions decide
     * between continuing, TooNewActivity and NotSupportedActivity.
     */
    static class VersionInfoHandler extends Handler {

        private WeakReference activityRef;

        VersionInfoHandler(MainActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = (MainActivity)activityRef.get();

            Bundle bundle = msg.getData();

            if (bundle == null) {
                return;
            }
            if (activity == null) {
                return;
            }
            String VersionInfo  = bundle.getString("versioninfo");
            // getLong returns 0 when the key is missing, so a message without timing data gives a
            // difference based on 0.
            long durationms = bundle.getLong("durationms");
            long servercallend = bundle.getLong("servercallend");

            if (VersionInfo != null && !VersionInfo.isEmpty()) {
                Intent intent;

                // A parse failure leaves versionInfo null and stops here, so no check and no
                // screen change follows.
                activity.versionInfo = activity.parseVersionInfo(VersionInfo);
                if (activity.versionInfo == null) {
                    return;
                }

                // Für jede Schnittstelle: wird die benötigte Version angeboten, oder ist der Server älter?
                boolean sgIsSupported = false;
                // Six interface lists are checked, each against one required version: 17, 11, 2,
                // 2, 1 and 2. "Supported" means the list contains it; "too old" means the last
                // element, taken as the newest, is below it. For example [15,16,17] is supported,
                // [14,16] is too old, and [18] or [] is neither.
                for (int v : activity.versionInfo.getSgIds()) {
                    if (17 == v) {
                        sgIsSupported = true;
                        break;
                    }
                }
                boolean sgIsToOld = activity.versionInfo.getSgIds().length >= 1 &&
                        activity.versionInfo.getSgIds()
                                [activity.versionInfo.getSgIds().length - 1] < 17;

                boolean lsaIsSupported = false;
                for (int v : activity.versionInfo.getLanes()) {
                    if (11 == v) {
                        lsaIsSupported = true;
                        break;
                    }
                }

                boolean lsaIsToOld = activity.versionInfo.getLanes().length >= 1 &&
                        activity.versionInfo.getLanes()
                                [activity.versionInfo.getLanes().length - 1] < 11;

                boolean phaseIsSupported = false;
                for (int v : activity.versionInfo.getPhases()) {
                    if (2 == v) {
                        phaseIsSupported = true;
                        break;
                    }
                }

                boolean phaseIsToOld = activity.versionInfo.getPhases().length >= 1 &&
                        activity.versionInfo.getPhases()
                                [activity.versionInfo.getPhases().length - 1] < 2;

                boolean rangeIsSupported = false;
                for (int v : activity.versionInfo.getRanges()) {
                    if (2 == v) {
                        rangeIsSupported = true;
                        break;
                    }
                }

                boolean rangeIsToOld = activity.versionInfo.getRanges().length >= 1 &&
                        activity.versionInfo.getRanges() [activity.versionInfo.getRanges().length - 1] < 2;

                boolean serverSelectionRestIsSupported = false;
                for (int v : activity.versionInfo.getStates()) {
                    if (1 == v) {
                        serverSelectionRestIsSupported = true;
                        break;
                    }
                }

                boolean serverSelectionRestIsToOld = activity.versionInfo.getStates().length >= 1 &&
                        activity.versionInfo.getStates() [activity.versionInfo.getStates().length - 1] < 1;

                boolean codeManagementRestIsSupported = false;
                for (int v : activity.versionInfo.getCodes()) {
                    if (2 == v) {
                        codeManagementRestIsSupported = true;
                        break;
                    }
                }

                boolean codeManagementRestIsToOld = activity.versionInfo.getCodes().length >= 1 &&
                        activity.versionInfo.getCodes() [activity.versionInfo.getCodes().length - 1] < 2;

                // Normal path when all six interfaces are supported: the update check and the
                // clock check follow.
                if (sgIsSupported && lsaIsSupported
                        && phaseIsSupported
                        && rangeIsSupported
                        && serverSelectionRestIsSupported
                        && codeManagementRestIsSupported) {

                    Version currentVersion = new Version(activity.appVersion);
                    Version availableVersion
                            = new Version(activity.versionInfo.getUuid());

                    Logger.info(TAG, "Version diese App=" + currentVersion
                            + " verfügbare App=" + availableVersion);

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context)activityRef.get());
                    // The first time the key is missing it is stored as true. The update screen
                    // therefore keeps appearing until something sets it to false.
                    if (!preferences.contains(SettingsFragment.appUpdateAvailable)) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(SettingsFragment.appUpdateAvailable, true);
                        editor.apply();
                    }

                    // Opens UpdateInfoActivity only when this app's version sorts below the value
                    // from getUuid(), and passes both values as extras.
                    if (currentVersion.compareTo(availableVersion) < 0
                            && preferences.getBoolean(SettingsFragment.appUpdateAvailable, true)) {

                        intent =
                                new Intent(activity.getActivityContext(), UpdateInfoActivity.class);

                        intent.putExtra(APP_VERSION, activity.appVersion);
                        intent.putExtra(APP_VERSION_UPDATE, activity.versionInfo.getUuid());
                        activity.startActivity(intent);
                    }

                    Logger.info(TAG,"Dauer Serveraufruf=" + durationms +
                            " Zeitspanne Mob.Tel.Zeit - Serverzeit = " +
                            (servercallend - activity.versionInfo.getTime()));

                    // Estimates the clock offset as the phone's call-end time minus the server
                    // timestamp, less half the call duration. Example: servercallend 10000,
                    // timestamp 8700, durationms 600 gives 1300 - 300 = 1000, which is not above
                    // 1000, so no warning. The result is only logged.
                    long diff = Math.abs(servercallend - activity.versionInfo.getTime()) - (durationms/2);

                    Logger.info(TAG, "Zeitdifferenz(ms)=" + diff);

                    if (diff > 1000) {
                        Logger.info(TAG, "Anzeige Warnung 'Uhrzeit stark abweichend'");
                    }



                } else {
                    // If each interface is either supported or too old, the server lags behind the
                    // app and TooNewActivity opens. Any interface that is neither, including an
                    // empty list, opens NotSupportedActivity. The flags replace the current task
                    // with the new screen.
                    if ((sgIsSupported || sgIsToOld)
                            && (lsaIsSupported || lsaIsToOld)
                            && (phaseIsSupported || phaseIsToOld)
                            && (rangeIsSupported || rangeIsToOld)
                            && (serverSelectionRestIsSupported || serverSelectionRestIsToOld)
                            && (codeManagementRestIsSupported || codeManagementRestIsToOld) ) {
                        intent = new Intent(activity, TooNewActivity.class);
                    } else {
                        intent = new Intent(activity, NotSupportedActivity.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }

        }
    };

    /**
     * A non-empty "closedialog" value acts as a back press, so the effect depends on
     * onBackPressed's state, for example popping an area screen or showing the exit hint.
     */
    static class CloseDialogHandler extends Handler {

        private WeakReference activityRef;

        CloseDialogHandler(MainActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = (MainActivity)activityRef.get();
            String closedialog;

            Bundle bundle = msg.getData();
            if (bundle == null) {
                return;
            }
            if (activity == null) {
                return;
            }
            closedialog = bundle.getString("closedialog");
            if (closedialog != null && !closedialog.isEmpty()) {
                activity.onBackPressed();
            }
        }
    }

    //
    // Klasse, die die Reaktion auf die Bereichswechselbenachrichtigung ausführt
    //
    public class RegionListener implements ServerAddressStore.ServerAddressListener {

        @Override
        public void onAddressChanged(String addr) {

            Logger.info(TAG, "Prognosegebiet " + (addr != null ? "betreten" : "verlassen") + "=" + addr);

            final Fragment finalFragment;

            if (addr != null) {

                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment f : fragments) {
                    if (f instanceof AreaEnterFragment) {
                        Logger.info(TAG, "Prognosegebiet betreten Fragment gefunden, Ende");
                        return;
                    }
                }

                enterRegionFragment = new AreaEnterFragment();
                finalFragment = enterRegionFragment;
                Logger.info(TAG, "Prognosegebiet betreten " + enterRegionFragment);
            } else {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment f : fragments) {
                    if (f instanceof LeaveAreaFragment) {
                        Logger.info(TAG, "Prognosegebiet verlassen Fragment gefunden, Ende");
                        return;
                    }
                }
                leaveRegionFragment = new LeaveAreaFragment();
                finalFragment = leaveRegionFragment;
                Logger.info(TAG, "Prognosegebiet verlassen " + leaveRegionFragment);
            }
            // Added to frame_container with a back stack entry so a back press can pop it.
            // commitAllowingStateLoss also works after onSaveInstanceState, but the transaction
            // may then be lost on restore.
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frame_container, finalFragment);
            transaction.addToBackStack(null);

            transaction.commitAllowingStateLoss();

            // Ab jetzt starten wir den Timer, nach dem das Fragment automatisch entfernt wird.
            regionHandler.removeCallbacks(removeRegionFragmentsTask);
            // Both screens share one timer, so a new screen also delays the removal of an earlier
            // one.
            regionHandler.postDelayed(removeRegionFragmentsTask, regionTimeoutMs);
        }
    }

    /**
     * Main-thread handler that runs the delayed area screen removal.
     */
    private Handler regionHandler = new Handler();

    private Runnable removeRegionFragmentsTask = new Runnable() {
        // Skipped once the activity is finishing. It removes every tracked area screen in a single
        // transaction and clears the fields so a later back press does not pop them.
        public void run() {

            Logger.debug(TAG, "Prognosegebiet: Fragment entfernen");

            if (!MainActivity.this.isFinishing()) {

                Logger.debug(TAG, "Prognosegebiete: Fragment auflisten");
                for (Fragment f : getSupportFragmentManager().getFragments()) {
                    Logger.debug(TAG, "Prognosegebiet Fragment " + f);
                }

                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                if (enterRegionFragment != null) {
                    Logger.debug(TAG, "Prognosegebiet betreten ausblenden " + enterRegionFragment);
                    transaction.remove(enterRegionFragment);
                    enterRegionFragment = null;
                }
                if (leaveRegionFragment != null) {
                    Logger.debug(TAG, "Prognosegebiet verlassen ausblenden");
                    transaction.hide(leaveRegionFragment);
                    transaction.remove(leaveRegionFragment);
                    leaveRegionFragment = null;
                }
                transaction.commitAllowingStateLoss();
            }
            Logger.debug(TAG, "Prognosegebiet: Fragment entfernen...fertig");
        }
    };

    // Sichtbarkeit ändern
    private void updateTimeViewVisibility() {
        // showTime defaults to false. When on, the clock is shown and refreshed; when off, it is
        // hidden and its updates are cancelled. This needs timeView from onCreate.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showTime = preferences.getBoolean(SettingsFragment.showTime, false);
        if (showTime) {
            timeView.setVisibility(View.VISIBLE);
            timeView.updateTime();
        } else {
            timeView.setVisibility(View.GONE);
            timeView.cancelUpdates();
        }
    }

    /**
     * Closes the file writer and clears the field so startLogging can create a new one.
     */
    public void stopLogging() {
        if (logger != null) {
            logger.close();
            logger = null;
        }
    }

    public void startLogging() {
        // Does nothing while a writer exists. Otherwise it installs a new LogRouter as Logger's
        // router and attaches a file writer at level 4.
        if (logger == null) {
            LogRouter loglistener = new LogRouter();
            Logger.setRouter(loglistener);
            logger = new LogFileWriter(this);
            logger.setLevel(4);
            loglistener.addWriter(logger);
            Logger.info(TAG, "Protokollierung ist bereit");
        }
    }

    @Override
    protected void onDestroy() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean background = preferences.getBoolean(SettingsFragment.backgroundMode, false);
        Logger.info(TAG, "onDestroy() aufgerufen, Hintergrundmodus=" + (background ? "Ein" : "Aus"));

        // With background mode on, all services are left running. The listener removal and timer
        // cancellation below run in both cases.
        if (!background) {
            // Drops queued version messages before the static reference is cleared, so none are
            // handled after this point.
            versionHandler.removeCallbacksAndMessages(null);
            unbindService(versionConnection);
            // Unbinding does not end a service that was also started with startService, so each
            // service is stopped explicitly.
            stopService(new Intent(this, VersionService.class));
            versionHandler = null;
            unbindService(serverSelectionConnection);
            stopService(new Intent(this, ServerSelectionService.class));

            unbindService(uuidChangeConnection);
            stopService(new Intent(this, UuidChangeService.class));
            unbindService(maintenanceConnection);
            stopService(new Intent(this, MaintenanceService.class));
            unbindService(startMessageConnection);
            stopService(new Intent(this, StartMessageService.class));
            unbindService(geoPositionConnection);
            stopService(new Intent(this, GeoPositionService.class));

        }
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        // The next instance registers its own listener and removes its own area screens.
        DeferredUrlNotifier.getInstance().removeListener(regionListener);
        // Cancels a pending area screen removal so it cannot run after the activity is destroyed.
        regionHandler.removeCallbacks(removeRegionFragmentsTask);
        super.onDestroy();
    }

    /**
     * The three version strings and the timestamp are required: if one is missing, the result is
     * null. The integer lists are optional and become empty arrays. Any other Throwable also
     * yields null.
     */
    public SignalPlan parseVersionInfo(String jsonString){

        SignalPlan retval = null;

        try {
            JSONObject json = new JSONObject(jsonString);
            retval = new SignalPlan(
                    json.getString("androidAppVersion"),
                    json.getString("iosAppVersion"),
                    json.getString("signalStatePredictionServerVersion"),
                    parseIntArray(json, "prognoseServiceVersions"),
                    parseIntArray(json, "sspServerSelectionRest"),
                    json.getLong("timestamp"),
                    parseIntArray(json, "sspServerFiletransfer"),
                    parseIntArray(json, "positionTransferServiceVersion"),
                    parseIntArray(json, "ptPredictionServiceVersion"),
                    parseIntArray(json, "mapQueryServiceVersion"),
                    parseIntArray(json, "versionServiceVersion")
            );

       } catch (JSONException e) {
            Logger.error(TAG, "JSONException gefangen: " + e);
        } catch (Throwable e) {
            Logger.exception(TAG, "Unerwarteter Fehler", e);
        }
        return retval;
    }

    /**
     * Drawer positions handled in onItemClick; 0 and 1 also serve as pager pages.
     */
    private static final int D_PROGNOSE = 0;
    private static final int D_MESSAGES = 1;
    private static final int D_SETTINGS = 2;
    private static final int D_TUTORIAL = 3;
    private static final int D_DEMODRIVE = 4;
    private static final int D_HELP = 5;
    private static final int D_ABOUT = 6;

    // Datei, aus der die Erfolgsanweisungen gelesen wird
    private static final String ACHIEVEMENT_INSTRUCTION_FILE = "achievements";


    /**
     * Pager page indices; they match the cases in getItem and the count of 2 from getCount.
     */
    private static final int FRAG_PROGNOSIS = 0;
    private static final int FRAG_MESSAGES = 1;
    /**
     * Intent extra keys that carry the current and the offered version to UpdateInfoActivity.
     */
    private static final String APP_VERSION = "de.quataro.android.ssp.APP_VERSION";
    private static final String APP_VERSION_UPDATE = "de.quataro.android.ssp.APP_VERSION_UPDATE";
    /**
     * FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for that
     * page yet. After a restore the existing fragments are reused without getItem, which is why
     * onCreate also reads them from the fragment manager.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment return_fragment = null;
            Bundle bundle = new Bundle();
            switch (position) {
                case FRAG_PROGNOSIS:
                    {
                        // Creating a page also records it in the activity field, which the message
                        // forwarding and back handling depend on.
                        PredictionFragment predictionFragment = new PredictionFragment();
                        return_fragment = predictionFragment;
                        MainActivity.this.predictionFragment
                                = predictionFragment;
                    }
                    break;
                case FRAG_MESSAGES: {
                    WebMapFragment messageFragment = new WebMapFragment();
                    return_fragment = messageFragment;
                    MainActivity.this.messageFragment = messageFragment;
                }
                break;
                default:
                    Logger.error(TAG, "getItem(" + position + ") aufgerufen -> kein passender Eintrag");
                    // An unknown position returns null before any arguments are set.
                    return null;
            }
            // Each page gets an empty argument bundle.
            return_fragment.setArguments(bundle);
            return return_fragment;
        }

        @Override
        public int getCount() {
            // Exactly two pages, FRAG_PROGNOSIS and FRAG_MESSAGES.
            return 2;
        }


    }


    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageSelected(int position) {
            // The prediction page restarts and wakes its view thread and turns the message drawer
            // on; the messages page stops the thread and turns the drawer off. The drawer changes
            // only while predictionFragment is known, and the web map is told when it is shown or
            // hidden.
            Logger.info(TAG, "Seite ausgewählt, Position=" + position);

            switch (position){
                case FRAG_PROGNOSIS:

                    if (predictionFragment != null) {
                        predictionFragment.getViewThread().setRunning(true);
                        predictionFragment.getViewThread().wakeUp();
                        DrawerController.getInstance().setEnabled(true);
                        DrawerController.getInstance().showDrawer();
                    }

                    if (messageFragment != null){
                        messageFragment.becomeHidden();
                    }

                    break;

                case FRAG_MESSAGES:
                    if (predictionFragment != null) {
                        predictionFragment.getViewThread().setRunning(false);
                        DrawerController.getInstance().setEnabled(false);
                        DrawerController.getInstance().hideDrawer();
                    }

                    if (messageFragment != null){
                        messageFragment.becomeVisible();
                    }

                    break;

                default:
                    Logger.error(TAG, "Seite ausgewählt(" + position + ") aufgerufen -> kein passendes Fragment");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConstants.packageName = getPackageName();
        // Must be requested before content is set. The overlay action bar lies over the content,
        // which is why the banner is padded by actionBarHeight.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        final Thread.UncaughtExceptionHandler UEH =
                Thread.getDefaultUncaughtExceptionHandler();
        // Each onCreate wraps whatever default handler is installed at that moment, including a
        // CrashHandler from an earlier instance.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, UEH));

        setContentView(R.layout.main_complex);

        maintMessageView = (RelativeLayout)findViewById(R.id.maint_message_view);
        maintMessageText = (TextView)findViewById(R.id.maint_message_text);
        // Logging starts before the following steps so they reach the log file; it does nothing if
        // logging is already active.
        startLogging();
        MaintenanceParser.zoneId = ZoneId.systemDefault();
        MaintenanceParser.zoneOffset = ZoneOffset.UTC;

        // Static, so only the first onCreate in the process opens the database.
        if (driveDatabase == null) {
            driveDatabase = DriveDatabase.openDatabase(this);
        }
        if (achievements == null) {
            int instruction_file_id
                    = getResources().getIdentifier(ACHIEVEMENT_INSTRUCTION_FILE,
                    "raw", getPackageName());
            InputStream instruction_input = null;
            // getIdentifier returns 0 when the resource is missing; in that case a null stream is
            // passed to createInstance.
            if (instruction_file_id > 0) {
                instruction_input
                        = getResources().openRawResource(instruction_file_id);
            } else {
                Logger.error(TAG, "Erfolge: Datei nicht gefunden");
            }
            achievements = AchievementManager.createInstance(instruction_input);
        }
        // A demo drive later copies the orientation into driveStartOrientation.
        AppConstants.orientation = getResources().getConfiguration().orientation;
        Logger.info(TAG, "Orientierung=" + (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "Querformat" : "Hochformat"));

        if (regionListener == null) {
            regionListener = new RegionListener();
            DeferredUrlNotifier.getInstance().addListener(regionListener);
        }

        pager = (ViewPager)findViewById(R.id.main_pager);
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(sectionsPagerAdapter);
        // A limit of 2 with only two pages keeps both fragments alive, so switching pages never
        // recreates them.
        pager.setOffscreenPageLimit(2);


        pager.addOnPageChangeListener(new PageChangeListener());
        // Placeholder until the package info is read; if the package name lookup fails, "0.0.1" is
        // used instead.
        appVersion = getResources().getString(R.string.unknown);


        PackageManager manager = getPackageManager();
        try {
            appVersion = manager.getPackageInfo(getPackageName(), 0).versionName;
            Logger.info(TAG, "Erzeuge Hauptaktivität, Version=" + appVersion);
            // For example "3.2.1d" becomes "3.2.1", so it can be compared with the server's
            // offered version.
            if (appVersion.endsWith("d")) {
                appVersion = appVersion.substring(0, appVersion.length() - 1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.exception(TAG, "Konnte Version nicht ermitteln", e);
            appVersion = "0.0.1";
        }

        inServiceView = findViewById(R.id.in_service);


        TextView tvVersion = (TextView)findViewById(R.id.drawer_app_version);
        Resources resources = getResources();
        String res = resources.getString(R.string.about_version);
        // Prefixes the drawer's existing version text with the about_version label.
        String version = tvVersion.getText().toString();
        String outstr = res + " " + version;
        tvVersion.setText(outstr);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        ImageView logoView = (ImageView)findViewById(R.id.drawer_logo);
        // Jeder fünfte Klick auf das Logo schaltet die Debug-Ausgabe um
        logoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The counter is never reset, so taps 5, 10, 15 and so on each toggle the setting.
                logoTapCount++;
                if (logoTapCount % 5 == 0) {
                    Context context = getApplicationContext();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean debugPrintSg
                            = !pref.getBoolean(SettingsFragment.debugPrintSg, false);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(SettingsFragment.debugPrintSg, debugPrintSg);
                    editor.apply();
                    String debugToastText = "";
                    Toast debugToast;
                    if (debugPrintSg) {
                        debugToastText = getResources()
                                .getString(R.string.const_debugprint_sg_on);
                    } else {
                        debugToastText = getResources()
                                .getString(R.string.const_debugprint_sg_off);
                    }
                    debugToast = Toast.makeText(context, debugToastText,
                            Toast.LENGTH_LONG);
                    debugToast.show();
                }
            }
        });

        ImageView backgroundImage = (ImageView)leftDrawer.findViewById(R.id.background);
        // Cached in DrawableHolder, so later activity instances reuse the first loaded drawable.
        Drawable drawable = DrawableHolder.getInstance().getDrawable();
        if (drawable == null) {
            drawable
                    = ContextCompat.getDrawable(getApplicationContext(), R.drawable.tut_background);
            DrawableHolder.getInstance().setDrawable(drawable);
        }
        if (drawable != null) {
            backgroundImage.setImageDrawable(drawable);
        }
        ImageView out_of_area_image = (ImageView)findViewById(R.id.out_of_prognosis_areas_message_image);

        Bitmap bmp = null;
        // Landscape uses the wide image and any other orientation the tall one. try-with-resources
        // closes the stream. After a read error bmp stays null, and setImageBitmap(null) leaves
        // the view empty.
        String filename = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "prognosegebiete_breit.jpg" : "prognosegebiete_hoch.jpg";
        try (InputStream ims = getAssets().open(filename)) {
            bmp = BitmapFactory.decodeStream(ims);
        } catch (IOException ex) {
            Logger.error(TAG, "Error loading image for out of prognosis area message");
        }
        out_of_area_image.setImageBitmap(bmp);




        RecyclerView drawerRecyclerView = (RecyclerView) findViewById(R.id.drawer_recyclerView);
        drawerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        drawerRecyclerView.setAdapter(new DrawerAdapter(this, resources));

        // On each open and close, the menu is rebuilt and the toggle icon is synced with the
        // drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                // Redraw the options menu
                invalidateOptionsMenu();

                syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Redraw the options menu
                invalidateOptionsMenu();

                syncState();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Replaces the title with the TimeView. This runs only when a support action bar exists,
        // so timeView can stay null.
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle(null);
            actionBar.setSubtitle(null);
            timeView = new TimeView(getActivityContext());
            actionBar.setCustomView(timeView,
                    new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.MATCH_PARENT));
            updateTimeViewVisibility();
        }

        // Sets the initial toggle icon once the listener is attached.
        drawerToggle.syncState();

        // After a recreation the fragment manager already holds the pager fragments, so the fields
        // are taken from it. A restored area screen is popped because its removal timer did not
        // survive. popBackStack runs asynchronously.
        if (savedInstanceState != null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            Logger.info(TAG,"Fragmente restaurieren=" + fragments
                    + " " + (fragments != null ? ", Anzahl=" + fragments.size() : ""));
            Fragment regionFragment = null;
            if (fragments != null && fragments.size() > 0) {
                for (Fragment frag : fragments) {
                    if (frag instanceof PredictionFragment) {
                        predictionFragment = (PredictionFragment) frag;
                    } else {
                        if (frag instanceof WebMapFragment) {
                            messageFragment = (WebMapFragment)frag;
                        } else {

                            if (frag instanceof AreaEnterFragment
                                    || frag instanceof LeaveAreaFragment) {
                                regionFragment = frag;
                            }
                        }
                    }
                }
            }
            if (regionFragment != null) {
                getSupportFragmentManager().popBackStack();
            }
        }

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // Zunächst bestimmen wir unser Prognoseservergebiet. Fehlt der Eintrag in den
        // Einstellungen (Standardbelegung), so nutzen wir einen Vorgabewert.
        String stringPrognosis
                = preferences.getString(SettingsFragment.prognosisKey, "");
        String defaultPrognosis = getResources().getString(R.string.langerhans);

        // With no stored area, the value is the last three characters of the langerhans string
        // plus the first three of the kurzerhans string. Both strings need at least three
        // characters. The result is then hashed.
        if (stringPrognosis.length() <= 0) {
            // Der Prognoseserver war noch nie eingestellt, wir nehmen einen Vorgabewert
            stringPrognosis = defaultPrognosis.substring(defaultPrognosis.length() - 3, defaultPrognosis.length());
            defaultPrognosis = getResources().getString(R.string.kurzerhans);
            stringPrognosis = stringPrognosis + defaultPrognosis.substring(0, 3);
        }
        AppConstants.DEFAULT_CODE
                = hashGenerator.hash(stringPrognosis);

        String uuid = preferences.getString(SettingsFragment.uuidKey, "");
        // Any stored id shorter than 5 characters, including the empty default, is replaced by a
        // random UUID and saved.
        if (uuid.length() < 5) {
            SharedPreferences.Editor editor = preferences.edit();
            uuid = UUID.randomUUID().toString();
            editor.putString(SettingsFragment.uuidKey, uuid);
            editor.apply();
        }

        String maxSpeed = preferences.getString(SettingsFragment.maxBicycleSpeedForRecommendation,
                "25");
        // The preference is stored as a string with default "25". A non-numeric value makes
        // Integer.valueOf throw NumberFormatException here.
        AppConstants.maxBicycleSpeed.set(Integer.valueOf(maxSpeed));

        boolean testDriveRecord = preferences.getBoolean(SettingsFragment.testDriveRecord, false);
        // Recording is switched off on every create, so a recording never carries over from an
        // earlier session.
        if (testDriveRecord) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SettingsFragment.testDriveRecord, false);
            editor.apply();
        }

        // Handler für den Versionsdienst erstellen.
        closeDialogHandler = new CloseDialogHandler(this);
        versionHandler = new VersionInfoHandler(this);
        Intent bindIntent = new Intent(this, VersionService.class);

        // Each service is both bound, for its binder, and started, so it keeps running after
        // unbinding until onDestroy stops it. startService returns null when the service cannot be
        // found.
        bindService(bindIntent, versionConnection, Context.BIND_AUTO_CREATE);
        ComponentName name = startService(bindIntent);
        if (name == null) {
            Logger.error(TAG, "Versionsdienst konnte nicht gestartet werden, Komponentenname=" + name);
        } else {
            Logger.info(TAG, "Versionsdienst gestartet");
        }
        bindIntent = new Intent(this, ServerSelectionService.class);
        bindService(bindIntent, serverSelectionConnection, Context.BIND_AUTO_CREATE);
        name = startService(bindIntent);
        if (name == null) {
            Logger.error(TAG, "Serverauswahldienst konnte nicht gestartet werden, ComponentName=" + name);
        } else {
            Logger.info(TAG, "Serverauswahldienst gestartet");
        }
        bindIntent = new Intent(this, UuidChangeService.class);
        bindService(bindIntent, uuidChangeConnection, Context.BIND_AUTO_CREATE);
        name = startService(bindIntent);
        if (name == null) {
            Logger.error(TAG, "Uuid Änderungsdienst konnte nicht gestartet werden, ComponentName=" + name);
        } else {
            Logger.info(TAG, "Uuid Änderungsdienst gestartet");
        }


        // Created right before the maintenance bind, because maintenanceConnection hands this
        // handler to the service.
        maintenanceHandler = new MaintenanceHandler(this);
        bindIntent = new Intent(this, MaintenanceService.class);
        bindService(bindIntent, maintenanceConnection, Context.BIND_AUTO_CREATE);
        name = startService(bindIntent);
        if (name == null) {
            Logger.error(TAG, "Wartungsintervalldienst konnte nicht gestartet werden, ComponentName=" + name);
        } else {
            Logger.info(TAG, "Wartungsintervalldienst gestartet");
        }
        bindIntent = new Intent(this, StartMessageService.class);
        bindService(bindIntent, startMessageConnection, Context.BIND_AUTO_CREATE);
        name = startService(bindIntent);
        if (name == null) {
            Logger.error(TAG, "StartMessageService konnte nicht gestartet werden, ComponentName=" + name);
        } else {
            Logger.info(TAG, "StartMessageService gestartet");
        }
        bindIntent = new Intent(this, GeoPositionService.class);
        // This last service is bound and started the same way, but the result of startService is
        // not checked.
        bindService(bindIntent, geoPositionConnection, Context.BIND_AUTO_CREATE);
        name = startService(bindIntent);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.messagelist);
        final Context context = getActivityContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The message list starts empty. The DrawerController singleton gets the adapter, the
        // sliding drawer and this activity, and PageChangeListener later turns it on or off.
        MessageAdapter messageAdapter =
                new MessageAdapter(new ArrayList<>());
        recyclerView.setAdapter(messageAdapter);
        recyclerView.addOnItemTouchListener(new SwipeDismissListener());
        DrawerController drawerController = DrawerController.getInstance();
        drawerController.setStore(messageAdapter);
        drawerController.setDrawer((SlidingDrawer)findViewById(R.id.drawer));
        drawerController.setActivity(this);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // If no display is available, AppConstants.refreshRate keeps its previous value.
        if (display != null) {
            // The display refresh rate is stored in Hz.
            AppConstants.refreshRate = display.getRefreshRate();
            Logger.info(TAG, "Bildwiederholfrequenz=" + AppConstants.refreshRate);
        }
        // Registered last; onDestroy removes it.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu, menu);
        return true;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            AppConstants.actionBarHeight.set(actionBarHeight);
        }
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Activate the navigation drawer toggle
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.einstellungen) {

            Intent intent = new Intent(this, SettingsActivity.class);

            this.startActivity(intent);

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Only the showTime key triggers a reaction; all other changes are ignored.
        if (SettingsFragment.showTime.equals(key)) {
            updateTimeViewVisibility();
        }
    }


    @Override
    protected void onStart() {

        Logger.info(TAG,"onStart() aufgerufen");

        super.onStart();
        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Wakes the services that onStop put to sleep. On the first start the binders are still
        // null, so these calls are skipped.
        if (serverSelectionBinder != null) {
            serverSelectionBinder.wakeService();
        }

        if (versionBinder != null) {
            versionBinder.resume();
        }
        if (uuidChangeBinder != null) {
            uuidChangeBinder.requestWake();
        }
    }

}
