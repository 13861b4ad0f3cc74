/*
 * Shows the screen for leaving the prognosis area. It inflates the leave_area layout, swaps in a
 * background image when a shared drawable is held, and fills the heading, greeting and city text
 * views.
 */
package de.quataro.android.ssp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Fragment which is shown when the prognosis area has been left.
 */
public class LeaveAreaFragment extends Fragment {
  /**
   * The layout is inflated with attachToRoot false because the fragment framework adds the
   * returned view to the container itself.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    //@formatter:off
    View rootView = inflater.inflate(R.layout.leave_area, container, false);
    // The held drawable only acts as a switch: the panorama view is given the fixed tut_background
    // resource, not the held drawable.
    if (DrawableHolder.getInstance().getDrawable() != null) {
      ImageView pano = (ImageView) rootView.findViewById(R.id.psbackground);
      pano.setImageResource(R.drawable.tut_background);
    }
    
    TextView topheading = (TextView) rootView.findViewById(R.id.laHeader);
    TextView bottomheading = (TextView) rootView.findViewById(R.id.laCity);
    TextView welcometext = (TextView) rootView.findViewById(R.id.laGreeting);
    ImageView image = (ImageView) rootView.findViewById(R.id.laImage);
    topheading.setText("Prognosegebiet");
    welcometext.setText("verlassen");
    // With no current city set, an empty string is shown instead of calling getLabel on null.
    bottomheading.setText(AppConstants.currentCity == null ? "" : AppConstants.currentCity.getLabel());
    //@formatter:on
    return rootView;
  }
}
