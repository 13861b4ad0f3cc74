/*
 * Hosts SettingsFragment as the whole content of this activity.
 */
package de.quataro.android.ssp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Zeigt die Einstellungen (SettingsFragment) an.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation, the fragment manager restores the existing fragment itself. Adding
        // another one here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
