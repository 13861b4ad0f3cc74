/*
 * Replays a recorded drive as live location updates. run takes the position JSON from the url
 * field, or loads it from BASE_URL plus the route's names when that field is null and a route is
 * set, then parses it with parseLocations. Each record is posted to the main thread as a Location,
 * with sleeps that follow the gaps between recorded timestamps, optionally starting over at the
 * end. However the replay ends, the listener is reset, the trip is stopped and the test drive
 * preferences are cleared.
 */
package de.quataro.android.ssp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.gps.GpsRecord;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.SettingsFragment;

import java.util.List;

import log.Logger;

import app.model.SignalGroup;

import trip.TripRecorder;

public class TestDriveThread extends PositionLoaderThread {
   private static final String TAG2 = "TestDriveThread";
   private String url;
   /**
    * When true, reaching the end restarts from the first record instead of ending the replay.
    */
   private boolean loop;
   private SignalGroup route;
   private Context context;

   public TestDriveThread(Context ctx, GeoPositionService.FileLocationListener pListener, String pUrl, boolean replay, SignalGroup pRoute) {
      super(pListener);
      this.context = ctx;
      this.url = pUrl;
      this.loop = replay;
      this.route = pRoute;
   }

   @Override
   public void run() {
      boolean finished = false;
      // If loadData fails, url stays null, parseLocations returns null and the run goes straight
      // to the finished cleanup.
      if (this.url == null && this.route != null && this.route.getDisplayName() != null) {
         this.url = this.loadData(BASE_URL + '/' + this.route.getTlName() + '/' + this.route.getName());
      }

      List locations = this.parseLocations(this.url);
      // Cleared once parsed, so the text is not held for the whole replay.
      this.url = null;
      if (locations != null && locations.size() > 0) {
         Logger.e(TAG2, "Eingelesene Positionen: " + locations.size());

         try {
            // Waits one second before the first position; an interrupt here only ends that wait
            // early.
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
            Logger.e(TAG2, "Unterbrochen");
         }

         int index = 0;
         // Posting through the main looper makes onLocationChanged run on the main thread, not on
         // this one.
         Handler h = new Handler(Looper.getMainLooper());

         long delay;
         long end;
         boolean currentRunning;
         do {
            synchronized(this.lock) {
               // The flag is read once per pass, so the pass that reads false still runs its body,
               // possibly posting one more position, then skips the sleep and leaves the loop.
               currentRunning = this.running;
            }

            try {
               long begin = System.currentTimeMillis();
               // The last record is never posted; it only supplies the next timestamp for the one
               // before it.
               if (index < locations.size() - 1) {
                  final GpsRecord rec = (GpsRecord)locations.get(index);
                  h.post(new Runnable() {
                     @Override
                     public void run() {
                        TestDriveThread.this.listener.onLocationChanged(TestDriveThread.this.createLocation((float)rec.getLatitude(), (float)rec.getLongitude(), (float)rec.getAltitude(), (float)rec.getSpeed(), (float)rec.getHeading()));
                     }
                  });
                  delay = rec.getUtcTime();
                  long nextDelay = ((GpsRecord)locations.get(index + 1)).getUtcTime();
                  // Gap to the next record, capped at one second. Example: utcTime 5000 then 5400
                  // gives 400; 5000 then 8000 gives 1000.
                  delay = Math.min(nextDelay - delay, 1000L);
                  ++index;
               } else if (this.loop) {
                  index = 0;
                  delay = 0L;
                  Logger.e(TAG2, "Neuer Durchlauf");
               } else {
                  // Ending here marks the drive finished, unlike a stop through setRunning.
                  currentRunning = false;
                  delay = 0L;
                  Logger.e(TAG2, "Beende Testfahrt");
                  finished = true;
               }

               if (currentRunning) {
                  end = System.currentTimeMillis();
                  // Takes off the time already spent in this pass plus 5 ms. Example: delay 400
                  // and a 3 ms pass sleep 392 ms; a zero or negative result, as after a loop
                  // restart or a timestamp going backwards, sleeps 1 ms.
                  long sleeptime = delay - (end - begin + 5L);
                  Thread.sleep(sleeptime > 0L ? sleeptime : 1L);
               }
            } catch (InterruptedException e) {
               // An interrupt from setRunning lands here and the loop goes on to reread the flag.
               Logger.e(TAG2, "Faden unterbrochen!");
            }
         } while(currentRunning);
      } else {
         finished = true;
      }

      // Reached after every replay, whether it ran out, was stopped or had no positions.
      this.listener.resetTestDrive();
      Logger.e(TAG2, "Setze Testfahrt zurück + beende Fahrt");
      TripRecorder.getInstance().stopTrip();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(SettingsFragment.testDriveFilename, "");
      editor.putBoolean(SettingsFragment.testDrivePlay, false);
      editor.apply();
      Logger.e(TAG2, "Setze Testfahrt zurück...fertig");
      // areaName is cleared only when the data ran out or could not be read, not when setRunning
      // stopped the replay.
      if (finished) {
         AppConstants.areaName = null;
      }

      Logger.e(TAG2, "Faden Ende");
   }
}
