/*
 * A SlidingDrawer whose onMeasure sizes the drawer to the handle plus the measured content. Both
 * constructors read the orientation and topOffset attributes the same way. Orientation 1, also the
 * default when the attribute is absent, lays the handle and content along the height, and any
 * other value lays them along the width. topOffset is taken from the space given to the content
 * and added back to the reported size.
 */
package de.quataro.android.ssp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * Wie SlidingDrawer, aber mit einer Umgebung, welche die Zeichenfläche auf die Nutzgröße zuschneidet.
 */
public class WrappingSlidingDrawer extends SlidingDrawer {
    private int topOffset;
    private boolean vertical;

    public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation, android.R.attr.topOffset});
        int orientation = a.getInt(0, 1);
        // Read as a dimension in pixels, 0 when absent, and truncated to an int.
        topOffset = (int) a.getDimension(1, 0.0f);
        a.recycle();
        vertical = (orientation == 1);
    }

    public WrappingSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation, android.R.attr.topOffset});
        int orientation = a.getInt(0, 1);
        topOffset = (int) a.getDimension(1, 0.0f);
        a.recycle();
        vertical = (orientation == 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Both axes need a size bound, because the content's available space is derived from it by
        // subtraction.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");
        }

        final View handle = getHandle();
        final View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        if (vertical) {
            final int handleHeight = handle.getMeasuredHeight();
            final int handleWidth = handle.getMeasuredWidth();
            int contentHeightSpecMode = heightSpecMode;
            // Example: 1000 available, a handle of 80 and a topOffset of 20 give the content 900
            // with the parent's mode. If the content measures 500, the drawer reports 80 + 20 +
            // 500 = 600.
            int contentHeightSpecSize = heightSpecSize - handleHeight - topOffset;
            int contentHeightSpec = MeasureSpec.makeMeasureSpec(contentHeightSpecSize, contentHeightSpecMode);
            content.measure(widthMeasureSpec, contentHeightSpec);
            height = handleHeight + topOffset + content.getMeasuredHeight();
            width = content.getMeasuredWidth();
            // The width is the larger of content and handle, so a wide handle is never clipped.
            if (handleWidth > width) width = handleWidth;
        } else {
            final int handleWidth = handle.getMeasuredWidth();
            // The horizontal case mirrors the vertical one: the handle width and topOffset are
            // taken from the width, and the height is the larger of content and handle.
            int contentWidthSpecSize = widthSpecSize - handleWidth - topOffset;
            final View that = getContent();
            int contentWidthSpec = MeasureSpec.makeMeasureSpec(contentWidthSpecSize, widthSpecMode);
            that.measure(contentWidthSpec, heightMeasureSpec);
            width = handleWidth + topOffset + content.getMeasuredWidth();
            height = content.getMeasuredHeight();
            final int handleHeight = handle.getMeasuredHeight();
            if (handleHeight > height) height = handleHeight;
        }
        setMeasuredDimension(width, height);
    }
}
