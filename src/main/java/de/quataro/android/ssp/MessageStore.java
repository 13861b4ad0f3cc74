/*
 * Contract shared by the drawer and message box: mode switch, bulk update, one-at-a-time retrieval
 * and invalidation by event id.
 */
package de.quataro.android.ssp;

import java.util.List;

import app.model.AppMessage;

public interface MessageStore {

  public void setMode(boolean bikeMode);
  
  public void clearAll();
  
  public AppMessage nextMessage();
  
  public void updateMessages(List messages, int unit, int width, int densityDpi);
  
  public void invalidate(String eventId);
  
  public boolean hasVisibleMessages();
}
