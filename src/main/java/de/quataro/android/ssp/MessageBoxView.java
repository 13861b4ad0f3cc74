/*
 * Shows traffic messages from a MessageStore one at a time in an overlay box. start captures the
 * views, and if no box is active and a message is waiting, it hides the drawer and the floating
 * button, shows that message and starts a polling Timer. Each tick runs on the UI thread. It shows
 * the next message not yet displayed, or it hides the box, restores the button and clears active.
 * The task then cancels itself and lets the drawer reappear. Box sizes are derived from
 * OverlayRenderer values.
 */
package de.quataro.android.ssp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Timer;
import java.util.TimerTask;

import app.cyvezo.TtsSpeaker;
import app.guidance.OverlayRenderer;
import log.Logger;
import app.model.AppMessage;

public class MessageBoxView {

  /**
   * Height multiplier for image messages: the height is six times getPaddingLeft, against three
   * for text messages.
   */
  private static final int GRID_STEPS = 6;

  /**
   * Milliseconds, so the first tick comes 10 s after start and then every 10 s.
   */
  private static final int POLLING_INTERVALL = 10000;

  private RelativeLayout container;

  private OverlayRenderer settings;

  private MessageStore store;

  private TtsSpeaker callback;

  private FragmentActivity activity;

  private FloatingActionButton fab;

  /**
   * Volatile because it is written on the UI thread and read on the timer thread.
   */
  volatile boolean active;

  private ImageView iconView;

  private TextView titleView;

  private int density;

  private int boxWidth;

  private int boxHeight;

  /**
   * The fields are reassigned on every call, even while a box is active, so a running task uses
   * the most recent store and views.
   */
  public void start(OverlayRenderer settings, MessageStore store, FragmentActivity activity,
      RelativeLayout container, 
      FloatingActionButton fab, TextView title, ImageView icon, 
      TtsSpeaker speaker, int density) {
    this.settings = settings;
    this.store = store;
    
    this.activity = activity;
    this.container = container;
    this.fab = fab;
    this.titleView = title;
    this.iconView = icon;
    this.callback = speaker;
    this.density = density;

    // While active, the call only refreshes the fields; no second timer is started.
    if (!active) {
      AppMessage nextMessage = store.nextMessage();
      if (nextMessage != null) {
        active = true; 
        
        // Suppression is set before hiding, so showDrawer calls from store updates cannot reopen
        // the drawer over the box.
        DrawerController.getInstance().setSuppressed(true);
        DrawerController.getInstance().hideDrawer();
         
        fab.setVisibility(View.GONE);
        showMessage(nextMessage);

        // Each start creates a new Timer. The task cancels it once no message is left.
        Timer timer = new Timer();
        timer.schedule(new MessageRefreshTask(timer), POLLING_INTERVALL, POLLING_INTERVALL);
      }
    }
  }

  public class MessageRefreshTask extends TimerTask {

    private final Timer timer;

    MessageRefreshTask(Timer timer) {
      this.timer = timer;
    }

    @Override
    public void run() {
      Logger.info("AppMessagesDisplay", "Ausführung Zeitgeber VM/S");
      
      // The UI runnable decides whether active turns false, and the check below reads that result.
      activity.runOnUiThread(new Runnable() {
        public void run() {
          AppMessage nextMessage = store.nextMessage();
          if (nextMessage != null)
            showMessage(nextMessage);
          else {
            container.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            fab.show();
            active = false;
          }
        }
      });

      try {
        // A 100 ms pause gives the posted runnable time to run. If it has not run yet, active
        // still reads true and the timer lives one more interval.
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // Ignoriert
      }

      if (!active) {
        Logger.info("AppMessagesDisplay", "Zeitgeber abgebrochen");
        
        this.cancel();
        // Ends the timer's thread as well.
        timer.cancel();
        
        // The drawer comes back only after the last message is gone, and only if it has items and
        // is enabled.
        DrawerController.getInstance().setSuppressed(false);
        DrawerController.getInstance().showDrawer();
      }
    }
  }

  /**
   * "virtvms" messages show their bitmap without a title. Every other message shows text, a
   * built-in icon and speech.
   */
  void showMessage(AppMessage message) {
    if ("virtvms".equals(message.getIcon())) {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)container.getLayoutParams();
      // With getPaddingLeft 20 the box is 120 px high, and the width is the rounded column count.
      params.height = Math.round((settings.getPaddingLeft() * GRID_STEPS));
      params.width = Math.round(settings.getColumnCount());

      Logger
          .info("AppMessagesDisplay", "Box: (" + params.width + "," + params.height + ")");

      // A text color of 2 narrows the box. With padding 20, columns 300 and weight 250, the width
      // drops by 80+300−250=130, from 300 to 170.
      if (settings.getTextColor() == 2) {
        params.width -= Math.round(settings.getPaddingLeft() * 4 + settings.getColumnCount()
            - settings.getWeightFactor());
      }
      // These two fields are set only for image messages.
      boxWidth = params.width;
      boxHeight = params.height;

      // Top margin equals two padding units plus the rounded opacity value, the same in both
      // branches.
      params.setMargins(0, 
          settings.getPaddingLeft() * 2 + Math.round(settings.getOpacity()), 0, 0);

      container.setLayoutParams(params);

      titleView.setVisibility(View.GONE);

      // Piktogramm
      ViewGroup.LayoutParams icon = iconView.getLayoutParams();
      icon.width = Math.round(settings.getColumnCount());
      icon.height = Math.round(settings.getPaddingLeft() * GRID_STEPS);

      iconView.setLayoutParams(icon);

      Logger
          .info("AppMessagesDisplay", "Piktogramm (" + icon.width + "," + icon.height + ")");
      // getImage must be non-null here; it is dereferenced for logging before being set.
      Logger.info("AppMessagesDisplay",
          "Bild (" + message.getImage().getWidth() + "," + message.getImage().getHeight() + ")");
      
      iconView.setImageBitmap(message.getImage());

    } else {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)container.getLayoutParams();
      // Half the image-message height: three padding units.
      params.height = Math.round((settings.getPaddingLeft() * 3));
      params.width = Math.round(settings.getColumnCount());

      if (settings.getTextColor() == 2) {
        params.width -= Math.round(settings.getPaddingLeft() * 4 + settings.getColumnCount()
            - settings.getWeightFactor());
      }

      params.setMargins(0, 
          settings.getPaddingLeft() * 2 + Math.round(settings.getOpacity()), 0, 0);

      container.setLayoutParams(params);

      // Piktogramm
      ViewGroup.LayoutParams icon = iconView.getLayoutParams();
      // 60 dp converted to pixels, so a density of 320 gives 120 px.
      icon.width = Math.round(density * 60.0F / 160.0F);
      icon.height = ViewGroup.LayoutParams.WRAP_CONTENT;

      iconView.setLayoutParams(icon);

      titleView.setText(message.getText());
      titleView.setVisibility(View.VISIBLE);

      // Unknown icon names fall back to the warning drawable.
      if ("closure".equals(message.getIcon()))
        iconView.setImageResource(R.drawable.message_closure);
      else if ("tunnel".equals(message.getIcon()))
        iconView.setImageResource(R.drawable.message_tunnel);
      else
        iconView.setImageResource(R.drawable.message_warn);

      // Only text messages are spoken, and only when a speaker was passed to start.
      if (callback != null)
        callback.speak(message.getText());
    }

    container.setVisibility(View.VISIBLE);
  }
}
