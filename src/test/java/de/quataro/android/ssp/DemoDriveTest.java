/*
 * Two Robolectric tests of the demo drive. The first puts a real GeoPositionService binder behind
 * the shadow application's bind, opens the demo from the drawer and waits until ForecastManager
 * holds a forecast. It then presses the end button and checks that no further positions reach the
 * registered handler. The second runs a PrognosisThread directly on four canned positions and one
 * update, and records the order in which the location listener and the result receiver are called.
 */
package de.quataro.android.ssp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.guidance.ForecastManager;
import de.quataro.android.ssp.model.PrognosisResultReceiver;
import de.quataro.android.ssp.service.GeoPositionService;
import de.quataro.android.ssp.service.MaintenanceService;
import de.quataro.android.ssp.service.PrognosisThread;
import de.quataro.android.ssp.service.ServerSelectionService;
import de.quataro.android.ssp.service.StartMessageService;
import de.quataro.android.ssp.service.UuidChangeService;
import de.quataro.android.ssp.service.VersionService;

/**
 * The demo drive from the drawer: GeoPositionService replays raw/demo with its prognoses onto the
 * prediction screen until the screen's end button.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoDriveTest {

    @Test
    public void demoFromTheDrawerDeliversPrognosesUntilItsEndButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLauncher.createProviders(app);
        StartScreensTest.unbindable(app, VersionService.class, ServerSelectionService.class,
                UuidChangeService.class, MaintenanceService.class, StartMessageService.class);
        Intent geoIntent = new Intent(app, GeoPositionService.class);
        GeoPositionService.GeoPositionBinder geo = (GeoPositionService.GeoPositionBinder)
                Robolectric.buildService(GeoPositionService.class).create().get().onBind(geoIntent);
        // Any bindService for geoIntent now connects to this one binder, so the activity and the
        // test share the same service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(geoIntent, geoIntent.getComponent(), geo);
        // Counts the messages posted to the handler. The count is compared before and after the
        // end button is pressed.
        AtomicInteger positions = new AtomicInteger();
        geo.registerLocationHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                positions.incrementAndGet();
            }
        });
        PredictionScreenTest.pauseEarlierPages();
        // ForecastManager is a singleton that outlives a single test, so it is reset before the
        // wait below reads it.
        ForecastManager.getInstance().reset();
        MainActivity main = new DeviceSurface(1080, 1920).attachTo(Robolectric.buildActivity(MainActivity.class)).setup().get();

        // In this test, drawer position 4 is the entry that starts the demo drive.
        StartScreensTest.click(main.findViewById(R.id.drawer_recyclerView), 4);
        // The wait ends once the first forecast list is non-empty, that is, once a prognosis from
        // the replay has reached the manager.
        SettingsTest.await(() -> !ForecastManager.getInstance().getForecasts().getFirst().isEmpty());

        Button end = main.findViewById(R.id.endtestdrive);
        assertEquals(View.VISIBLE, end.getVisibility());
        assertEquals(main.getString(R.string.predfrag_button_end_demodrive), end.getText().toString());
        end.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The end button hides once the demo is ended.
        assertEquals(View.INVISIBLE, end.getVisibility());
        int played = positions.get();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // After 1.5 s of real time and an idle looper, the count must be unchanged, showing that
        // the replay has stopped sending positions.
        assertEquals(played, positions.get());
    }

    /** A looped replay plays each round in its recorded order, positions at the same time included. */
    @Test
    public void loopedReplayKeepsTheRecordedOrderInEveryRound() throws Exception {
        // Fields shared by every position. Only latitude and utcTime differ between them.
        String at = "{\"longitude\": 6.78, \"altitude\": 38, \"speed\": 8.33, \"heading\": 0, \"distance\": 0, ";
        // Latitudes 1 to 4 come at 0, 200, 200 and 400 ms after the first fix, so positions 2 and
        // 3 share one timestamp.
        String positions = "[" + at + "\"latitude\": 1, \"utcTime\": 1700000000000}, "
                + at + "\"latitude\": 2, \"utcTime\": 1700000000200}, "
                + at + "\"latitude\": 3, \"utcTime\": 1700000000200}, "
                + at + "\"latitude\": 4, \"utcTime\": 1700000000400}]";
        // The single update is stamped at 100 ms, between positions 1 and 2, so it is expected
        // right after position 1.
        String update = "[{\"utcTime\": 1700000000100, \"utcTimeReceived\": 1700000000090, \"predictionSignalgroups\": "
                + "[{\"prediction\": \"0:1;\", \"predictionDuration\": 120, \"sgUid\": \"101001\", \"startTime\": 1700000000000}]}]";
        List<String> replayed = new ArrayList<>();
        PrognosisResultReceiver updates = new PrognosisResultReceiver(new Handler(Looper.getMainLooper()));
        updates.setListener((code, bundle) -> replayed.add("U"));
        GeoPositionService geo = Robolectric.buildService(GeoPositionService.class).get();
        // geo.new needs a GeoPositionService as the listener's outer instance. The service is only
        // built here, and its onCreate is not run.
        PrognosisThread replay = new PrognosisThread(RuntimeEnvironment.getApplication(), geo.new FileLocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                // Records the rounded latitude, so each position shows up as "1" to "4".
                replayed.add(String.valueOf(Math.round(l.getLatitude())));
            }
        }, updates, positions, "[]", update, null, true, null);
        replay.start();
        // Two full rounds of five entries each give the ten entries checked below.
        SettingsTest.await(() -> replayed.size() >= 10);
        replay.setRunning(false);
        // Stops the thread and waits for it to end, so that it cannot add entries while the list
        // is checked.
        replay.join();
        // Each round is position 1, then the update at 100 ms, then 2, 3 and 4 in file order.
        assertEquals(List.of("1", "U", "2", "3", "4", "1", "U", "2", "3", "4"), replayed.subList(0, 10));
    }
}
