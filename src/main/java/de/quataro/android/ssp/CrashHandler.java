/*
 * Logs any uncaught exception with the name of the thread that threw it, then asks the activity to
 * stop logging and waits half a second. After that it passes the same thread and exception to the
 * handler that was installed before it. The constructor takes that earlier handler, so the chain
 * is kept.
 */
package de.quataro.android.ssp;

import log.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private Thread.UncaughtExceptionHandler defaultHandler;
    private MainActivity activity;

    public CrashHandler(MainActivity mainActivity, Thread.UncaughtExceptionHandler oldHandler) {
        activity = mainActivity;
        defaultHandler = oldHandler;
    }

    public void uncaughtException(Thread t, Throwable e) {
        Logger.error(TAG, "Unbehandelte Ausnahme vom Thread(" + (t != null ? t.getName() : "unknown") + ") abgefangen!", e);

        if (activity != null) {
            // Stoppe logger
            try {
                // Any Throwable from stopping the logger or from the pause is swallowed, so a
                // second failure here can't stop the exception reaching the earlier handler.
                activity.stopLogging();
                try {
                    // Gives 500 ms between stopLogging and the handoff below.
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            } catch (Throwable e1) {
            }

        }

        // Lasse nachgelagerten Fehlerbehandlung außerdem ihre Arbeit verrichten.
        if (defaultHandler != null) {
            // Skipped when no earlier handler was given, and then the exception ends here after
            // being logged.
            defaultHandler.uncaughtException(t, e);
        }
    }
}
