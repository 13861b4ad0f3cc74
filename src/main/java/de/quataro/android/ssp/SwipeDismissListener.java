/*
 * Dismisses a message when the user swipes horizontally over a RecyclerView row. Touches over a
 * row are intercepted. The X of the first move is then compared with the lift point. A swipe of
 * over 100 pixels on a row with a non-empty String tag removes the item, invalidates the tag and
 * closes the drawer once the list is empty.
 */
package de.quataro.android.ssp;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import log.Logger;

/**
 * Entfernt Meldungen aus der Liste durch horizontales Wischen.
 */
public class SwipeDismissListener implements RecyclerView.OnItemTouchListener {
    /**
     * Set by the first ACTION_MOVE of a gesture and reset on up, outside or cancel, so touchStartX
     * is taken once per gesture.
     */
    private boolean touchStarted;
    private float touchStartX;

    @Override
    public boolean onInterceptTouchEvent (RecyclerView rv, MotionEvent e) {
        Logger.info ("RecyclerItemListener", "UAktion=" + e.getAction ());
        View child = rv.findChildViewUnder (e.getX (), e.getY ());
        // Returning true for any touch over a row sends the rest of that gesture to onTouchEvent.
        // Touches on empty space pass through.
        return child != null;
    }

    @Override
    public void onTouchEvent (RecyclerView rv, MotionEvent e) {
        Logger.info ("RecyclerItemListener", "BAktion=" + e.getAction ());
        switch (e.getAction ()) {
            case MotionEvent.ACTION_DOWN:
                Logger.debug ("RecyclerItemListener", "Aktion HERUNTER");
                break;

            case MotionEvent.ACTION_MOVE:
            	// The start X comes from the first move, not the down event, so a gesture with no
            	// move never counts as a swipe.
            	if (!touchStarted) {
	            	touchStartX = e.getX ();
	            	touchStarted = true;
            	}
                Logger.debug ("RecyclerItemListener", "Aktion BEWEGT");
                break;

            case MotionEvent.ACTION_UP:
            	Logger.debug ("RecyclerItemListener", "Aktion HOCH - touchstarted=" + touchStarted +
            			" x1=" + touchStartX + " x2=" + e.getX ());
            	// Example: start X 50 and lift X 180 give a distance of 130, over 100, so the row
            	// is dismissed. Start 120 and lift 200 give 80, and nothing happens. Direction
            	// does not matter.
            	if (touchStarted && Math.abs (e.getX () - touchStartX) > 100.0f) {
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        Logger.debug("RecyclerItemListener", "Sicht gefunden: " + child);
                        int index = rv.getChildAdapterPosition(child);

                        Object tagObject = child.getTag();
                        String tag = null;
                        // Only a tag whose class is exactly String is used. Any other tag leaves
                        // tag null and skips removal.
                        if (tagObject != null && "abc".getClass().equals(tagObject.getClass()))
                            tag = (String) tagObject;

                        // A view without an adapter position yields a negative index, which skips
                        // removal.
                        if (index >= 0 && tag != null && !tag.isEmpty()) {
                            Logger.debug("RecyclerItemListener", "Meldung entfernen und ungültig machen, Index=" + index + " Kennung=" + tag);
                            ((MessageAdapter) rv.getAdapter()).removeItem(index);
                            rv.getAdapter().notifyDataSetChanged();
                            // The row's tag is the key passed to invalidate.
                            TrafficMessageStore.getInstance().invalidate(tag);
                            // Once rv.getAdapter().getItemCount() is 0 after the removal, the drawer is
                            // toggled and then hidden.
                            if (rv.getAdapter().getItemCount() == 0) {
                                DrawerController.getInstance().toggleDrawer();
                                DrawerController.getInstance().hideDrawer();
                            }
                        }
                    }
                }
            	touchStarted = false;
                break;

            case MotionEvent.ACTION_OUTSIDE:
            	touchStarted = false;
                Logger.debug ("RecyclerItemListener", "Aktion AUSSERHALB");
                break;

            case MotionEvent.ACTION_CANCEL:
            	touchStarted = false;
                Logger.debug ("RecyclerItemListener", "Aktion ABGEBROCHEN");
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent (boolean disallowIntercept) {
    }
}
