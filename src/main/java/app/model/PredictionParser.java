/*
 * Turns JSON text from the prediction service into model objects: a full response with signal
 * groups, lanes, messages, detour and error code, a display-ready AppData built from that
 * response, a latency record that also refreshes the timings of Prognosis objects the caller
 * already holds, or just an error code. parsePrediction chains parsePredictionResult and
 * toDisplayPrediction, while parsePredictionTimes reads a lighter signal group list and writes it
 * into the caller's list in place. The methods that read JSON catch and log every exception and
 * keep whatever was read before the failure, so callers can get partly filled results instead of
 * an exception. Every error string goes through the same mapping to ErrorCode, and the class keeps
 * no instance state.
 */
package app.model;

import app.gps.ErrorCode;
import app.gps.PredictionResponse;
import detour.Detour;
import detour.DetourSign;
import de.quataro.ssp.api.PredictionLane;
import de.quataro.ssp.api.PredictionSignalgroup;
import de.quataro.ssp.api.PredictionSimple;
import de.quataro.ssp.client.AppMessage1;
import de.quataro.ssp.client.PredictionSignalgroupsSimple;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import log.Logger;

import java.util.LinkedList;
import java.util.List;

public class PredictionParser {
   private static final String logTag="PredictionParser";
   
   /**
    * Reads the timestamps and the short signal group entries from an already parsed root. If a key
    * is missing or has the wrong type, the error is logged and the entries read so far are still
    * returned, with the timestamps left at 0 if they failed.
    */
   private PredictionSignalgroupsSimple parseSimpleSignalgroups(JSONObject root) {
      if (root == null) return null;
      
      LinkedList<PredictionSimple> signalgroups = new LinkedList<PredictionSimple>();
      long utcTime=0,utcTimeReceived=0;
      try {
         utcTime =  root.getLong("utcTime");
         utcTimeReceived = root.getLong("utcTimeReceived");
         JSONArray ar = root.getJSONArray("predictionSignalgroups");
         int s;
         for (s=0; s<ar.length() ; s++){
            JSONObject js = ar.getJSONObject(s);
               PredictionSimple item = new PredictionSimple(
               js.getString("prediction"),
               js.getInt("predictionDuration"),
               js.getString("sgUid"),
               js.getLong("startTime")
                     );
               signalgroups.add(item);
         }// for schleifen
      } catch (JSONException e) {
         Logger.error(logTag,"JSON Ausnahme beim Parsen!",e);
      } catch (Throwable e) {
         Logger.error(logTag,"Unerwarteter Fehler",e);
      }
      // An object is built even after a failure, so the caller gets partial data rather than null;
      // null is returned only for a null root.
      return new PredictionSignalgroupsSimple(utcTimeReceived,utcTime,signalgroups);
   }
   /**
    * Updates the caller's prognoses in place, matching them to the new entries by sgUid without
    * regard to case. A prognosis without a match keeps its old start time and items, and the call
    * does nothing if either side is null or empty.
    */
   private void applySimplePrediction(PredictionSignalgroupsSimple simplePrediction,LinkedList<Prognosis> list) {
      // Prüfen
      if (list==null || list.isEmpty() || simplePrediction==null || simplePrediction.getPredictionSignalgroups()==null ||simplePrediction.getPredictionSignalgroups().isEmpty()) {
         return;
      }
      for (Prognosis p:list) {
         for (PredictionSimple ps : simplePrediction.getPredictionSignalgroups()) {
            if (p.getSgUid().equalsIgnoreCase(ps.getSgUid())) {
               p.setStartTime(ps.getStartTime());
               // The items list is cleared under its own lock so a concurrent reader of that list
               // does not see a half-cleared state; parseItems then refills it outside the lock.
               synchronized(p.getItems()) {
                  p.getItems().clear();
               }
               p.parseItems(ps.getPrediction(),ps.getPredictionDuration());
               // Only the first entry with a matching sgUid is applied, so a later duplicate uid
               // in the response is ignored.
               break;
            }
         }
      }
   }
   
