/*
 * Walks the app's launch chain and MainActivity under Robolectric: where StartActivity routes,
 * what the drawer rows open, the return from the tutorial, version checks, area screens and the
 * traffic message list. startMain marks MainActivity's services as unbindable, gives it a 1080 by
 * 1920 surface and clears the intents fired during setup, so next() afterwards sees only what the
 * test itself triggered. The application and its default preferences are held in fields that the
 * tests and helpers share. Posted and delayed work runs by idling the main looper, at times
 * advancing its clock by 5 seconds, and await from SettingsTest plus reply and receive from
 * PredictionScreenTest are reused here.
 */
package de.quataro.android.ssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.quataro.android.ssp.service.GeoPositionService;
import de.quataro.android.ssp.service.MaintenanceService;
import de.quataro.android.ssp.service.ServerSelectionService;
import de.quataro.android.ssp.service.StartMessageService;
import de.quataro.android.ssp.service.UuidChangeService;
import de.quataro.android.ssp.service.VersionService;

/**
 * Start screens, drawer, version check and area screens of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Null when no activity was started, which lets tests assert that nothing opened.
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Services that MainActivity is to start without: under Robolectric a bind would connect with a null binder. */
    static void unbindable(Application app, Class<?>... services) {
        for (Class<?> c : services) {
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, c));
        }
    }

    /** MainActivity without its services. */
    private MainActivity startMain() {
        unbindable(app, VersionService.class, ServerSelectionService.class, UuidChangeService.class,
                MaintenanceService.class, StartMessageService.class, GeoPositionService.class);
        // Fixed screen size; setup() runs the lifecycle through resume, so the drawer and pager
        // are laid out.
        MainActivity main = new DeviceSurface(1080, 1920).attachTo(Robolectric.buildActivity(MainActivity.class)).setup().get();
        // Drops the intents started during startup, so the next() checks in each test see only
        // what the test caused.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    @Test
    public void startRoutes() {
        // Without the location permission, StartActivity routes to the permission screen.
        assertEquals(PositionPermissionActivity.class.getName(), next(Robolectric.buildActivity(StartActivity.class).setup().get()));
        PositionPermissionActivity permission = Robolectric.buildActivity(PositionPermissionActivity.class).setup().get();
        // Empty result arrays, the form a dismissed request takes; the screen still returns to
        // StartActivity.
        permission.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(StartActivity.class.getName(), next(permission));

        // Erster Start: Datenschutzerklärung, Sicherheitshinweise, Tutorial
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted and no privacy answer stored, the privacy statement comes
        // first.
        assertEquals(PrivacyStatementActivity.class.getName(), next(Robolectric.buildActivity(StartActivity.class).setup().get()));
        PrivacyStatementActivity privacy = Robolectric.buildActivity(PrivacyStatementActivity.class).setup().get();
        // Declining still counts as an answer, with agreement false, and moves on to the safety
        // notes.
        privacy.onDeclineBtnPressed(null);
        assertTrue(prefs.getBoolean(SettingsFragment.privacyUserHasAnswered, false));
        assertFalse(prefs.getBoolean(SettingsFragment.privacyAgreed, true));
        assertEquals(SafetyNotesActivity.class.getName(), next(privacy));
        SafetyNotesActivity notes = Robolectric.buildActivity(SafetyNotesActivity.class).setup().get();
        notes.onAcceptedBtnPressed(null);
        Intent tutorial = shadowOf(notes).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // Der Aufgabenstapel wird geleert: CLEAR_TASK wirkt nur zusammen mit NEW_TASK
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masked compare: these two flags must both be set, and other flags do not matter.
        assertEquals(newTask, tutorial.getFlags() & newTask);
        // Das Tutorial zeigt das hinterlegte Hintergrundbild
        ImageView background = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get().findViewById(R.id.psbackground);
        // assertSame demands the very instance held by DrawableHolder, not an equal drawable.
        assertSame(DrawableHolder.getInstance().getDrawable(), background.getDrawable());

        // Spätere Starts
        assertEquals(MainActivity.class.getName(), next(Robolectric.buildActivity(StartActivity.class).setup().get()));
    }

    /** Taps a drawer row, scrolled into view first. */
    static void click(RecyclerView rows, int row) {
        // Scrolling and idling lay the row out first; findViewHolderForAdapterPosition returns
        // null for rows that are not laid out.
        rows.scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        MainActivity main = startMain();
        RecyclerView rows = main.findViewById(R.id.drawer_recyclerView);
        // Index is row - 2: row 2 opens settings, row 3 the tutorial, row 5 help, row 6 about; row
        // 4 is the demo drive, so it is null here and tested further down.
        Class<?>[] screens = {SettingsActivity.class, TutorialActivity.class, null, HelpActivity.class, AboutActivity.class};
        for (int row = 2; row < 7; row++) {
            if (screens[row - 2] != null) {
                click(rows, row);
                assertEquals(screens[row - 2].getName(), next(main));
            }
        }
        // Row 1 opens no activity; it switches the main pager to page 1.
        click(rows, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());

        // Demofahrt: schaltet die Wiedergabe ein, solange keine läuft
        click(rows, 4);
        // The first tap stores "Demo *" as the drive and turns playback on; the second, while
        // playback runs, only shows the toast.
        assertEquals("Demo *", prefs.getString(SettingsFragment.testDriveFilename, null));
        assertTrue(prefs.getBoolean(SettingsFragment.testDrivePlay, false));
        click(rows, 4);
        assertEquals(main.getString(R.string.demodrive_testdrive_on), ShadowToast.getTextOfLatestToast());
    }

    /** The tutorial from the drawer ends in the one MainActivity: the manifest keeps it single. */
    @Test
    public void tutorialFromTheDrawerEndsInTheOneMainActivity() {
        MainActivity main = startMain();
        // Row 3 is the tutorial; its intent is fed into a built TutorialActivity.
        click(main.findViewById(R.id.drawer_recyclerView), 3);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Six accept presses, enough here to go past the last page so the activity starts its
        // return intent.
        for (int page = 0; page < 6; page++) {
            tutorial.onAcceptedBtnPressed(null);
        }
        Intent back = shadowOf(tutorial).getNextStartedActivity();
        // Resolving against the manifest yields singleTask, so the return reuses the existing
        // MainActivity instead of stacking a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().resolveActivity(back, 0).activityInfo.launchMode);
    }

    private static String doc(String appVersion, String sg) {
        // Version document with unquoted keys and single-quoted strings; only the app version and
        // the prognosis service list vary, and the prediction server version stays at 17.
        return "{androidAppVersion:'" + appVersion + "',iosAppVersion:'1',signalStatePredictionServerVersion:'17',"
                + "prognoseServiceVersions:" + sg + ",sspServerSelectionRest:[11],timestamp:0,sspServerFiletransfer:[2],"
                + "positionTransferServiceVersion:[2],ptPredictionServiceVersion:[1],mapQueryServiceVersion:[1],versionServiceVersion:[2]}";
    }

    private static void send(MainActivity.VersionInfoHandler handler, String doc) {
        Message msg = Message.obtain();
        msg.getData().putString("versioninfo", doc);
        // handleMessage is called directly, so the handler runs synchronously and needs no looper.
        handler.handleMessage(msg);
    }

    /** The map page can be left before the location service has ever connected. */
    @Test
    public void mapPageLeftBeforeTheLocationServiceConnects() {
        // As in a new process: no connection so far.
        WebMapFragment.setGeoBinder(null);
        ViewPager pager = startMain().findViewById(R.id.main_pager);
        // Page 1 is the map page; switching back to page 0 with a null geo binder must leave the
        // pager on page 0.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void versionHandlerOpensMatchingScreen() {
        MainActivity main = startMain();
        MainActivity.VersionInfoHandler handler = new MainActivity.VersionInfoHandler(main);
        // Neither a malformed document nor one with app version 1.0.0 and 17 among the prognosis
        // versions starts any screen.
        send(handler, "{kaputt");
        send(handler, doc("1.0.0", "[17]"));
        assertNull(next(main));

        // App version 2.0.0 opens UpdateInfoActivity with the version as an extra.
        send(handler, doc("2.0.0", "[16,17]"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2.0.0", intent.getStringExtra("de.quataro.android.ssp.APP_VERSION_UPDATE"));
        // "Nicht mehr fragen" und OK: kein weiterer Hinweis
        Robolectric.buildActivity(UpdateInfoActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.doNotAskAgain)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The same version again after "do not ask again" and OK: no screen.
        send(handler, doc("2.0.0", "[17]"));
        assertNull(next(main));

        // With 17 fixed as the server version, a list entirely below it ([15,16]) opens
        // TooNewActivity, and [18], entirely above it, opens NotSupportedActivity.
        send(handler, doc("2.0.0", "[15,16]"));
        assertEquals(TooNewActivity.class.getName(), next(main));
        send(handler, doc("2.0.0", "[18]"));
        assertEquals(NotSupportedActivity.class.getName(), next(main));
    }

    static boolean shown(MainActivity main, Class<?> type) {
        // Checks the fragments in the support manager by type, subclasses included.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void areaChangeShowsAndRemovesAreaScreen() {
        MainActivity main = startMain();
        DeferredUrlNotifier.getInstance().enableDirect();
        // A non-null address for area 1 counts as entering an area and shows AreaEnterFragment.
        ServerAddressStore.getInstance().setAddress(1, "https://server.example/gebiet");
        ShadowLooper.idleMainLooper();
        assertTrue(shown(main, AreaEnterFragment.class));
        // Advancing the clock by 5 seconds runs the delayed removal of the screen.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(shown(main, AreaEnterFragment.class));

        // A null address for the same area counts as leaving it and shows LeaveAreaFragment.
        ServerAddressStore.getInstance().setAddress(1, null);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(main, LeaveAreaFragment.class));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(shown(main, LeaveAreaFragment.class));
    }

    /** A drawer row that showed a virtual sign shows the text of the message bound to it next. */
    @Test
    public void recycledRowShowsTheTextOfItsNextMessage() {
        // The first item carries a bitmap and no text, the second text and no bitmap; both go to
        // one holder, as when a row is recycled.
        MessageAdapter adapter = new MessageAdapter(List.of(
                new MessageItem("1", "virtvms", null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 20, 200, 160),
                new MessageItem("2", "closure", "Baustelle an der K102", null, 20, 200, 160)));
        MessageAdapter.MessageViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // After binding the text item, the text view must be visible even though the holder last
        // showed the image item.
        assertEquals(View.VISIBLE, row.text.getVisibility());
    }

    /** A message swiped out of the drawer stays out while the server still sends it. */
    @Test
    public void swipedMessageStaysDismissed() throws Exception {
        // As in a new process: no messages, and the drawer not left off by another test's map page.
        TrafficMessageStore.getInstance().clearAll();
        DrawerController.getInstance().setEnabled(true);
        MainActivity main = startMain();
        RecyclerView rows = main.findViewById(R.id.messagelist);
        String reply = PredictionScreenTest.reply(PredictionScreenTest.MESSAGE, "101001", "AHEAD", 200, "0:1");
        // Threads are snapshotted before receiving; new threads named "Timer-" are the ones
        // java.util.Timer creates by default.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        PredictionScreenTest.receive(reply);
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
        // Exactly one new timer thread for the received message.
        assertEquals(1, timers.size());
        assertEquals(1, rows.getAdapter().getItemCount());
        // The drawer comes back once the message box has shown the message (10 s); the box's
        // timer thread ends with it.
        SlidingDrawer drawer = main.findViewById(R.id.drawer);
        SettingsTest.await(() -> drawer.getVisibility() == View.VISIBLE);
        Thread timer = timers.iterator().next();
        // join waits at most one second; the timer thread must be gone by then.
        timer.join(1000);
        assertFalse(timer.isAlive());
        drawer.open();
        ShadowLooper.idleMainLooper();

        // A 220 px swipe to the left across the row.
        int x = rows.getWidth() - 10;
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, x}, {MotionEvent.ACTION_MOVE, x}, {MotionEvent.ACTION_UP, x - 220}}) {
            rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], rows.getChildAt(0).getTop() + 1, 0));
        }
        // The swipe removes the row, and receiving the same reply again must not bring it back.
        assertEquals(0, rows.getAdapter().getItemCount());
        PredictionScreenTest.receive(reply);
        assertEquals(0, rows.getAdapter().getItemCount());
    }
}
