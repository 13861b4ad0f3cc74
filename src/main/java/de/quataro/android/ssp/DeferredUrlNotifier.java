/*
 * Singleton relay between ServerAddressStore and its own listener list. The first getInstance call
 * registers a ForwardingListener with the store, so URL tracking starts from that moment. Because
 * direct starts false, the relay begins in deferred mode with no saved URL. The intended cycle is
 * enableDeferred, a series of address changes, then flushDeferred, which returns it to direct
 * mode.
 */
package de.quataro.android.ssp;

import de.quataro.android.ssp.ServerAddressStore.ServerAddressListener;
import log.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Relays URL changes from ServerAddressStore. In direct mode each change is forwarded at once.
 * Otherwise changes are only recorded, and flushDeferred delivers the latest URL if it differs
 * from the one saved on entering deferred mode.
 */
public class DeferredUrlNotifier {

  private static final String TAG = "DeferredUrlNotifier";
  
  private static DeferredUrlNotifier instance;

  /**
   * False on construction, so a flush before any enableDeferred call compares against a null
   * savedUrl.
   */
  private boolean direct;
  
  private List listeners = new LinkedList();

  /**
   * Snapshot of latestUrl taken when switching from direct to deferred.
   */
  private String savedUrl;
  
  private String latestUrl;
  
  private DeferredUrlNotifier() {
    ServerAddressListener listener = new ForwardingListener();
    ServerAddressStore.getInstance().addListener(listener);
  }

  public static synchronized DeferredUrlNotifier getInstance() {
    if (instance == null)
      instance = new DeferredUrlNotifier();

    return instance;
  }
  
  /**
   * Switches without comparing or notifying, so URLs received while deferred are dropped silently.
   */
  public void enableDirect() {
    Logger.info(TAG, "Verzögert -> Direkt ohne Rückrufe");

    direct = true;
  }
  
  public void addListener(ServerAddressListener listener) {
    Logger.info(TAG, "Zuhörer registriert=" + listener);
    
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public void removeListener(ServerAddressListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  public void enableDeferred() {
    // Does nothing if already deferred, so a repeated call cannot overwrite the snapshot with a
    // newer URL.
    if (direct) {
      Logger.info(TAG, "Direkt -> Verzögert, speichere URL=" + latestUrl);

      direct = false;
      savedUrl = latestUrl;      
    }
  }

  public void flushDeferred() {
    if (!direct) {
      Logger.info(TAG, "Verzögert -> Direkt, gespeicherte URL=" + savedUrl + " neuste URL=" + latestUrl);

      // Null-safe comparison. Saved "a" with latest "a" sends no callback. Saved "a" with latest
      // null counts as different, and listeners receive null.
      boolean urlIsDifferent = latestUrl == null ? savedUrl != null : !latestUrl.equals(savedUrl);
      if (urlIsDifferent) {
        Logger.info(TAG, "Rückruf mit URL=" + latestUrl);
        synchronized(listeners) {
          Iterator iter = listeners.iterator();
          while (iter.hasNext()) {
            ServerAddressListener listener = (ServerAddressListener)iter.next();
            listener.onAddressChanged(latestUrl);
          }
        }          
      }  
      // Direct mode is restored whether or not a callback was sent.
      direct = true;
    }
  }

  public class ForwardingListener implements ServerAddressListener {
    
    @Override
    public void onAddressChanged(String url) {
      // In direct mode listeners are called before latestUrl is updated.
      if (direct) {
        Logger.info(TAG, "Direkt, führe Rückrufe aus");
        synchronized(listeners) {
          Iterator iter = listeners.iterator();
          while (iter.hasNext()) {
            ServerAddressListener listener = (ServerAddressListener)iter.next();
            listener.onAddressChanged(url);
          }
        }  
      }
      
      // Always recorded, even in direct mode, so the next enableDeferred call snapshots the
      // current URL.
      latestUrl = url;
    }
  }
}
