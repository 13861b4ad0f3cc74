/*
 * Singleton reverse lookup from a display label to its key, backed by a map holding a single
 * entry, "demo" mapped to "Demo *".
 */
package de.quataro.android.ssp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DemoLabelMap {

  private final String placeholder = "";
  private String tag = DemoLabelMap.class.getSimpleName();
  private static DemoLabelMap instance;
  private Map labels;

  public static synchronized DemoLabelMap getInstance() {
    if (instance == null)
      instance = new DemoLabelMap();

    return instance;
  }

  private DemoLabelMap() {
    labels = new HashMap();
    labels.put("demo", "Demo *");
  }

  /**
   * The empty string is returned as is. Otherwise the entries are scanned linearly, so "Demo *"
   * gives "demo", and an unknown label or null gives null.
   */
  public String getKeyByValue(String value) {
    if (placeholder.equals(value))
      return value;

    Iterator it = labels.keySet().iterator();
    while (it.hasNext()) {
      Object key = it.next();
      if (labels.get(key).equals(value))
        return (String)key;
    }

    return null;
  }
}