   /**
    * Returns null for null or empty input, and also when the JSON or either timestamp fails to
    * parse, because the record is created only after both are read. A failure later, while reading
    * the signal groups, still returns the record, and the prognoses updated up to that point stay
    * updated.
    */
   public LatencyRecord parsePredictionTimes(String data,final LinkedList<Prognosis> list) {
      if (data==null || data.isEmpty()) return null;
      LatencyRecord rec =null;
      try {
         JSONObject root = new JSONObject(data);
         long utcTimeReceived = root.getLong("utcTimeReceived");
         long utcTime = root.getLong("utcTime");
         rec = new LatencyRecord(utcTimeReceived, utcTime);
         // The root is parsed once and shared, so the timestamps are read twice: here for the
         // latency record and inside parseSimpleSignalgroups.
         PredictionSignalgroupsSimple parsed = parseSimpleSignalgroups(root);
         this.applySimplePrediction(parsed, list);
      } catch (JSONException e) {
         Logger.error(logTag,"JSON Ausnahme beim Parsen",e);
      } catch (Throwable e) {
         Logger.error(logTag,"Unerwarteter Fehler",e);
      }
      return rec;
   }
   
   /**
    * Maps the error name to the ErrorCode constant with the same name by exact, case-sensitive
    * comparison. An unknown, null or empty name gives null, which callers treat as no error.
    */
   private ErrorCode toPredictionError(String errCode) {
      if (errCode==null || errCode.isEmpty()) return null;
      ErrorCode code = null;
      if (errCode.equals("UNKNOWN_DEST_COORDINATESYSTEM")) code = ErrorCode.UNKNOWN_DEST_COORDINATESYSTEM;
      if (errCode.equals("ERR_COORD_TRANSFORMATION")) code = ErrorCode.ERR_COORD_TRANSFORMATION;
      if (errCode.equals("BAD_COORDINATES")) code = ErrorCode.BAD_COORDINATES;
      if (errCode.equals("BAD_REQUESTTIME")) code = ErrorCode.BAD_REQUESTTIME;
      if (errCode.equals("ERR_INITIALIZATION")) code = ErrorCode.ERR_INITIALIZATION;
      if (errCode.equals("UNKNOWN_DEST_COORDINATESYSTEM")) code = ErrorCode.UNKNOWN_DEST_COORDINATESYSTEM;
      if (errCode.equals("NO_SIGNALGROUP")) code = ErrorCode.NO_SIGNALGROUP;
      if (errCode.equals("NO_PREDICTION")) code = ErrorCode.NO_PREDICTION;
      if (errCode.equals("ERR_PROCESSING")) code = ErrorCode.ERR_PROCESSING;
      if (errCode.equals("UNKNOWN_ERROR")) code = ErrorCode.UNKNOWN_ERROR;
      if (errCode.equals("NOT_IN_RANGE")) code = ErrorCode.NOT_IN_RANGE;
      if (errCode.equals("NO_PERMISSION")) code = ErrorCode.NO_PERMISSION;
      return code;
   }
   /**
    * If the text is not valid JSON, the failure is silent and the result is null. A missing key
    * yields an empty string from optString, which also maps to null.
    */
   public ErrorCode parsePredictionError(String data) {
      String errCode=null;
      try {
         JSONObject root = new JSONObject(data);
         errCode = root.optString("predictionError");
      } catch (JSONException e) {
         // JSON-Fehler werden hier nicht protokolliert
      } catch (Throwable e) {
         Logger.error(logTag,"Unerwarteter Fehler",e);
      }
      return toPredictionError(errCode);
   }

