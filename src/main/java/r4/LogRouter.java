/*
 * Fans each line out to every LogFileWriter added so far. The copy-on-write list lets writers be
 * added while other threads are logging, without locking the loop.
 */
package r4;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each log line on to every registered writer.
 */
public class LogRouter {

    private final List<LogFileWriter> writers = new CopyOnWriteArrayList<>();

    public void addWriter(LogFileWriter writer) {
        writers.add(writer);
    }

    public void write(int level, String tag, String text) {
        for (LogFileWriter writer : writers) {
            writer.write(level, tag, text);
        }
    }
}
