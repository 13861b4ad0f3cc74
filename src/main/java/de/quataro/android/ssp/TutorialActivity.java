/*
 * A tutorial of six layouts shown only in portrait, with the page index running 0 to 5. It is
 * moved through by a Next button or a horizontal swipe, and reaching index 6 frees the
 * orientation, opens MainActivity and finishes. showPage and onAcceptedBtnPressed map the same
 * indices to the same layouts. After every setContentView, updateBackground sets the
 * DrawableHolder image again on the new layout. finish and startActivity are overridden so every
 * exit and launch plays the slide animation.
 */
package de.quataro.android.ssp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import log.Logger;

public class TutorialActivity extends AppCompatActivity {
    private static final String TAG = TutorialActivity.class.getSimpleName();
    private int page = 0;
    /**
     * Index 6 is the exit step, not a displayed page, so turnPage can advance onto it and thereby
     * leave the tutorial.
     */
    private int lastPage = 6;
    private float touchDownX, touchUpX;

    private void showPage() {
        int layout;
        switch (page) {
            case 0:
                layout = R.layout.dialog_tutorial_1;
                break;
            case 1:
                layout = R.layout.dialog_tutorial_2;
                break;
            case 2:
                layout = R.layout.dialog_tutorial_3;
                break;
            case 3:
                layout = R.layout.dialog_tutorial_4;
                break;
            case 4:
                layout = R.layout.dialog_tutorial_5;
                break;
            case 5:
                layout = R.layout.dialog_tutorial_6;
                break;
            case 6:
                // Releases the portrait lock set in onCreate before handing over to MainActivity.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            // Any other index leaves the current layout unchanged.
            default:
                return;
        }
        setContentView(layout);
        updateBackground();
    }

    /**
     * Setzt das Hintergrundbild, sofern eines hinterlegt ist.
     */
    private void updateBackground() {
        DrawableHolder holder = DrawableHolder.getInstance();
        Drawable image = holder.getDrawable();
        if (null != image) {
            ImageView imageLyt = findViewById(R.id.psbackground);
            imageLyt.setImageDrawable(image);
        }
    }

    /**
     * Forward stops at lastPage and backward stops at 0, and at either bound it returns without
     * redrawing. Example: page 5 forward becomes 6, and showPage then exits to MainActivity.
     */
    public void turnPage(boolean forward) {
        setResult(RESULT_OK);
        if (forward) {
            Logger.debug(TAG, "nächste Seite anzeigen(Seite=" + page + ")");
            if (page < lastPage) {
                ++page;
            } else {
                return;
            }
        } else {
            Logger.debug(TAG, "vorherige Seite anzeigen(Seite=" + page + ")");
            if (page > 0) {
                --page;
            } else {
                return;
            }
        }
        showPage();
    }

    protected void overridePageTransition() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    public void finish() {
        super.finish();
        overridePageTransition();
    }

    /**
     * Unlike turnPage this increments with no bound check, so index 0 is never a target. A press
     * that pushes the index past 6 hits the default case and does nothing.
     */
    public void onAcceptedBtnPressed(View view) {
        setResult(RESULT_OK);
        Logger.debug(TAG, "Knopf Weiter gedrückt");
        ++page;
        int layout;
        switch (page) {
            case 1:
                layout = R.layout.dialog_tutorial_2;
                break;
            case 2:
                layout = R.layout.dialog_tutorial_3;
                break;
            case 3:
                layout = R.layout.dialog_tutorial_4;
                break;
            case 4:
                layout = R.layout.dialog_tutorial_5;
                break;
            case 5:
                layout = R.layout.dialog_tutorial_6;
                break;
            case 6:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            default:
                return;
        }
        setContentView(layout);
        updateBackground();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * Die Tutorialseiten werden nur im Hochformat angezeigt.
         */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.dialog_tutorial_1);
        /*
         * Aktivitätsüberschrift anzeigen mit zurück Knopf.
         */
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        updateBackground();
        Logger.debug(TAG, "Tutorial Seite 1");
    }

    /**
     * Der Zurück-Knopf der Titelleiste beendet das Tutorial.
     *
     * @param item
     * @return true - falls erkannt.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The start x is kept so the release can measure the horizontal distance.
                touchDownX = event.getX();
                break;
            }
            /*
             * Bei Freigabe des Bildschirmfingers wird anhand des Betrages des zurückgelegten Pfades
             * entschieden, ob die Seite gewechselt werden soll.
             */
            case MotionEvent.ACTION_UP: {
                touchUpX = event.getX();
                final float dX = touchUpX - touchDownX;
                // The threshold is 150 pixels, and a leftward swipe goes forward. Example: down at
                // x 600 and up at 400 gives dX -200, so the page advances. Up at 500 gives -100
                // and is ignored.
                if (Math.abs(dX) > 150) {
                    turnPage(dX < 0);
                }
                break;
            }
        }

        // The event is still passed on to the base class after any page change.
        return super.onTouchEvent(event);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePageTransition();
    }
}
