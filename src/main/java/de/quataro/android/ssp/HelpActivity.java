/*
 * Shows the static help layout. Inflating it in onCreate is all this screen does.
 */
package de.quataro.android.ssp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hilfeseite.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
    }
}
