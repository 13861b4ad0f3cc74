/*
 * Records the user's privacy answer and moves on to the safety notes screen, whichever button was
 * pressed.
 */
package de.quataro.android.ssp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceManager;

/**
 * Zeigt die Datenschutzerklärung. Beide Antworten werden gespeichert, danach folgen die
 * Sicherheitshinweise.
 */
public class PrivacyStatementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_statement_activity);
    }

    public void onAgreeBtnPressed(View view) {
        answer(true);
    }

    public void onDeclineBtnPressed(View view) {
        answer(false);
    }

    /**
     * Both buttons set privacyUserHasAnswered to true, so declining also counts as answered. Only
     * privacyAgreed differs. apply writes the values asynchronously in one edit.
     */
    private void answer(boolean agreed) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(SettingsFragment.privacyUserHasAnswered, true)
                .putBoolean(SettingsFragment.privacyAgreed, agreed)
                .apply();
        startActivity(new Intent(this, SafetyNotesActivity.class));
        // Finishing removes this screen, so going back from the safety notes does not show the
        // question again.
        finish();
    }
}
