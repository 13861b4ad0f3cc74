package de.quataro.android.ssp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Endbildschirm: diese App-Version wird vom Server nicht mehr unterstützt.
 */
public class NotSupportedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_supported_activity);
    }
}
