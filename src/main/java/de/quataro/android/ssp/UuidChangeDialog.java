/*
 * An entry that shows the stored uuid as its summary and, when tapped, offers to replace it with a
 * freshly generated random UUID. Its title and enabled state are fixed once in the constructor
 * from the extraKey flag, so the entry can be tapped only when that flag is true. The new id goes
 * only into shared preferences under uuidKey.
 */
package de.quataro.android.ssp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import java.util.UUID;

import log.Logger;

public class UuidChangeDialog extends EditTextPreference {
    private final static String TAG = UuidChangeDialog.class.getSimpleName();
    private Context context;

    public UuidChangeDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The summary is empty when no uuid has been stored yet.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String uuid = sharedPreferences.getString(SettingsFragment.uuidKey, "");
        setSummary(uuid);
        // The title text depends on extraKey, and the same flag is passed to setEnabled.
        boolean extraPrivilegeNeeded = sharedPreferences.getBoolean(SettingsFragment.extraKey, false);
        setTitle(context.getString(extraPrivilegeNeeded ? R.string.pref_uuid2 : R.string.pref_uuid));
        setEnabled(extraPrivilegeNeeded);
    }

    private void regenerateUuid(DialogInterface dlg, int which) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        // UUID.randomUUID produces a random (version 4) UUID string.
        String generatedID = UUID.randomUUID().toString();
        prefEditor.putString(SettingsFragment.uuidKey, generatedID);
        // Overwrites the previous id, which PrognosisKeyDialog reads from the same key and sends
        // with its requests.
        prefEditor.apply();

        Logger.debug(TAG, "Dialog mit Ok beendet, UUID=" + generatedID);
    }

    private static void dismissDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    /**
     * Methode wird aufgerufen, wenn der Eintrag angetippt wird.
     */
    @Override
    public void onClick() {
        Logger.debug(TAG, "angetippt");
        new AlertDialog.Builder(context)
                .setTitle(getTitle())
                .setPositiveButton(getPositiveButtonText(),
                        (dlg, which) -> regenerateUuid(dlg, which))
                .setNegativeButton(getNegativeButtonText(), (dlg, which) -> UuidChangeDialog.dismissDialog(dlg, which))
                .create().show();
    }
}
