/*
 * Shows the current time as one large white text line and keeps it current. `updateTime` writes
 * the time and posts itself again on the main-looper handler for the start of the next minute, so
 * one call starts a chain that runs until `cancelUpdates` removes the pending task. On each layout
 * pass, after `RelativeLayout` has placed the text, `centerTextView` shifts it horizontally so
 * that it is centred on the root view rather than on this layout.
 */
package de.quataro.android.ssp.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quataro.android.ssp.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A layout that displays the current time.
 */
public class TimeView extends RelativeLayout {
	private final TextView timeText;	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable updateTask = this::updateTime;
	/**
	 * Static and shared by every instance; the locale is read once when the class initializes, so
	 * a later change of the default locale is not picked up.
	 */
	private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

	public TimeView(Context context) {
		super(context);
		
		timeText = new TextView(context);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		timeText.setTextColor(getResources().getColor(R.color.colorWhite));
		
		LayoutParams timeParams =
				new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timeParams.addRule(CENTER_IN_PARENT);
		addView(timeText, timeParams);
	}

	/**
	 * Adds up `getLeft` of the child and of each ancestor below `viewToCenter`, giving the child's
	 * x position relative to that view. For example, text at 10 inside this layout, which sits at
	 * 40 in the root, gives 50. The walk also stops at the first parent that is not a `View`.
	 */
	private int getLeftOffset(View childView, View viewToCenter) {
		ViewParent parent = childView.getParent();
		if ((parent instanceof View) && (parent != viewToCenter)) {
			return childView.getLeft() + getLeftOffset((View) parent, viewToCenter);
		}
		return childView.getLeft();
	}

	private void centerTextView() {
		// Get this view's root view, where the center is defined
		View rootView = getRootView();
		if (rootView == null) {
			return;
		}

		// Subtract left edge offsets to get coordinates relative to root view
		int textLeft = getLeftOffset(timeText, rootView);
		int viewCenter = rootView.getWidth() / 2;
		int textViewCenter = timeText.getWidth() / 2;
		// Example: root width 1080 gives a centre of 540, text width 200 gives a half-width of
		// 100, and textLeft 50 gives deltaX = 540 − 100 − 50 = 390, so the text's left edge ends
		// at 440 in root coordinates.
		int deltaX = viewCenter - textViewCenter - textLeft;

		// Moves only the text's horizontal bounds and keeps its top and bottom, overriding the
		// horizontal part of `CENTER_IN_PARENT`.
		timeText.layout(
			timeText.getLeft() + deltaX, timeText.getTop(),
			timeText.getRight() + deltaX, timeText.getBottom());
		timeText.invalidate();
	}

	private void scheduleNextUpdate() {
		Date now = new Date();
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(now);

		// set to next minute
		calendar.set(Calendar.SECOND, 0);
		// Milliseconds are not cleared, so the delay is whole seconds to the next minute:
		// 10:15:42.300 becomes 10:16:00.300, a delay of 18000 ms. Minute 59 + 1 rolls into the
		// next hour because `GregorianCalendar` is lenient by default.
		calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + 1);
		int delay = (int) (calendar.getTimeInMillis() - now.getTime());

		// Schedule an update on the next minute
		handler.postDelayed(updateTask, delay);
	}

	public void cancelUpdates() {
		// Remove scheduled updates
		handler.removeCallbacks(updateTask);
	}

	/**
	 * Each call posts one more delayed run without removing a pending one, so calling it while a
	 * run is pending leaves two runs scheduled.
	 */
	public void updateTime() {
		timeText.setText(timeFormat.format(new Date()));
		scheduleNextUpdate();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Must come after `super.onLayout`, because the shift is applied to the position the
		// superclass has just assigned.
		super.onLayout(changed, l, t, r, b);
		centerTextView();
	}
}
