package de.quataro.android.ssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.achievement.AchievementManager;
import app.achievement.AchievementTracker;
import app.cyvezo.CyveZoAdvisor;
import app.guidance.ArrowLayout;
import app.guidance.ForecastManager;
import app.guidance.PredictionLayout;
import app.guidance.PredictionViewThread;
import app.guidance.RenderConfig;
import app.model.AppData;
import app.model.Prognosis;
import de.quataro.android.ssp.service.GeoPositionService;

@RunWith(RobolectricTestRunner.class)
public class PredictionScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A prognosis reply as the server sends it, one signal group per entry: sgUid, turn,
     * distance, prediction.
     */
    static String reply(String extra, Object... groups) {
        StringBuilder sb = new StringBuilder("{\"utcTime\":1000,\"utcTimeReceived\":1000,\"speedlimit\":13.9,"
                + "\"value\":0,\"extent\":0," + extra + "\"predictionSignalgroups\":[");
        for (int i = 0; i < groups.length; i += 4)
            sb.append(i > 0 ? "," : "").append("{\"turns\":[\"").append(groups[i + 1]).append("\"],\"distance\":")
                    .append(groups[i + 2]).append(",\"prediction\":\"").append(groups[i + 3])
                    .append("\",\"predictionDuration\":60,\"sgUid\":\"").append(groups[i])
                    .append("\",\"sgName\":\"FG\",\"tlName\":\"K101\",\"startTime\":1000,\"level\":0,\"operatesOnRequest\":0}");
        return sb.append("]}").toString();
    }

    /**
     * Prediction pages of earlier tests in the shared sandbox keep drawing, and each frame ages the
     * shared prognoses, or clears them 12 s after their last reply; they stop drawing here.
     */
    static void pauseEarlierPages() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof PredictionViewThread) ((PredictionViewThread) thread).setRunning(false);
    }

    @Before
    public void clearStore() {
        pauseEarlierPages();
        ForecastManager.getInstance().reset();
        TrafficMessageStore.getInstance().clearAll();
    }

    private Object tracker;

    /**
     * Statics outlive the test in the shared sandbox, so the tracker stand-in and the detour go.
     */
    @After
    public void restore() throws Exception {
        if (tracker != null) {
            setTracker(tracker);
        }
        AppConstants.mapData = null;
    }

    /** Sets AchievementManager's instance and returns the one it had. */
    private static Object setTracker(Object tracker) throws Exception {
        Field instance = AchievementManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object before = instance.get(null);
        instance.set(null, tracker);
        return before;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rendererDrawsEachLaneGreenAndRedWhereItsPrognosisSays() {
        PredictionLayout scene = new PredictionLayout();
        scene.attachContext(context);
        scene.setSlot(1080);
        scene.setPriority(1920);
        scene.invalidate();
        RenderConfig renderer = new RenderConfig(true, "u", "w", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
                null, null, null, null);
        renderer.setStyle(scene);
        renderer.setSpeed(10f);
        // K101, 200 m ahead: the left turn is red for 10 s, then green; straight ahead the reverse.
        AppData data = ForecastManager.getInstance().parseForecasts(reply("",
                "101002", "LEFT", 200, "0:0;10:1", "101001", "AHEAD", 200, "0:1;10:0"), 1000, 1000);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);

        renderer.draw(new Canvas(bitmap), data.getPendingItems(), new LinkedList(), data.getReceivedItems(),
                null, 0, false, null, false);

        // 1920 px give 21 rows of 90 px from y = 15; the band runs from row 1 to row 19 (y 1725)
        // over 300 m, 5.4 px per metre. At 10 m/s the first 10 s cover the first 100 m.
        int red = scene.getStrokeColor(), green = scene.getIndex();
        int near = 1725 - 50 * 54 / 10, far = 1725 - 150 * 54 / 10, beyond = 1725 - 250 * 54 / 10;
        assertEquals(red, bitmap.getPixel(150, near));
        assertEquals(green, bitmap.getPixel(150, far));
        assertEquals(green, bitmap.getPixel(800, near));
        assertEquals(red, bitmap.getPixel(800, far));
        assertEquals(0, bitmap.getPixel(800, beyond));
    }

    @Test
    public void advisorSpeaksGreenWaveSpeedOnlyWhenGreenIsReachable() throws Exception {
        List<String> spoken = new ArrayList<>();
        CyveZoAdvisor advisor = new CyveZoAdvisor();
        advisor.setResources(context.getResources());
        advisor.setSpeaker(text -> spoken.add(text));
        advisor.setBicycle(false);
        advisor.setSpeedLimit(50 / 3.6f);
        LinkedList store = ForecastManager.getInstance().getForecasts().getFirst();

        // The advisor first notes the signal group, then waits for 30 m of approach.
        store.addAll(ForecastManager.getInstance().parseForecasts(reply("", "101001", "AHEAD", 300, "0:0"), 1000, 1000).getPendingItems());
        for (int i = 0; i < 50 && advisor.lastUpdateTime.get() == 0; i++) {
            advisor.requestTextUpdate();
            Thread.sleep(20);
        }
        Thread.sleep(100);
        // 250 m at 40 km/h arrive in red, and no speed down to two thirds of the limit finds green.
        store.clear();
        store.addAll(ForecastManager.getInstance().parseForecasts(reply("", "101001", "AHEAD", 250, "0:0"), 1000, 1000).getPendingItems());
        for (int i = 0; i < 10; i++) {
            advisor.setSpeed(40 / 3.6f);
            Thread.sleep(20);
        }
        assertTrue(spoken.isEmpty());

        // Green from 15 to 21 s is met at the 50 km/h limit (18 s).
        store.clear();
        store.addAll(ForecastManager.getInstance().parseForecasts(reply("", "101001", "AHEAD", 250, "0:0;15:1;21:0"), 1000, 1000).getPendingItems());
        for (int i = 0; i < 250 && spoken.isEmpty(); i++) {
            advisor.setSpeed(40 / 3.6f);
            Thread.sleep(20);
        }
        advisor.stop();
        assertEquals(List.of(context.getString(R.string.green_wave_speed_msg, 50)), spoken);
    }

    /**
     * A prognosis without items has no state, and one whose signal group uid is too short to name
     * its LSA leaves the others grouped and shown.
     */
    @Test
    public void oddPrognosesLeaveTheOthersShown() {
        assertNull(new ArrowLayout().buildState(new Prognosis(0, 100f, true), false));
        ForecastManager store = ForecastManager.getInstance();
        store.getForecasts().getFirst().addAll(store.parseForecasts(reply("",
                "12", "AHEAD", 100, "0:1", "101001", "AHEAD", 200, "0:1"), 1000, 1000).getPendingItems());
        store.rebuildGroups();
        assertEquals("101001", ((Prognosis) store.getForecasts().getFirst().getFirst()).getSgUid());
    }

    /**
     * Starts the prediction page in an activity with the main layout, as MainActivity shows it. The
     * view thread gets its surface size before the posted start-up work runs.
     */
    private PredictionFragment startFragment() throws Exception {
        PredictionFragment fragment = addFragment();
        fragment.getViewThread().setSurfaceSize(1080, 1920);
        fragment.getViewThread().getScene().invalidate();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** The prediction page, started, with its surface not sized yet. */
    private PredictionFragment addFragment() throws Exception {
        // A tracker without targets in place of AchievementManager.createInstance; the achievement
        // panels are not under test here.
        tracker = setTracker(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AchievementTracker.class},
                (proxy, method, args) -> method.getReturnType() == List.class ? new ArrayList<>() : null));
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, GeoPositionService.class));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setContentView(R.layout.main_complex);
        PredictionFragment fragment = new PredictionFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** A page whose surface is sized only after its start: the start-up work waits without holding the main thread. */
    @Test
    public void startUpWorkWaitsForTheSceneWithoutHoldingTheMainThread() throws Exception {
        PredictionFragment fragment = addFragment();
        CountDownLatch sized = new CountDownLatch(1);
        new Thread(() -> {
            try {
                sized.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            fragment.getViewThread().setSurfaceSize(1080, 1920);
            fragment.getViewThread().getScene().invalidate();
        }).start();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.getViewThread().getScene().isEnabled());

        sized.countDown();
        SettingsTest.await(() -> fragment.getViewThread().getScene().isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // Then the end button sits five 90-px cells above the bottom.
        assertEquals(450, ((ViewGroup.MarginLayoutParams) fragment.getView().findViewById(R.id.endtestdrive).getLayoutParams()).bottomMargin);
    }

    private static String text(PredictionFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Traffic message E1 as a reply carries it. */
    static final String MESSAGE = "\"messages\":[{\"prio\":3,\"prioBike\":1,\"eventId\":\"E1\",\"text\":\"Baustelle an der K102\","
            + "\"icon\":\"closure\",\"timestamp\":1000}],";

    /** Hands a prognosis reply to the prediction page, as GeoPositionService does. */
    static void receive(String reply) {
        Message message = PredictionFragment.prognosisHandler.obtainMessage(6);
        message.getData().putString("prognosis", reply);
        message.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trafficMessageAndDetourOfAPrognosisAreShownAndSpoken() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SettingsFragment.voiceOutModeOn, true).commit();
        PredictionFragment fragment = startFragment();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        receive(reply(MESSAGE + "\"detour\":{\"detourId\":\"U1\",\"detourSign\":\"LEFT\",\"distance\":150,\"ratio\":0.5},",
                "101001", "AHEAD", 200, "0:1"));

        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.info_message_view).getVisibility());
        assertEquals("Baustelle an der K102", text(fragment, R.id.info_message_text));
        assertEquals("Baustelle an der K102", tts.getLastSpokenText());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.detour_view).getVisibility());
        assertEquals("U1", AppConstants.mapData.getDetourId());
    }

    /** The three slots of an achievements row share its width, so a long title is not squeezed. */
    @Test
    public void achievementSlotsShareTheRowWidth() throws Exception {
        PredictionFragment fragment = startFragment();
        TextView[] slots = {fragment.getView().findViewById(R.id.erfolg0text), fragment.getView().findViewById(R.id.erfolg1text),
                fragment.getView().findViewById(R.id.erfolg2text)};
        slots[0].setText("1");
        slots[2].setText(context.getString(R.string.goal_map, 1));
        ((View) slots[0].getParent()).measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(slots[0].getMeasuredWidth(), slots[1].getMeasuredWidth());
        assertEquals(slots[0].getMeasuredWidth(), slots[2].getMeasuredWidth());
    }

    @Test
    public void bannerShowsTheMostImportantReportedStatus() throws Exception {
        PredictionFragment fragment = startFragment();
        String[][] reports = {{"1", "PROGNOSISSERVER_CONNECTING"}, {"1", "NOT_IN_RANGE"}, {"1", "NETWORK_DISABLED"},
                {"1", "ERROR_HTTP_CODE"}, {"1", "ERROR_HTTP_CODE"}, {"2", "NETWORK_DISABLED"}};
        for (String[] report : reports) {
            Message message = Message.obtain(null, Integer.parseInt(report[0]));
            message.getData().putString("errortext", report[1]);
            fragment.getServiceMessenger().send(message);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Without the network nothing else matters; once it is back, being outside the area
        // ranks above the connection attempt. Two HTTP errors in a row are not shown yet.
        assertEquals(context.getString(R.string.error_message_outside_of_prediction_range), text(fragment, R.id.error_message_text));
        View banner = fragment.getView().findViewById(R.id.error_message_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // It sits above the speedometer strip: two 90-px cells plus the 15 px below the grid.
        assertEquals(195, ((ViewGroup.MarginLayoutParams) banner.getLayoutParams()).bottomMargin);
    }
}
