/*
 * An entry screen with no layout of its own. It puts the tutorial background into DrawableHolder
 * for later screens, starts one follow-up screen and finishes. Without fine location permission it
 * opens PositionPermissionActivity. With permission it opens MainActivity if the privacy question
 * was answered, and otherwise PrivacyStatementActivity.
 */
package de.quataro.android.ssp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();
        Drawable image = ContextCompat.getDrawable(context, R.drawable.tut_background);

        DrawableHolder holder = DrawableHolder.getInstance();
        holder.setDrawable(image);

        Intent intent;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean privacyUserHasAnswered = prefs.getBoolean(SettingsFragment.privacyUserHasAnswered, false);
            if (privacyUserHasAnswered) {
                intent = new Intent(this, MainActivity.class);
            } else {
                // This branch runs only when the question is unanswered, so firstRun is always set
                // to true here. SafetyNotesActivity later reads it to send this run through the
                // tutorial.
                AppConstants.firstRun.set(!privacyUserHasAnswered);
                intent = new Intent(this, PrivacyStatementActivity.class);
            }
        } else {
            intent = new Intent(this, PositionPermissionActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
