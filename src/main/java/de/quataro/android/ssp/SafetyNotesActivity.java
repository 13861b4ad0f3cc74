package de.quataro.android.ssp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import log.Logger;

public class SafetyNotesActivity extends Activity {
    private static final String TAG = SafetyNotesActivity.class.getSimpleName();

    /**
     * Handling für den Knopf "Sicherheitshinweise gelesen".
     */
    public void onAcceptedBtnPressed(View view) {
        setResult(RESULT_OK);
        Intent intent;
        // firstRun is set in StartActivity while the privacy question is unanswered. Resetting it
        // here sends that first run to the tutorial once; later runs go straight to MainActivity.
        if (AppConstants.firstRun.get()) {
            AppConstants.firstRun.set(false);
            intent = new Intent(this, TutorialActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safety_notes_activity);
        Logger.debug(TAG, "Schritt 2: Sicherheitshinweise");
        DrawableHolder holder = DrawableHolder.getInstance();
        Drawable image = holder.getDrawable();

        // The holder is filled in StartActivity. Without an image, the layout's own background
        // stays.
        if (null != image) {
            ImageView imageLyt = findViewById(R.id.psbackground);
            imageLyt.setImageDrawable(image);
        }
    }
}
