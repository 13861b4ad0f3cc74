/*
 * A settings entry that replaces the standard edit box with its own dialog for a key. A non-empty
 * key is hashed and posted together with the stored uuid on a background task. The reply is read
 * as semicolon-separated region indices and shown as a confirmation dialog listing the matching
 * region labels. The key is stored via setText only when the positive button of that second dialog
 * is pressed, and the shared key field carries the value from the task to that button. Clearing a
 * key that was set goes straight to a delete confirmation with no request.
 */
package de.quataro.android.ssp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import app.gps.KeyUuidQuery;
import app.prognosis.HttpPrognosisClient;
import log.Logger;
import app.model.MaintenanceLocation;

public class PrognosisKeyDialog extends EditTextPreference {
    private static final String TAG = PrognosisKeyDialog.class.getSimpleName();
    private Context context;
    /**
     * Key last sent for validation, or "" for a delete. It is written in fetchRegions on the
     * background thread and read later by the result message and the save listener, not taken
     * from the text field.
     */
    private String key;

    public PrognosisKeyDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Zeigt einen Eingabedialog für den Prognoseschlüssel.
     */
    @Override
    public void onClick() {
        // Captured before the dialog opens so the OK handler can tell whether the key was empty
        // both before and after editing.
        final String oldText = getText();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText editText = new EditText(context);
        editText.setText(oldText);
        builder.setTitle(getTitle()).setView(editText)
                .setPositiveButton(getPositiveButtonText(), (dlg, which) -> {
                    String prognosisKey = getKey();
                    String key = String.valueOf(editText.getText());
                    Logger.debug(TAG, "Dialog mit Ok beendet, Schlüssel gesetzt="
                            + (null != prognosisKey && !prognosisKey.isEmpty()));
                    Logger.debug(TAG, "Dialog alter Text leer=" + (null == oldText || oldText.isEmpty()));
                    Logger.debug(TAG, "Dialog neuer Text leer=" + key.isEmpty());
                    // Old and new both empty: nothing is stored and no further dialog appears.
                    if ((null == oldText || oldText.isEmpty()) && key.isEmpty()) {
                        Logger.debug(TAG, "Neuer und alter Schlüssel sind beide null oder leer");
                    } else if (key.isEmpty()) {
                        // Clearing an existing key only opens the confirmation dialog; no server
                        // request is made. Its delete button saves the empty key.
                        PrognosisKeyDialog.this.key = key;
                        AlertDialog.Builder error = buildDialog(context,
                                context.getString(R.string.queryPA_infoDialog_title),
                                context.getString(R.string.queryPA_emptyKeyDialog_message),
                                context.getString(R.string.const_delete), context.getString(R.string.const_cancel));
                        error.show();
                    } else {
                        // When no uuid has been stored yet, an empty string is sent in its place.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String uuid = sharedPreferences.getString(SettingsFragment.uuidKey, "");
                        RegionFetchTask regionChooser = new RegionFetchTask();
                        // Argument order matters: fetchRegions reads params[0] as the key and
                        // params[1] as the uuid.
                        regionChooser.execute(key, uuid);
                    }
                })
                .setNegativeButton(getNegativeButtonText(),
                        (dlg, which) -> {
                            dlg.dismiss();
                        })
                .create().show();
    }

    /**
     * onPreExecute shows a spinner on the UI thread that cannot be cancelled, doInBackground makes
     * the network call, and onPostExecute removes the spinner and shows the result dialog. The
     * user therefore cannot interact until the request ends.
     */
    private class RegionFetchTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            return fetchRegions(params);
        }

        @Override
        protected void onPostExecute(String regions) {
            showRegions(regions);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.queryPA_progressMsg));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        /**
         * Returns the raw response body. It returns null when the argument count is not exactly
         * two or when the request throws, and showRegions turns that null into the error dialog.
         */
        protected String fetchRegions(String... params) {
            final String errMsg = "Ausnahme ";
            if (2 == params.length) {
                key = params[0];
                String uuid = params[1];

                // Only the HashGenerator result goes into the JSON; the plain key stays local, for
                // the message text and for saving.
                final String keyHash =
                        new HashGenerator().hash(key);
                final String json = new KeyUuidQuery(keyHash, uuid).toJson();
                try {
                    return HttpPrognosisClient.getInstance().postJson(AppConstants.KEY_VALIDATION_URL, json);
                } catch (Exception e) {
                    Logger.error(TAG, errMsg + e);
                }
            }
            return null;
        }

        protected void showRegions(String regions) {
            // Guarded so that the dismiss happens only while the spinner is still showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AlertDialog.Builder dialog;
            if (null == regions) {
                Logger.debug(TAG, "Fehler beim Laden der Prognosegebiete");
                // The error dialog still has a save button, so the key can be stored even when no
                // reply arrived.
                dialog = buildDialog(context,
                        context.getString(R.string.queryPA_errorDialog_title),
                        context.getString(R.string.queryPA_errorDialog_message),
                        context.getString(R.string.const_save), context.getString(R.string.const_cancel));
            } else {
                regions = regions.trim();
                Logger.debug(TAG, "Erlaubte Prognosegebiete: " + regions);
                // Example: the reply "0;3;x" yields the tokens 0, 3 and x. Indices 0 and 3 become
                // labels if they are below the number of MaintenanceLocation values. An
                // out-of-range index is dropped silently, and x is logged and skipped.
                final String[] prognosisAreas = regions.split(";");
                String validRegions = "";
                if (prognosisAreas.length > 0) {
                    for (int i = 0; i < prognosisAreas.length; i++) {
                        try {
                            Integer area = Integer.valueOf(prognosisAreas[i]);
                            if (area >= 0 && area < MaintenanceLocation.values().length) {
                                // Each accepted label goes on its own line with a leading space
                                // and is appended to the message below.
                                validRegions += " " + MaintenanceLocation.values()[area].getLabel() + "\n";
                            }
                        } catch (NumberFormatException e) {
                            Logger.debug(TAG, "Kann '" + prognosisAreas[i] + "' nicht konvertieren");
                        }
                    }
                }
                String message;
                // If no token gave a usable index, a different text is shown, but saving is still
                // offered.
                if (validRegions.isEmpty()) {
                    message = context.getString(R.string.queryPA_infoDialog_emptymessage1)
                            + " " + key + " " + context.getString(R.string.queryPA_infoDialog_emptymessage2);
                } else {
                    message = context.getString(R.string.queryPA_infoDialog_message1)
                            + " " + key + " " + context.getString(R.string.queryPA_infoDialog_message2)
                            + validRegions;
                }
                dialog = buildDialog(context, context.getString(
                        R.string.queryPA_infoDialog_title),
                        message,
                        context.getString(R.string.const_save), context.getString(R.string.const_cancel));
            }
            dialog.show();
        }
    }

    /**
     * Every dialog built here shares the same two listeners, so its positive button always stores
     * whatever the key field holds at that moment.
     */
    private AlertDialog.Builder buildDialog(Context context, String title, String message, String okButton, String cancelButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        return builder.setTitle(title)
                .setMessage(message).setPositiveButton(okButton, saveListener).setNegativeButton(cancelButton, cancelListener);
    }

    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
            dlg.dismiss();
        }
    };

    /**
     * Persists the key field rather than any text field: either the key fetchRegions last sent or
     * the empty string set for a delete.
     */
    private DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int which) {
            Logger.debug(TAG, "Speichern");
            setText(key);
        }
    };
}