   /**
    * Reads the full prediction response. The required keys are read in order, and the first
    * missing one stops all further parsing, so every later section stays empty or keeps its
    * default. The response is still built from whatever was collected, and only null or empty
    * input returns null.
    */
   public PredictionResponse parsePredictionResult(String data) {
      if (data==null || data.isEmpty()) return null;
      
      LinkedList<PredictionSignalgroup> signalgroups = new LinkedList<PredictionSignalgroup>();
      LinkedList<PredictionLane> lanes = new LinkedList<PredictionLane>();
      LinkedList<AppMessage1> messages = new LinkedList<AppMessage1>();
      LinkedList<String> virtualVms = new LinkedList<String>();
      Detour detour = null;
      String predictionError = null;
      // Beschreibung der zuletzt gelesenen Fahrspur für das Protokoll
      StringBuffer laneBuffer = null;

      // Defaults used when parsing stops early: a speed limit of -1, versions of 0 and timestamps
      // of 0.
      float speedlimit = -1;
      long utcTimeReceived = 0;
      long utcTime = 0;
      int predictionVersion=0;
      int predictionSubVersion=0;
      try {
         JSONObject root = null;
         root = new JSONObject(data);
         utcTime =  root.getLong("utcTime");
         
         utcTimeReceived = root.getLong("utcTimeReceived");
         
         speedlimit = (float) root.getDouble("speedlimit");
         // The prediction version and sub version come from the keys "value" and "extent".
         predictionVersion = root.getInt("value");
         predictionSubVersion = root.getInt("extent");
         if (root.has("virtualVms")) {
            JSONArray helper = root.getJSONArray("virtualVms");
            for (int i=0;i<helper.length();i++) {
               String item = helper.getString(i);
               virtualVms.add(item);
            }
         }
         if (root.has("detour")) {
            // Detour nur wenn DetourId oder DetourSign vorhanden
            JSONObject detourParse = root.getJSONObject("detour");
            // A detour object without an id and without a sign is ignored. When either is present,
            // distance and ratio are required, and an unknown sign name makes valueOf throw, which
            // ends parsing at this point.
            if (detourParse.has("detourId") || detourParse.has("detourSign")) {
               String detourId=null;
               if (detourParse.has("detourId")) detourId=detourParse.getString("detourId");
               
               DetourSign detourSign=null;
               if (detourParse.has("detourSign")) detourSign=DetourSign.valueOf(detourParse.getString("detourSign"));
               
               float distance = (float)detourParse.getDouble("distance");
               float ratio = (float)detourParse.getDouble("ratio");
               detour = new Detour(detourId, detourSign, distance, ratio);
            }
         }
         
         

         JSONArray ar = root.getJSONArray("predictionSignalgroups");
         int s;
         for (s=0; s<ar.length() ; s++){
            JSONObject js = ar.getJSONObject(s);
            LinkedList<TurnDirection> turns = new LinkedList<TurnDirection>();
            JSONArray arItm = js.getJSONArray("turns");
            // Any direction name that TurnDirection does not define throws in valueOf; the
            // Throwable handler catches it, and signal groups read before it are kept.
            if (arItm.length()>0) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("SG=");
               buffer.append(js.getString("sgUid"));
               buffer.append(", Abstand=");
               buffer.append(js.getDouble("distance"));
               buffer.append(", Abbiegerichtungen=");
               int i;
               for (i=0; i<arItm.length() ; i++){
                  String richtung = arItm.getString(i);
                  buffer.append(richtung+", ");
                  turns.add(TurnDirection.valueOf(richtung));
               }
            }
            // An empty turns array gives a turns list of [AHEAD], so every signal group has at
            // least one direction.
            if (turns.size() == 0) {
               Logger.warn(logTag,"Keine Richtungen gefunden, setzte Standardwert GERADEAUS");
                turns.add(TurnDirection.AHEAD);
            }

              // The level keeps only its lowest bit, so 3 becomes 1 and 2 becomes 0.
              // operatesOnRequest keeps its low five bits, so 45 (binary 101101) becomes 13, and
              // toDisplayPrediction later splits those bits into flags.
              PredictionSignalgroup item = new PredictionSignalgroup(
                  turns,
                  js.getDouble("distance"),
                  js.getString("prediction"),
                  js.getInt("predictionDuration"),
                  js.getString("sgUid"),
                  js.getString("sgName"),
                  js.getString("tlName"),
                  js.getLong("startTime"),
                  (js.getInt("level") & 1),
                  (js.getInt("operatesOnRequest") & 0x1f)
            );
            signalgroups.add(item);
         }// for schleifen
         
         if (root.has("messages")) {
            JSONArray helper = root.getJSONArray("messages");
            for (int i=0;i<helper.length();i++) {
               JSONObject item = helper.getJSONObject(i);
               int prio = item.getInt("prio");
               int prioBike = item.getInt("prioBike");
               String eventId = item.getString("eventId");
               String text = item.getString("text");
               String icon = item.getString("icon");
               long timestamp = item.getLong("timestamp");
               messages.add(new AppMessage1(prio,prioBike,eventId,text,icon,timestamp));
            }
         }// message schleife
         if (root.has("predictionLanes")) {
            JSONArray arLanes = root.getJSONArray("predictionLanes");
            for (int i=0;i<arLanes.length();i++) {
               JSONObject item = arLanes.getJSONObject(i);
               LinkedList<TurnDirection> turns = new LinkedList<TurnDirection>();
               // The buffer is replaced for each lane, so after the loop it describes only the
               // last lane, and only that lane appears in the log line below.
               laneBuffer = new StringBuffer();
               JSONArray arItm = item.getJSONArray("turns");
               for (int v=0; v<arItm.length() ; v++){
                  String richtung = arItm.getString(v);
                  laneBuffer.append(richtung+", ");
                  turns.add(TurnDirection.valueOf(richtung));
               }
               lanes.add(new PredictionLane(turns,item.getDouble("distance"),(item.getInt("level") & 1)));
               laneBuffer.append(" distance=");
               laneBuffer.append(item.getDouble("distance"));
               laneBuffer.append(" level=");
               laneBuffer.append(item.getInt("level") & 1);
            }
         }// lanes schleife
         // predictionError is optional and maps to null when absent or unknown.
         if (root.has("predictionError")) {
            predictionError = root.optString("predictionError");
         }
      } catch (JSONException e) {
         Logger.error(logTag,"JSON Ausnahme beim Parsen!",e);
      } catch (Throwable e) {
         Logger.error(logTag,"Unerwarteter Fehler",e);
      }
      
