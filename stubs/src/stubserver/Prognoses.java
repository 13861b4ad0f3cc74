// Traffic lights of the stand-in prognosis server (data/lights.json, data/notices.json), for local
// runs and tests: computes the prognosis replies of position/v17 and predForSg from the fixed cycles.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class Prognoses {
    /** Range ahead in m, as far as the app draws; also the range of messages, signs and detours. */
    private static final double RANGE = 300;
    /** Half width in m of the corridor along the heading in which lights count as ahead. */
    private static final double CORRIDOR = 25;
    /** Prognosis horizon in s. */
    private static final int HORIZON = 120;
    /** Metres per degree of latitude. */
    private static final double M = 111195;

    final JsonArray lights;
    private final JsonObject notices;
    /** "uuid index" of each virtual sign sent to a client that has not left its range since. */
    private final Set<String> signsSent = ConcurrentHashMap.newKeySet();

    Prognoses(Path data) throws IOException {
        lights = StubServer.read(data, "lights.json").getAsJsonArray();
        notices = StubServer.read(data, "notices.json").getAsJsonObject();
    }

    /**
     * Full prognosis for the lights ahead of the newest fix (gpsRecords[0]) along its heading.
     * Request value bits: 2 bicycle, 4 ford search, 8 virtual signs. Reply value bits, as
     * PredictionViewThread reads them: 1 stop (bicycle, nearest AHEAD group red), 2 answer to a
     * ford search. operatesOnRequest: the group's mode (bits 0-1) plus 4, reliable (fixed cycle).
     */
    String position(Areas.Area a, JsonObject req) {
        JsonArray recs = req.getAsJsonArray("gpsRecords");
        if (recs == null || recs.size() == 0) {
            throw new StubServer.Fail("BAD_COORDINATES");
        }
        JsonObject fix = recs.get(0).getAsJsonObject();
        double lat = fix.get("latitude").getAsDouble(), lon = fix.get("longitude").getAsDouble();
        double h = Math.toRadians(fix.get("heading").getAsDouble());
        if (!a.contains(lat, lon)) {
            throw new StubServer.Fail("NOT_IN_RANGE");
        }
        long received = System.currentTimeMillis();
        long t = req.get("utcTime").getAsLong();
        int flags = req.get("value").getAsInt();
        JsonArray groups = new JsonArray();
        double nearest = RANGE + 1;
        boolean red = false;
        for (JsonElement e : lights) {
            JsonObject l = e.getAsJsonObject();
            double[] d = offset(lat, lon, l);
            double along = d[0] * Math.sin(h) + d[1] * Math.cos(h);
            if (along < 0 || along > RANGE || Math.abs(d[0] * Math.cos(h) - d[1] * Math.sin(h)) > CORRIDOR) {
                continue;
            }
            for (JsonElement ge : l.getAsJsonArray("groups")) {
                JsonObject g = ge.getAsJsonObject();
                JsonObject sg = predict(g, t);
                sg.add("turns", g.get("turns"));
                sg.addProperty("distance", Math.round(along * 10) / 10.0);
                sg.add("sgName", g.get("sgName"));
                sg.add("tlName", l.get("tlName"));
                sg.add("level", g.get("level"));
                sg.addProperty("operatesOnRequest", g.get("operatesOnRequest").getAsInt() | 4);
                groups.add(sg);
                if (along < nearest && g.getAsJsonArray("turns").contains(new JsonPrimitive("AHEAD"))) {
                    nearest = along;
                    red = !green(g, t / 1000);
                }
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("utcTime", System.currentTimeMillis());
        r.addProperty("utcTimeReceived", received);
        r.addProperty("speedlimit", a.speedlimit);
        r.addProperty("value", ((flags & 2) != 0 && red ? 1 : 0) | ((flags & 4) != 0 ? 2 : 0));
        r.addProperty("extent", 0);
        r.add("predictionSignalgroups", groups);
        JsonArray messages = new JsonArray();
        for (JsonElement e : notices.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            if (near(lat, lon, m) >= 0) {
                m.remove("latitude");
                m.remove("longitude");
                m.addProperty("timestamp", received);
                messages.add(m);
            }
        }
        r.add("messages", messages);
        JsonArray signs = new JsonArray();
        JsonArray virtualSigns = notices.getAsJsonArray("virtualSigns");
        for (int i = 0; i < virtualSigns.size(); i++) {
            // A sign goes to a client once while it stays within range, as the app takes each one
            // it receives for a new sign.
            JsonObject sign = virtualSigns.get(i).getAsJsonObject();
            String sent = req.get("uuid") + " " + i;
            if (near(lat, lon, sign) < 0) {
                signsSent.remove(sent);
            } else if ((flags & 8) != 0 && signsSent.add(sent)) {
                signs.add(sign.get("png"));
            }
        }
        r.add("virtualVms", signs);
        for (JsonElement e : notices.getAsJsonArray("detours")) {
            JsonObject d = e.getAsJsonObject();
            double dist = near(lat, lon, d);
            if (dist >= 0) {
                JsonObject o = new JsonObject();
                o.add("detourId", d.get("detourId"));
                o.add("detourSign", d.get("detourSign"));
                o.addProperty("distance", Math.round(dist));
                o.add("ratio", d.get("ratio"));
                r.add("detour", o);
            }
        }
        if (!r.has("detour") && req.has("detourId")) {
            // The client still shows a detour that is no longer near: end it (no id, sign END).
            JsonObject o = new JsonObject();
            o.addProperty("detourSign", "END");
            o.addProperty("distance", 0);
            o.addProperty("ratio", 0);
            r.add("detour", o);
        }
        return r.toString();
    }

    /**
     * Update reply for the asked sgUids.
     */
    String update(JsonObject req) {
        long received = System.currentTimeMillis();
        long t = req.get("utcTime").getAsLong();
        JsonArray groups = new JsonArray();
        for (JsonElement id : req.getAsJsonArray("sgUids")) {
            for (JsonElement e : lights) {
                for (JsonElement g : e.getAsJsonObject().getAsJsonArray("groups")) {
                    if (g.getAsJsonObject().get("sgUid").equals(id)) {
                        groups.add(predict(g.getAsJsonObject(), t));
                    }
                }
            }
        }
        if (groups.size() == 0) {
            throw new StubServer.Fail("NO_SIGNALGROUP");
        }
        JsonObject r = new JsonObject();
        r.addProperty("utcTime", System.currentTimeMillis());
        r.addProperty("utcTimeReceived", received);
        r.add("predictionSignalgroups", groups);
        return r.toString();
    }

    /**
     * prediction, predictionDuration, sgUid and startTime of a group from the whole second of t:
     * "sec:probability;" at every change within the horizon, as Prognosis.parseItems reads it.
     */
    private static JsonObject predict(JsonObject g, long t) {
        long t0 = t / 1000;
        StringBuilder p = new StringBuilder();
        boolean prev = false;
        for (int k = 0; k < HORIZON; k++) {
            boolean now = green(g, t0 + k);
            if (k == 0 || now != prev) {
                p.append(k).append(now ? ":1;" : ":0;");
            }
            prev = now;
        }
        JsonObject o = new JsonObject();
        o.addProperty("prediction", p.toString());
        o.addProperty("predictionDuration", HORIZON);
        o.add("sgUid", g.get("sgUid"));
        o.addProperty("startTime", t0 * 1000);
        return o;
    }

    /**
     * Green at epoch second sec: the cycle counts from second 0 of the epoch, green from
     * greenStart to greenEnd (which may wrap past the cycle's end).
     */
    private static boolean green(JsonObject g, long sec) {
        int cycle = g.get("cycle").getAsInt(), start = g.get("greenStart").getAsInt();
        return Math.floorMod(sec - start, cycle) < Math.floorMod(g.get("greenEnd").getAsInt() - start, cycle);
    }

    /**
     * Metres east and north from (lat, lon) to o's latitude/longitude.
     */
    private static double[] offset(double lat, double lon, JsonObject o) {
        return new double[] {(o.get("longitude").getAsDouble() - lon) * M * Math.cos(Math.toRadians(lat)),
                (o.get("latitude").getAsDouble() - lat) * M};
    }

    /**
     * Distance in m to o, or -1 beyond the range.
     */
    private static double near(double lat, double lon, JsonObject o) {
        double[] d = offset(lat, lon, o);
        double dist = Math.hypot(d[0], d[1]);
        return dist <= RANGE ? dist : -1;
    }
}
