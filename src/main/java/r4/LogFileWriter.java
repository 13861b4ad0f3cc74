/*
 * Keeps at most one open FileWriter and swaps it when the local calendar day of a line differs
 * from the day the open file was started on. write and close are synchronized and share the fields
 * out, day and closed. After close, every later write is dropped. An I/O failure is reported to
 * the platform log and the line is lost, not thrown to the caller.
 */
package r4;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines at or above a level to a daily file in getFilesDir(), named
 * "sspandroid-yyyyMMdd-HHmmss.log" after the moment it was opened. SendLogsTask uploads and prunes
 * these files.
 */
public class LogFileWriter {

    private final File dir;
    /**
     * Lines below this Log level are dropped, and VERBOSE, the lowest standard level, lets every
     * standard level through.
     */
    private int level = Log.VERBOSE;
    private Writer out;
    private String day;
    private boolean closed;

    public LogFileWriter(Context context) {
        dir = context.getFilesDir();
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public synchronized void write(int lineLevel, String tag, String text) {
        if (closed || lineLevel < level) {
            return;
        }
        Date now = new Date();
        // SimpleDateFormat is not thread-safe, hence a fresh one per call. It uses the default
        // time zone, so the day rolls over at local midnight.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        try {
            // day is null before the first line, so the first write opens a file, and a later date
            // change closes the old file first.
            if (!today.equals(day)) {
                closeFile();
                String name = "sspandroid-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".log";
                // The file is opened in append mode, so a file of the same name from the same
                // second is extended, not overwritten.
                out = new FileWriter(new File(dir, name), true);
                day = today;
            }
            // The letter is the Log level used as an index into "VVVDIWEA", clamped to 0..7. For
            // example, WARN (5) gives 'W' and ASSERT (7) gives 'A'.
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " "
                + "VVVDIWEA".charAt(Math.min(Math.max(lineLevel, 0), 7)) + "/" + tag + ": " + text + "\n");
            out.flush();
        } catch (IOException e) {
            Log.w("LogFileWriter", "Protokolldatei nicht beschreibbar", e);
        }
    }

    public synchronized void close() {
        // Set before closing, so that no later write on this object can open a new file.
        closed = true;
        closeFile();
    }

    private void closeFile() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.w("LogFileWriter", "Protokolldatei nicht geschlossen", e);
            }
            out = null;
        }
    }
}
