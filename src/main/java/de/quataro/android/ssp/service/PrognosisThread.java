/*
 * Replays a recorded drive in real time: GPS positions, full prognoses, prognosis updates and
 * server errors arrive as JSON, either passed in or downloaded, and are parsed into four lists.
 * run() walks the four lists with one cursor each, and in every round emits the entries whose UTC
 * time is the smallest among the four heads. Between rounds it sleeps for the recorded gap, so the
 * events arrive at their recorded pace. Positions are posted to the main thread for the location
 * listener, while prognoses, updates and errors go as bundles to the result receiver, with their
 * times shifted onto the current clock. When the positions run out, the replay either starts over
 * or ends and resets the shared app flags and preferences.
 */
package de.quataro.android.ssp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.MessageStore;
import de.quataro.android.ssp.SettingsFragment;
import de.quataro.android.ssp.TrafficMessageStore;
import de.quataro.android.ssp.model.PrognosisResultReceiver;
import de.quataro.ssp.api.PredictionLane;
import de.quataro.ssp.api.PredictionSignalgroup;
import de.quataro.ssp.api.PredictionSimple;
import de.quataro.ssp.client.AppMessage1;
import de.quataro.ssp.client.PredictionSignalgroups10;
import de.quataro.ssp.client.PredictionSignalgroupsSimple;

import app.gps.GpsRecord;
import app.gps.TimedValue;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import log.Logger;

import app.model.SignalGroup;

import app.model.TurnDirection;


import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import trip.TripRecorder;

/**
 * Dieser Faden liest GPS-Positionen und Prognosen ein und erzeugt Standorte zum Zeitstempel der Positionen hin.
 */
public class PrognosisThread extends PositionLoaderThread {

    private static final String TAG3 = "PrognosisThread";
    /**
     * Raw JSON inputs, any of which may be null; run() then tries to download the missing one
     * using the keys of endpoints, and sets each string back to null once it is parsed.
     */
    private String positionsJson;
    private String prognosesJson;
    private String prognosisUpdatesJson;
    private String errorsJson;
    /**
     * When true, the replay starts again from the first position after the last one, instead of
     * ending.
     */
    private boolean testDrive;
    private Context context;
    /**
     * Gets prognosis and update bundles with result code 0 and server-error bundles with result
     * code 1.
     */
    private PrognosisResultReceiver receiver;
    /**
     * Supplies tlName plus the per-stream names and keys that form the download URLs under
     * BASE_URL; may be null when all JSON is passed in.
     */
    private SignalGroup endpoints;

    /**
     * Only stores its arguments; downloading and parsing happen later in run(), on this thread,
     * with reci, errors and testFahrt filling receiver, errorsJson and testDrive.
     */
    public PrognosisThread(Context context, GeoPositionService.FileLocationListener locationListener,
                           PrognosisResultReceiver reci, String positionsJson, String prognosesJson,
                           String prognosisUpdatesJson, String errors,
                           boolean testFahrt, SignalGroup endpoints) {
        super(locationListener);
        this.context = context;
        this.receiver = reci;
        this.positionsJson = positionsJson;
        this.prognosesJson = prognosesJson;
        this.prognosisUpdatesJson = prognosisUpdatesJson;
        this.testDrive = testFahrt;
        this.errorsJson = errors;
        this.endpoints = endpoints;
    }

