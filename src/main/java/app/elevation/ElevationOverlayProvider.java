package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import app.attr.Attr;
import app.resources.ThemeAttributes;
import app.theme.ThemeColors;

/**
 * A class that provides the logic to add an overlay to surfaces, indicating their elevation.
 *
 * <p>In order to determine the surface overlay color, a few theme attributes must be defined and
 * their values must not be <code>null</code>. In particular: {@code elevationOverlayEnabled} must
 * be set to <code>true</code> in a theme, {@code colorSurface} and {@code elevationOverlayColor}
 * must not be <code>null</code>.
 */
public class ElevationOverlayProvider {
    /** The alpha of the accent color that is overlaid on top of surfaces. */
    private static final int ACCENT_OVERLAY_ALPHA =
            (int) Math.round(255 * 0.02);

    private final boolean enabled;
    private final int overlayColor;
    private final int accentColor;
    private final int surfaceColor;

    /**
     * Converts the elevation from pixels to dp. A density of 0 or less makes every alpha 0.
     */
    private final float displayDensity;

    /** Reads the overlay settings from the theme of the given context. */
    public ElevationOverlayProvider(Context context) {
        // Missing attributes fall back to disabled overlays and color 0.
        this(
                ThemeAttributes.getBoolean(context, Attr.elevationOverlayEnabled, false),
                ThemeColors.getThemeColor(context, Attr.elevationOverlayColor, 0),
                ThemeColors.getThemeColor(context, Attr.elevationOverlayAccentColor, 0),
                ThemeColors.getThemeColor(context, Attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density);
    }

    public ElevationOverlayProvider(
            boolean enabled,
            int elevationOverlayColor,
            int elevationOverlayAccentColor,
            int surfaceColor,
            float displayDensity) {
        this.enabled = enabled;
        this.overlayColor = elevationOverlayColor;
        this.accentColor = elevationOverlayAccentColor;
        this.surfaceColor = surfaceColor;
        this.displayDensity = displayDensity;
    }

    /**
     * The color is forced opaque before comparing, so a surfaceColor with alpha below 255 never
     * matches.
     */
    private boolean isSurfaceColor(int color) {
        // the alpha component is ignored for the comparison
        return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    /**
     * Calculates the alpha of the overlay color as a fraction between 0 and 1 from the elevation
     * in pixels: (4.5 * ln(elevation in dp + 1) + 2) / 100, at most 1.
     */
    public float calculateOverlayAlpha(float elevation) {
        // A zero or negative elevation gives no overlay.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0;
        }
        float dp = elevation / displayDensity;
        // Example: density 2 and elevation 8 px give 4 dp, so (4.5 * ln 5 + 2) / 100 = 0.092. The
        // cap of 1 needs a dp of about e^21.8.
        return Math.min((4.5f * (float) Math.log1p(dp)) + 2, 100) / 100;
    }

    /**
     * Calculates the color with a primary overlay applied. The overlay alpha is calculated from
     * {@link #calculateOverlayAlpha(float)} using {@code elevation}; the alpha of {@code
     * backgroundColor} is kept.
     */
    public int compositeOverlay(int backgroundColor, float elevation) {
        float overlayAlphaPercentage = calculateOverlayAlpha(elevation);
        // Blending is done on an opaque background, and the original alpha is put back at the end.
        int backgroundAlpha = Color.alpha(backgroundColor);
        int compositeOverlay =
                ThemeColors.blendColor(
                        ColorUtils.setAlphaComponent(backgroundColor, 255),
                        overlayColor,
                        overlayAlphaPercentage);
        // The accent is added only when there is some elevation and a non-zero accent color.
        // ACCENT_OVERLAY_ALPHA is round(255 * 0.02) = 5.
        if (overlayAlphaPercentage > 0 && accentColor != 0) {
            compositeOverlay =
                    ThemeColors.compositeOver(
                            compositeOverlay,
                            ColorUtils.setAlphaComponent(accentColor, ACCENT_OVERLAY_ALPHA));
        }
        return ColorUtils.setAlphaComponent(compositeOverlay, backgroundAlpha);
    }

    /**
     * If overlays are enabled and the given {@code color} matches {@code ?attr/colorSurface}
     * (ignoring alpha), the color with the overlay from {@link #compositeOverlay(int, float)} is
     * returned. Otherwise the given {@code color} is returned.
     */
    public int compositeOverlayIfNeeded(int color, float elevation) {
        // Only surface-colored backgrounds get the overlay; every other color passes through
        // unchanged.
        if (enabled && isSurfaceColor(color)) {
            return compositeOverlay(color, elevation);
        } else {
            return color;
        }
    }

    /**
     * Calculates the overlay alpha using the given elevation and composites the resulting overlay
     * color over {@code ?attr/colorSurface}.
     *
     * <p>Composition of the resulting color is delegated to {@link
     * #compositeOverlayIfNeeded(int, float)}.
     */
    public int compositeOverlayWithElevation(float elevation) {
        return compositeOverlayIfNeeded(surfaceColor, elevation);
    }

    /** Returns {@code true} if overlays are enabled. */
    public boolean isEnabled() {
        return enabled;
    }
}
