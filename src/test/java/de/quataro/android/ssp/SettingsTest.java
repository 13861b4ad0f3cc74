/*
 * Drives the settings screen under Robolectric and checks what its preferences do: speed bounds,
 * refused recording, the restart after privacy is withdrawn, the key dialog, log upload,
 * test-drive playback and background mode. Each test seeds the default SharedPreferences, opens
 * SettingsActivity through open(), then clicks preferences or calls their change listeners and
 * inspects toasts, stored values, started intents and services. Work finishing on worker threads
 * posts to the main looper, so await drains that looper in a loop until a condition holds. The
 * tests rely on the class-wide StubServerRule for the key check, for the upload folder named by
 * the stub.work system property, and for the track read back through StubServerRule.track().
 */
package de.quataro.android.ssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import de.quataro.android.ssp.service.BackgroundModeService;
import de.quataro.android.ssp.service.GeoPositionService;
import de.quataro.android.ssp.service.StartMessageService;

/**
 * Issue 9 through the settings screen: its rules, the key check, sending logs, playing a test
 * drive from the stand-in's list and background mode.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsTest {

    /**
     * Static class rule, so one stub server serves every test of the class instead of being
     * started per test.
     */
    @ClassRule
    public static StubServerRule stub = new StubServerRule();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tests seed and check SettingsFragment keys in this store, so values committed before
        // open() are what the screen finds.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Robolectric creates no bound service; the settings screen gets a null binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GeoPositionService.class),
                new ComponentName(app, GeoPositionService.class), null);
    }

    private SettingsFragment open() {
        // setup() drives the activity through create, start and resume, so the fragment is
        // attached before it is looked up in android.R.id.content.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 seconds; each round first runs what is queued on
        // the main looper, then sleeps so worker threads can make progress.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Asserting after the loop turns a timeout into a test failure instead of a silent return.
        assertTrue(done.getAsBoolean());
    }

    /** On a fresh install, opening the settings leaves the voice as the prediction page reads it. */
    @Test
    public void openingTheSettingsKeepsTheVoiceThePageReads() {
        // Captured before open(), so a screen that writes a different value on first display shows
        // up in either assert below.
        boolean page = prefs.getBoolean(SettingsFragment.voiceOutModeOn, false);
        SettingsFragment f = open();
        assertEquals(page, ((CheckBoxPreference) f.findPreference(SettingsFragment.voiceOutModeOn)).isChecked());
        assertEquals(page, prefs.getBoolean(SettingsFragment.voiceOutModeOn, false));
    }

    @Test
    public void rulesBoundSpeedRefuseRecordingAndRestartOnRevokedPrivacy() {
        // Both privacy flags start as agreed and answered, so the later click on privacyAgreed has
        // an agreement to withdraw.
        prefs.edit().putBoolean(SettingsFragment.privacyAgreed, true)
                .putBoolean(SettingsFragment.privacyUserHasAnswered, true).commit();
        SettingsFragment f = open();

        // callChangeListener returns the listener's verdict without storing anything: 51 is
        // refused with the error toast, 50 is accepted and lands in AppConstants.maxBicycleSpeed.
        assertFalse(f.findPreference(SettingsFragment.maxBicycleSpeedForRecommendation).callChangeListener("51"));
        assertEquals(app.getString(R.string.pref_bicycle_max_recomspeed_error), ShadowToast.getTextOfLatestToast());
        assertTrue(f.findPreference(SettingsFragment.maxBicycleSpeedForRecommendation).callChangeListener("50"));
        assertEquals(50, AppConstants.maxBicycleSpeed.get());

        // Area -1 with a null address leaves the device outside every area, the case in which
        // recording a test drive has to be refused.
        ServerAddressStore.getInstance().setAddress(-1, null);
        f.findPreference(SettingsFragment.testDriveRecord).performClick();
        // The click toggles the checkbox, but the listener vetoes the change, so the stored value
        // stays false.
        assertFalse(prefs.getBoolean(SettingsFragment.testDriveRecord, false));
        assertEquals(app.getString(R.string.pref_testdrive_record_nt_in_parea), ShadowToast.getTextOfLatestToast());

        // Clicking the checked box unchecks it; the screen then resets privacyUserHasAnswered and
        // relaunches the privacy statement.
        f.findPreference(SettingsFragment.privacyAgreed).performClick();
        assertFalse(prefs.getBoolean(SettingsFragment.privacyUserHasAnswered, true));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyStatementActivity.class.getName(), restart.getComponent().getClassName());
        // Exact equality: NEW_TASK together with CLEAR_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    private static androidx.appcompat.app.AlertDialog keyDialog() {
        // The key dialog is an AppCompat dialog, which ShadowAlertDialog, typed to the framework
        // AlertDialog, does not return; ShadowDialog covers both.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void refusedKeyGrantsNoAreaAndDeleteSavesTheEmptyKey() throws Exception {
        // A non-empty key is stored first, so the delete step later has a value to replace.
        prefs.edit().putString(SettingsFragment.prognosisKey, "abc123").commit();
        SettingsFragment f = open();

        // The stand-in refuses every key: its answer lists no area.
        f.findPreference(SettingsFragment.prognosisKey).performClick();
        // The positive button submits the stored key for checking; the answer arrives
        // asynchronously and is awaited below.
        keyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String refused = app.getString(R.string.queryPA_infoDialog_emptymessage1);
        // Waits until the newest dialog is the result dialog whose message begins with the refusal
        // text; the first two conditions keep the cast and the findViewById from failing while the
        // key dialog is still the latest.
        await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && keyDialog().findViewById(android.R.id.message) != null
                && ((TextView) keyDialog().findViewById(android.R.id.message)).getText().toString().startsWith(refused));
        // Closes the result dialog before the key preference is opened a second time.
        keyDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Clearing the field asks for confirmation, and delete stores the empty key.
        f.findPreference(SettingsFragment.prognosisKey).performClick();
        // The dialog's EditText is the first child of AppCompat's custom frame.
        FrameLayout custom = keyDialog().findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("");
        // The first positive click submits the empty field and brings up the confirmation; idling
        // lets it show, so the second click hits its delete button.
        keyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        keyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty string rather than the null default shows that the key was written as empty,
        // not removed.
        assertEquals("", prefs.getString(SettingsFragment.prognosisKey, null));
    }

    @Test
    public void sendLogsUploadsTodaysFileAndDeletesAnOldOne() throws Exception {
        // The uuid "sendlogs" becomes the prefix of the uploaded file name checked at the end; the
        // last known server URL supplies the filetransfer path.
        prefs.edit().putString(SettingsFragment.uuidKey, "sendlogs")
                .putString(SettingsFragment.lastKnownServerUrl,
                        "https://server.example/duesseldorf/ssp-apha/rest/filetransfer/v2").commit();
        File today = new File(app.getFilesDir(), "sspandroid.log");
        Files.writeString(today.toPath(), "eins\nzwei\ndrei\n");
        File old = new File(app.getFilesDir(), "sspandroid.log.1");
        Files.writeString(old.toPath(), "alt\nalt\nalt\n");
        // 3 × 24 × 3600 × 1000 = 259,200,000 ms, three days back, so the rotated file counts as
        // old.
        old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);

        open().findPreference("send_log").performClick();
        // Waits for the toast that reports the upload result.
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        // A count of 1: only today's file was sent, while the old one was deleted instead of
        // uploaded.
        assertEquals(app.getString(R.string.sendProtocol_filecount) + " 1", ShadowToast.getTextOfLatestToast());
        assertFalse(old.exists());
        assertTrue(today.exists());
        // Uploads land in the logs folder of the stub's work directory; the sent file must start
        // with the uuid and "sspandroid-" and hold today's content unchanged.
        try (Stream<Path> s = Files.list(Paths.get(System.getProperty("stub.work"), "logs"))) {
            Path sent = s.filter(p -> p.getFileName().toString().startsWith("sendlogs_sspandroid-")).findFirst().get();
            assertEquals("eins\nzwei\ndrei\n", Files.readString(sent));
        }
    }

    @Test
    public void testDrivePickedFromTheListPlaysItsPositions() throws Exception {
        prefs.edit().putBoolean(SettingsFragment.extraKey, true).commit();
        AppLauncher.createProviders(app);
        // No StartMessageService runs, so GeoPositionService's bind (without auto-create) finds none.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, StartMessageService.class));
        // Built and created directly; its binder comes from onBind so a handler can listen to the
        // positions it plays.
        GeoPositionService geo = Robolectric.buildService(GeoPositionService.class).create().get();
        List<Location> played = new ArrayList<>();
        ((GeoPositionService.GeoPositionBinder) geo.onBind(new Intent())).registerLocationHandler(
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message m) {
                        // Each message carries one Location under the key "location"; the list
                        // keeps them in playing order for the comparison below.
                        played.add(m.getData().getParcelable("location"));
                    }
                });
        SettingsFragment f = open();
        f.findPreference(SettingsFragment.testDrivePlay).performClick();

        // The list holds the folder; in it the drive with prognoses (*) and its positions-only copy.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // Picking the folder row opens a second list with its drives; pick idles the looper so
        // that list is the latest dialog before the next pick.
        pick("<duesseldorf>");
        pick("strasse-nord");
        // await drains the looper, which delivers each played position to the handler.
        await(() -> played.size() >= 3);

        JsonArray track = StubServerRule.track();
        // The first three played positions must match the first three records of the stub's track
        // within 1e-5 degrees.
        for (int i = 0; i < 3; i++) {
            JsonObject rec = track.get(i).getAsJsonObject();
            assertEquals(rec.get("latitude").getAsDouble(), played.get(i).getLatitude(), 1e-5);
            assertEquals(rec.get("longitude").getAsDouble(), played.get(i).getLongitude(), 1e-5);
        }
        // Switching playback off ends the drive.
        f.findPreference(SettingsFragment.testDrivePlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The count is taken once the off click has been processed; after 1.5 s and another drain
        // of the looper it must not have grown.
        int count = played.size();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, played.size());
    }

    /**
     * Clicks the row whose toString equals name in the newest framework AlertDialog's list; if no
     * row matches, the AssertionError names the missing entry.
     */
    private static void pick(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = d.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (name.equals(items.getItem(i).toString())) {
                shadowOf(d).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " fehlt in der Liste");
    }

    /**
     * Scans every recorded service start and keeps the last match, so the start and stop intents
     * of one test come back in turn; null if the class was never started.
     */
    private Intent lastStarted(Class<?> service) {
        Intent last = null;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                last = i;
            }
        }
        return last;
    }

    @Test
    public void switchingBackgroundModeOnRunsTheForegroundService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Background mode is for announcements, so it can be chosen only while the voice is on.
        prefs.edit().putBoolean(SettingsFragment.voiceOutModeOn, true).commit();
        SettingsFragment f = open();

        f.findPreference(SettingsFragment.backgroundMode).performClick();
        // The screen only sends an intent with action "start"; the test feeds that intent into a
        // service it builds itself.
        Intent start = lastStarted(BackgroundModeService.class);
        assertEquals("start", start.getAction());
        BackgroundModeService service = Robolectric.buildService(BackgroundModeService.class, start)
                .create().startCommand(0, 1).get();
        // Id 1000 and the ongoing flag show that the service moved into the foreground with an
        // ongoing notification.
        assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        f.findPreference(SettingsFragment.backgroundMode).performClick();
        Intent stop = lastStarted(BackgroundModeService.class);
        assertEquals("stop", stop.getAction());
        // The stop intent is handed by hand to the same instance, which must then leave the
        // foreground.
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
