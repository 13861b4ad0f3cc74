package de.quataro.android.ssp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts the app from its launcher entry the way it is used, with Robolectric as its host, the
 * shadow LocationManager as the GPS device and the server stand-in from stubs/ as the server:
 * {@code mvn -B test -Dtest=AppLauncher} (see README; the normal test run leaves it out). It plays
 * the host and the user only: grants the location permission, taps through the first-run screens,
 * starts the services the app binds or starts, feeds the fixes of the stand-in's street at real
 * pace and turns the voice on. Screenshots go to target/screens, log lines and spoken texts to the
 * console.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @ClassRule
    public static StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSurface surface = new DeviceSurface(720, 1280);
    private final Map<String, Service> services = new HashMap<>();
    private final File screens = new File(new File(System.getProperty("stub.work")).getParentFile(), "screens");
    private boolean speechReady;
    private int spoken;
    private int startId;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }
        // androidx.startup's provider, which starts WorkManager on a device, is not run here.
        SettingsTest.initWorkManager(app);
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
        screen.findViewById(R.id.voiceModeFAB).performClick();
        screenshot(screen);

        LocationManager gps = app.getSystemService(LocationManager.class);
        long pace = 0;
        int fixes = 0;
        for (JsonElement element : StubServerRule.track()) {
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
        tick(2000);
        screenshot(screen);
    }

    /** Opens the activity that the intent names, as Android would. */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        if (type == MainActivity.class) {
            // Android creates a bound service when it is first bound.
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_SERVICES).services) {
                Intent bind = new Intent().setClassName(app, info.name);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service(bind).onBind(bind));
            }
            surface.attachTo((ActivityController<MainActivity>) controller);
        }
        return controller.setup().get();
    }

    private Service service(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
        }
        return services.get(name);
    }

    /**
     * Lets the given real time pass: runs the main looper, hands started services their intents
     * and prints what the app says.
     */
    private void tick(long millis) throws Exception {
        for (long left = millis; left >= 0; left -= 100) {
            Thread.sleep(Math.min(100, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                service(start).onStartCommand(start, 0, ++startId);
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