    /**
     * Lädt die Daten aus dem angegebenen Prognosen-JSON und wandelt diese in Java-Bean Klassen um.
     */
    public List<PredictionSignalgroups10> parsePrognoses(String prognosesJson) {

        // Records are appended as soon as each is parsed, so on an exception the caller gets the
        // records before the faulty one, and never null.
        List<PredictionSignalgroups10> result = new LinkedList<PredictionSignalgroups10>();

        try {
            // utcTime, utcTimeReceived, speedlimit and predictionSignalgroups are required in each
            // record; a missing one throws and ends the whole parse.
            JSONArray array = new JSONArray(prognosesJson);
            for (int aktuell = 0; aktuell < array.length(); aktuell++) {
                // Daten aus dieser Prognose
                JSONObject record = array.getJSONObject(aktuell);

                long utcTime = record.getLong("utcTime");
                long utcTimeReceived = record.getLong("utcTimeReceived");
                float speedlimit = (float) record.getDouble("speedlimit");

                // Fehlende Werte werden mit 0 belegt
                int value;
                // getInt also throws when the value cannot be read as an int, so such a record
                // gets 0 as well.
                try {
                    value = record.getInt("value");
                } catch (JSONException e) {
                    Logger.debug(TAG3, "Wert value nicht vorhanden, setze auf 0");
                    value = 0;
                }

                int extent = 0;
                try {
                    extent = record.getInt("extent");
                } catch (JSONException e) {
                    Logger.debug(TAG3, "Wert " + extent + " nicht vorhanden, setze auf 0");
                    extent = 0;
                }

                List<PredictionSignalgroup> prognosesGrp = new LinkedList<PredictionSignalgroup>();
                List<PredictionLane> lanes = new LinkedList<PredictionLane>();
                List<AppMessage1> appMessages = new LinkedList<AppMessage1>();

                // predictionSignalgroups must be present but may be empty, unlike messages and
                // predictionLanes below, which may be absent.
                JSONArray prognosisArray = record.getJSONArray("predictionSignalgroups");
                for (int aktSign = 0; aktSign < prognosisArray.length(); aktSign++) {
                    JSONObject prognosisGrpRecord = prognosisArray.getJSONObject(aktSign);

                    List<TurnDirection> turns = new LinkedList<TurnDirection>();
                    // turns must be present; valueOf throws IllegalArgumentException for an
                    // unknown name, which the Throwable catch handles by stopping the whole parse.
                    JSONArray turnsArray = prognosisGrpRecord.getJSONArray("turns");
                    if (turnsArray.length() > 0) {
                        for (int aktTurn = 0; aktTurn < turnsArray.length(); aktTurn++) {
                            turns.add(TurnDirection.valueOf(turnsArray.getString(aktTurn)));
                        }
                    }
                    // An empty turns array falls back to AHEAD, so every parsed signal group has
                    // at least one direction.
                    if (turns.size() == 0) {
                        Logger.warn(TAG3, "Keine Richtungen gefunden, setzte Standardwert GERADEAUS");
                        turns.add(TurnDirection.AHEAD);
                    }

                    // level is masked to its lowest bit and operatesOnRequest to its lowest three
                    // bits; for example a level of 3 becomes 1 and an operatesOnRequest of 9
                    // becomes 1.
                    PredictionSignalgroup prognoseGrp = new PredictionSignalgroup(
                            turns,
                            prognosisGrpRecord.getDouble("distance"),
                            prognosisGrpRecord.getString("prediction"),
                            prognosisGrpRecord.getInt("predictionDuration"),
                            prognosisGrpRecord.getString("sgUid"),
                            prognosisGrpRecord.getString("sgName"),
                            prognosisGrpRecord.getString("tlName"),
                            prognosisGrpRecord.getLong("startTime"),
                            prognosisGrpRecord.getInt("level") & 1,
                            prognosisGrpRecord.getInt("operatesOnRequest") & 7
                    );
                    prognosesGrp.add(prognoseGrp);
                }

                // An absent key or a JSON null leaves the message list empty; each message that is
                // present needs all six fields.
                if (record.has("messages") && !record.isNull("messages")) {
                    JSONArray messagesArray = record.getJSONArray("messages");
                    for (int aktMsg = 0; aktMsg < messagesArray.length(); aktMsg++) {
                        JSONObject messageRecord = messagesArray.getJSONObject(aktMsg);
                        appMessages.add(new AppMessage1(
                                messageRecord.getInt("prio"),
                                messageRecord.getInt("prioBike"),
                                messageRecord.getString("eventId"),
                                messageRecord.getString("text"),
                                messageRecord.getString("icon"),
                                messageRecord.getLong("timestamp")));
                    }
                }

                // Lanes are optional like messages; unlike signal groups, an empty turns array
                // stays empty here and gets no default. level is masked to one bit as above.
                if (record.has("predictionLanes") && !record.isNull("predictionLanes")) {
                    JSONArray lanesArray = record.getJSONArray("predictionLanes");
                    for (int aktLane = 0; aktLane < lanesArray.length(); aktLane++) {
                        JSONObject laneRecord = lanesArray.getJSONObject(aktLane);
                        List<TurnDirection> turns = new LinkedList<TurnDirection>();
                        JSONArray turnsArray = laneRecord.getJSONArray("turns");
                        for (int aktTurn = 0; aktTurn < turnsArray.length(); aktTurn++) {
                            turns.add(TurnDirection.valueOf(turnsArray.getString(aktTurn)));
                        }
                        lanes.add(new PredictionLane(turns, laneRecord.getDouble("distance"),
                                laneRecord.getInt("level") & 1));
                    }
                }

                // The constructor takes utcTime but not utcTimeReceived, which is set on the next
                // line.
                PredictionSignalgroups10 prognosisRec = new PredictionSignalgroups10(
                        prognosesGrp,
                        lanes,
                        utcTime,
                        speedlimit,
                        appMessages,
                        value,
                        extent);
                prognosisRec.setUtcTimeReceived(utcTimeReceived);
                result.add(prognosisRec);
            }

        } catch (JSONException e) {
            Logger.error(TAG3, "JSON Ausnahme beim Parsen!", e);
        } catch (Throwable e) {
            Logger.error(TAG3, "Unerwarteter Fehler", e);
        }

        return result;
    }

