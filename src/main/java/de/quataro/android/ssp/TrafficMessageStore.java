/*
 * Keeps traffic message states in a sorted visible set and a hidden list, guarded by one lock. A
 * message is visible when its priority for the current mode, car or bike, is above zero and it is
 * not marked hidden. Updates merge by event id and keep the displayed and hidden flags. Each
 * update pushes the visible set to DrawerController and asks it to show. nextMessage hands out
 * each visible message once, in set order.
 */
package de.quataro.android.ssp;

import log.Logger;
import app.model.AppMessage;
import app.model.AppMessageState;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class TrafficMessageStore implements MessageStore {

  /**
   * Starts with the car-mode comparator; setMode builds a new set because a TreeSet's comparator
   * is fixed at construction.
   */
  private TreeSet visible = new TreeSet(new EntryComparator(false));

  /**
   * Holds states whose priority for the current mode is zero or that were invalidated.
   */
  private List hidden = new LinkedList();

  private boolean bikeMode;

  private final Object lock = new Object();
  
  /**
   * The display parameters from the last updateMessages call, reused by setMode and clearAll; they
   * are zero before the first update.
   */
  private int unit;
  
  private int width;
  
  private int densityDpi;

  private static MessageStore instance;

  /**
   * A linear scan where the first match wins; a null eventId throws NullPointerException.
   */
  private AppMessageState findVisible(String eventId) {
    AppMessageState match = null;
    Iterator iter = visible.iterator();
    while (iter.hasNext()) {
      AppMessageState message = (AppMessageState)iter.next();
      if (eventId.equals(message.getEventId())) {
        match = message;
        break;
      }
    }
    return match;
  }

  private AppMessageState findHidden(String eventId) {
    AppMessageState match = null;
    Iterator iter = hidden.iterator();
    while (iter.hasNext()) {
      AppMessageState message = (AppMessageState)iter.next();
      if (eventId.equals(message.getEventId())) {
        match = message;
        break;
      }
    }
    return match;
  }

  public static synchronized MessageStore getInstance() {
    if (instance == null)
      instance = new TrafficMessageStore();

    return instance;
  }
  
  /**
   * Bike mode checks getPrioBike and car mode checks getPrio; either must be above zero.
   */
  private boolean isValid(AppMessage message) {
    return bikeMode ? message.getPrioBike() > 0 : message.getPrio() > 0;
  }

  private boolean isStoredValid(AppMessageState message) {
    return bikeMode ? message.getPrioBike() > 0 : message.getPrio() > 0;
  }

  @Override
  public void setMode(boolean bikeMode) {
    Logger.debug("AppMessagesImpl", "Wechsel von " + (bikeMode ? "Auto" : " Fahrrad") + " zu "
        + (bikeMode ? "Fahrrad" : " Auto"));
    synchronized (lock) {
      // The adapter is cleared first, and the redistributed set is pushed again at the end.
      DrawerController.getInstance().refreshStore();
      
      List allMessages = new LinkedList();
      allMessages.addAll(hidden);
      allMessages.addAll(visible);
      hidden.clear();
      visible = new TreeSet(new EntryComparator(bikeMode));

      // Assigned before the loop so isStoredValid judges by the new mode.
      this.bikeMode = bikeMode;

      Iterator iter = allMessages.iterator();
      while (iter.hasNext()) {
        AppMessageState message = (AppMessageState)iter.next();
        Logger.debug("AppMessagesImpl", message.toString());
        // A message with prio 3 and prioBike 0 moves to hidden when switching to bike mode, and
        // back to visible on the return unless it was invalidated.
        if (!isStoredValid(message) || message.isHidden())
          hidden.add(message);
        else
          visible.add(message);
      }
      
      // Anzeige aktualisieren
      
      DrawerController.getInstance().pushMessages(visible, unit, width, densityDpi);
      DrawerController.getInstance().showDrawer();
    }
  }

  @Override
  public void clearAll() {
    Logger.debug("AppMessagesImpl", "Lösche alle Verkehrsmeldungen");

    synchronized (lock) {
      visible.clear();
      hidden.clear();
    
      // Pushes an empty set so the adapter is emptied too; the display parameters are kept.
      DrawerController.getInstance().pushMessages(new TreeSet(new EntryComparator(bikeMode)), unit, width, densityDpi);
    }
  }

  @Override
  public AppMessage nextMessage() {
    synchronized (lock) {
      // The displayed flag is never reset, and updates carry it over, so each event id is handed
      // out at most once.
      for (Iterator iter = visible.iterator(); iter.hasNext();) {
        AppMessageState message = (AppMessageState)iter.next();
        if (!message.isDisplayed()) {
          message.setDisplayed(true);
          Logger.debug("AppMessagesImpl", "Anzeigen von " + message);
          return message;
        }
      }
      return null;
    }
  }
  
  @Override
  public void updateMessages(List messages, int unit, int width, int densityDpi) {
    // Stored outside the lock; later pushes from setMode and clearAll use these values.
    this.unit = unit;
    this.width = width;
    this.densityDpi = densityDpi;
    Logger.debug("AppMessagesImpl", "Meldungen empfangen, Anzahl=" + messages.size());
    
    synchronized (lock) {
      for (Iterator iter = messages.iterator(); iter.hasNext();) {
        AppMessage message = (AppMessage) iter.next();
        Logger.debug("AppMessagesImpl", message.toString());

        // Hat diese Meldung für das aktuelle Verkehrsmittel 
        // Priorität > 0
        
        boolean displayed = false;
        boolean hideMe = false;
        
        // Versteckte Meldung finden
        
        AppMessageState hiddenMessage = findHidden(message.getEventId());
        if (hiddenMessage != null) {
          displayed = hiddenMessage.isDisplayed();
          hideMe = hiddenMessage.isHidden();
          hidden.remove(hiddenMessage);
        }
        
        // Sichtbare Meldung finden
        
        AppMessageState visibleMessage = findVisible(message.getEventId());
        // If an id sits in both collections, the visible state's flags win because they are read
        // last.
        if (visibleMessage != null) {
          displayed = visibleMessage.isDisplayed();
          hideMe = visibleMessage.isHidden();
          visible.remove(visibleMessage);
        }
        
        // Each incoming message replaces any stored state with the same event id; one hidden by
        // invalidate stays hidden.
        if (isValid(message) && !hideMe)
          visible.add(new AppMessageState(message, displayed, hideMe));
        else
          hidden.add(new AppMessageState(message, displayed, hideMe));
      }
      

      Logger.debug("AppMessagesImpl", "Gültige Meldungen Anzahl=" + visible.size()
          + " versteckte Meldungen Anzahl=" + hidden.size());
      
      // The whole visible set is pushed on every update, not just the changes.
      DrawerController.getInstance().pushMessages(visible, unit, width, densityDpi);
      DrawerController.getInstance().showDrawer();
    }
  }
  
  /**
   * Returns the displayed flag boxed, or null when no visible state has this id.
   */
  private Boolean removeVisible(String eventId) {
    AppMessageState match = null;
    Iterator iter = visible.iterator();
    while (iter.hasNext()) {
      AppMessageState message = (AppMessageState)iter.next();
      if (eventId.equals(message.getEventId())) {
        match = message;
        break;
      }
    }
    
    Boolean displayed = null;
    
    if (match != null) {
      displayed = new Boolean(match.isDisplayed());
      visible.remove(match);
    }
    
    return displayed;
  }

  @Override
  public void invalidate(String eventId) {
    synchronized (lock) {
      // Only visible messages can be invalidated. A hidden message keeps its flag unset and can
      // become visible again if its priority rises.
      AppMessageState msg = findVisible(eventId);
      
      if (msg != null) {
        Logger.info("AppMessagesImpl", " Meldung mit eventId=" + eventId + " ungültig gemacht");
        // The drawer is not pushed here, so its list changes only at the next update or mode
        // switch.
        removeVisible(eventId);
        msg.setHidden(true);
        hidden.add(msg);
      }
    }
  }

  @Override
  public boolean hasVisibleMessages() {
    synchronized (lock) {
      boolean b = false;
      // The scan continues to the end even after a hit. It is true when any visible message with
      // priority for the current mode has not been displayed.
      for (Iterator iter = visible.iterator(); iter.hasNext();) {
        AppMessageState message = (AppMessageState)iter.next();
        
        boolean validPriority = bikeMode ? message.getPrioBike() > 0 : message.getPrio() > 0;
        
        b |= validPriority && !message.isDisplayed();
      }

      return b;
    }
  }
}
