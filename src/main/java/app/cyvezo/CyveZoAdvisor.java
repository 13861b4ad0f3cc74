/*
 * Turns traffic-signal forecasts and the current speed into spoken driving advice on a background
 * thread. setSpeed and requestTextUpdate store an event type under a shared lock and notify the
 * worker. The worker then records the speed or stamps the update time, and runs one validation
 * pass. That pass picks a forecast from ForecastManager and tracks one signal group at a time. It
 * checks whether arrival falls on green, then searches for a green-wave speed in 1 km/h steps. It
 * speaks at most two counted messages per group, at least 25 s apart. setBicycle switches the
 * acceleration and speed factors, and speak needs a SpeechOutput set through setSpeaker first.
 */
package app.cyvezo;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Process;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.R;
import de.quataro.android.ssp.SettingsFragment;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import app.model.Prognosis;
import app.model.PrognosisItem;
import app.model.TurnDirection;

import app.guidance.ForecastManager;

import log.Logger;

public class CyveZoAdvisor implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Pairs the text of a message with whether it is also spoken in reduced voice mode (hybrid),
     * as decided in validatePrognosis.
     */
    private class Announcement {
        String       text;
        boolean      hybrid;
        
        Announcement(String text, boolean hybrid) {
            this.text   = text;
            this.hybrid = hybrid;
        }
        
        /**
         * Only used for the log line that reports the chosen announcement.
         */
        public String toString() {
           return (this.hybrid ? "hybrid" : "full") + ": " + this.text;
        }
    }

    private static final String TAG = "CyveZoAdvisor";

    /**
     * Monitor the worker waits on; setSpeed, requestTextUpdate and stopRunning notify it, and each
     * validation pass runs while holding it.
     */
    private final Object          lock                = new Object();

    /**
     * Used in findPrognosisEntry only when the tested speed is above the current speed; setBicycle
     * sets it to 1.5 or 3.
     */
    private float                 accelerationLimit   = 3; //in m/s^2
    /**
     * Static, so shared by every instance; both factors stay 0 until setBicycle runs, and until
     * then both speed limits derived from them are 0.
     */
    private static float          upperSpeedFactor;    
    private static float          lowerSpeedFactor;

    /**
     * 1 means a new speed and 2 means a forecast update; it is not cleared after a pass, so the
     * next wakeup sees the last value set.
     */
    private int                   eventType;
    private float                 speed;                  // in m/s
    /**
     * Speed found on the first announcement pass for a group, compared on the second pass to
     * decide whether a correction is worth saying.
     */
    private float                 lastCyveZoSpeed;     // in m/s
    private float                 speedLimit;             // in m/s
    /**
     * Makes the on-request message play at most once per signal group.
     */
    private boolean               pointAAnnounced     = false;
    private long                  lastAnnouncementTime= 0;
    private int                   announcementCount   = 0;
    /**
     * Distance to the signal when the current group was first seen; announcements need 30 m of
     * progress from it.
     */
    private float                 startDistance       = 0;
    /**
     * Uid of the group being tracked; a different uid in the chosen forecast resets the per-group
     * counters.
     */
    private String                signalGroup         = "";
    /**
     * Holds at most the last three speeds, oldest first.
     */
    private LinkedList            speedHistory        = new LinkedList();
    
    private SpeechOutput          speaker;
    private Resources             resources;
    private boolean               announceAll         = false;

    private boolean               bicycle;
    /**
     * Atomic so it can be read without taking the lock.
     */
    public  AtomicLong            lastUpdateTime      = new AtomicLong();

    private long lastLoopTime = System.currentTimeMillis();

    private final SpeedWorker     worker;
    private final Thread          thread;

    /**
     * The thread starts at once but only blocks in wait until the first notify.
     */
    public CyveZoAdvisor() {
        worker = new SpeedWorker();
        thread = new Thread(worker);
        thread.start();
    }

    /**
     * Runs on the worker thread with the lock held, so the fields it reads and writes do not
     * change during one pass.
     */
    private void validatePrognosis() {
        Logger.debug(TAG,"starte Validierung "+(bicycle?"Fahrrad":"Fahrzeug"));

        ForecastManager pm = ForecastManager.getInstance();
        List<Prognosis>  p  = pm.copyForecasts();

        // Ist denn auch eine Prognose vorhanden?
        if (p.isEmpty()) {
            return;
        }
        // Ja dann wählen!
        Prognosis prognosis = selectPrognosis(p);
        // selectPrognosis returns null when several forecasts exist and none has AHEAD in its
        // turns.
        if (prognosis == null || prognosis.getItems().isEmpty()) {
            Logger.warn(TAG,"Keine Prognosen->keine Sprachausgabe");
            return;
        }

        // hole Signalgruppe
        String sgUid = prognosis.getSgUid();
        Logger.info(TAG, "Starte Sprachausgabeberechnung für SG=" + sgUid);
        // The first pass for a new group only takes the else branch and records it, so it never
        // announces.
        if (signalGroup.equalsIgnoreCase(sgUid)) {
            // Example: first seen at 400 m and now at 385 m gives 15 m of progress, which is under
            // 30, so nothing happens yet.
            if (startDistance - prognosis.getDistance() < 30.0f) {
                Logger.debug(TAG,"Minimale Distanz zum Punkt A("+(startDistance-prognosis.getDistance())+") nicht erreicht");
                return;
            }
            // Spoken straight through the speaker rather than speak(), so it neither counts toward
            // the limit of two nor sets the 25 s timer.
            if (announceAll && (prognosis.getOperatesOnRequest() == Prognosis.minLevel || prognosis.getOperatesOnRequest() == Prognosis.maxLevel) && !pointAAnnounced) {
                Logger.debug(TAG,"Punkt A: Signalgruppe auf Anforderung erkannt -> sage an");

                if (resources != null) {
                    speaker.speak(resources.getString(R.string.operates_on_request));
                }
                pointAAnnounced = true;
            }

            // Anzahl der Male für Sprachausgaben begrenzen
            if (announcementCount >= 2) {
                Logger.info(TAG,"Maximale Anzahl Sprachausgaben("+announcementCount+") bereits erreicht");
                return;
            }

            // lastAnnouncementTime is 0 after a group change or reset, so the first counted
            // message is never held back by the 25 s gap.
            long announcementTimeDiff = System.currentTimeMillis()-lastAnnouncementTime;
            // Ausgabe höchstens alle 25 s
            if (announcementTimeDiff < 25000) {
                Logger.info(TAG,"Wiederholrate noch nicht erreicht ("+announcementTimeDiff+"), keine Sprachausgabe");
                return;
            }
            
            // ab 100 m Grünprüfung
            if (prognosis.getDistance() < 100) {
                Logger.warn(TAG,"Min. Distanz unterschritten->keine Sprachausgabe");
                return;
            }

            // Wenn wir stehen oder mit < 5 km/h unterwegs sind
            if (speed < 5.0f / 3.6f) {
                // The threshold is 5 km/h, about 1.39 m/s, since speed is in m/s.
                Logger.debug(TAG,"Zu langsam->keine Sprachausgabe");
                return;
            }

            // Stops when the forecast does not cover the arrival at the current speed, as judged
            // by isDueWithin.
            if (!prognosis.isDueWithin(speed)) {
                Logger.debug(TAG,"Die Prognose wird nicht angezeigt->keine Sprachausgabe - "+((PrognosisItem)prognosis.getItems().getLast()).getSecEnd());
                return;
            }
            // Ankunft bei Grün oder nicht?
            if (isArrivalGreen(prognosis,speed)) {
                // Passe mind. im Zeitloch -> kein Kommentar notwendig
                Logger.debug(TAG,"Ankunft bei Grün->keine Sprachausgabe");
                return;
            }
            // A bicycle first searches upward from its current speed, then downward from it; a
            // vehicle searches downward from speedLimit.
            float v = 0;
            if (bicycle) {
                v = findFasterGreenSpeed(prognosis,speed);
                if (Float.isNaN(v)) {
                    v = findSlowerGreenSpeed(prognosis, speed);
                }
            } else {
                v = findSlowerGreenSpeed(prognosis, speedLimit);
            }

            Announcement ann  = null;
            // Example with 50 km/h (13.89 m/s): a vehicle gets upper 9.72 and lower 9.25 m/s; a
            // bicycle limit of 20 km/h (5.56 m/s) gives 2.22 and 1.11 m/s.
            float        upperLimit = getUpperSpeedLimit();
            float        lowerLimit = getLowerSpeedLimit();
            // A NaN result fails the v < lowerLimit test, so the inner check below tells "too
            // slow" apart from "nothing found".
            if (Float.isNaN(v) || v < lowerLimit) {
                // Suche langsamere Geschwindigkeit erfolglos
                if (v < lowerLimit) {
                    Logger.debug(TAG,"Die Grüne-Welle-Geschwindigkeit ("+v*3.6+") liegt unter v_min_2 ("+lowerLimit*3.6+")");
                } else {
                    Logger.info(TAG,"grün nicht erreichbar - Halt in "+prognosis.getDistance()+"m");
                }

                // Skipped when there are no resources, or when the group operates on request.
                if (resources == null || prognosis.getOperatesOnRequest() == Prognosis.minLevel || prognosis.getOperatesOnRequest() == Prognosis.maxLevel) {
                    Logger.info(TAG,"Keine Ansage von \"Grün nicht erreichbar\", weil die Signalgruppe auf Anforderung ist");
                } else {
                    // Suche erfolglos, also "Grün nicht erreichbar" ansagen,
                    // außer Grün ist bei bis zu 10% über speedLimit erreichbar
                    float v2 = findSlowerGreenSpeed(prognosis, speedLimit * 1.1f);
                    // Retries downward starting 10% above the limit, for example 55 km/h when the
                    // limit is 50; only a failure there produces the message.
                    if (Float.isNaN(v2)) {
                        // Not hybrid, so it is only spoken when announceAll is set.
                        ann = new Announcement(resources.getString(R.string.green_not_reachable),false);
                    } else {
                        Logger.info(TAG, "Keine Ansage von \"Grün nicht erreichbar\", weil Grün im Bereich von 10% über der Geschwindigkeitsbegrenzung gefunden wurde");
                    }
                }
            } else {
                Logger.info(TAG,"Grüne-Welle-Geschwindigkeit="+v*3.6);
                // Counts of 2 or more already returned above, so only counts 0 and 1 get here.
                if (announcementCount == 0) {
                    lastCyveZoSpeed = v;
                } else if (announcementCount == 1) {
                    // check only that and don't announce if there's no recommended speed change
                    if (Math.abs(lastCyveZoSpeed-v) < 3 / 3.6f) {
                        // A change under 3 km/h (0.83 m/s) between the first and second speed is
                        // not announced.
                        Logger.debug(TAG, "Keine Korrektur der Grüne-Welle-Geschwindigkeit(" + v*3.6 + ") notwendig");
                        return;
                    }
                }
                // Wir sind also zu schnell, prüfe auf Faktor kleiner speedLimit
                if (speed > v && v < upperLimit && v > lowerLimit) {
                    /* Rollgeschwindigkeit */
                    if (resources != null) {
                        // Rolling advice needs the driver to be faster than v, and v strictly
                        // between both limits; the spoken number is rounded km/h, for example 8.5
                        // m/s gives 31.
                        ann = new Announcement(String.format(Locale.getDefault(),
                                resources.getString(R.string.green_wave_roll_speed_msg),
                                Math.round(v * 3.6f)),false);
                    }
                } else {
                    // A speed above speedLimit is only logged and never spoken.
                    if (v > speedLimit) {
                        Logger.debug(TAG,"Die Grüne-Welle-Geschwindigkeit ("+v*3.6+" liegt über speedLimit "+speedLimit*3.6+"!");
                    } else {
                        if (resources != null) {
                            // Hybrid, so this message is spoken in reduced mode too.
                            ann = new Announcement(String.format(Locale.getDefault(),
                                    resources.getString(R.string.green_wave_speed_msg),
                                    Math.round(v * 3.6f)),true);
                        }
                    }
                }
            }

            // nur bei Geradeaus die Zusatzinformation
            if (p.size() > 1 && prognosis.getTurns().contains(TurnDirection.AHEAD) && ann != null) {
                // ann is only non-null when resources was non-null, so this lookup has resources
                // available.
                ann.text += " "+resources.getString(R.string.for_straight);
                Logger.debug(TAG,"+ für Geradeaus");
            }

            Logger.info(TAG,"Sprachausgabe: "+(ann != null ? ann : "null")+" - alle ausgeben: "+announceAll);
            if (ann != null) {
                // Only speak() advances the counter and timer, so a message skipped in reduced
                // mode does not use up one of the two slots.
                if (announceAll || ann.hybrid) {
                    // Gib meldung aus und setze Counter
                    speak(ann.text);
                } else {
                    Logger.debug(TAG,"Keine Sprachausgabe, da nur reduzierte Sprachausgabe eingestellt");
                }
            }

            Logger.debug(TAG,"Validierung...fertig");
        } else {
            // A new group clears the per-group state and remembers its distance as the start for
            // the 30 m rule.
            Logger.debug(TAG,"SG hat gewechselt, letzte="+signalGroup+", neu="+sgUid);
            pointAAnnounced       = false;
            announcementCount     = 0;
            lastAnnouncementTime  = 0;
            lastCyveZoSpeed = 0;
            startDistance         = prognosis.getDistance();
            signalGroup           = sgUid;
        }
    }

    /**
     * Recursively check green speeds from start to lower speed limit.
     * Return speed if fits green wave.
     *
     * @param prognosis the prognosis to validate with
     * @param v         the speed to start with
     * @return the green speed that was found or Float.NaN
     */
    private float findSlowerGreenSpeed(Prognosis prognosis, float v) {
        // Each step lowers v by 1 km/h, and the search stops when the next step would fall below
        // the lower limit. It also stops at a speed that has no forecast entry, since no lower
        // speed is tried then. A speed is returned only if its entry has green probability of at
        // least 0.5 and passes isInSafeRange. Example: from 50 km/h with lower limit 33.3 km/h,
        // the search tries at most 17 further speeds.
        float lowestAllowedSpeed  = getLowerSpeedLimit();
        PrognosisItem pi = findPrognosisEntry(prognosis,v);
        if (pi != null) {
            if (pi.getProbability() < 0.5f) {
                // Versuche langsamere Geschwindigkeit
                if ((v -= 1 / 3.6f) >= lowestAllowedSpeed) {
                    float _v = findSlowerGreenSpeed(prognosis, v);
                    if (! Float.isNaN(_v)) {
                        return _v;
                    }
                }
            } else {
                if (isInSafeRange(prognosis,pi,v)) {
                    Logger.info(TAG,"fertig: im sicheren Bereich v="+v*3.6);
                    return v;
                } else {
                    // Versuche langsamere Geschwindigkeit
                    if ((v -= 1 / 3.6f) >= lowestAllowedSpeed) {
                        float _v = findSlowerGreenSpeed(prognosis, v);
                        if (! Float.isNaN(_v)) {
                            return _v;
                        }
                    }
                }

            }
        } else {
            // A null entry ends this branch of the search with NaN; no slower speed is tried.
            Logger.info(TAG,"Für Berechnung der Grünenwelle SG="+prognosis.getSgUid()+" mit Geschwindigkeit ("+v+") ist die Prognose zu kurz!");
        }
        // nichts gefunden
        return Float.NaN;
    }

    /**
     * Recursively check green speeds from current to upper speed limit.
     * Return speed if fits green wave.
     *
     * @param prognosis the prognosis to validate with
     * @param speed         the speed to start with
     * @return the green speed that was found or Float.NaN
     */
    private float findFasterGreenSpeed(Prognosis prognosis, float speed) {
        // The upper bound here is speedLimit itself, not the upper factor; a step that would reach
        // or pass it is not tried.
        float v_max = speedLimit;
        PrognosisItem pi = findPrognosisEntry(prognosis,speed);
        if (pi != null) {
            if (pi.getProbability() < 0.5f) {
                // Versuche hoehere v
                if ((speed += 1 / 3.6f) < v_max) {
                    Logger.info(TAG, "weiter nach oben: v " + speed*3.6 + " < speedLimit "+speedLimit);
                    float _v = findFasterGreenSpeed(prognosis, speed);
                    if (! Float.isNaN(_v)) {
                        return _v;
                    }
                }
            } else {
                // nur am Rande der gruenen Welle ist der Abstand prekaer
                if (isInSafeRange(prognosis,pi,speed)) {
                    Logger.info(TAG, "fertig: im sicheren Bereich v=" + speed*3.6);
                    return speed;
                } else {
                    // Versuche hoehere v
                    if ((speed += 1 / 3.6f) < v_max) {
                        float _v = findFasterGreenSpeed(prognosis, speed);
                        if (!Float.isNaN(_v)) {
                            return _v;
                        }
                    }
                }
            }
        } else {
            Logger.info(TAG,"Für Berechnung der Grünenwelle SG="+prognosis.getSgUid()+" mit der aktuellen Geschwindigkeit ("+speed+") ist die Prognose nicht lang genug!");
        }

        // nichts gefunden
        return Float.NaN;
    }

    /**
     * Returns 0 while the static factor is still unset.
     */
    private float getUpperSpeedLimit() {
        return speedLimit * upperSpeedFactor;
    }
    
    private float getLowerSpeedLimit() {
        return speedLimit * lowerSpeedFactor;
    }

    /**
     * Estimates the arrival time as d/v plus dv²/(2·a·v), rounds it to whole seconds and converts
     * to ms. It then returns the first item whose [secStart, secEnd) contains that time. Example:
     * d=200 m, v=10, current 8, a=3 gives 20 + 4/60 ≈ 20.07 s, which becomes 20000 ms. Speeds of
     * zero or below yield null.
     */
    private PrognosisItem findPrognosisEntry(Prognosis prognosis, float v) {
        PrognosisItem result = null;

        // Ist die Geschwindigkeit überhaupt positiv
        if (!(v <= 0.0f)) {
            // Slowing down to v uses -0.5, which makes the correction term negative, so the
            // estimate is slightly earlier than d/v.
            float acc = v > speed ? accelerationLimit : -0.5f;
            // Zeit für die Strecke mit der neuen Geschwindigkeit
            float t_v = prognosis.getDistance() / v;
            // Differenz von aktueller zu neuer Geschwindigkeit
            float dv = v - speed;
            // Ankunftszeit (in ms) inkl. Zeitanteil der Beschleunigung
            long t = Math.round(t_v + dv * dv / (acc * 2.0f * v)) * 1000L;

            // Items are assumed ordered by time; the loop stops at the first match.
            for(PrognosisItem pi : (LinkedList<PrognosisItem>) prognosis.getItems()) {
                // Welcher Abschnitt müsste das sein
                if (t >= pi.getSecStart() && t < pi.getSecEnd()) {
                    result = pi;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * With several forecasts the loop does not break, so the last one with AHEAD wins; one
     * forecast is taken as is.
     */
    private Prognosis selectPrognosis(List<Prognosis> p) {
        Prognosis result = null;

        if (p != null && !p.isEmpty()) {
            if (p.size() > 1) {
                // Bei mehreren Prognosen wird die für Geradeaus gewählt
                for(Prognosis pwk : p) {
                    if (pwk.getTurns().contains(TurnDirection.AHEAD)) {
                        // Und auswählen
                        result = pwk;
                    }
                }
                if (result == null) {
                    Logger.warn(TAG,"Die Entscheidung welche Prognose validiert werden soll, konnte nicht getroffen werden!");
                }
            } else {
                result = p.get(0);
            }
        }

        return result;
    }

    /**
     * True only if the forecast covers the arrival, an entry is found, and its green probability
     * is at least 0.5; any other case returns false.
     */
    private boolean isArrivalGreen(Prognosis prognosis, float v) {
        boolean result = false;

        if (prognosis != null && prognosis.getItems() != null && !prognosis.getItems().isEmpty()) {
            // überprüfe, ob Ankunftszeit außerhalb der Prognose liegt
            if (!prognosis.isDueWithin(v)) {
                Logger.info(TAG, "Ankunftszeit außerhalb der Prognose");
            } else {
                // Ankunft bei Grün oder Rot?
                PrognosisItem p = findPrognosisEntry(prognosis, v);
                if (p == null) {
                    Logger.info(TAG, "Ankunftseintrag konnte nicht ermittelt werden!");
                } else {
                    // Ist die Wahrscheinlichkeit von Grün nicht der größte Wert ist rot
                    if (p.getProbability() >= 0.5f) {
                        Logger.info(TAG, "Ist in der grünen Welle");
                        result = true;
                    }
                }
            }
        } else {
            Logger.debug(TAG,"prognosis.prognosisList leer");
        }

        return result;
    }

    /**
     * Uses d/v without the acceleration term and requires at least 2.6 s to both the start and end
     * of the item. If the arrival is too close to a boundary, the neighbours beyond that side must
     * all be green until one boundary is more than 2.6 s away. Example: t=30000 in item
     * 28000–45000 is 2000 ms from its start, so the previous item is checked. If that item is
     * green and starts at 20000, the gap is 10000 ms and the range counts as safe.
     */
    private boolean isInSafeRange(Prognosis prognosis, PrognosisItem pi, float v) {
        boolean result = false;

        // Berechnung der Ankunftszeit
        if (prognosis != null && pi != null && !Float.isNaN(v) && !(v <= 0.0f)) {
            // Ist die Ankunftszeit innerhalb des sicheren Bereiches?
            long t = Math.round(prognosis.getDistance() / v)*1000L;
            if (Math.abs(t - pi.getSecStart()) >= 2600L && Math.abs(pi.getSecEnd() - t) >= 2600L) {
                Logger.info(TAG,"im sicheren Bereich!");
                result = true;
            } else {
                // Ankunftszeit nicht im sicheren Bereich prüfe Vorgänger und Nachfolger der Prognose
                boolean result_minus = false;
                boolean result_plus = false;
                try {
                    LinkedList liste = prognosis.getItems();
                    if (Math.abs(t - pi.getSecStart()) >= 2600L) {
                        result_minus = true;
                    } else {
                        // Running out of items before a distant boundary is found leaves
                        // result_minus false, so the first item in the list can fail here.
                        int index = liste.indexOf(pi) - 1;
                        while (index >= 0) {
                            PrognosisItem pi_pre = (PrognosisItem) liste.get(index);
                            // Ist der Vorgänger gleichfalls nicht grün bleibt sofort falsch
                            if (pi_pre.getProbability() < 0.5f) {
                                return false;
                            }
                            Logger.info(TAG,"im sicheren Bereich: nach Start suchen "+Math.abs(t-pi_pre.getSecStart()));
                            if (Math.abs(t - pi_pre.getSecStart()) > 2600L) {
                                result_minus = true;
                                break;
                            }
                            index--;
                        }
                    }
                    // danach den Nachfolger prüfen
                    if (Math.abs(pi.getSecEnd() - t) >= 2600L) {
                        result_plus = true;
                    } else {
                        int index = liste.indexOf(pi) + 1;
                        while (index < liste.size()) {
                            PrognosisItem pi_next = (PrognosisItem) liste.get(index);
                            // Ist der Nachfolger gleichfalls nicht grün bleibt sofort falsch
                            if (pi_next.getProbability() < 0.5f) {
                                // One non-green neighbour ends the check with false, even if the
                                // other side already passed.
                                return false;
                            }
                            Logger.info(TAG,"im sicheren Bereich: nach Ende suchen "+Math.abs(pi_next.getSecEnd() - t));
                            if (Math.abs(pi_next.getSecEnd() - t) > 2600L) {
                                result_plus = true;
                                break;
                            }
                            index++;
                        }
                    }
                } catch (Exception ex) {
                    // After an exception the result is built from the flags set so far, usually
                    // false.
                    Logger.error(TAG, "Fehler beim Versuch den Sicherheitsabstand zu überprüfen", ex);
                }
                Logger.info(TAG,"im sicheren Bereich: Start passiert="+result_minus+", Ende passiert="+result_plus);
                result = result_minus && result_plus;
            }
        } else {
            Logger.debug(TAG,"v.isNaN || v <= 0.0 , v="+v*3.6);
        }
        return result;
    }

    /**
     * Called with the lock held; setBicycle takes the same monitor again, which Java allows.
     * speedLimit goes back to 0, so both derived limits are 0 until setSpeedLimit runs.
     */
    private void reset() {
        setBicycle(bicycle);
        pointAAnnounced     = false;
        lastAnnouncementTime= 0;
        announcementCount   = 0;
        lastCyveZoSpeed = 0;
        startDistance       = 0;
        lastLoopTime        = System.currentTimeMillis();
        signalGroup         = "";
        speed               = 0.0f;
        speedHistory        = new LinkedList();
        speedLimit          = 0.0f;
    }

    /**
     * The counter and timestamp feed the two-message limit and the 25 s gap in validatePrognosis.
     */
    private void speak(String s) {
        speaker.speak(s);

        // Zeit merken
        lastAnnouncementTime = System.currentTimeMillis();
        // und zählen
        announcementCount++;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changing the mode does not re-cap speedLimit; the bicycle cap only applies on the next
        // setSpeedLimit call.
        if (key.equals(SettingsFragment.viewBicycleMode)) {
            setBicycle(sharedPreferences.getBoolean(key, false));
        }
        if (key.equals(SettingsFragment.voiceOutModeFully)) {
            setAnnounceAll(sharedPreferences.getBoolean(key, false));
        }
        if (SettingsFragment.testDriveFilename.equals(key)) {
            String fn = sharedPreferences.getString(SettingsFragment.testDriveFilename, "");
            // Clearing the test drive filename resets all tracking state under the lock.
            if (fn.isEmpty()) {
                synchronized (lock) {
                    reset();
                }
            }
        }
    }

    /**
     * One pass per wakeup; wait has no condition check, so each notify results in at most one
     * pass.
     */
    private class SpeedWorker implements Runnable {
        private boolean running   = true;
        
        void stopRunning() {
            synchronized(lock) {
                // Setting the flag before notifying lets the woken worker see it at the running
                // check and exit.
                running = false;
                lock.notifyAll();
            }
        }
        
        public void run() {
            Logger.info(TAG,"Arbeiter startet");
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT+Process.THREAD_PRIORITY_BACKGROUND);
            while (running && !Thread.interrupted()) {
               
                try {
                    // alles unlocken und warten
                    synchronized(lock) {
                        // An interrupt from stop ends the wait with an exception; it is logged and
                        // the running check below then decides whether to exit.
                        lock.wait();
                    }
                } catch (final InterruptedException unlock) {
                    Logger.info(TAG,"Arbeiter unterbrochen");
                }                
                    
                if (! running) {
                    Logger.info(TAG,"Arbeiter beendet sich");
                    break;
                }
                
                try {
                    synchronized (lock) {
                        long curLoopTime = System.currentTimeMillis();
                        // 1 = neue GPS-Geschwindigkeit
                        if (eventType == 1) {
                            Logger.info(TAG,"GPS Geschw.="+speed*3.6);
                            speedHistory.add(Float.valueOf(speed));
                            // Max. 3 Element in der Liste
                            if (speedHistory.size() > 3) {
                                // Drops the oldest entry, keeping the three most recent speeds.
                                speedHistory.removeFirst();
                            }
                        } else
                        // 2 = Prognose-Update
                        if (eventType == 2) {
                            lastUpdateTime.set(System.currentTimeMillis());
                        }
                        // validieren + ansagen
                        validatePrognosis();
                        lastLoopTime = curLoopTime;
                    }
                } catch (Exception ex) {
                    // Catching here keeps the loop alive after a failed pass, including one caused
                    // by a missing speaker.
                    Logger.error(TAG, "Fehler in der Threadverarbeitung",ex);
                }
            }
            Logger.info(TAG,"Arbeiter startet...fertig");
        }
    }
    
    /* getter, setter, public */
    public void requestTextUpdate() {
        try {
            synchronized(lock) {
                // Marks a forecast update; the worker stamps lastUpdateTime and validates on
                // wakeup.
                eventType = 2;
                lock.notifyAll();
            }
        } catch (Exception e) {
            Logger.error(TAG,"Fehler beim Setzen des Prognosetextes",e);
        }
    }

    public void setBicycle(boolean _bicycle) {
        synchronized (lock) {
            bicycle = _bicycle;
            // Bicycle mode uses a softer acceleration and much lower speed factors than vehicle
            // mode.
            if (bicycle) {
                accelerationLimit = 1.5f;
                upperSpeedFactor = 0.4f;
                lowerSpeedFactor = 0.2f;
            } else {
                accelerationLimit = 3f;
                upperSpeedFactor = 0.7f;
                lowerSpeedFactor = 0.666f;
            }
        }
    }

    /**
     * Stamps the time without waking the worker, unlike requestTextUpdate.
     */
    public void markUpdate() {
        lastUpdateTime.set(System.currentTimeMillis());
    }

    /**
     * Written without the lock; validation skips every message that needs resources while it is
     * null.
     */
    public void setResources(Resources r) {
        resources = r;
    }
 
    public void setAnnounceAll(boolean _announceAll) {
        announceAll = _announceAll;
    }
    
    /**
     * Expects m/s; the worker adds it to the history and validates on wakeup.
     */
    public void setSpeed(float _speed) {
        try {
            synchronized(lock) {
                speed     = _speed;
                eventType = 1;
                lock.notifyAll();
            }
        } catch (Exception e) {
            Logger.error(TAG,"Fehler beim Setzen der Geschwindigkeit",e);
        }
    }

    public void setSpeedLimit(float _speedLimit) {
        // Under the lock, so a validation pass never sees a half-set limit.
        synchronized (lock) {
            // For bicycles the limit is capped by the value of AppConstants.maxBicycleSpeed, read as km/h.
            if (bicycle) {
                speedLimit = Math.min(AppConstants.maxBicycleSpeed.get() / 3.6f, _speedLimit);
            } else {
                speedLimit = _speedLimit;
            }
            // The bounds are in m/s; an out-of-range value, including a bicycle cap of 0 or below,
            // falls back to 13.89 m/s.
            if (speedLimit <= 0 || speedLimit > 250.0f) {
                Logger.info(TAG,"speedLimit = 50km/h");
                speedLimit = 50.0f/3.6f;
            }
        }
    }

    public void setSpeaker(SpeechOutput s) {
        speaker = s;
    }

    /**
     * Sets the flag and notifies first, then interrupts the thread in case it is not waiting at
     * that moment.
     */
    public void stop() {
        try {
            worker.stopRunning();
            thread.interrupt();
        } catch (Exception ex) {
            Logger.error(TAG,"Fehler beim Versuch den Thread anzuhalten",ex);
        }
    }

}