    /**
     * Lädt die Daten aus dem angegebenen Prognose-Aktualisierungen-JSON und wandelt diese in Java-Bean
     * Klassen um.
     */
    public List<PredictionSignalgroupsSimple> parseSimplePrognoses(String prognosisUpdatesJson) {

        // Same failure handling as parsePrognoses: the records parsed before any exception are
        // returned, never null.
        List<PredictionSignalgroupsSimple> result = new LinkedList<PredictionSignalgroupsSimple>();

        try {
            JSONArray array = new JSONArray(prognosisUpdatesJson);
            // Anzahl der Elemente
            int länge = array.length();
            for (int aktuell = 0; aktuell < länge; aktuell++) {
                // Daten aus dieser Prognose
                JSONObject record = array.getJSONObject(aktuell);

                List<PredictionSimple> prognosesGrp = new LinkedList<PredictionSimple>();
                // Each update entry carries only prediction, duration, sgUid and startTime per
                // signal group, and all four are required.
                JSONArray prognosisArray = record.getJSONArray("predictionSignalgroups");
                for (int aktSign = 0; aktSign < prognosisArray.length(); aktSign++) {
                    JSONObject prognosisGrpRecord = prognosisArray.getJSONObject(aktSign);

                    PredictionSimple prognose = new PredictionSimple(
                            prognosisGrpRecord.getString("prediction"),
                            prognosisGrpRecord.getInt("predictionDuration"),
                            prognosisGrpRecord.getString("sgUid"),
                            prognosisGrpRecord.getLong("startTime")
                    );
                    prognosesGrp.add(prognose);
                }

                // Argument order is utcTimeReceived first, then utcTime; run() keeps the same
                // order when it copies an update.
                PredictionSignalgroupsSimple prognosisRec = new PredictionSignalgroupsSimple(
                                    record.getLong("utcTimeReceived"),
                                    record.getLong("utcTime"),
                                    prognosesGrp);
                result.add(prognosisRec);
            }

        } catch (JSONException e) {
            Logger.error(TAG3, "JSON Ausnahme beim Parsen!", e);
        } catch (Throwable e) {
            Logger.error(TAG3, "Unerwarteter Fehler", e);
        }

        return result;
    }

    /**
     * Lädt die Daten aus dem angegebenen Serverfehler-JSON und wandelt diese in Java-Bean
     * Klassen um.
     */
    public List<TimedValue> parseServerErrors(String errorsJson) {

        List<TimedValue> result = new LinkedList<TimedValue>();

        // Unlike the other two parsers, a null string is checked here and gives an empty list
        // without any log entry.
        if (errorsJson != null) {

            try {
                JSONArray array = new JSONArray(errorsJson);
                // Anzahl der Elemente
                int länge = array.length();
                for (int aktuell = 0; aktuell < länge; aktuell++) {

                    // Daten aus diesem Message
                    JSONObject messagesRecord = array.getJSONObject(aktuell);

                    // Each entry needs both servererror and timestamp; one missing key ends the
                    // parse and keeps the errors read before it.
                    TimedValue error = new TimedValue(messagesRecord.getString("servererror"),
                            messagesRecord.getLong("timestamp"));
                    result.add(error);
                }

            } catch (JSONException e) {
                Logger.error(TAG3, "JSON Ausnahme beim Parsen!", e);
            } catch (Throwable e) {
                Logger.error(TAG3, "Unerwarteter Fehler", e);
            }
        }

        return result;
    }

