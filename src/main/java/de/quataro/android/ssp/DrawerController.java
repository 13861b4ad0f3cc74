/*
 * Singleton link between a message adapter and a SlidingDrawer. The activity, adapter and drawer
 * are injected through setters. isReady requires only the adapter and drawer. Visibility changes
 * are posted to the activity's UI thread. The drawer is shown only when it has items, is enabled
 * and is not suppressed. The message box sets suppression while an overlay is up.
 */
package de.quataro.android.ssp;

import android.app.Activity;
import android.view.View;
import android.widget.SlidingDrawer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import app.model.AppMessageState;

public class DrawerController {
  
  /**
   * Both flags start permissive: enabled true, suppressed false.
   */
  private boolean enabled = true;
  
  private boolean suppressed = false;
  
  private Activity activity;

  private MessageAdapter store;
  private SlidingDrawer drawer;

  private static DrawerController instance;  
  
  public static synchronized DrawerController getInstance() {
    if (instance == null)
      instance = new DrawerController();
      
    return instance;
  }
  
  /**
   * Rebuilds the adapter items in set order, giving each item the same unit, width and density.
   * setActivity must have been called first, because isReady does not check the activity.
   */
  public void pushMessages(final TreeSet messageStates, 
      int unit, int width, int densityDpi) {
    
    if (messageStates == null)
      return;
    
    if (!isReady())
      return;
    
    List messages = new LinkedList();
    
    Iterator iter = messageStates.iterator();
    while (iter.hasNext()) {
      AppMessageState s = (AppMessageState)iter.next();
      MessageItem item = new MessageItem(s.getEventId(), 
          s.getIcon(), s.getText(), s.getImage(), unit, width, densityDpi);
      messages.add(item);
    }

    // Items are replaced on the calling thread, and only the change notification is posted to the
    // UI thread.
    store.setItems(messages);
    
    activity.runOnUiThread(new Runnable() {
      public void run() {
        store.notifyDataSetChanged();
      }
    });
  }
  
  public void refreshStore() {
    if (!isReady())
      return;
    
    // Clears on the calling thread with no posted notification.
    store.clear();
  }

  public void toggleDrawer() {
    if (!isReady())
      return;
    
    // Unlike hide and show, this is not posted through runOnUiThread, so callers must already be
    // on the UI thread.
    drawer.toggle();
  }
  
  public SlidingDrawer getDrawer() {
    return drawer;
  }
  
  public void hideDrawer() {
    if (!isReady())
      return;
    
    activity.runOnUiThread(new Runnable() {
      public void run() {
        drawer.setVisibility(View.GONE);
      }
    });
  }

  /**
   * The activity is not checked, so the posting methods need setActivity called before use.
   */
  public boolean isReady() {
    return store != null && drawer != null ;
  }
  
  public void setActivity(Activity activity) {
    this.activity = activity;
  }
  
  public void setSuppressed(boolean suppressed) {
    this.suppressed = suppressed;
  }
  
  public void setStore(MessageAdapter store) {
    this.store = store;
  }
  
  public void setDrawer(SlidingDrawer drawer) {
    this.drawer = drawer;
  }
  
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Each guard returns silently. An empty adapter, a disabled controller or a suppressed
   * controller all leave the drawer as it is.
   */
  public void showDrawer() {
    if (!isReady())
      return;
    
    if (store.getItemCount() <= 0)
      return;
    
    if (!enabled)
      return;
    
    if (suppressed)
      return;
    
    activity.runOnUiThread(new Runnable() {
      public void run() {
        drawer.setVisibility(View.VISIBLE);
      }
    });
  }
}
