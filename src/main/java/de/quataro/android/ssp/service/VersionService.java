/*
 * Polls a version endpoint from a bound service and hands each response to a Handler supplied by
 * the client. A worker loop in onHandleIntent acts on the WorkerState held in state. WAIT counts
 * down updateIntervalMs, and WORK calls the server once fewer than 1000 ms remain, then resets the
 * interval. SLEEP waits untimed until another state is set, and STOP ends the loop. The client
 * drives it through LocalBinder, and every state change goes through setState, which wakes the
 * waiting worker. Each call's outcome updates the inherited errors set and is reported through
 * setError and clearError.
 */
package de.quataro.android.ssp.service;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import app.prognosis.HttpPrognosisClient;
import app.prognosis.HttpTransport;
import app.prognosis.WorkerState;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import log.Logger;

import app.model.PrognosisStatus;

import exceptions.ConnectionException;
import exceptions.LocalException;
import exceptions.ServerException;

public class VersionService extends HttpService {
   private static final String TAG = VersionService.class.getSimpleName();
   private final IBinder binder = new LocalBinder();
   /**
    * Holds a WorkerState ordinal so binder calls and the worker can swap it with compareAndSet
    * without a lock.
    */
   private AtomicInteger state = new AtomicInteger(WorkerState.WAIT.ordinal());
   /**
    * The worker waits on this and setState notifies it. The worker holds its own monitor for a
    * whole pass, the server call included, so binder calls do not wait for that one.
    */
   private final Object signal = new Object();
   /**
    * Static, so the remaining time until the next call is shared by all instances. It starts at 10
    * s, becomes 1 h after a success and 10 s after a failure.
    */
   private static AtomicLong updateIntervalMs = new AtomicLong(10000L);
   /**
    * While null, each fetch only logs and counts as failed.
    */
   private static String serverAddress;
   /**
    * Set by attachHandler and cleared by onUnbind, while fetchVersionInfo reads it on the worker.
    */
   private Handler handler;

   private HttpTransport provider = HttpPrognosisClient.getInstance();

   public VersionService() {
      super(TAG);
   }

