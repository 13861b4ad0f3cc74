package app.cyvezo;

/**
 * Sprachausgabe eines Textes.
 */
public interface SpeechOutput {
    void speak(String text);
}
