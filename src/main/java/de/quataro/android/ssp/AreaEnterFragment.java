/*
 * Builds the area welcome screen from the city stored in AppConstants.currentCity. Two cities get
 * their own layouts, which are returned untouched. Every other case inflates the generic layout.
 * It then applies the shared background drawable and fills the header, city label, three greeting
 * lines and image. The second greeting joins a "from" phrase with an area name, and the city's
 * switch case may override either.
 */
package de.quataro.android.ssp;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.MaintenanceLocation;

public class AreaEnterFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // These two cities return their dedicated layouts before any background, text or image is
    // applied below.
    if (AppConstants.currentCity != null && 
        AppConstants.currentCity.equals(MaintenanceLocation.HANNOVER)) {
      return inflater.inflate(R.layout.enter_area_h, container, false);
    }
    else if (AppConstants.currentCity != null &&
        AppConstants.currentCity.equals(MaintenanceLocation.DÜSSELDORF)) {
      return inflater.inflate(R.layout.enter_area_d, container, false);
    }
    View rootView = inflater.inflate(R.layout.enter_area, container, false);
    
    // The background comes from the DrawableHolder singleton; when it holds nothing, the layout's
    // own background stays.
    Drawable saved = DrawableHolder.getInstance().getDrawable();
    if (saved != null) {
      ImageView background = (ImageView)rootView.findViewById(R.id.psbackground);
      background.setImageDrawable(saved);
    }
    
    // The views below are used without null checks, so the generic layout must contain all six
    // ids.
    Resources res = getResources();
    
    TextView bigLabel = (TextView)rootView.findViewById(R.id.eaHeader);
    TextView cityView = (TextView)rootView.findViewById(R.id.eaCity);
    TextView greeting1 = (TextView)rootView.findViewById(R.id.eaGreeting1);
    TextView greeting2 = (TextView)rootView.findViewById(R.id.eaGreeting2);
    TextView greeting3 = (TextView)rootView.findViewById(R.id.eaGreeting3);
    ImageView image = (ImageView)rootView.findViewById(R.id.eaImage);
    
    MaintenanceLocation loc = AppConstants.currentCity;
    
    // Defaults are set first, and each switch case overrides only the fields it needs.
    if (loc != null) {
      bigLabel.setText(res.getString(R.string.pa_prognosisaerea));
      greeting1.setText(res.getString(R.string.pa_aservice));
      // Default "from" phrase; cases may replace it with another string or a plain article.
      String from = res.getString(R.string.pa_from);

      cityView.setText(loc.getLabel());
      
      // Null means "use the city label", which is resolved after the switch.
      String area = null;

      switch (loc) {
      
      case KASSEL:
        image.setImageResource(R.drawable.area_kassel_logo);
        greeting3.setText(R.string.pa_testoperation);
        break;
      case BAYERN:
        image.setImageResource(R.drawable.pic_bayern);
        area = "Freistaats Bayern";
        from = "des";
        greeting3.setText("im Testfeld „TEMPUS“");
        break;
      // Zürich replaces both the header and the city label and sets area explicitly, so the
      // changed label is not reused as the area.
      case ZUERICH:
        bigLabel.setText("Testphase");
        cityView.setText("Veloprio Zürich");
        
        image.setImageResource(R.drawable.quataro_logo_weiss);
        area = "Zürich";
        break;
      case HANNOVER:
        image.setImageResource(R.drawable.pic_hannover);
        break;

      // Ingolstadt replaces the first greeting and blanks the third.
      case INGOLSTADT:
        image.setImageResource(R.drawable.pic_ingolstadt);
        area = "Ingolstadt";
        from = "im Verkehrssystem";
        greeting1.setText("Künstliche Intelligenz");
        greeting3.setText("");
        break;

      case HAMBURG:
        image.setImageResource(R.drawable.pic_hamburg);
        break;

      case FRANKFURT:
        image.setImageResource(R.drawable.area_frankfurt_logo);
        break;

      case SALZBURG:
        image.setImageResource(R.drawable.area_salzburg_logo);
        break;

      case DÜSSELDORF:
        from = res.getString(R.string.pa_from_lh);
        greeting3.setText("");
        break;
      case MÜNCHEN:
        from = res.getString(R.string.pa_from_lh);
        image.setImageResource(R.drawable.pic_muenchen);
        break;
      case WUPPERTAL:
        image.setImageResource(R.drawable.area_wuppertal_logo);
        break;
      case HEUSENSTAMM:
        image.setImageResource(R.drawable.area_croads_eu_logo);
        from = "von";
        area = "Hessen Mobil";
        break;
      case WIEN:
          bigLabel.setText(res.getString(R.string.pa_prognosisaereawien));
          image.setImageResource(R.drawable.pic_wien);
          break;

      // For NRW the second greeting becomes "vom " + pa_from_land + " NRW".
      case NRW:
        image.setImageResource(R.drawable.quataro_logo_weiss);
        from = "vom " + res.getString(R.string.pa_from_land);
        area = "NRW";
        break;

      // Any city without its own case gets the white logo and keeps the default texts.
      default:
        image.setImageResource(R.drawable.quataro_logo_weiss);
        break;
        
      }
      // Falls back to the city label text; for KASSEL, for example, the second greeting reads
      // pa_from + " " + loc.getLabel().
      if (area == null) {
        area = "";
        if (cityView.getText() != null)
          area  = cityView.getText() + "";
      }
      
      greeting2.setText(from + " " + area);
    }
    else {
      cityView.setText(res.getString(R.string.pa_unknown));
      greeting1.setText(res.getString(R.string.pa_aservice));
      greeting2.setText(res.getString(R.string.copyrighttext));
      image.setImageResource(R.drawable.due_eingang);
    }
    
        
    return rootView;
  }
}
