package app.cyvezo;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import androidx.preference.PreferenceManager;

import de.quataro.android.ssp.SettingsFragment;

/**
 * Sprachausgabe über TextToSpeech. Ein- und ausgeschaltet wird sie über die Einstellung
 * voice_out_mode_on; gesprochen wird erst, wenn die Sprachmaschine bereit ist.
 */
public class TtsSpeaker implements SpeechOutput, TextToSpeech.OnInitListener {

    private final Context context;
    private TextToSpeech tts;
    private boolean ready;

    public TtsSpeaker(Context context) {
        this.context = context;
    }

    /**
     * Erzeugt die Sprachmaschine, falls noch keine besteht.
     */
    public void start() {
        if (tts == null)
            tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
    }

    /**
     * Bricht die laufende Ausgabe ab.
     */
    public void stop() {
        if (tts != null)
            tts.stop();
    }

    public void shutdown() {
        if (tts != null)
            tts.shutdown();
        tts = null;
        ready = false;
    }

    public boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsFragment.voiceOutModeOn, false);
    }

    /**
     * Schaltet die Einstellung um und liefert den neuen Zustand.
     */
    public boolean toggleEnabled() {
        boolean enabled = !isEnabled();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SettingsFragment.voiceOutModeOn, enabled).apply();
        return enabled;
    }

    @Override
    public void speak(String text) {
        if (ready && isEnabled())
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
    }
}
