/*
 * Bundles what one signal's overlay needs: item, turn and lane lists, distances, display flags and
 * an Android Drawable icon. All values are fixed by the constructor and read through getters. The
 * lists are stored exactly as passed, so the overlay shares them with whoever built it, and later
 * changes to them show through here.
 */
package app.model;

import android.graphics.drawable.Drawable;

import java.util.LinkedList;

/**
 * Structure to hold data to show on the screen.
 */
public class PrognosisOverlay {
    private LinkedList items;
    private LinkedList turns;
    private LinkedList lanes;
    /**
     * A boxed Float, so unlike distance it can be null. Unboxing it in a caller's arithmetic would
     * then throw.
     */
    private Float minDistance;
    private float distance;
    private boolean visible;
    private Drawable icon;
    private boolean highlighted;
    private boolean active;

    /**
     * No copies or null checks are made.
     */
    public PrognosisOverlay(final LinkedList items, final LinkedList turns,
                            final LinkedList lanes, final Float minDistance, final float distance,
                            final boolean visible, final Drawable icon, final boolean highlighted,
                            final boolean active) {
        this.items = items;
        this.turns = turns;
        this.lanes = lanes;
        this.minDistance = minDistance;
        this.distance = distance;
        this.visible = visible;
        this.icon = icon;
        this.highlighted = highlighted;
        this.active = active;
    }

    public float getDistance() {
        return distance;
    }

    public LinkedList getLanes() {
        return lanes;
    }

    public Float getMinDistance() {
        return minDistance;
    }

    public Drawable getIcon() {
        return icon;
    }

    public LinkedList getItems() {
        return items;
    }

    public LinkedList getTurns() {
        return turns;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isVisible() {
        return visible;
    }
}
