/*
 * Holds the values a guidance view receives through its setters: speed, distance, last distance,
 * enabled, visibility, style and voice. setStyle also takes the scale from the style's
 * getElevation. speakThrottled combines a per-key time record with the current speed to decide
 * whether a message is spoken.
 */
package app.guidance;

import android.os.SystemClock;

import app.cyvezo.SpeechOutput;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import log.Logger;

public abstract class BaseGuidanceView implements GuidanceView {
    private static final String TAG = "BaseGuidanceView";

    // Parameters given from outside:
    protected float scale;
    private float speed = 0f;
    private float distance = 0f;
    private boolean enabled;
    /**
     * Starts at -1 until setLastDistance is called.
     */
    private float lastDistance = -1f;
    private boolean visible = false;

    protected OverlayRenderer style;

    protected SpeechOutput voice;
    /**
     * Maps each announcement key to the elapsedRealtime of its last spoken message; the map is
     * wrapped for synchronized access.
     */
    private Map spokenAt = Collections.synchronizedMap(new HashMap());

    @Override
    public void setVisible(boolean value) {
        if (this.visible != value) {
            this.visible = value;
        }
    }

    @Override
    public void setStyle(OverlayRenderer styleIn) {
        // Scale is copied once here, so it follows the style given to the latest setStyle call.
        this.style = styleIn;
        this.scale = styleIn.getElevation();
    }

    @Override
    public void setLastDistance(float lastDistanceIn) {
        this.lastDistance = lastDistanceIn;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getDistance() {
        return distance;
    }

    public float getSpeed() {
        return speed;
    }

    public float getLastDistance() {
        return lastDistance;
    }

    @Override
    public void setSpeed(float speedIn) {
        this.speed = speedIn;
    }

    @Override
    public void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    public void setVoice(SpeechOutput voiceIn) {
        this.voice = voiceIn;
    }

    @Override
    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Speaks only if the key has not been announced within 120000 ms and speed is below the
     * threshold. Both checks return silently otherwise.
     */
    protected void speakThrottled(String hashKey, String message) {
        // Anti-Flooding prüfen
        final Long lastAnnounce = (Long) spokenAt.get(hashKey);
        if (lastAnnounce != null) {
            // elapsedRealtime counts milliseconds since boot and is unaffected by wall-clock
            // changes.
            long interval = SystemClock.elapsedRealtime() - lastAnnounce;

            if (interval <= 120000) { // 2 minutes
                // Abbrechen
                return;
            }
        }

        // 1 Kilometer pro Stunde
        if (!(speed < 0.2777f)) {
            // At or above the threshold, or when speed is NaN, nothing is recorded, so a later
            // slower call for the same key can still speak.
            return;
        }

        Logger.info(TAG, "Sprachausgabe: SG=" + hashKey);
        // The time is stored before speaking, which starts the two-minute block for this key.
        spokenAt.put(hashKey, SystemClock.elapsedRealtime());
        voice.speak(message);
    }


}
