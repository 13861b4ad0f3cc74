package de.quataro.android.ssp.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Leitet empfangene Ergebnisse an einen Zuhörer weiter
 */
public class PrognosisResultReceiver extends ResultReceiver {

    /**
     * Der Zuhörer von Ergebnisereignissen
     */
    private ResultListener listener;

    /**
     * Konstruktor der Ergebnisempfängerklasse
     * @param handler Der Meldungsbearbeiter, auf dessen Thread die Ergebnisse zugestellt werden
     */
    public PrognosisResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Der Zuhörer für das Ergebnis wird gesetzt
     * @param receiver Der eigentliche Zuhörer
     */
    public void setListener(ResultListener receiver) {
        listener = receiver;
    }

    /**
     * Results that arrive while no listener is set are dropped, not queued.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The field is read once, so a concurrent setListener(null) between the check and the call
        // cannot cause a null dereference.
        ResultListener current = listener;
        if (current != null) {
            current.onResult(resultCode, resultData);
        }
    }

    /**
     * Empfängt ein Ergebnis, das über {@link PrognosisResultReceiver} weitergeleitet wird.
     */
    public interface ResultListener {

        void onResult(int resultCode, Bundle resultData);
    }
}
