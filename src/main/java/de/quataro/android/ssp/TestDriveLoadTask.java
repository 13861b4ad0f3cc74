/*
 * Loads a catalog of test drives from the server in the background and lets the user pick one in
 * nested list dialogs. onPreExecute shows a spinner on the UI thread, and doInBackground fetches
 * the catalog text through the shared HTTP client. onPostExecute then hands that text to
 * onVersionFetched, which parses it, builds the entry tree with buildEntries, adds copies with
 * flattenEntries and opens showSelectionDialog. A chosen drive is written to default shared
 * preferences and to static AppConstants fields, and closing a dialog without any click clears the
 * stored filename and the play flag. progressDialog must be created in onPreExecute before
 * onVersionFetched runs, because that method dismisses it.
 */
package de.quataro.android.ssp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import catalog.Catalog;
import catalog.CatalogNode;
import app.prognosis.HttpPrognosisClient;
import app.prognosis.HttpTransport;
import com.google.gson.Gson;
import log.Logger;
import app.model.DirectoryParser;
import app.model.ItemGroup;
import app.model.NamedEntity;
import app.model.SignalGroup;
import exceptions.ConnectionException;
import exceptions.LocalException;
import exceptions.ServerException;

public class TestDriveLoadTask extends AsyncTask {

    private static final String TAG = "TestDriveLoadTask";
    private Preference preference;
    private Context context;
    private ProgressDialog progressDialog;
    private final Gson serializer = new Gson();
    /**
     * Built once per task from the list URL, with the default code as the key parameter.
     */
    private final String versionUrl = AppConstants.DRIVE_LIST_URL + "?key=" + AppConstants.DEFAULT_CODE;
    private String lastVersion = "";
    /**
     * Static, so every task instance shares it, and the same holds for serverClient below.
     */
    private static DirectoryParser catalogParser = new DirectoryParser();
    private static HttpTransport serverClient = HttpPrognosisClient.getInstance();
    private int loadState;
    /**
     * Set from buildEntries, which always returns a list, so after a parse it is never null,
     * though it may be empty.
     */
    private List items;

    public TestDriveLoadTask(Context context, Preference preferences) {

        this.context = context;
        this.preference = preferences;

        Logger.debug(TAG, "Abfrage-URL: " + versionUrl);

    }

    /**
     * Suche einen Eintrag mit dem Namen 'name' in der Liste und entferne ihn.
     */
    private boolean removeEntry(List<CatalogNode> list, String name) {
        boolean found = false;

        // Walks with an explicit iterator so the match can be removed mid-walk, and it stops at
        // the first match, so a duplicate name stays in the list.
        for (Iterator<CatalogNode> i = list.iterator(); i.hasNext();) {
            if (name.equals(i.next().getName())) {
                Logger.debug(TAG, "Datei " + name + " entfernt");
                i.remove();
                found = true;
                break;
            }
        }

        return found;
    }

