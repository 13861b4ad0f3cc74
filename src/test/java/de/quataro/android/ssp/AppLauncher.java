package de.quataro.android.ssp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the app from its launcher entry the way it is used, with Robolectric as its host, the
 * shadow LocationManager as the GPS device and the server stand-in from stubs/ as the server:
 * {@code mvn -B test -Dtest=AppLauncher} (see README; the normal test run leaves it out). It plays
 * the host and the user only: creates the manifest's providers, runs the services the app binds or
 * starts (ServiceHost), grants the location permission, taps through the first-run screens, turns
 * on the drive data, the achievements and the voice, feeds the fixes of the stand-in's street at real pace, stands
 * still and opens the statistics. Screenshots go to target/screens, log lines and spoken texts to
 * the console.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppLauncher.ServiceHost.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @ClassRule
    public static StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSurface surface = new DeviceSurface(720, 1280);
    private final File screens = new File(new File(System.getProperty("stub.work")).getParentFile(), "screens");
    private MainActivity main;
    private boolean speechReady;
    private boolean areaShot;
    private int spoken;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }
        createProviders(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int step = 0; step < 20 && !(screen instanceof MainActivity); step++) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
            } else {
                screenshot(screen);
                firstButton(screen.getWindow().getDecorView()).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        tick(3000);
        // The user turns on the drive data and the achievements in the settings, reached through
        // the drawer, and goes back.
        StartScreensTest.click(screen.findViewById(R.id.drawer_recyclerView), 2);
        Activity settings = open(shadowOf(screen).getNextStartedActivity());
        RecyclerView list = ((PreferenceFragmentCompat) ((SettingsActivity) settings).getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        for (String key : new String[] {SettingsFragment.showStatistics, SettingsFragment.showGamification}) {
            StartScreensTest.click(list, ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key));
        }
        tick(500);
        screenshot(settings);
        settings.onBackPressed();
        screen.findViewById(R.id.voiceModeFAB).performClick();
        screenshot(screen);

        LocationManager gps = app.getSystemService(LocationManager.class);
        long pace = 0;
        int fixes = 0;
        JsonArray track = StubServerRule.track();
        for (int still = 0; still < 5; still++) {
            // After the track the car stands still, and the device goes on reporting its fix each second.
            JsonObject last = track.get(track.size() - 1).getAsJsonObject().deepCopy();
            last.addProperty("utcTime", last.get("utcTime").getAsLong() + 1000);
            last.addProperty("speed", 0);
            track.add(last);
        }
        for (JsonElement element : track) {
            JsonObject fix = element.getAsJsonObject();
            long time = fix.get("utcTime").getAsLong();
            tick(pace == 0 ? 0 : time - pace);
            pace = time;
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix.get("latitude").getAsDouble());
            location.setLongitude(fix.get("longitude").getAsDouble());
            location.setAltitude(fix.get("altitude").getAsDouble());
            location.setSpeed(fix.get("speed").getAsFloat());
            location.setBearing(fix.get("heading").getAsFloat());
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(gps).simulateLocation(location);
            if (++fixes % 20 == 0) {
                screenshot(screen);
            }
        }
        tick(1000);
        screen.findViewById(R.id.statisticsFAB).performClick();
        tick(1000);
        screenshot(screen);
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    static void createProviders(Application app) throws Exception {
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create();
        }
    }

    /** Opens the activity that the intent names, as Android would. */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        if (type == MainActivity.class) {
            main = surface.attachTo((ActivityController<MainActivity>) controller).setup().get();
            return main;
        }
        return controller.setup().get();
    }

    /**
     * Android's side of the services: a bind or start is carried out on the main thread after the
     * caller's own work, in the order asked. A service is created at its first start or creating
     * bind; the connection is told after the service has had its calls.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ServiceHost extends ShadowContextImpl {
        private static final Map<String, Service> services = new HashMap<>();
        private static final Map<String, IBinder> binders = new HashMap<>();
        private static int startId;

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName name = intent.getComponent();
            new Handler(Looper.getMainLooper()).post(() -> {
                if ((flags & Context.BIND_AUTO_CREATE) != 0 || services.containsKey(name.getClassName())) {
                    if (!binders.containsKey(name.getClassName())) {
                        binders.put(name.getClassName(), service(intent).onBind(intent));
                    }
                    IBinder binder = binders.get(name.getClassName());
                    new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
                }
            });
            return true;
        }

        @Implementation
        protected ComponentName startService(Intent intent) {
            new Handler(Looper.getMainLooper()).post(() -> service(intent).onStartCommand(intent, 0, ++startId));
            return intent.getComponent();
        }

        @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        private static Service service(Intent intent) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    // Created as Android does: attached, then onCreate, with no other work in between.
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).get());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.get(name).onCreate();
            }
            return services.get(name);
        }
    }

    /** Lets the given real time pass: runs the main looper and prints what the app says. */
    private void tick(long millis) throws Exception {
        for (long left = millis; left >= 0; left -= 100) {
            Thread.sleep(Math.min(100, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            if (main != null && !areaShot && StartScreensTest.shown(main, AreaEnterFragment.class)) {
                screenshot(main);
                areaShot = true;
            }
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && !speechReady) {
                // The speech engine reports that it is ready.
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                speechReady = true;
            }
            List<String> texts = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
            for (; spoken < texts.size(); spoken++) {
                System.out.println("GESPROCHEN: " + texts.get(spoken));
            }
        }
    }

    private static Button firstButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = firstButton(((ViewGroup) view).getChildAt(i));
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /** Draws the window, with the prediction page's surface where the page's view stands. */
    private void screenshot(Activity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        boolean page = activity instanceof MainActivity && surface.view != null;
        if (page) {
            surface.view.setWillNotDraw(false);
            surface.view.setForeground(new BitmapDrawable(activity.getResources(), surface.bitmap));
        }
        window.draw(new Canvas(bitmap));
        if (page) {
            surface.view.setForeground(null);
            surface.view.setWillNotDraw(true);
        }
        File file = new File(screens, String.format("%02d-%s.png", screens.list().length + 1, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("BILDSCHIRM: " + file.getCanonicalPath());
    }
}
