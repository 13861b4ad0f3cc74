/*
 * Declares an abstract contract with size, margin, padding, scale, color and text getters, several
 * Drawable getters, and a Rect getter. It also has setters for selection, visibility, slot and
 * priority, two label formatters taking ints, invalidate, and attachContext taking an Android
 * Context.
 */
package app.guidance;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public interface OverlayRenderer {

    int getWidth();
    int getGridYOffset();
    int getMarginTop();
    int getMarginBottom();
    int getMarginStart();
    int getMarginEnd();
    float getScaleX();
    Drawable getIconNormal();
    int getMaxHeight();
    float getScaleY();
    int getMinHeight();
    Drawable getIconActive();
    int getMinWidth();
    float getAngle();
    Drawable getIconDisabled();
    Rect getBounds();
    int getMaxWidth();
    int getLevel();
    int getRowCount();
    int getColumnCount();
    int getIndex();
    int getPaddingLeft();
    void setSelected(boolean selected);
    String formatLabel(int first, int second);
    float getWeight();
    float getStrokeWidth();
    void setVisible(boolean visible);
    Drawable getIconFocused();
    int getPaddingRight();
    int getStrokeColor();
    boolean isEnabled();
    void attachContext(Context context);
    void invalidate();
    float getElevation();
    double getRatio();
    float getTextSize2();
    int getCornerRadius();
    float getOpacity();
    Drawable getIconPressed();
    Drawable getBackground();
    float getOffset();
    String getLabel(int value);
    /**
     * getSlot and setSlot, like getPriority and setPriority, form the only read/write pairs; the
     * other values are read-only here.
     */
    int getSlot();
    void setSlot(int slot);
    int getTextColor();
    float getSpeed();
    int getCount();
    float getTime();
    int getPriority();
    void setPriority(int priority);
    float getWeightFactor();
    float getDistance();
    int getSize();
}
