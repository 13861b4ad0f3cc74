package de.quataro.android.ssp.service;

import android.app.IntentService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.model.PrognosisStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import log.Logger;

/**
 * Subclasses report error changes through serviceMessenger and receive server error codes on
 * replyMessenger through IncomingHandler.
 */
public abstract class HttpService extends IntentService {

    /**
     * Zum Indizieren, dass ein Fehler für die Klientenanwendung gemeldet wird
     */
    protected static final int SERVER_ERROR_INT = 0x01;

    /**
     * Zum Aufheben einer Fehlermeldung für die Klientanwendung
     */
    protected static final int SERVER_ERROR_CLEAR = 0x02;

    /**
     * Zum Übermitteln des Antwort-Messengers an den Klienten
     */
    protected static final int SERVER_ERROR_PING = 0x03;

    /**
     * Zum Empfangen einer Liste von Fehlercodes des Servers
     */
    protected static final int SERVER_ERROR_TOAST = 0x04;

    /**
     * Der Name der Dienststelle
     */
    private String name;

    /**
     * Die Liste der aktuellen Fehlermeldungen des Servers
     */
    protected LinkedList<PrognosisStatus> errors = new LinkedList<>();

    /**
     * Der Nachrichtenübertrager, damit die Dienststellle Meldungen an ihren Klienten senden kann
     */
    protected Messenger serviceMessenger;

    /**
     * Der Nachrichtenempfänger, damit der Klient Meldungen an seine Dienststelle senden kann
     */
    protected Messenger replyMessenger;

    /**
     * new Handler() without a looper argument attaches to the looper of the thread that constructs
     * this service.
     */
    public HttpService(String name) {
        super(name);
        this.name = name;
        replyMessenger = new Messenger(new IncomingHandler(this));
    }

    /**
     * Hands replyMessenger to the receiver so it can answer with SERVER_ERROR_TOAST.
     * serviceMessenger must be assigned before this or any other sender here is called.
     */
    protected void sendPing() {
        Message message = new Message();
        message.replyTo = replyMessenger;
        message.what = SERVER_ERROR_PING;
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            Logger.warning(name, "Nachricht kann nicht gesendet werden! Messenger existiert nicht!", e);
        }
    }

    protected void clearError(PrognosisStatus type) {
        Logger.info(name, "Fehlermeldung aufheben " + type.toString());

        Bundle result = new Bundle();
        // The status goes as its toString() text under "errortext", the same key setError uses.
        result.putString("errortext", type.toString());

        Message message = new Message();
        message.what = SERVER_ERROR_CLEAR;
        message.setData(result);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            Logger.warning(name, "Nachricht kann nicht gesendet werden! Messenger existiert nicht!", e);
        }
    }

    /**
     * Setzt die aktuelle Fehlermeldung für die Klientanwendung
     *
     * @param type     Der Fehlercode, den der Server liefert
     * @param errorMsg Zusätzliche Fehlerinformationen in textueller Form
     */
    protected void setError(PrognosisStatus type, String errorMsg) {
        Logger.info(name, "Fehlermeldung setzen " + type.toString());

        Bundle result = new Bundle();
        result.putString("errortext", type.toString());
        // errorMsg may be null. A Bundle accepts null string values.
        result.putString("errorsource", errorMsg);

        Message message = new Message();
        message.what = SERVER_ERROR_INT;
        message.setData(result);
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            Logger.warning(name, "Nachricht kann nicht gesendet werden! Messenger existiert nicht!", e);
        }
    }

    /**
     * Das Setzen der Fehlereigenschaften von der Dienstelle aus
     */
    public static class IncomingHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep the service alive. Once the service is
         * collected, every message is ignored.
         */
        private WeakReference serviceRef;

        IncomingHandler(HttpService service) {
            serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            HttpService service = (HttpService) serviceRef.get();
            Bundle bundle = msg.getData();
            if (service != null && bundle != null) {
                if (msg.what == SERVER_ERROR_TOAST) {
                    ArrayList<String> list = msg.getData().getStringArrayList("server_error_list");
                    if (list != null) {
                        for (String errorcode : list) {
                            // Each entry must be the exact name of a PrognosisStatus constant.
                            // valueOf throws IllegalArgumentException for any other text, and
                            // throws NullPointerException for a null entry.
                            PrognosisStatus value = PrognosisStatus.valueOf(errorcode);
                            // The contains check keeps errors free of duplicates while preserving
                            // arrival order. It costs one linear scan per code.
                            if (!service.errors.contains(value)) {
                                // Nur hinzufügen, falls der Fehler noch nicht in der Liste existiert
                                Logger.info(service.name, "Fehlercode hinzu=" + errorcode);
                                service.errors.add(value);
                            }
                        }
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        }
    }
}
