package app.achievement;

import app.achievement2.AchievementType;

import log.Logger;

/**
 * Nimmt Ereignisse entgegen und gibt sie an die Errungenschaften weiter.
 */
public class EventRecorder {

    private static final String LOG_TAG = "EventRecorder";
    // Verwendung des Singleton-Pattern
    private static EventRecorder instance = null;

    /**
     * Created lazily on first use.
     */
    public static synchronized EventRecorder getInstance() {
        if (instance == null)
            instance = new EventRecorder();
        return instance;
    }

    /**
     * Meldet, dass ein neues Ereignis aufgetreten ist.
     * @param category Art des Ereignisses
     */
    public void recordEvent(AchievementType category) {
        // Always sends 1. TL_PASSED_GREEN and SPEED_LIMIT read 1 as their normal case, so their
        // value-2 case must go through recordCount.
        recordCount(category, 1);
    }

    /**
     * Meldet, dass ein neues Ereignis aufgetreten ist.
     * @param category Art des Ereignisses
     * @param value Wert des Ereignisses
     */
    public void recordValue(AchievementType category, float value) {
        // Null categories and values of 0 or less are dropped here. AchievementManager.getInstance
        // blocks until the manager has been created.
        if (category != null && value > 0) {
            Logger.d(LOG_TAG, "Ereignismeldung Kategorie="+category+" Anzahl="+value);
            AchievementManager.getInstance().addFloatEvent(category, value);
        } else {
            Logger.w(LOG_TAG, "Ereignismeldung wird nicht verarbeitet, Kategorie=null oder Wert <= 0" +
                    " - Kategorie="+category+" Wert="+value);
        }
    }

    /**
     * Meldet, dass ein neues Ereignis aufgetreten ist.
     * @param category Art des Ereignisses
     * @param value Anzahl des Auftretens
     */
    public void recordCount(AchievementType category, final int value) {
        if (category != null && value > 0) {
            Logger.d(LOG_TAG, "Ereignismeldung Kategorie="+category+" Anzahl="+value);
            AchievementManager.getInstance().addEvent(category, value);
        } else {
            Logger.w(LOG_TAG, "Ereignismeldung wird nicht verarbeitet, Kategorie=null oder Wert <= 0" +
                    " - Kategorie="+category+" Wert="+value);
        }
    }
}