   /**
    * Returns true only when a non-empty response was sent to the handler. A missing handler, an
    * empty response, a null address or any caught exception gives false, so the next try comes 10
    * s later.
    */
   private boolean fetchVersionInfo() {
      Logger.e(TAG, "lade Versionsinformation");
      boolean result = false;
      try {
         if (serverAddress != null) {
            long time = System.currentTimeMillis();
            String versionInfo = provider.get(serverAddress);
            long endOfServerCall = System.currentTimeMillis();
            if (versionInfo != null && !versionInfo.isEmpty()) {
               // Read once, as onUnbind may clear the field while the server call runs.
               Handler handler = this.handler;
               if (handler != null) {
                  Bundle bundle = new Bundle();
                  bundle.putString("versioninfo", versionInfo);
                  // durationms is how long the server call took; servercallend is the wall-clock
                  // time it returned.
                  bundle.putLong("durationms", endOfServerCall - time);
                  bundle.putLong("servercallend", endOfServerCall);
                  Message msg = new Message();
                  msg.setData(bundle);
                  handler.sendMessage(msg);
                  result = true;
                  Logger.e(TAG, "Ergebnis an die Hauptaktivität versendet");
               } else {
                  Logger.e(TAG, "Ergebnis nicht an die Hauptaktivität versandt, da Behandler null");
               }

               // A successful call clears all errors except the location related ones
               if (!errors.isEmpty() && serviceMessenger != null) {
                  // Nothing is cleared while serviceMessenger is null, so errors stay until a
                  // success with a messenger set.
                  Iterator it = errors.iterator();

                  while(it.hasNext()) {
                     PrognosisStatus probe = (PrognosisStatus)it.next();
                     if (probe != PrognosisStatus.LOCATION_PROVIDER_DISABLED && probe != PrognosisStatus.LOCATION_NO_UPDATE_RECEIVED) {
                        Logger.e(TAG, "setze Fehler zurück: " + probe.toString());
                        this.clearError(probe);
                        it.remove();
                     } else {
                        Logger.e(TAG, "setze Fehler NICHT zurück: " + probe.toString());
                     }
                  }
               }
            }
         } else {
            Logger.e(TAG, "Serveradresse zum Laden der Versionsinformation nicht verfügbar");
         }
      } catch (ServerException serverException) {
         // The no-connection, HTTP-code and no-answer statuses are cleared here even when
         // serviceMessenger is null, before the server status is recorded.
         Iterator it = errors.iterator();

         while(it.hasNext()) {
            PrognosisStatus probe = (PrognosisStatus)it.next();
            if (probe == PrognosisStatus.ERROR_LOCAL_NO_CONNECTION || probe == PrognosisStatus.ERROR_HTTP_CODE || probe == PrognosisStatus.ERROR_SERVER_NO_ANSWER) {
               this.clearError(probe);
               it.remove();
            }
         }

         // The server status is added and reported only if it is not already in errors, so a
         // repeated failure sends no new setError.
         if (!errors.contains(serverException.getStatus())) {
            Logger.e(TAG, "Fehlercode " + serverException.getStatus());
            if (errors.add(serverException.getStatus()) && serviceMessenger != null) {
               this.setError(serverException.getStatus(), TAG);
            }
         }
      } catch (ConnectionException connectionException) {
         // ERROR_URL_NOT_FOUND is neither stored nor reported. Other statuses are stored once, but
         // setError runs on every such failure while a messenger is set.
         if (!PrognosisStatus.ERROR_URL_NOT_FOUND.equals(connectionException.getStatus())) {
            if (!errors.contains(connectionException.getStatus())) {
               errors.add(connectionException.getStatus());
            }

            if (serviceMessenger != null) {
               this.setError(connectionException.getStatus(), TAG);
            }
         }
      } catch (LocalException localException) {
         // A local status is stored and reported only the first time it appears.
         if (!errors.contains(localException.getStatus())) {
            errors.add(localException.getStatus());
            if (serviceMessenger != null) {
               this.setError(localException.getStatus(), TAG);
            }
         }
      }

      Logger.e(TAG, "lade Versionsinformation...fertig.");
      return result;
   }

   public static void setServerAddress(String apServerAddress) {
      Logger.e(TAG, "Server Adresse=" + (apServerAddress == null ? "null" : apServerAddress));
      // Read on each fetch, so a change takes effect at the next call of every instance.
      serverAddress = apServerAddress;
   }

   /**
    * The state is set before notify so the woken loop reads the new value. notify ends a WAIT or
    * SLEEP wait early. The worker changes the state only if it is still the one it read, so a new
    * state is not overwritten.
    */
   public void setState(WorkerState pState) {
      this.state.set(pState.ordinal());
      synchronized (signal) {
         signal.notify();
      }

   }

   @Override
   public IBinder onBind(Intent i) {
      return this.binder;
   }

