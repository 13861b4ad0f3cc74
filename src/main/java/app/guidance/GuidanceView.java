/*
 * Declares what a guidance view must offer: drawing on a Canvas from arrow, lane and indicator
 * lists, setters for style, voice, speed and distance, and queries for scale, speaking state and
 * progress.
 */
package app.guidance;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import app.cyvezo.SpeechOutput;

import java.util.LinkedList;

public interface GuidanceView {
    void draw(Canvas canvas, LinkedList arrows, LinkedList lanes, LinkedList indicators, Float angle, float threshold, boolean hasBitmap, Drawable dr, boolean isHuffman);

    void setVisible(boolean visible);

    void setStyle(OverlayRenderer styleIn);

    void setLastDistance(float lastDistanceIn);

    void setSpeed(float speedIn);

    void setDistance(float distance);

    void setVoice(SpeechOutput voiceIn);

    void setEnabled(boolean enabled);

    float getScale();

    boolean isSpeaking();

    float getProgress();
}
