/*
 * Shows the about screen and fills its version line with the installed package's version name.
 */
package de.quataro.android.ssp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Über die App, mit der installierten Version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        String version;
        // If the package info cannot be found, the text from R.string.unknown is shown in place of
        // the version.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = getString(R.string.unknown);
        }
        TextView tvVersion = findViewById(R.id.about_app_version);
        // The label and the version are joined with a single space, for example the about_version
        // text followed by the version name.
        tvVersion.setText(getString(R.string.about_version) + " " + version);
    }
}
