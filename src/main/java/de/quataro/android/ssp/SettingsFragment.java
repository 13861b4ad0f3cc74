package de.quataro.android.ssp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import de.quataro.android.ssp.service.BackgroundModeService;
import de.quataro.android.ssp.service.GeoPositionService;
import log.Logger;
import app.model.MaintenanceLocation;

/**
 * Einstellungsfragment der App.
 */
public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These strings are the stored preference keys. Each must match a key declared in
     * R.xml.preferences, since onCreatePreferences and the change listener go by these names.
     */
    public static String audioCategory = "Audio";
    public static String testingCategory = "testing";
    public static String voiceOutModeOn = "voice_out_mode_on";
    public static String voiceOutModeFully = "voice_out_mode_fully";
    public static String voiceOutVolume = "voice_out_volume";
    public static String viewBicycleMode = "view_bicycle_mode";
    public static String viewBrightMode = "view_bright_mode";
    public static String showTime = "show_time";
    public static String showStatistics = "show_statistics";
    public static String showStatsAutomatically = "show_stats_automatically";
    public static String statsLangYouUsage = "stats_lang_youusage";
    public static String showGamification = "show_gamification";
    public static String maxBicycleSpeedForRecommendation = "max_bicycle_speed_for_recommendation";
    public static String privacyUserHasAnswered = "privacy_user_has_answered";
    public static String privacyAgreed = "privacy_agreed";
    public static String privacyChangeUuid = "privacy_change_uuid";
    public static String prognosisArea = "prognosis_area";
    public static String lastKnownServerUrl = "lastknownserverurl";
    public static String uuidKey = "uuid";
    public static String testDriveRecord = "testdrive_record";
    public static String testDrivePlay = "testdrive_play";
    public static String extraKey = "extra";
    public static String prognosisKey = "prognosis_key";
    public static String showVirtualVms = "show_virtualVms";
    public static String debugDraw = "debug_draw";
    public static String debugPrintSg = "debug_print_sg";
    public static String simulation = "simulation";
    public static String simulationSpeed = "simulation_speed";
    public static String testDriveFilename = "testdrive_filename";
    public static String testDriveInstance = "testdrive_instance";
    public static String testDrivePlayLoop = "testdrive_play_loop";
    public static String appUpdateAvailable = "app_update_available";
    public static String maintenanceIgnore = "maintenance_ignore";
    public static String backgroundMode = "background_mode";

    /**
     * Set in onCreatePreferences and null until then, so getPreferenceContext and the dialogs rely on onCreatePreferences having run
     * first.
     */
    private Context context; // Zugriffskontext der Einstellungen

    // Einheitensuffix für Geschwindigkeitsangaben
    public static String speedUnitSuffix = " km/h " + '\u2012' + " ";

    private Object lock = new Object();

    // Binder des Geopositionsdienstes
    private static GeoPositionService.GeoPositionBinder geoPositionBinder;

    /**
     * Static accessor used by the inner listener classes. It returns null before onCreatePreferences has run.
     */
    static Context getPreferenceContext(SettingsFragment settings) {
        return settings.context;
    }

    /**
     * The stored callback is run by onRequestPermissionsResult once request 1000 is granted.
     */
    static void setPendingCallback(SettingsFragment settings, PermissionCallback callback) {
        settings.pendingPermissionCallback = callback;
    }

    private HashGenerator keyGenerator = new HashGenerator();

    /**
     * Static, so one binder is shared by every instance and outlives this fragment. Each new
     * connection replaces it.
     */
    static void setGeoPositionBinder(GeoPositionService.GeoPositionBinder binder) {
        geoPositionBinder = binder;
    }

    private interface PermissionCallback {
        void onGranted();
    }

    private PermissionCallback pendingPermissionCallback;

    private static void onWarningAcknowledged(DialogInterface d, int which) {
        // Nutzer hat die Warnung zur Kenntnis genommen – keine Aktion notwendig
    }

    /**
     * Starts BackgroundModeService, then warns only while the app is not exempt from battery
     * optimisation. If it already is, nothing is shown.
     */
    private void showBackgroundWarning() {
        BackgroundModeService.start(context.getApplicationContext());
        PowerManager pm = context.getSystemService(PowerManager.class);
        if (!pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.background_mode_warning_message)
                    .setNegativeButton(R.string.understood, (d, w) -> onWarningAcknowledged(d, w))
                    .setPositiveButton(R.string.request_ignore_battery_optimization,
                            (dialog, which) -> this.onRequestIgnoreBattery(dialog, which))
                    .show();
        }
    }

    private void onRequestIgnoreBattery(DialogInterface d, int which) {
        openBatterySettings();
    }

    /**
     * Opens the system list of battery optimisation exemptions, not a request for this app alone.
     */
    private void openBatterySettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        startActivity(intent);
    }

    /**
     * OK stores the callback before requesting, because the grant arrives later in onRequestPermissionsResult. Cancel
     * turns backgroundMode off, which re-enters onSharedPreferenceChanged with false and so
     * prompts no further.
     */
    private void showBackgroundPermissionDialog(PermissionCallback callback) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.background_mode_requires_permission))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPendingCallback(SettingsFragment.this, callback);
                        // Request code 1000 must match the check in onRequestPermissionsResult.
                        SettingsFragment.this.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1000);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPreferenceScreen().getSharedPreferences().edit().putBoolean(backgroundMode, false).apply();
                    }
                })
                // Back or a tap outside counts as Cancel.
                .setOnCancelListener(dialog -> getPreferenceScreen().getSharedPreferences().edit().putBoolean(backgroundMode, false).apply())
                .show();
    }

    /**
     * Before Android Q, background location is not a separate permission, so the callback runs at
     * once.
     */
    private void ensureBackgroundLocation(PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            showBackgroundPermissionDialog(callback);
        } else {
            callback.onGranted();
        }
    }

    /**
     * Builds the screen and sets summaries and dependent options from stored values. The defaults
     * read here (voiceOutModeOn true, the others false) must match those in
     * onSharedPreferenceChanged.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Logger.info("Preferences", "Einstellungsfragment wird erzeugt");
        setPreferencesFromResource(R.xml.preferences, rootKey); // Einstellungsansicht für den Inflater
        // context must be set before anything reads it, such as getPreferenceContext in the
        // listeners.
        context = getActivity();
        Intent geoServiceIntent = new Intent(getActivity(), GeoPositionService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binding is released in onDestroy.
        getActivity().bindService(geoServiceIntent, geoServiceConnection, Context.BIND_AUTO_CREATE);
        Logger.info("Preferences", "Registrieren beim Geopositionsdienst");

        SharedPreferences pref = getPreferenceManager().getSharedPreferences();

        // Anzeige der Vorhersageregion korrigieren, ist der Preference-Schlüssel nicht auf Grundlage der Parameter setzbar

        EditTextPreference et = (EditTextPreference) findPreference(prognosisArea);
        // Without a current prognosis area, the generic summary text is used instead of an area
        // name.
        if (et != null) {
            MaintenanceLocation l = AppConstants.currentCity;
            et.setSummary(l == null ? getResources().getString(R.string.pref_prognosis_area_summary) : l.getLabel());
        }

        // Geschwindigkeit für Beschreibung formatieren

        et = (EditTextPreference) findPreference(maxBicycleSpeedForRecommendation);
        // Example: a stored "25" yields "25" + speedUnitSuffix + the pref_bicycle_speed_summary
        // text. A null or empty value skips setSummary.
        if (et != null && et.getText() != null && !et.getText().isEmpty()) {
            et.setSummary(et.getText() + speedUnitSuffix + getResources().getString(R.string.pref_bicycle_speed_summary));
        }

        // Statusstring für die Akzeptanz der Datenschutzerklärung korrigieren, ist der Preference-Schlüssel nicht auf Grundlage der Parameter setzbar

        boolean accepted = pref.getBoolean(privacyAgreed, false);
        findPreference(privacyAgreed).setSummary(accepted ? R.string.pref_privacy_agreed_summary : R.string.pref_privacy_not_agreed_summary);

        // Untereinstellungen bei deaktivierter Hauptoption nicht anzeigen

        if (!pref.getBoolean(voiceOutModeOn, true)) {
            // voiceOutModeOn defaults to true here and in onSharedPreferenceChanged, and both
            // places must agree.
            findPreference(voiceOutModeFully).setEnabled(false);
            findPreference(backgroundMode).setEnabled(false);
        }

        // Modus zur automatischen Statistikanzeige bei deaktivierter Statistik nicht anzeigen

        boolean stat = pref.getBoolean(showStatistics, false),
                stat2 = pref.getBoolean(showGamification, false);
        // Either statistics or gamification keeps this option enabled. Both default to false.
        findPreference(showStatsAutomatically).setEnabled(stat || stat2);

        // Inkompatibilitäten reparieren

        if (pref.getBoolean(simulation, false)) {
            // If simulation and recording are both stored as on, both blocks run and each gets
            // setEnabled(false) from the other.
            findPreference(testDriveRecord).setEnabled(false);
            findPreference(testDrivePlay).setEnabled(false);
        }

        if (pref.getBoolean(testDriveRecord, false)) {
            findPreference(simulation).setEnabled(false);
            findPreference(testDrivePlay).setEnabled(false);
        }

        // Listenern für Testfahrtmodus registrieren

        Preference p = (Preference) findPreference(testDriveRecord);
        if (p != null) {
            p.setOnPreferenceChangeListener(new TestDriveRecordListener());
        }

        // Testfahrteinstellungen, das Laden starten und den Dateinamen im Zusammenfassungsfeld bei einer
        // bereits geladenen Testfahrt setzen

        EditTextPreference etTestfile = (EditTextPreference) (findPreference(testDriveFilename));
        // A null text counts as empty, so playback is resumed only when a file name is stored.
        String testDriveInputFile = etTestfile.getText() == null ? "" : etTestfile.getText();
        if (pref.getBoolean(testDrivePlay, false) && !testDriveInputFile.isEmpty()) {
            findPreference(testDrivePlay).setSummary(testDriveInputFile);
            findPreference(simulation).setEnabled(false);
            findPreference(testDriveRecord).setEnabled(false);
            // AppConstants.areaName is set only on this path and is cleared again by
            // TestDrivePlayListener.
            AppConstants.areaName = testDriveInputFile;
            Logger.info("Preferences", "Testfahrt abspielen Datei=" + testDriveInputFile);
        }

        p = (Preference) findPreference(testDrivePlay);
        if (p != null) {
            p.setOnPreferenceChangeListener(new TestDrivePlayListener());
        }

        // Listener für Geschwindigkeitseinstellung registrieren

        p = (Preference) findPreference(maxBicycleSpeedForRecommendation);
        if (p != null) {
            p.setOnPreferenceChangeListener(new MaxSpeedChangeListener());
        }

        // Interne Optionen aus der Anzeige entfernen

        CheckBoxPreference cb = (CheckBoxPreference) findPreference(statsLangYouUsage);
        PreferenceCategory cv = (PreferenceCategory) findPreference(viewCategory);
        cv.removePreference(cb);

        CheckBoxPreference b = (CheckBoxPreference) findPreference(privacyUserHasAnswered);
        cv = (PreferenceCategory) findPreference(privacyCategory);
        cv.removePreference(b);

        // Lautstärkeeinstellung aus der Audio-Kategorie entfernen

        EditTextPreference etv = (EditTextPreference) findPreference(voiceOutVolume);
        PreferenceCategory cg = (PreferenceCategory) findPreference(audioCategory);
        cg.removePreference(etv);

        // Testoptionen

        cg = (PreferenceCategory) findPreference(testingCategory);
        cg.removePreference((EditTextPreference) findPreference(testDriveFilename));
        cg.removePreference((EditTextPreference) findPreference(testDriveInstance));

        // Technische Testoptionen nur im Erweiterungsmodus anzeigen

        if (!pref.getBoolean(extraKey, false)) {
            // extraKey is read only here, so changing it takes effect only when the fragment is
            // created again.
            cg.removePreference(findPreference(testDrivePlayLoop));
            cg.removePreference(findPreference(testDrivePlay));
            cg.removePreference(findPreference(simulation));
            cg.removePreference(findPreference(simulationSpeed));
            cg.removePreference(findPreference(debugDraw));
            cg.removePreference(findPreference(debugPrintSg));
            cg.removePreference(findPreference(maintenanceIgnore));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) { // Berechtigung für den Hintergrundstandort
            // An empty grantResults array counts as a denial, and backgroundMode is then switched
            // off.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingPermissionCallback != null) {
                    pendingPermissionCallback.onGranted();
                    // Cleared after one use so that a later grant cannot run it again.
                    pendingPermissionCallback = null;
                }
            } else {
                getPreferenceScreen().getSharedPreferences().edit().putBoolean(backgroundMode, false).apply();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregistration in onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.info("Preferences", "Einstellungsfragment zerstört");
        // Releases the binding made in onCreatePreferences. The static geoPositionBinder is not cleared here.
        getActivity().unbindService(geoServiceConnection);
        super.onDestroy();
    }

    /**
     * Keeps summaries and dependent options in step with stored values. Each block handles one
     * key, and nothing returns early except for a null key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null key names no single preference, so there is nothing to update.
        if (key == null) {
            return;
        }

        // Geänderte Preference holen
        Preference pref = (Preference) findPreference(key);

        // UUID als Zusammenfassung anzeigen

        if (uuidKey.equals (key)) {
            // Shows an empty string when no UUID is stored.
            pref.setSummary(prefs.getString (uuidKey, ""));
        }

        // Beschreibungsstring für die Akzeptanz der Datenschutzerklärung korrigieren

        if (SettingsFragment.privacyAgreed.equals(key)) {
            boolean acc = prefs.getBoolean(privacyAgreed, false);
            pref.setSummary(acc ? R.string.pref_privacy_agreed_summary : R.string.pref_privacy_not_agreed_summary);

            // Wenn der Benutzer die Datenschutzerklärung verwirft, muss das Nutzungskennzeichen ungesetzt sein

            if (!acc) {
                // Clears both flags in one edit so the privacy question is asked again.
                SharedPreferences.Editor e = prefs.edit ();
                e.putBoolean(privacyAgreed, false);
                e.putBoolean(privacyUserHasAnswered, false); // Auch Fragekennzeichen ungesetzt
                e.apply ();

                // Anwendung mit Hinweisfenster neu starten

                Intent n = new Intent(getActivity(), PrivacyStatementActivity.class);
                // CLEAR_TASK together with NEW_TASK drops the current task, so there is no back
                // navigation into this screen.
                n.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(n);
            }
        }

        // Statistikanzeigeoptionen

        if (SettingsFragment.showStatistics.equals (key) || SettingsFragment.showGamification.equals(key))
        {
            boolean stats = prefs.getBoolean(showStatistics, false), games = prefs.getBoolean(showGamification, false);

            if (stats || games)
                ((CheckBoxPreference) findPreference(showStatsAutomatically)).setEnabled(true);

            // Only when both options are off is showStatsAutomatically reset, and only if it is
            // stored as true. Defaults of false match onCreatePreferences.
            if (!stats && !games) {
                if (prefs.getBoolean(showStatsAutomatically, false)) {
                    ((CheckBoxPreference) findPreference(showStatsAutomatically)).setChecked(false);
                }
                ((CheckBoxPreference) findPreference(showStatsAutomatically)).setEnabled(false);
            }
        }

        // Untereinstellungen bei deaktivierter Hauptoption, derzeit für verbale Durchsagen

        if (SettingsFragment.voiceOutModeOn.equals (key)) {
            boolean vout = prefs.getBoolean(voiceOutModeOn, true);

            // Dependent options are reset only when stored as true. After that, their availability
            // follows vout.
            if (!vout) {
                if (prefs.getBoolean(voiceOutModeFully, false)) {
                    ((CheckBoxPreference) findPreference(voiceOutModeFully)).setChecked(false); // Abwählen, wenn Obergruppe nicht aktiv
                }
                if (prefs.getBoolean(backgroundMode, false)) {
                    ((CheckBoxPreference) findPreference(backgroundMode)).setChecked(false);
                }
            }

            findPreference(voiceOutModeFully).setEnabled(vout); // Zulässig, wenn Übergruppe aktiv
            findPreference(backgroundMode).setEnabled(vout);
        }

        // Simulation, Testfahrtaufnahme und Testfahrtwiedergabe schließen sich gegenseitig aus

        if (SettingsFragment.simulation.equals (key)) {
            boolean doSim = prefs.getBoolean(simulation, false);
            findPreference(testDriveRecord).setEnabled(!doSim);
            findPreference(testDrivePlay).setEnabled(!doSim);
        }
        // The null checks here tolerate absent preferences, while the simulation and testDrivePlay
        // blocks assume they exist.
        if (SettingsFragment.testDriveRecord.equals (key)) {
            boolean doTesting = prefs.getBoolean(testDriveRecord, false);
            Preference p;

            if ((p = (Preference) findPreference(simulation)) != null) {
                p.setEnabled(!doTesting);
            }
            if ((p = (Preference) findPreference(testDrivePlay)) != null) {
                p.setEnabled(!doTesting);
            }
        }
        if (SettingsFragment.testDrivePlay.equals (key)) {
            boolean doTesting = prefs.getBoolean(testDrivePlay, false);
            Logger.info("Preferences", "Testfahrt abspielen " + (doTesting ? "start" : "stop"));

            findPreference(simulation).setEnabled(!doTesting);
            findPreference(testDriveRecord).setEnabled(!doTesting);
            CheckBoxPreference te = (CheckBoxPreference) findPreference(testDrivePlay);
            te.setChecked(doTesting);

            Logger.info("Preferences", "Testfahrt abspielen " + (!doTesting ? "stop" : "start"));
        }

        // Neuen Vorhersageschlüssel übernehmen, bei leerer Eingabe den abgeleiteten Standardschlüssel

        if (SettingsFragment.prognosisKey.equals (key)) {
            // Both branches store a hash in AppConstants.DEFAULT_CODE, never the entered text
            // itself.
            EditTextPreference tp = (EditTextPreference) pref;
            String x_key = tp.getText();

            if (!x_key.isEmpty ()) {
                x_key = keyGenerator.hash (x_key);
                Logger.info("Preferences", "Schlüssel gesetzt");
                AppConstants.DEFAULT_CODE = x_key;
            }
            else {
                // The default joins the last three characters of langerhans with the first three
                // of kurzerhans. Either resource being shorter than three characters throws
                // StringIndexOutOfBoundsException.
                String ableitung = getResources().getString(R.string.langerhans);
                AppConstants.DEFAULT_CODE = keyGenerator.hash (ableitung.substring(ableitung.length()-3, ableitung.length()) +
                        getResources().getString(R.string.kurzerhans).substring(0, 3));
                Logger.info("Preferences", "Schlüssel gesetzt");
            }
        }

        if (SettingsFragment.backgroundMode.equals(key)) {
            boolean apply = prefs.getBoolean(backgroundMode, false);
            ((CheckBoxPreference) findPreference(backgroundMode)).setChecked(apply);
            // Only switching on is checked. If permission is missing, the service start and the
            // battery warning follow the grant through the callback. Switching off stops it.
            if (apply) {
                // only check permission if preference switched ON
                if (androidx.core.content.ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ensureBackgroundLocation(() -> showBackgroundWarning());
                } else {
                    showBackgroundWarning();
                }
            } else {
                BackgroundModeService.stop(context.getApplicationContext());
            }

        }
    }

    /**
     * Refuses to switch recording on while ServerAddressStore has no server address, and shows a
     * toast. Switching off and non-Boolean values are always accepted.
     */
    public class TestDriveRecordListener implements Preference.OnPreferenceChangeListener {
        /**
         * Called when a Preference has been changed by the user. This is called before the state
         * of the Preference is about to be updated and before the state is persisted.
         *
         * @param preference The changed Preference.
         * @param newValue   The new value of the Preference.
         * @return True to update the state of the Preference with the new value.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean ok = true;

            if (newValue instanceof Boolean)
                if (((Boolean) newValue)) {
                    if (ServerAddressStore.getInstance ().getServerAddress () == null) {
                        ok = false;
                    }
                }

            if (!ok) {
                Toast.makeText(getActivity(), getResources().getString(R.string.pref_testdrive_record_nt_in_parea),
                        Toast.LENGTH_LONG).show();
            }

            return ok;
        }
    }

    /**
     * Always accepts the change. Switching on starts TestDriveLoadTask for this preference.
     * Switching off clears the stored file name and AppConstants.areaName so the same file can be
     * chosen again.
     */
    public class TestDrivePlayListener implements Preference.OnPreferenceChangeListener {
        /**
         * Called when a Preference has been changed by the user. This is called before the state
         * of the Preference is about to be updated and before the state is persisted.
         *
         * @param preference The changed Preference.
         * @param newValue   The new value of the Preference.
         * @return True to update the state of the Preference with the new value.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue instanceof Boolean) {
                preference.setSummary("Keine Testfahrt ausgewählt");
                if (((Boolean) newValue))
                    new TestDriveLoadTask(getPreferenceContext(SettingsFragment.this), preference).execute();
                else {
                    // Gemachte Auswahl löschen, um eine Wiederholung zu ermöglichen
                    SharedPreferences.Editor ed =
                            androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    ed.putString(testDriveFilename, "");
                    ed.apply();

                    // Auch aus der Variable entfernen

                    AppConstants.areaName = null;
                }
            }

            return true;
        }
    }

    /**
     * Dieser Listener prüft, ob Eingaben ins Textfeld Gültigkeitsbedingungen verletzen.
     */
    public class MaxSpeedChangeListener implements Preference.OnPreferenceChangeListener {
        /**
         * Called when a Preference has been changed by the user. This is called before the state
         * of the Preference is about to be updated and before the state is persisted.
         *
         * @param preference The changed Preference.
         * @param newValue   The new value of the Preference.
         * @return True to update the state of the Preference with the new value.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Accepts only whole numbers from 0 to 50 inclusive. For example, "30" is stored and
            // sets AppConstants.maxBicycleSpeed to 30, while "51", "-5" or "abc" show a toast and
            // return false. Non-String values are rejected without a toast.
            boolean result = false;

            if (newValue instanceof String) {
                String nv = (String) newValue;
                int na;
                try {
                    na = Integer.valueOf(nv).intValue();
                } catch (NumberFormatException ex) {
                    na = -1; // Keine Zahl, als ungültig behandeln
                }
                // The second parse cannot throw, since na >= 0 means the first parse succeeded.
                if (na >= 0 && Integer.valueOf(nv).intValue() <= 50) { // Obergrenze
                    result = true;

                    ((EditTextPreference) (preference)).setText(nv); // Das Feld aktualisieren
                    AppConstants.maxBicycleSpeed.set(na); // Den Wert in der Anwendung setzen

                    // Aktualisierte Beschreibung mit Einheit einsetzen

                    preference.setSummary(nv + speedUnitSuffix + getResources().getString(R.string.pref_bicycle_speed_summary));
                } else {
                    Context c = getPreferenceContext(SettingsFragment.this);
                    Toast.makeText(c, getResources().getString(R.string.pref_bicycle_max_recomspeed_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }
    }

    /**
     * onServiceDisconnected leaves the stored binder in place.
     */
    private ServiceConnection geoServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.debug("Preferences", "Verbindung zum Geopositionsdienst aufgebaut " + className.getShortClassName());
            // Der Dienst läuft im selben Prozess, der Binder ist daher ein lokales Objekt
            setGeoPositionBinder ((GeoPositionService.GeoPositionBinder) service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.debug("Preferences", "Verbindung zum Geopositionsdienst abgebaut");
        }
    };

    private boolean serviceBound = false;

    public static String viewCategory = "view"; // Aus der XML-Ressourcendatei
    public static String privacyCategory = "privacy"; // Aus der XML-Ressourcendatei
}
