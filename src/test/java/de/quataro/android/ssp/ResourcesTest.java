package de.quataro.android.ssp;

import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The linked resources reach Robolectric: an activity of the app inflates its layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void safetyNotesInflateTheirLayout() {
        SafetyNotesActivity activity = Robolectric.buildActivity(SafetyNotesActivity.class).setup().get();
        ImageView background = activity.findViewById(R.id.psbackground);
        assertNotNull(background.getDrawable());
    }
}
