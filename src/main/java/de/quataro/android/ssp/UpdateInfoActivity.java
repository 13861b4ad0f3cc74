/*
 * Shows a dialog comparing the installed and offered app versions, which are read from two intent
 * extras; the activity sets no layout of its own. The update button tries to open the app's store
 * page through a market URI and shows a toast if starting it throws. OK stores whether the update
 * notice should keep appearing. Both buttons close the dialog and then call onBackPressed to leave
 * the activity.
 */
package de.quataro.android.ssp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

public class UpdateInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String appOldVersion = intent.getStringExtra("de.quataro.android.ssp.APP_VERSION");
        String appNewVersion = intent.getStringExtra("de.quataro.android.ssp.APP_VERSION_UPDATE");

        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_appupdate, null);

        TextView txtOld = view.findViewById(R.id.appOldVersion);
        // A missing extra is null and appears in the text as "null" through string concatenation.
        String text = getResources().getString(R.string.const_new_app_old) + " " + appOldVersion;
        txtOld.setText(text);

        TextView txtNew = view.findViewById(R.id.appNewVersion);
        text = getResources().getString(R.string.const_new_app_new) + " " + appNewVersion;
        txtNew.setText(text);

        final CheckBox doNotAskAgain = view.findViewById(R.id.doNotAskAgain);

        final Activity activity = this;

        // Because the dialog is not cancelable, the back key and outside touches do not close it;
        // only the two buttons do.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setView(view).setCancelable(false)
                .setNeutralButton(getResources().getString(R.string.const_update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        try {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setData(Uri.parse("market://details?id=de.quataro.android.ssp"));
                            startActivity(intent);
                        } catch (Exception e) {
                            // The exception message is appended in parentheses only when it is not
                            // null.
                            String msg = "Fehler beim Aufruf des Playstore aufgetreten" +
                                    ((null != e.getMessage()) ? " (" + e.getMessage() + ")" : "");
                            Toast.makeText(activity,
                                    msg,
                                    Toast.LENGTH_LONG).show();
                        }
                        dlg.dismiss();
                        onBackPressed();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.const_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UpdateInfoActivity.this);
                                SharedPreferences.Editor editor = sp.edit();
                                // A ticked box stores false and an unticked box stores true; apply
                                // writes the change asynchronously.
                                editor.putBoolean(SettingsFragment.appUpdateAvailable, !doNotAskAgain.isChecked());
                                editor.apply();
                                dlg.dismiss();
                                onBackPressed();
                            }
                        }).show();
    }
}
