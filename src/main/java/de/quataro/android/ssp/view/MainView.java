package de.quataro.android.ssp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import log.Logger;

import app.guidance.PredictionViewThread;

/**
 * View for the main screen
 */
public class MainView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Created once per view in the constructor. It is started at most once, and later surface and
     * focus events only toggle or wake it.
     */
    private PredictionViewThread thread;
    private boolean started = false;

    /* constructors */
    public MainView(final Context context, final AttributeSet attributeSet) {

        super(context, attributeSet);

        // important: registering this object as callback for the SurfaceHolder
        final SurfaceHolder holder = getHolder();
        // Without this registration none of the surface callbacks reach this view, so the thread
        // would never be started.
        holder.addCallback(this);

        // system logger
        Logger.e("MainView", "Erzeuge ViewThread...");

        // create the update thread
        this.thread = new PredictionViewThread(holder, context);

        // Lets the view take focus, which the focus handling below relies on.
        setFocusable(true);

    }

    public PredictionViewThread getThread() {
        return this.thread;
    }

    /**
     * Suspends the update thread when the window loses focus and resumes it
     * when the focus is regained.
     *
     * @param hasWindowFocus
     *            true if the window has the focus, false otherwise.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        if (!hasWindowFocus) {

            Logger.e("MainView", "Fokus verloren");
            // Losing focus only clears the running flag. The thread is not stopped, so regaining
            // focus can resume it.
            this.thread.setRunning(false);

        } else {
            Logger.e("MainView", "Fokus wieder erlangt");
            this.thread.setRunning(true);

            // wake the thread so that processing continues even without a
            // further surfaceChanged event
            this.thread.wakeUp();
        }
    }

    /**
     * Callback invoked when the surface dimensions change.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

        Logger.e("MainView", "Größenänderung Breite=" + width + " Höhe=" + height);
        // inform the thread of the change of surface size
        this.thread.setSurfaceSize(width, height);
    }

    /**
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Logger.e("MainView", "Fläche erzeugt");

        // The running flag is set before start() or wakeUp(), so the thread sees it as true as
        // soon as it proceeds.
        this.thread.setRunning(true);
        // The started flag keeps start() from being called a second time when the surface is
        // created again after a destroy.
        if (!this.started) {
            // start the thread
            this.thread.start();
            this.started = true;

        } else {
            // else wake it up
            this.thread.wakeUp();
        }

    }

    /**
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched. WARNING: after this method returns, the Surface/Canvas must
     * never be touched again!
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Pause thread when the surface is destroyed
        Logger.e("MainView", "Fläche wurde zerstört");
        // The flag is cleared before onPause() so the thread stops drawing. Once this method
        // returns, the surface must not be used.
        this.thread.setRunning(false);
        this.thread.onPause();
    }

}