   /**
    * Runs until the state is STOP or an exception escapes a pass. Each pass takes the monitor of
    * this and reads the state once. Example with the start value 10000, after attachHandler sets
    * WORK: WORK skips the call and returns to WAIT, which waits 10 s, leaving 1 ms. The next WORK
    * pass calls the server and sets 1 h or 10 s.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      boolean stop = false;

      while (!stop) {
         try {
            synchronized (this) {
               switch (WorkerState.fromOrdinal(this.state.get())) {
                  case WAIT:
                     long starttime = System.currentTimeMillis();
                     try {
                        // WORK is set before waiting, so the next pass runs the WORK branch
                        // whether the wait timed out or was notified, unless setState changes the
                        // state in the meantime; a state set before this point skips the wait.
                        synchronized (signal) {
                           if (this.state.compareAndSet(WorkerState.WAIT.ordinal(), WorkerState.WORK.ordinal())) {
                              signal.wait(updateIntervalMs.get());
                           }
                        }
                     } catch (InterruptedException e) {
                        Logger.e(TAG, "Warten wurde unterbrochen");
                     }

                     // Count down the remaining time until the next server call
                     updateIntervalMs.set(Math.max(1L, updateIntervalMs.get() - (System.currentTimeMillis() - starttime)));
                     continue;
                  case WORK:
                     // Back to WAIT before the call, unless setState already moved on, so the next
                     // pass waits out the fresh interval.
                     this.state.compareAndSet(WorkerState.WORK.ordinal(), WorkerState.WAIT.ordinal());
                     // A notify that cuts WAIT short leaves more than 1000 ms, so this pass skips
                     // the call and WAIT resumes the rest. Example: woken 4000 ms into a 10000 ms
                     // wait leaves 6000 ms to wait next.
                     if (updateIntervalMs.get() < 1000L) {
                        boolean resultatLoad = this.fetchVersionInfo();
                        Logger.e(TAG, "Ergebnis Server Url=" + resultatLoad);
                        updateIntervalMs.set(resultatLoad ? 3600000L : 10000L);
                     }
                     continue;
                  case STOP:
                     stop = true;
                     continue;
                  case SLEEP:
                     long beginsleep = System.currentTimeMillis();

                     try {
                        // Waits with no timeout until setState notifies, unless it already has.
                        // The time spent asleep is then taken off the remaining interval, leaving
                        // at least 1 ms.
                        synchronized (signal) {
                           if (this.state.get() == WorkerState.SLEEP.ordinal()) {
                              signal.wait();
                           }
                        }
                     } catch (InterruptedException e) {
                        Logger.e(TAG, "Schlafen wurde unterbrochen");
                     }

                     long endsleep = System.currentTimeMillis();
                     updateIntervalMs.set(Math.max(1L, updateIntervalMs.get() - (endsleep - beginsleep)));
               }
            }
         } catch (Exception e) {
            // Any exception in a pass ends the worker for good; otherwise only STOP leaves the
            // loop.
            Logger.d(TAG, "Ausnahme gefangen", e);
            return;
         }
      }
   }

   @Override
   public boolean onUnbind(Intent i) {
      // STOP is set and notified first, so a waiting worker wakes and leaves its loop.
      // fetchVersionInfo reads handler once, so a call in flight keeps the handler it read.
      this.setState(WorkerState.STOP);
      this.handler = null;
      return super.onUnbind(i);
   }

   /**
    * Returned by onBind so a client in the same process can drive the worker by direct calls.
    */
   public class LocalBinder extends Binder {
      public void setMessenger(Messenger messenger) {
         // Error reporting and the clearing after a success in fetchVersionInfo are skipped while
         // this messenger is null.
         VersionService.this.serviceMessenger = messenger;
         VersionService.this.sendPing();
      }

      public void attachHandler(Handler pHandler) {
         VersionService.this.handler = pHandler;
         // WORK wakes the worker, but a call is made only once fewer than 1000 ms of the interval
         // remain; otherwise the worker first waits out the rest.
         VersionService.this.setState(WorkerState.WORK);
      }

      /**
       * Puts the worker into an untimed wait that ends at the next setState; the time asleep still
       * counts against the interval.
       */
      public void sleep() {
         VersionService.this.setState(WorkerState.SLEEP);
      }

      public void resume() {
         // From SLEEP the worker returns to WAIT and keeps the countdown; from any other state it
         // is nudged with WORK. Example: 3600000 ms left and 4000000 ms asleep leave 1 ms, so WAIT
         // waits 1 ms and the next WORK pass calls the server.
         WorkerState actualState = WorkerState.fromOrdinal(VersionService.this.state.get());
         VersionService.this.setState(actualState == WorkerState.SLEEP ? WorkerState.WAIT : WorkerState.WORK);
      }
   }
}
