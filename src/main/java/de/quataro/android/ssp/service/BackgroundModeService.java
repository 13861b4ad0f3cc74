package de.quataro.android.ssp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.ServiceCompat;

import de.quataro.android.ssp.R;
import de.quataro.android.ssp.StartActivity;

import log.Logger;

/**
 * Dienststelle, die die Anwendung mit einer Meldung im Vordergrund hält, um im Hintergrund Aufgaben
 * durchzuführen
 */
public class BackgroundModeService extends Service {

    /**
     * Standardkanal für Hintergrundmeldungen
     */
    private final String channelId = "background_mode_channel";

    /**
     * Der Zahlenwert, die Meldung zu versenden
     */
    private final int notificationId = 1000;

    /**
     * Der Meldungskanal, in dem die Meldung versendet wird
     */
    private NotificationChannel channel;

    /**
     * Die Wecksperre, damit das Gerät nicht in den Ruhemodus wechselt
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Der Kommunikationsempfänger, bereitgestellt an den jeweiligen Klienten
     */
    private final BackgroundModeBinder binder = new BackgroundModeBinder();

    /**
     * Die Verbindung, mit der start die Dienststelle bindet und die stop wieder löst
     */
    private static ServiceConnection boundConnection;

    /**
     * Der Konstruktor bereitet alles vor, um die Hintergrunddiensstelle auszuführen
     */
    public BackgroundModeService() {
        // Built once per instance. buildNotification registers it with the system before each
        // foreground start.
        channel = new NotificationChannel(channelId, "Hintergrundmeldungen", NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
    }

    /**
     * Die Meldung, um eine Benachrichtigung anzuzeigen
     *
     * @return Meldung
     */
    private Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Registering a channel whose ID already exists does not create a second one, so this may
        // run on every start.
        manager.createNotificationChannel(channel);

        // Beim Klicken auf die Meldung die Startaktivität öffnen
        Intent intent = new Intent(getApplicationContext(), StartActivity.class);

        // FLAG_IMMUTABLE is required for PendingIntents on newer Android. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for every build.
        return new Notification.Builder(getApplicationContext(), channelId).setSmallIcon(R.drawable.trafficpilotlogo_notification).
                setOngoing(true).
                setContentTitle(getString(R.string.background_mode_active)).
                setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).
                build();
    }

    /**
     * Hilfsmethode, um den Hintergrunddienst zu starten
     *
     * @param context Der Programmkontext, um die Diensstelle zu starten
     */
    public static void start(Context context) {
        // The callbacks do nothing. The effect of the binding is that the service stays created
        // and bound at BIND_IMPORTANT priority until stop. A repeated start binds no second time.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        Intent intent = new Intent(context, BackgroundModeService.class);
        intent.setAction("start");
        // startForegroundService obliges the service to call startForeground shortly afterwards,
        // which the "start" action in onStartCommand does.
        context.startForegroundService(intent);
        if (boundConnection == null) {
            boundConnection = connection;
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
    }

    /**
     * Hilfsmethode, um den Hintergrunddienst zu stoppen. Eine {@link IllegalStateException} beim Starten des
     * Auftrags wird protokolliert
     *
     * @param context Der Programmkontext, um die Diensstelle anzuhalten
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, BackgroundModeService.class);
        intent.setAction("stop");
        try {
            // The "stop" action goes through startService rather than stopService, so
            // onStartCommand releases the wake lock and removes the notification before stopSelf.
            // A caller in the background can get IllegalStateException here, which is only logged.
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.error(BackgroundModeService.class.getName(), "Fehler beim Stoppen des BackgroundModeService");
        }
        // Lifts the binding from start, so stopSelf can end the service.
        if (boundConnection != null) {
            context.unbindService(boundConnection);
            boundConnection = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Nach einem Neustart durch das System ist der Auftrag null
        if (intent != null && intent.getAction() != null) {
            // "start" must reach startForeground before the deadline set by
            // startForegroundService. The LOCATION type has to match the type declared for this
            // service in the manifest.
            if ("start".equals(intent.getAction())) {
                // Setze die Meldung, so dass sie im Hintergrund mit der Diensstelle ausgeführt wird
                startForeground(notificationId, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);

                // Verhindere mit WakeLock, in den Ruhemodus wechseln zu müssen
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A second "start" reuses the lock, so the single release at "stop" frees it.
                if (wakeLock == null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "trafficpilot:wakelock");

                    // Not reference-counted, so a single release frees it. acquire() has no timeout
                    // and holds the lock until "stop" or the task's removal.
                    wakeLock.setReferenceCounted(false);
                }
                wakeLock.acquire();
            } else if ("stop".equals(intent.getAction())) {
                // Also covers a "stop" with no earlier "start" in this instance, where wakeLock is
                // still null.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        }
        // START_STICKY lets the system recreate the service after it is killed. It then redelivers
        // a null intent, which the check above ignores.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task from the recent apps ends the foreground state, frees the wake lock
        // and stops the service.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);

        stopSelf();
    }

    /**
     * Binder, über den Klienten auf die Dienststelle zugreifen
     */
    public class BackgroundModeBinder extends Binder {

        /**
         * Die Dienststelle
         */
        public final BackgroundModeService service = BackgroundModeService.this;
    }
}