      if (signalgroups.size()>0) {
         Logger.info(logTag,"geladene Prognosen: "+signalgroups.size()+" - "+(laneBuffer==null ? "" : laneBuffer));
         for (PredictionSignalgroup signalgroup : signalgroups) {
            Logger.info(logTag,"\t"+signalgroup.toString());
         }
      }
      PredictionResponse p = new PredictionResponse(signalgroups, lanes, utcTime, speedlimit, messages, predictionVersion,predictionSubVersion,virtualVms,detour,toPredictionError(predictionError));
      p.setTimestamp(utcTimeReceived);
      return p;
   }
   /**
    * Turns a parsed response into AppData and returns null when there is no response or no signal
    * group list. It builds one Prognosis per signal group and one TurnLane per lane, ties all
    * lanes to one level-0 signal group, and sets the priority on the nearest prognoses.
    */
   private AppData toDisplayPrediction(PredictionResponse p) {
      if (p==null || p.getSignalGroups()==null) return null;
      Prognosis pS;
      long utcTimeReceived = p.getTimestamp();
      long utcTimeRequested = p.getRequestTime();
      float speedLimit = p.getSpeed();
      LinkedList<Prognosis> prognosen = new LinkedList<Prognosis>();
      for (PredictionSignalgroup ps : (List<PredictionSignalgroup>) p.getSignalGroups()) {
         // The operatesOnRequest bits are split up: bit value 4 goes to the constructor, the low
         // two bits become the request value, 8 means active and 16 means finished. For 29 (binary
         // 11101) this gives true, 1, active and finished.
         pS = new Prognosis(ps.getStartTime(),(float)ps.getDistance(),(ps.getOperatesOnRequest() & 0x00000004) != 0);
         pS.setSgName(ps.getSgName());
         pS.setTlName(ps.getTlName());
         pS.setSgUid(ps.getSgUid());
         pS.setLevel(ps.getLevel());
         pS.setOperatesOnRequest(ps.getOperatesOnRequest() & 0x00000003);
         pS.setActive(((ps.getOperatesOnRequest() & 0x00000008) != 0));
         pS.setFinished(((ps.getOperatesOnRequest() & 0x00000010) != 0));
         LinkedList<TurnDirection> list=new LinkedList<TurnDirection>();
         for (TurnDirection td : ps.getTurns()) {
            // Each direction is copied into a new list through its name, so the Prognosis does not
            // share the response's list.
            list.add(TurnDirection.valueOf(td.toString()));
         }
         pS.addTurns(list);
         pS.parseItems(ps.getPrediction(), ps.getPredictionDuration());
         prognosen.add(pS);
      }
      TurnLane turnLane;
      LinkedList<TurnLane> turnLanes = new LinkedList<TurnLane>();
      LinkedList<TurnDirection> turnList;
      for (PredictionLane pl : (List<PredictionLane>) p.getSgPredictions()) {
         turnLane = new TurnLane();
         turnLane.setDistance((float)pl.getDistance());
         turnLane.setLevel(pl.getLevel());
         turnList = new LinkedList<TurnDirection>();
         for (TurnDirection td : pl.getTurns()) {
            turnList.add(TurnDirection.valueOf(td.toString()));
         }
         turnLane.addDirections(turnList);
         turnLanes.add(turnLane);
      }
      AppData data = new AppData(utcTimeReceived,utcTimeRequested,speedLimit,prognosen,p.getValues(),p.getCount(),p.getExtras(),p.getReplyInfo(),p.getErrorCode());
      String nullLevelSG=null;
      if (!turnLanes.isEmpty()) {
         data.addReceived(turnLanes);
         // Prognose mit dieser Linie suchen
         for (Prognosis pr : prognosen) {
            // There is no break, so when several prognoses qualify, the last level-0 prognosis
            // that includes AHEAD wins.
            if (pr.getLevel() == 0 && pr.getTurns().contains(TurnDirection.AHEAD)) nullLevelSG = pr.getSgUid();
         }
         // Kreuzung nicht frontal überquert
         if (nullLevelSG==null) {
            // Fallback when no level-0 prognosis goes ahead: the last level-0 prognosis of any
            // direction is used.
            for (Prognosis pr : prognosen) {
               if (pr.getLevel() == 0) nullLevelSG = pr.getSgUid();
            }
         }

         if (nullLevelSG==null) {
            Logger.warn(logTag,"Abbiegerichtung vorhanden, aber keine Prognose in Ebene 0 gefunden");
         } else {
            Logger.info(logTag,"Zuordnung Abbiegerichtungen zu sgUid="+nullLevelSG);
            // Every lane gets the same sgUid; lanes are never matched to signal groups one by one.
            for (TurnLane tL : turnLanes) tL.setSgUid(nullLevelSG);
         }
      }

      // Prio setzen
      float distNearest = 1000;
      // The search starts at 1000, so if every prognosis is farther than 1000, none gets the
      // priority.
      for (Prognosis pr : prognosen) {
         if (pr.getDistance() < distNearest) distNearest = pr.getDistance();
      }
      for (Prognosis pr : prognosen) {
         // Ties all receive the priority: with distances 250, 80 and 80, both prognoses at 80 get
         // the LSA state.
         if (pr.getDistance() == distNearest) pr.setPriority(p.getLsaState());
      }
      return data;
   }
   /**
    * Exceptions from the parsing step are caught, but toDisplayPrediction catches none, so an
    * error there reaches the caller.
    */
   public AppData parsePrediction(String data) {
      return toDisplayPrediction(parsePredictionResult(data));
   }
}
