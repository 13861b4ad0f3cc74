package de.quataro.android.ssp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Erklärt, wozu der genaue Standort gebraucht wird, und fragt die Berechtigung an. Danach
 * entscheidet wieder StartActivity über den weiteren Weg.
 */
public class PositionPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.position_permission_activity);
    }

    /**
     * Handling für den Knopf "Weiter".
     */
    public void onRequestBtnPressed(View view) {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }
}
