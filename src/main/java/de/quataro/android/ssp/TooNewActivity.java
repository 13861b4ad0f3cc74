package de.quataro.android.ssp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Endbildschirm: die App ist neuer als die Schnittstellen des Servers.
 */
public class TooNewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.too_new_activity);
    }
}
