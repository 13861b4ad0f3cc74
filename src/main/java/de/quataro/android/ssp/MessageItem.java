package de.quataro.android.ssp;

import android.graphics.Bitmap;

/**
 * Eine Zeile der Verkehrsmeldungsliste.
 */
public class MessageItem {
    public String id;
    public String type;
    public String text;
    public Bitmap image;
    /** Rasterzelle in Pixel. */
    public int height;
    /** Meldungsbreite in Pixel. */
    public int width;
    /** Pixel je dp, aus densityDpi (160 dpi = 1). */
    public int pixelRatio;

    public MessageItem(String id, String type, String text, Bitmap image, int height, int width, int densityDpi) {
        this.id = id;
        this.type = type;
        this.text = text;
        this.image = image;
        this.height = height;
        this.width = width;
        this.pixelRatio = densityDpi / 160;
    }
}
