/*
 * Abstract base for threads that feed recorded positions to a
 * GeoPositionService.FileLocationListener. It fetches text over a shared HttpTransport, turns a
 * JSON array into GpsRecord objects and builds Location objects stamped with the current time. A
 * subclass calls loadData in its run method, passes the text to parseLocations and converts each
 * record with createLocation. The running flag is shared between threads through lock, and
 * setRunning also interrupts the thread so that a sleep in the subclass ends at once.
 */
package de.quataro.android.ssp.service;

import android.location.Location;

import app.gps.GpsRecord;
import app.prognosis.HttpPrognosisClient;
import app.prognosis.HttpTransport;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import log.Logger;

import exceptions.ConnectionException;
import exceptions.LocalException;
import exceptions.ServerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class PositionLoaderThread extends Thread {
   private static final String TAG = "PositionLoaderThread";
   /**
    * Only the first 26 characters of the literal are kept; subclasses append path segments to it.
    */
   public static final String BASE_URL = "https://signalinfo.example/ssp-apha".substring(0, 26);
   protected final Object lock = new Object();
   /**
    * Static, so every instance of every subclass calls through the same transport.
    */
   private static HttpTransport provider = HttpPrognosisClient.getInstance();
   protected GeoPositionService.FileLocationListener listener;
   /**
    * Starts true; setRunning writes it under lock and subclasses read it under the same lock.
    */
   protected boolean running = true;

   public PositionLoaderThread(GeoPositionService.FileLocationListener pListener) {
      this.listener = pListener;
   }

   /**
    * Coordinates pass through float, and the fix time is the moment of the call, not any recorded
    * timestamp.
    */
   protected Location createLocation(float lati, float longi, float altitude, float speed, float heading) {
      Location loc = new Location("GPS");
      loc.setLatitude(lati);
      loc.setLongitude(longi);
      loc.setAltitude(altitude);
      loc.setSpeed(speed);
      loc.setBearing(heading);
      loc.setTime(System.currentTimeMillis());
      return loc;
   }

   /**
    * Returns the response text, or null when the transport throws anything; every exception type
    * is only logged, so callers must treat null as failure.
    */
   protected String loadData(String url) {
      String result = null;

      try {
         result =  provider.get(url);
      } catch (ServerException e) {
         Logger.d(TAG, "ServerException gefangen", e);
      } catch (ConnectionException e) {
         Logger.d(TAG, "ConnectionException gefangen", e);
      } catch (LocalException e) {
         Logger.d(TAG, "UnknownException gefangen", e);
      } catch (Exception e) {
         Logger.d(TAG, "Exception gefangen", e);
      }

      // A count of 0 stands for a failed load.
      Logger.e(TAG, "Daten geladen, URL=" + url + " Zeichen=" + (result == null ? "0" : Integer.toString(result.length())) + "'");
      return result;
   }

   /**
    * Returns null for null input, otherwise the records in array order. Each object needs all
    * seven keys as numbers; at the first JSONException parsing stops and the records read so far
    * are kept, so malformed input gives a shorter or empty list rather than null.
    */
   public List parseLocations(String result) {
      if (result == null) {
         return null;
      } else {
         List resultList = new LinkedList();

         try {
            JSONArray jsonArray = new JSONArray(result);

            for(int i = 0; i < jsonArray.length(); ++i) {
               JSONObject positionObject = jsonArray.getJSONObject(i);
               GpsRecord rec = new GpsRecord(positionObject.getDouble("longitude"), positionObject.getDouble("latitude"), positionObject.getDouble("altitude"), positionObject.getDouble("speed"), positionObject.getDouble("heading"), positionObject.getDouble("distance"), positionObject.getLong("utcTime"));
               resultList.add(rec);
            }
         } catch (JSONException e) {
            Logger.e(TAG, "Json Ausnahme");
         }

         // Timestamps are repaired only with at least three records, scanning each consecutive
         // triple gp0, gp1, gp2.
         if (resultList.size() > 2) {
            Iterator it = resultList.iterator();
            GpsRecord gp0 = (GpsRecord)it.next();
            GpsRecord gp1 = (GpsRecord)it.next();
            int count = 0;

            while(it.hasNext()) {
               GpsRecord gp2 = (GpsRecord)it.next();
               // A timestamp lying before its predecessor gets the middle between its neighbours
               if (gp0.getUtcTime() > gp1.getUtcTime() && gp0.getUtcTime() < gp2.getUtcTime()) {
                  // Example: times 1000, 400, 2000 give 1000 + (2000 - 1000) / 2 = 1500 for the
                  // middle record, and that repaired value is gp0 for the next triple.
                  gp1.setUtcTime(gp0.getUtcTime() + (gp2.getUtcTime() - gp0.getUtcTime()) / 2L);
                  ++count;
               }

               gp0 = gp1;
               gp1 = gp2;
            }

            Logger.e(TAG, "Zeitstempel korrigiert bei " + count + " Standorten");
         }

         return resultList;
      }
   }

   /**
    * The flag is set under lock first; the interrupt then wakes a sleeping run loop so it rereads
    * the flag without waiting out its sleep.
    */
   public void setRunning(boolean running) {
      synchronized(this.lock) {
         this.running = running;
      }

      this.interrupt();
   }
}