    @Override
    public void run() {
        // Positions are posted through this handler, so the listener is called on the main thread
        // and not on this one.
        final Handler handler = new Handler(Looper.getMainLooper());

        LocationPoster lp = new LocationPoster();

        // One mapper serializes every prognosis and update sent to the receiver.
        ObjectMapper serializer = new ObjectMapper();

        // Positions are downloaded only when none were passed in and endpoints has a display name;
        // the URL is BASE_URL/tlName/name.
        if (positionsJson == null && endpoints != null && endpoints.getDisplayName() != null) {
            // JSON direkt vom Webserver laden
            positionsJson = loadData(BASE_URL + "/" + endpoints.getTlName() +
                    "/" + endpoints.getName());
        }

        // JSON für Positionen parsen
        List<GpsRecord> records = parseLocations(positionsJson);
        // Without positions nothing is replayed: the thread returns at once, before the message
        // store is cleared, before paused is set and without the cleanup after the loop.
        if (records == null || records.size() == 0) {
            return;
        }
        // Drops the raw JSON once parsed; the other three strings are dropped the same way.
        positionsJson = null;
        Logger.info(TAG3, "Eingelesene Positionen: " + records.size());

        MessageStore tms = TrafficMessageStore.getInstance();
        // Cleared before the first round; each restart inside the loop clears it again.
        tms.clearAll();

        // The prognosis, update and error downloads follow one pattern: each runs only if its
        // string is still null and endpoints has the matching key, and uses BASE_URL/tlName/key.
        if (prognosesJson == null && endpoints != null && endpoints.getProgKey() != null) {
            // JSON direkt vom Webserver laden
            prognosesJson = loadData(BASE_URL + "/" + endpoints.getTlName() +
                    "/" + endpoints.getProgKey());
        }

        // JSON für Prognosen parsen
        List<PredictionSignalgroups10> prognoses = parsePrognoses(prognosesJson);
        prognosesJson = null;
        // The parsers always return a list, so size() here and in the loop needs no null check.
        Logger.info(TAG3, "Eingelesene Prognosen=" + prognoses.size());

        if (prognosisUpdatesJson == null && endpoints != null && endpoints.getProgUpKey() != null) {
            // JSON direkt vom Webserver laden
            prognosisUpdatesJson = loadData(BASE_URL + "/" + endpoints.getTlName() +
                    "/" + endpoints.getProgUpKey());
        }

        // JSON für Prognosen-Aktualisierungen parsen
        List<PredictionSignalgroupsSimple> progUpdates = parseSimplePrognoses(prognosisUpdatesJson);
        prognosisUpdatesJson = null;
        Logger.info(TAG3, "Eingelesene Prognosen-Aktualisierungen=" + progUpdates.size());

        if (errorsJson == null && endpoints != null && endpoints.getErrorKey() != null) {
            // JSON direkt vom Webserver laden
            errorsJson = loadData(BASE_URL + "/" + endpoints.getTlName() +
                    "/" + endpoints.getErrorKey());
        }

        // JSON für Serverfehler parsen
        List<TimedValue> errors = parseServerErrors(errorsJson);
        errorsJson = null;
        Logger.info(TAG3, "Eingelesene Serverfehler=" + errors.size());

        try {
            // Waits one second before the first event; an interrupt is only logged and the replay
            // goes on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Logger.info(TAG3, "Unterbrochen");
        }

        // Stays true for the whole replay and is set back to false in the cleanup after the loop.
        AppConstants.paused.set(true);

        // Erzeugungszeitpunkt der ersten Position
        long startEpoch = records.get(0).getUtcTime();

        // Erster Wert der Prognosen nach der Position
        int progStart;
        progStart = 0;
        // Skips prognoses stamped before the first position. Example: first position at 1000 and
        // prognoses at 900, 1000 and 1100 give progStart 1, since 1000 is not less than 1000.
        while (progStart < prognoses.size() && prognoses.get(progStart).getUtcTime() < startEpoch) {
            progStart++;
        }
        // The loop tests progPos >= 0 before each access, so a stream marked -1 never fires, also
        // after a restart, which resets to this same start.
        if (progStart == prognoses.size()) {
            // Es gibt keine Prognose, die nach der ersten Position kommt, also
            // setzen wir den Index ungültig
            progStart = -1;
        }

        // Erster Wert der Prognoseaktualisierung nach der Position
        int updStart;
        // Same search as for prognoses, here for updates and below for server errors.
        updStart = 0;
        while (updStart < progUpdates.size() && progUpdates.get(updStart).getUtcTime() < startEpoch) {
            updStart++;
        }
        if (updStart == progUpdates.size()) {
            // Es gibt keine Aktualisierung, die nach der ersten Position kommt, also
            // setzen wir den Index ungültig
            updStart = -1;
        }

        // Erster Wert für Serverfehler
        int errStart;
        errStart = 0;
        while (errStart < errors.size() && errors.get(errStart).getUtcTime() < startEpoch) {
            errStart++;
        }
        if (errStart == errors.size()) {
            // Es gibt keinen Serverfehler, der nach der ersten Position kommt, also
            // setzen wir den Index ungültig
            errStart = -1;
        }

        // Wir wollen den Index von Location bei Null starten
        int indexPos = 0;
        // The four cursors advance independently; each begins at its first entry not older than
        // the first position.
        int progPos = progStart;
        int updPos = updStart;
        int errPos = errStart;

        // Set only in the end-of-drive branch, so the cleanup can tell that end apart from one
        // where running turned false in another way.
        boolean shouldFinish = false;

        // Each round starts with at least one position left, because the round that posts the last
        // position also restarts or ends the loop. So posEpoch is finite, nextEpoch is never
        // Long.MAX_VALUE, and a stream with no entries left, whose epoch is Long.MAX_VALUE, can
        // never match nextEpoch.
        do {
            // All shifted times in this round are relative to currentEpoch, and the wait at the
            // end is reduced by the time spent since it was read.
            long currentEpoch = System.currentTimeMillis();

            // Bestimmen, welches Ereignis (Position, Prognose, Prognoseaktualisierung oder
            // Serverfehler) als nächstes an der Reihe ist

            // Der Standard-Wert gegen den verglichen wird
            long maxValue = Long.MAX_VALUE;

            // UTC-Zeit der nächsten Position
            long posEpoch = maxValue;
            if (indexPos < records.size() && records.size() > 0) {
                posEpoch = records.get(indexPos).getUtcTime();
            }

            // UTC-Zeit der nächsten Prognose
            long progEpoch = maxValue;
            if (progPos >= 0 && progPos < prognoses.size() && prognoses.size() > 0) {
                progEpoch = prognoses.get(progPos).getUtcTime();
            }

            // UTC-Zeit der nächsten Prognoseaktualisierung
            long updEpoch = maxValue;
            if (updPos >= 0 && updPos < progUpdates.size() && progUpdates.size() > 0) {
                updEpoch = progUpdates.get(updPos).getUtcTime();
            }

            // Zeit des nächsten Serverfehlers
            long errEpoch = maxValue;
            if (errPos >= 0 && errPos < errors.size() && errors.size() > 0) {
                errEpoch = errors.get(errPos).getUtcTime();
            }

            // Hier die Arten vergleichen, wer am schnellsten schlägt
            long nextEpoch = Math.min(Math.min(posEpoch, Math.min(progEpoch, updEpoch)), errEpoch);

            // Liegt die nächste Position vorne? Dann Standort an den Haupt-Faden schicken
            if (nextEpoch == posEpoch) {
                // Position erzeugen
                Logger.debug(TAG3, "Erzeuge Standort, Index=" + indexPos + " Zeitstempel=" + posEpoch);
                // each post gets its own poster, as one may still be queued
                lp = new LocationPoster();
                lp.setLocation(records.get(indexPos));
                // The poster runs later on the main thread and reads its location only then;
                // indexPos moves on right away.
                handler.post(lp);
                indexPos++;
            }

            // Liegt die nächste Prognose vorne? Dann Prognose-Bundle senden
            if (nextEpoch == progEpoch) {
                // Prognose erzeugen
                Logger.debug(TAG3, "Erzeuge Prognose, Index=" + progPos + " Zeitstempel=" + progEpoch);
                // Prognose kopieren, dabei Zeitdifferenz beachten
                PredictionSignalgroups10 origProg = prognoses.get(progPos);

                List<PredictionSignalgroup> prognosesGrp =
                        new LinkedList<PredictionSignalgroup>();

                // Each signal group keeps its distance to the prognosis time. Example: prognosis
                // utcTime 100000 and startTime 97000 give differenz 3000, so the copy starts at
                // currentEpoch - 3000.
                for (PredictionSignalgroup sign : origProg.getPredictionSignalgroups()) {
                    // Zeitdifferenz zur Prognoseerzeugung beachten
                    // Dabei davon ausgehen, dass die Vorhersagedauer weiterhin korrekt ist
                    long differenz = origProg.getUtcTime() - sign.getStartTime();

                    PredictionSignalgroup prognoseGrp = new PredictionSignalgroup(
                            sign.getTurns(),
                            sign.getDistance(),
                            sign.getPrediction(),
                            sign.getPredictionDuration(),
                            sign.getSgUid(),
                            sign.getSgName(),
                            sign.getTlName(),
                            // Startzeit setzen im Verhältnis zum aktuellen Zeitpunkt, nicht als
                            // UTC-Zeit in der Vergangenheit
                            currentEpoch - differenz,
                            sign.getLevel(),
                            sign.getOperatesOnRequest()
                    );

                    prognosesGrp.add(prognoseGrp);
                }

                List<AppMessage1> appMessages =
                        new LinkedList<AppMessage1>();

                // Message timestamps are shifted the same way, keeping their distance to the
                // prognosis time.
                for (AppMessage1 message : origProg.getMessages()) {
                    // Zeitdifferenz zur Prognoseerzeugung beachten
                    long differenz = origProg.getUtcTime() - message.getTimestamp();
                    AppMessage1 appMessage = new AppMessage1(
                            message.getPrio(),
                            message.getPrioBike(),
                            message.getEventId(),
                            message.getText(),
                            message.getIcon(),
                            // Startzeit setzen im Verhältnis zum aktuellen Zeitpunkt, nicht als
                            // UTC-Zeit in der Vergangenheit
                            currentEpoch - differenz);

                    appMessages.add(appMessage);
                }

                // diff is the recorded delay between prognosis time and receipt. Example: utcTime
                // 100000 and utcTimeReceived 99800 give diff 200, so the copy counts as received
                // at currentEpoch - 200, and the request window sent below runs from currentEpoch
                // - 200 to currentEpoch.
                long diff = origProg.getUtcTime() - origProg.getUtcTimeReceived();

                // The copy is stamped with currentEpoch; lanes, speed limit, value and extent are
                // passed on from the recorded prognosis.
                PredictionSignalgroups10 defSign = new PredictionSignalgroups10(
                        prognosesGrp,
                        origProg.getPredictionLanes(),
                        currentEpoch,
                        origProg.getSpeedlimit(),
                        appMessages,
                        origProg.getValue(),
                        origProg.getExtent()
                );

                defSign.setUtcTimeReceived(currentEpoch - diff);

                try {
                    // The receiver gets the prognosis as a JSON string; prognosisSimple false
                    // marks it as a full prognosis rather than an update.
                    String json = serializer.writeValueAsString(defSign);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("prognosisSimple", false);
                    bundle.putString("prognosis", json);
                    bundle.putLong("prognosisReqStartTime", currentEpoch - diff);
                    bundle.putLong("prognosisReqEndTime", currentEpoch);

                    receiver.send(0, bundle);
                    Logger.debug(TAG3, "Ergebnisprognose versandt, Startzeit=" + (currentEpoch - diff) + " Ende(Jetzt)=" + currentEpoch);
                } catch (JsonProcessingException e) {
                    // A serialization failure only skips sending this prognosis; progPos still
                    // advances below.
                    Logger.warn(TAG3, "Fehler beim JSON-Erzeugen " + e);
                }

                progPos++;
            }

            // Liegt die nächste Prognoseaktualisierung vorne?
            if (nextEpoch == updEpoch) {
                // Prognoseaktualisierung erzeugen
                Logger.debug(TAG3, "Erzeuge Prognoseakt, Index=" + updPos + " Zeitstempel=" + updEpoch);
                // A copy is changed, as in the prognosis branch: the stored update keeps its
                // recorded utcTime for the next round.
                PredictionSignalgroupsSimple recorded = progUpdates.get(updPos);
                PredictionSignalgroupsSimple origProg = new PredictionSignalgroupsSimple(
                        recorded.getUtcTimeReceived(), recorded.getUtcTime(), recorded.getPredictionSignalgroups());

                // Hier: Startzeiten setzen, neue Empfangszeit setzen, Kommunikationsverspätung
                // beachten
                List<PredictionSimple> predSign = origProg.getPredictionSignalgroups();
                List<PredictionSimple> newPreds = new LinkedList<PredictionSimple>();
                for (PredictionSimple pred : predSign) {
                    // Start times are shifted as in the prognosis branch: currentEpoch minus the
                    // distance of the start time to the update time.
                    PredictionSimple newPred = new PredictionSimple(
                            pred.getPrediction(),
                            pred.getPredictionDuration(),
                            pred.getSgUid(),
                            currentEpoch - (origProg.getUtcTime() - pred.getStartTime())
                    );
                    newPreds.add(newPred);
                }
                origProg.setPredictionSignalgroups(newPreds);

                // delay must be read before setUtcTime overwrites utcTime on the next line; in the
                // reverse order it would be computed from currentEpoch.
                long delay = origProg.getUtcTime() - origProg.getUtcTimeReceived();

                origProg.setUtcTime(currentEpoch);
                origProg.setUtcTimeReceived(currentEpoch - delay);

                try {
                    String json = serializer.writeValueAsString(origProg);

                    Bundle bundle = new Bundle();
                    // prognosisSimple true marks an update; the request window uses the recorded
                    // delay, as for a full prognosis.
                    bundle.putBoolean("prognosisSimple", true);
                    bundle.putString("prognosis", json);
                    bundle.putLong("prognosisReqStartTime", currentEpoch - delay);
                    bundle.putLong("prognosisReqEndTime", currentEpoch);
                    receiver.send(0, bundle);

                } catch (JsonProcessingException e) {
                    Logger.warn(TAG3, "Fehler beim JSON-Erzeugen " + e);
                }

                updPos++;
            }

            // Liegt der nächste Serverfehler vorne?
            if (nextEpoch == errEpoch) {
                // Serverfehler erzeugen
                Logger.debug(TAG3, "Erzeuge Serverfehler, Index=" + errPos + " Zeitstempel=" + errEpoch);
                // Only msg.getKey() is sent, with result code 1, whereas both prognosis kinds are
                // sent with 0.
                TimedValue msg = errors.get(errPos);

                Bundle bundle = new Bundle();
                bundle.putString("prognosis_error", msg.getKey());

                receiver.send(1, bundle);

                errPos++;
            }

            // Warten bis nächste Position/Prognose/Prog+Akt/Error
            // Gibt es keine nächste Position, ist die Wartezeit -1
            long waittime = -1;

            // Nächste Position (bezieht sich auf indexPos) gibt es noch?
            if (indexPos < records.size() && records.size() > 0) {
                // Ja, wann wird die nächste Position erzeugt?
                waittime = records.get(indexPos).getUtcTime() - nextEpoch;
            }

            // Danach muss das Ergebnis geprüft werden.
            if (waittime > 0) {
                // Die nächste Prognose, wenn diese ausgeführt wird, wird
                // in (progWait) ms in der Zukunft ausgeführt
                long progWait = 0;

                // waittime starts as the gap from this round's time to the next position and is
                // shortened to another stream's gap only when that gap is positive. Example:
                // nextEpoch 9500, next position at 10000 and next prognosis at 9800 give waittime
                // 500, then 300.
                if (progPos >= 0 && progPos < prognoses.size() && prognoses.size() > 0) {
                    progWait = prognoses.get(progPos).getUtcTime() - nextEpoch;
                }

                if (progWait > 0) {
                    waittime = Math.min(waittime, progWait);
                }

                // Die nächste Prognoseaktualisierung, wenn diese ausgeführt wird, wird
                // in (updWait) ms in der Zukunft ausgeführt
                long updWait = 0;

                if (updPos >= 0 && updPos < progUpdates.size() && progUpdates.size() > 0) {
                    updWait = progUpdates.get(updPos).getUtcTime() - nextEpoch;
                }

                if (updWait > 0) {
                    waittime = Math.min(waittime, updWait);
                }

                // Der nächste Serverfehler, wenn dieser ausgeführt wird, wird
                // in (errWait) ms in der Zukunft ausgeführt
                long errWait = 0;

                if (errPos >= 0 && errPos < errors.size() && errors.size() > 0) {
                    errWait = errors.get(errPos).getUtcTime() - nextEpoch;
                }

                if (errWait > 0) {
                    waittime = Math.min(waittime, errWait);
                }
            }

            // A wait of 0 (next position at the same time) still replays that position.
            if (waittime >= 0) {
                // Abzüglich der Zeit, die bis hierher benötigt wurde, plus 5 ms
                waittime = waittime - (System.currentTimeMillis() - currentEpoch + 5);

                // Negative Zeiten -> warten soll nicht gemacht werden -> ebenfalls 0
                if (waittime < 0) {
                    // A round that took longer than the gap does not sleep, and that time is not
                    // made up later, since each gap is measured between recorded timestamps.
                    waittime = 0;
                }

                // Warten
                try {
                    // Example: a gap of 300 ms with 12 ms spent since currentEpoch gives 300 - (12
                    // + 5) = 283 ms.
                    Logger.debug(TAG3, "Schlafe " + waittime + " ms");
                    // An interrupt only cuts this sleep short; the loop goes on while running
                    // stays true.
                    Thread.sleep(waittime);
                } catch (InterruptedException e) {
                    Logger.debug(TAG3, "Unterbrochen");
                }
            } else if (testDrive) {
                // Neue Runde
                Logger.info(TAG3, "Neuer Durchlauf");

                // Each cursor goes back to its start, including -1 for streams with nothing after
                // the first position. No sleep is added, so the first position is replayed again
                // in the very next round.
                TrafficMessageStore.getInstance().clearAll();
                errPos = errStart;
                progPos = progStart;
                updPos = updStart;
                indexPos = 0;
            } else {
                // Es wird sich jetzt beendet
                Logger.info(TAG3, "Beende Testfahrt");
                // running and lock are inherited; running is written under lock here and the
                // do-while condition reads it.
                synchronized (lock) {
                    running = false;
                    shouldFinish = true;
                }
            }
        } while (running);

        // The listener's test drive is reset however the loop ended.
        GeoPositionService.FileLocationListener aktListener = this.listener;
        aktListener.resetTestDrive();

        // Aufräumen
        Logger.info(TAG3, "Setze Testfahrt zurück + beende Fahrt");
        // Cleanup after any end of the loop: the trip is stopped, paused and running are cleared,
        // and the test-drive file name and play switch in the preferences are reset.
        TripRecorder.getInstance().stopTrip();

        AppConstants.paused.set(false);
        AppConstants.running.set(false);
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pref.putString(SettingsFragment.testDriveFilename, "");
        pref.putBoolean(SettingsFragment.testDrivePlay, false);
        // apply() changes the preferences in memory at once and writes them to disk in the
        // background.
        pref.apply();

        Logger.info(TAG3, "Setze Testfahrt zurück...fertig");
        // areaName is cleared only when the drive ended through the end-of-drive branch; if
        // running turned false in another way, it is kept.
        if (shouldFinish) {
            AppConstants.areaName = null;
        }
        Logger.info(TAG3, "Faden Ende");
    }

    /**
     * Hierüber wird ein neuer Standort an den Haupt-Faden geschickt.
     */
    public class LocationPoster implements Runnable {
        /**
         * Set before posting and read only in run() on the main thread.
         */
        private GpsRecord location;

        /**
         * Setze neuen Standort
         */
        public void setLocation(GpsRecord location) {
            this.location = location;
        }

        @Override
        public void run() {
            // The record's values are narrowed to float for createLocation; near a latitude of 53
            // a float resolves steps of about four millionths of a degree.
            listener.onLocationChanged(createLocation((float)location.getLatitude(),
                    (float)location.getLongitude(), (float)location.getAltitude(),
                    (float)location.getSpeed(), (float)location.getHeading()));
        }
    }
}
