package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import app.resources.ThemeAttributes;

/**
 * Static color helpers. A TypedValue with a resourceId is read through ContextCompat; otherwise
 * its inline data is the color.
 */
public abstract class ThemeColors {
    /**
     * Legt die gewünschte Transparenz in 0..255 über die bestehende Farbe.
     */
    public static int withAlpha(int color, int alpha) {
        // Multiplies the existing alpha rather than replacing it, and truncates. Alpha 128 on an
        // opaque color gives 128; on a color with alpha 128 it gives 64.
        return ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255);
    }

    public static int getThemeColor(Context context, int attrResId, int defaultValue) {
        TypedValue value = ThemeAttributes.resolve(context, attrResId);
        // An unresolved attribute yields defaultValue instead of an exception.
        return value != null ? resolveTypedValue(context, value) : defaultValue;
    }

    public static int resolveColor(Context context, int id, String msg) {
        return resolveTypedValue(context, ThemeAttributes.resolveOrThrow(context, id, msg));
    }

    public static int getViewColor(View view, int attrResId) {
        return resolveTypedValue(view.getContext(), ThemeAttributes.resolveViewAttributeOrThrow(view, attrResId));
    }

    public static int getViewColorOrDefault(View view, int themeAttr, int defaultValue) {
        Context context = view.getContext();
        return getThemeColor(context, themeAttr, defaultValue);
    }

    public static ColorStateList getColorStateList(Context context, int themeAttr) {
        TypedValue value = ThemeAttributes.resolve(context, themeAttr);
        if (value == null) {
            return null;
        } else if (value.resourceId != 0) {
            // A resource id takes precedence, so selector resources keep their states.
            return ContextCompat.getColorStateList(context, value.resourceId);
        } else if (value.data != 0) {
            return ColorStateList.valueOf(value.data);
        } else {
            return null;
        }
    }

    public static boolean isLightColor(int color) {
        // Color 0 is never light; any other color must have a luminance above 0.5.
        return color != 0 && ColorUtils.calculateLuminance(color) > 0.5d;
    }

    /**
     * Setzt foreground über background und liefert die resultierende Farbe.
     * Berücksichtigt die Transparenz im oberen Pixel.
     */
    public static int compositeOver(int background, int foreground) {
        // The arguments are swapped because ColorUtils takes the foreground first.
        return ColorUtils.compositeColors(foreground, background);
    }

    /**
     * Mischt `over` semitransparent `factor` auf `under`
     */
    public static int blendColor(int under, int over, float factor) {
        // Scales the alpha of over: an opaque over with factor 0.4 gets alpha 102. Keep factor
        // within 0..1 so the alpha stays in 0..255.
        int overTr = ColorUtils.setAlphaComponent(over, Math.round(Color.alpha(over) * factor));
        return compositeOver(under, overTr);
    }

    public static int blendViewColors(View view, int colorAttrUnder, int colorAttrOver, float transparency) {
        return blendColor(getViewColor(view, colorAttrUnder),
                          getViewColor(view, colorAttrOver), transparency);
    }

    private static int resolveTypedValue(Context context, TypedValue value) {
        // A resourceId of 0 means data already holds the color.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