    private void showSelectionDialog(List aItems) {

        // Final holders let the anonymous listeners share state: the flag is set on any click,
        // which lets the dismiss listener tell a pick from a cancel.
        final AtomicBoolean hasSelectionTaken =
                new AtomicBoolean(false);

        final List[] items = new List[1];
        items[0] = aItems;

        final Preference aPreference = preference;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.testdrive_choose));
        builder.setCancelable(true);
        builder.setAdapter(new ArrayAdapter<NamedEntity>(context,
                        android.R.layout.simple_list_item_1, aItems),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Set even for positions that are then ignored, so such a click also keeps
                        // the stored choice when the dialog closes.
                        hasSelectionTaken.set(true);

                        // Anklicken der Positionen >size ist ignorieren.
                        if (which >= items[0].size()) {
                            return;
                        }

                        NamedEntity entry = (NamedEntity) items[0].get(which);
                        Logger.debug(TAG, "Klick auf " + which + " Anzeigename=" + entry);

                        // Testfahrt ausgewählt -> speichern, übernehmen
                        if (entry instanceof SignalGroup) {

                            SignalGroup se = (SignalGroup) entry;
                            Logger.debug(TAG, "Testfahrt ausgewählt: "+se);
                            // The URL is only logged.
                            String url = se.getTlName() + "/" + se.getName();
                            Logger.debug(TAG, "URL: " + url);

                            // Anzeigen des aktuellen Dateinamens im Label
                            aPreference.setSummary(context.getString(R.string.testdrive_name)
                                    + se.getName());

                            // Saves the name and the whole entry as Gson JSON, so the full entry,
                            // not just its name, ends up in preferences.
                            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            e.putString(SettingsFragment.testDriveFilename, se.getName());
                            e.putString(SettingsFragment.testDriveInstance,
                                    serializer.toJson(se));
                            e.apply();
                            
                            // The pick is also made global through AppConstants, and the current
                            // orientation is recorded as the drive's starting orientation.
                            AppConstants.currentArea = se;
                            AppConstants.areaName = entry.getName();
                            AppConstants.driveStartOrientation = AppConstants.orientation;

                        } else {
                            // Ansonsten: es ist ein Verzeichnis. Zeige erneut einen
                            // Dialog.
                            ItemGroup ie = (ItemGroup) entry;

                            // A folder opens a new dialog on its members. That dialog has its own
                            // flag, so dismissing it without a pick still clears the stored
                            // filename.
                            showSelectionDialog(ie.getMembers());
                        }
                    }
                }); // Ende Listener

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {

                Logger.debug(TAG, "Beendet");

                // This runs after a click too, since list dialogs close on item click. Only when
                // nothing was clicked is the filename emptied and playback switched off.
                if (!hasSelectionTaken.get()) {
                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    e.putString(SettingsFragment.testDriveFilename, "");
                    e.putBoolean(SettingsFragment.testDrivePlay, false);
                    e.apply();
                }

            }

        });

        Logger.debug(TAG, "zeige Dialog");
        builder.create().show();
        Logger.debug(TAG, "zeige Dialog...fertig");
    }

    /**
     * Hole die Version von der Serverseite und empfange diese Antwort in {@link #onVersionFetched(String)}.
     */
    protected Object doInBackground(final Object[] params) {
        // Runs on a worker thread; the string, or null, goes to onPostExecute.
        return fetchVersion();
    }

    protected String fetchVersion(final Void... params) {
        String version = null;

        if (versionUrl.isEmpty()) {
            Logger.warn(TAG, "Server URL nicht gesetzt! Wird nicht gesendet!");
        } else {
            try {
                // Any failure, including unchecked exceptions, is only logged and leaves version
                // null, which onVersionFetched shows as a load error.
                version = serverClient.get(versionUrl);

            } catch (final ServerException e) {
                Logger.error(TAG, "ServerException gefangen", e);
            } catch (final ConnectionException e) {
                Logger.error(TAG, "ConnectionException gefangen", e);
            } catch (final LocalException e) {
                Logger.error(TAG, "UnknownException gefangen", e);
            } catch (final Exception e) {
                Logger.error(TAG, "Exception gefangen", e);
            }

            Logger.debug(TAG, "Versionsabfrage liefert '"+version+ "'");
        }

        return version;
    }

    /**
     * Ergänzt die Liste um Kopien der Testfahrten, die einen Schlüssel für _prog und _progup enthalten.
     * Unterverzeichnisse werden rekursiv behandelt, anschließend wird die Liste sortiert.
     */
    public void flattenEntries(List l) {
        // Copies are gathered apart and added after the loop, since adding to l inside the
        // for-each would break its iteration.
        LinkedList<NamedEntity> newEntries = new LinkedList<NamedEntity>();

        for (Object o1 : l) {
            NamedEntity ne = (NamedEntity) o1;
            
            if (ne instanceof SignalGroup) {
                SignalGroup se = (SignalGroup) ne;

                // Example: a list [a] where a has both keys ends up holding a and a copy with the
                // same folder and name but all three file flags false, sorted together.
                if ((se.getProgKey() != null) && (se.getProgUpKey() != null)) {
                    // Element in der unsortierten Liste einfügen
                    newEntries.add(new SignalGroup(
                            se.getTlName(),
                            se.getName(),
                            false,
                            false,
                            false
                            ));
                }

            }

            // Each subfolder's member list gets the same copies and its own sort before the outer
            // list is sorted.
            if (ne instanceof ItemGroup) {
                ItemGroup ie = (ItemGroup) ne;
                flattenEntries(ie.getMembers());
            }
        }

        l.addAll(newEntries);
        // The entries must be Comparable with each other, or the sort throws ClassCastException.
        Collections.sort(l);
    }

    protected void onVersionFetched(final String newVersion) {

        // Null means the fetch failed or no URL was set.
        if (newVersion == null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, context.getString(R.string.testdrive_loaderror), Toast.LENGTH_LONG).show();

        } else {

            // This consumes the catalog, because buildEntries removes each child from its node as
            // it reads it.
            Catalog catalog = catalogParser.parse(newVersion);
            Logger.debug(TAG, "Katalog="+catalog);

            items = buildEntries(catalog.getBasePath(), catalog.getRoot()); // name entspricht tl
            flattenEntries(items);

            // The spinner is closed before either the dialog or the error toast appears.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (items != null && items.size() > 0) {
                showSelectionDialog(items);
            } else {
                Toast.makeText(context, context.getString(R.string.testdrive_loaderror), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Baue die in der Schnittstelle definierte Baumstruktur auf
     * @param crumb bisheriger "breadcrumb", der die Position im Baum angibt
     * @return Liste von Einträgen, die anschließend ausgewählt werden können
     */
    public List buildEntries(String crumb, CatalogNode cn) {
        // Reassigned for every file child before use, so no value carries over between children.
        boolean progFileExists = false;
        boolean progUpFileExists = false;
        boolean progErrFileExists = false;
        List<NamedEntity> newNode = new LinkedList<NamedEntity>();

        // Each pass takes the current first child and removes it at once, so the next pass opens a
        // fresh iterator on the shorter list. The loop ends when no child remains, or after one
        // pass if cn or its children are null.
        boolean notInterrupted = false;
        do {
            if (cn != null && cn.getChildren() != null) {

                Iterator<CatalogNode> iError = cn.getChildren().iterator();

                if ((notInterrupted = iError.hasNext())) {
                    CatalogNode cError = iError.next();

                    // Sofort entfernen, damit die Schleife nicht erneut das gleiche Element bringt!
                    iError.remove();

                    String newCrumb = crumb;
                    // The crumb gains the parent node's name, not the child's, and a node with an
                    // empty or null name adds nothing.
                    if (cn.getName() != null && !cn.getName().isEmpty()) {
                        newCrumb += "/" + cn.getName();
                    }

                    Logger.debug(TAG, "Verzeichnis: " + newCrumb);
                    // Datei, d.h. keine Untereinträge
                    if (cError.getChildren() == null) {
                        // Sibling helpers with the _prog, _progup and _error suffixes are removed
                        // so they never become entries of their own. A helper that was already
                        // taken as an earlier child is not found.
                        progFileExists = removeEntry(cn.getChildren(), cError.getName() + "_prog");
                        progUpFileExists = removeEntry(cn.getChildren(), cError.getName() + "_progup");
                        progErrFileExists = removeEntry(cn.getChildren(), cError.getName() + "_error");

                        Logger.debug(TAG, "Datei: " + cError.getName() + " Prog=" + (progFileExists ? "Ja" : "Nein") + " ProgUp="
                                + (progUpFileExists ? "Ja" : "Nein")
                                + " Fehler=" + (progErrFileExists ? "Ja" : "Nein"));

                        // Example: base path x and a root with an empty name and children [a,
                        // a_prog, b], where b is a folder. Pass one adds SignalGroup(x, a, true,
                        // false, false) and drops a_prog. Pass two adds ItemGroup(x, <b>), whose
                        // members come from buildEntries(x, b), so b's files get the crumb x/b.
                        newNode.add(
                                new SignalGroup(newCrumb, cError.getName(), progFileExists, progUpFileExists, progErrFileExists));
                    } else {
                        // The folder entry keeps the parent's crumb and shows its name in angle
                        // brackets.
                        ItemGroup ie = new ItemGroup(crumb, "<" + cError.getName() + ">");
                        newNode.add(ie);
                        ie.getMembers().addAll(buildEntries(newCrumb, cError));
                    }
                }
            }
        } while (notInterrupted);

        return newNode;
    }

    @Override
    protected void onPostExecute(final Object newVersion) {
        // Runs on the UI thread with the result of fetchVersion, which may be null.
        onVersionFetched((String) newVersion);
    }

    protected void onPreExecute() {
        // Created here, on the UI thread before the fetch, because onVersionFetched checks and
        // dismisses it. The user can't cancel it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.testdrive_loadmsg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // unbestimmter Fortschritt
        loadState = 0;

        // With no URL only a toast appears, and the spinner is never shown, so the later isShowing
        // checks skip dismissing it.
        if (versionUrl.isEmpty()) {
            Logger.warn(TAG, "Server URL nicht gesetzt! Benachrichtige den Benutzer.");
            Toast.makeText(context, context.getString(R.string.sendProtocol_serverUrlMissing), Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.show();
        }
    }

}
