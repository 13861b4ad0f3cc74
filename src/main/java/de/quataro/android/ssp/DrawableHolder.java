/*
 * Holds one Drawable in a lazily created, process-wide instance. Any class can read it, but only
 * this package can set it.
 */
package de.quataro.android.ssp;

import android.graphics.drawable.Drawable;

public class DrawableHolder {

    private static DrawableHolder instance = null;

    private Drawable drawable;

    /**
     * Synchronized, so threads that call this at the same time for the first time still get one
     * shared instance.
     */
    public static synchronized DrawableHolder getInstance() {
        if (null == instance) {
            instance = new DrawableHolder();
        }
        return instance;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

}
