package de.quataro.android.ssp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import de.quataro.android.ssp.view.MainView;

/**
 * The device's display for the prediction page. Robolectric's SurfaceView has no surface, so the
 * page's MainView gets this bitmap as its surface, created and sized when the pager makes the page,
 * as a display would do before the page's start-up work (which waits for the first frame) runs.
 */
public class DeviceSurface implements SurfaceHolder {

    final Bitmap bitmap;
    MainView view;

    DeviceSurface(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Gives the prediction page of the activity that the controller builds this surface. */
    ActivityController<MainActivity> attachTo(ActivityController<MainActivity> controller) {
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f,
                                                      @NonNull View v, Bundle savedInstanceState) {
                        MainView page = v.findViewById(R.id.sspMainView);
                        if (page != null) {
                            view = page;
                            ReflectionHelpers.setField(page.getThread(), "surfaceHolder", DeviceSurface.this);
                            page.surfaceCreated(DeviceSurface.this);
                            page.surfaceChanged(DeviceSurface.this, 0, bitmap.getWidth(), bitmap.getHeight());
                        }
                    }
                }, true);
        return controller;
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
