/*
 * Decides, for each touch on the view it listens to, whether the touch landed inside the dialog's
 * content view. Touches inside pass on unchanged. Touches outside are copied, rewritten and handed
 * to Dialog.onTouchEvent, so the dialog reacts as it would to an outside touch. The constructor
 * captures the display-frame offsets and the scaled window touch slop once, and onTouch reuses
 * them for every event.
 */
package dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;

/**
 * Forwards touches outside the dialog's content area to the dialog as outside touches.
 */
public class DialogTouchListener implements View.OnTouchListener {

    private final Dialog dialog;

    private final int touchSlop;

    private final int insetLeft;

    private final int insetTop;

    public DialogTouchListener(@NonNull Dialog dialog, @NonNull Rect windowDisplayFrame) {
        super();
        this.dialog = dialog;
        // Only the left and top of the frame are kept; they shift the content view's position
        // before the hit test.
        insetLeft = windowDisplayFrame.left;
        insetTop = windowDisplayFrame.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View listenerView, MotionEvent event) {
        View contentView = listenerView.findViewById(android.R.id.content);
        final int contentDialogBordersLeft = insetLeft + contentView.getLeft();
        final int contentDialogBordersRight = contentDialogBordersLeft + contentView.getWidth();
        final int contentDialogBordersTop = insetTop + contentView.getTop();
        final int contentDialogBordersBottom = contentDialogBordersTop + contentView.getHeight();
        final RectF dialogContentBorders = new RectF
                (contentDialogBordersLeft, contentDialogBordersTop, contentDialogBordersRight, contentDialogBordersBottom);
        // Returning false leaves touches inside the content to the view's normal dispatch.
        if (dialogContentBorders.contains(event.getX(), event.getY())) {
            return false;
        } else {
            MotionEvent eventCopy = MotionEvent.obtain(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                eventCopy.setAction(MotionEvent.ACTION_OUTSIDE);
            }
            // Below API 28 the copy becomes ACTION_DOWN at a point more than the touch slop left
            // of and above the origin. This overrides any ACTION_OUTSIDE set just before, so the
            // dialog's own out-of-bounds check treats the touch as outside.
            if (Build.VERSION.SDK_INT < 28) {
                eventCopy.setAction(MotionEvent.ACTION_DOWN);
                eventCopy.setLocation(-touchSlop - 1, -touchSlop - 1);
            }
            listenerView.performClick();
            return dialog.onTouchEvent(eventCopy);
        }
    }
}
