// Test drives of the stand-in test-drive host (signalinfo.example) and prognosis server, for local
// runs and tests: drive list and files from data/drives and workDir/drives, recording of drives
// (positiontransfer) and log upload (filetransfer) into workDir.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

class Drives {
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    private final List<Path> dirs;
    private final Path recorded;
    private final Path logs;
    /** Positions of each recording session, by uuid. */
    private final Map<String, List<JsonObject>> sessions = new ConcurrentHashMap<>();

    Drives(Path data, Path workDir) {
        dirs = List.of(data.resolve("drives"), workDir.resolve("drives"));
        recorded = workDir.resolve("drives").resolve("aufgezeichnet");
        logs = workDir.resolve("logs");
    }

    /**
     * The drive tree as DirectoryParser reads it. Files are fetched as
     * https://signalinfo.example/drives/<dirs>/<name>, which is root plus the folder names.
     */
    String list() throws IOException {
        JsonArray elems = new JsonArray();
        for (Path dir : dirs) {
            if (Files.isDirectory(dir)) {
                elems.addAll(node(dir).getAsJsonArray("elems"));
            }
        }
        JsonObject top = new JsonObject();
        top.addProperty("name", "");
        top.add("elems", elems);
        JsonObject r = new JsonObject();
        r.addProperty("root", "drives");
        r.add("directoryList", top);
        return r.toString();
    }

    private static JsonObject node(Path p) throws IOException {
        JsonObject n = new JsonObject();
        n.addProperty("name", p.getFileName().toString());
        if (Files.isDirectory(p)) {
            JsonArray elems = new JsonArray();
            try (Stream<Path> s = Files.list(p)) {
                for (Path c : (Iterable<Path>) s.sorted()::iterator) {
                    elems.add(node(c));
                }
            }
            n.add("elems", elems);
        }
        return n;
    }

    String file(String path) throws IOException {
        if (path.startsWith("/drives/")) {
            for (Path dir : dirs) {
                Path f = dir.resolve(path.substring(8));
                if (Files.isRegularFile(f)) {
                    return Files.readString(f);
                }
            }
        }
        return null;
    }

    String begin(String uuid) {
        sessions.put(uuid, Collections.synchronizedList(new ArrayList<>()));
        return "";
    }

    String record(JsonObject list) {
        List<JsonObject> s = sessions.computeIfAbsent(list.get("uuid").getAsString(),
                k -> Collections.synchronizedList(new ArrayList<>()));
        for (JsonElement e : list.getAsJsonArray("gpsRecords")) {
            s.add(e.getAsJsonObject());
        }
        return "";
    }

    /**
     * Writes the session's positions, in time order, as a drive file named after its first fix.
     */
    String end(String uuid) throws IOException {
        List<JsonObject> s = sessions.remove(uuid);
        if (s != null && !s.isEmpty()) {
            s.sort(Comparator.comparingLong(o -> o.get("utcTime").getAsLong()));
            JsonArray a = new JsonArray();
            s.forEach(a::add);
            Files.createDirectories(recorded);
            Files.writeString(recorded.resolve(NAME.format(Instant.ofEpochMilli(s.get(0).get("utcTime").getAsLong()))), a.toString());
        }
        return "";
    }

    String storeLog(String uuid, String filename, String text) throws IOException {
        Files.createDirectories(logs);
        Files.writeString(logs.resolve(uuid + "_" + filename), text);
        return "";
    }
}
