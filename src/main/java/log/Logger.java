/*
 * Every public method funnels into the private write method, which builds the final text once and
 * sends it first to android.util.Log and then to the LogRouter installed by setRouter. Until
 * setRouter is called, lines reach only the platform log. The level each name maps to is fixed in
 * its one-line body, so changing a level means editing that body. The router is the only shared
 * state, and it is replaced by plain assignment.
 */
package log;

import android.util.Log;

import r4.LogRouter;

/**
 * Static logging front. Every call goes to android.util.Log and, once a router is set, to the
 * router's writers. Several method names stand for the same level.
 */
public final class Logger {

    /**
     * Null until setRouter is called. It is volatile so that a router set on one thread is seen by
     * logging calls made on any other thread.
     */
    private static volatile LogRouter router;

    private Logger() {
    }

    /**
     * Passing null detaches the router again, so later lines go to the platform log only.
     */
    public static void setRouter(LogRouter logRouter) {
        router = logRouter;
    }

    public static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void trace(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        write(Log.DEBUG, tag, msg, t);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    /**
     * Callers use this short form for plain progress messages, so it logs at info level.
     */
    public static void e(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void log(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void event(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void notice(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        write(Log.WARN, tag, msg, t);
    }

    public static void warning(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void warning(String tag, String msg, Throwable t) {
        write(Log.WARN, tag, msg, t);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    public static void exception(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    public static void errorWithException(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    /**
     * This is the only entry that uses Log.ASSERT, the highest level, so a LogFileWriter marks
     * these lines with 'A'.
     */
    public static void critical(String tag, String msg, Throwable t) {
        write(Log.ASSERT, tag, msg, t);
    }

    private static void write(int level, String tag, String msg, Throwable t) {
        // With a throwable, the stack trace follows the message on its own lines, so the platform
        // log and every file writer get the same combined text.
        String text = t == null ? msg : msg + '\n' + Log.getStackTraceString(t);
        Log.println(level, tag, text);
        // Read once into a local so that the null check and the call use the same router, even if
        // setRouter runs in between.
        LogRouter current = router;
        if (current != null) {
            current.write(level, tag, text);
        }
    }
}
