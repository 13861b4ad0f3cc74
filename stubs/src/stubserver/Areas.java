// Prognosis areas of the stand-in prognosis server (data/areas.json), for local runs and tests:
// server selection, maintenance state and the map page.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

class Areas {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * index: into MaintenanceLocation; base: path of the prognosis base on server.example;
     * speedlimit in m/s; maintenance: state ON, OFF, SERVICE (for "days" from today) or MESSAGE
     * (today "from" to "to"), with "text".
     */
    static class Area {
        int index;
        String name;
        String base;
        double minLat, minLon, maxLat, maxLon, speedlimit;
        JsonObject maintenance;

        boolean contains(double lat, double lon) {
            return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
        }

        /**
         * The map page path: the base up to "rest", as WebMapFragment cuts it.
         */
        String pageRoot() {
            return base.substring(0, base.indexOf("rest"));
        }
    }

    private final Area[] areas;

    Areas(Path data) throws IOException {
        areas = new Gson().fromJson(StubServer.read(data, "areas.json"), Area[].class);
    }

    /**
     * Server selection: the area whose bounds hold the fix, as "<base>;<index>".
     */
    String select(JsonObject fix) {
        for (Area a : areas) {
            if (a.contains(fix.get("latitude").getAsDouble(), fix.get("longitude").getAsDouble())) {
                return "https://server.example" + a.base + ";" + a.index;
            }
        }
        throw new StubServer.Fail("NOT_IN_RANGE");
    }

    /**
     * The maintenance state in MaintenanceParser's text form; dates in UTC.
     */
    String maintenance(int index) {
        for (Area a : areas) {
            if (a.index == index) {
                JsonObject m = a.maintenance;
                String state = m.get("state").getAsString();
                LocalDate today = LocalDate.now(ZoneOffset.UTC);
                if (state.equals("SERVICE")) {
                    return state + "%" + DAY.format(today) + "-" + DAY.format(today.plusDays(m.get("days").getAsInt()))
                            + "%" + m.get("text").getAsString();
                }
                if (state.equals("MESSAGE")) {
                    return state + "%" + DAY.format(today) + "," + m.get("from").getAsString() + ","
                            + m.get("to").getAsString() + "%" + m.get("text").getAsString();
                }
                return state + "%";
            }
        }
        return "OFF%";
    }

    Area byPath(String path) {
        for (Area a : areas) {
            if (path.startsWith(a.pageRoot())) {
                return a;
            }
        }
        return null;
    }

    /**
     * The map page for ?standort=lon;lat&tf=: the area's traffic lights around the own position,
     * with the functions WebMapFragment calls.
     */
    String mapPage(Area a, Map<String, String> q, JsonArray lights) {
        JsonArray marks = new JsonArray();
        for (JsonElement e : lights) {
            JsonObject l = e.getAsJsonObject();
            if (a.contains(l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble())) {
                JsonArray m = new JsonArray();
                m.add(l.get("longitude"));
                m.add(l.get("latitude"));
                m.add(l.get("tlName"));
                marks.add(m);
            }
        }
        String[] pos = q.getOrDefault("standort", "0;0").split(";");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Testfeld " + q.get("tf") + "</title></head><body style=\"margin:0\"><canvas id=\"c\"></canvas><script>\n"
                + "var lights=" + marks + ", me=[" + Double.parseDouble(pos[0]) + "," + Double.parseDouble(pos[1]) + "], dim=0;\n"
                + "function draw() {\n"
                + "  var c=document.getElementById('c'), g=c.getContext('2d'), w=c.width=innerWidth, h=c.height=innerHeight*(1-dim), s=w/600;\n"
                + "  function xy(lon, lat) { return [w/2+(lon-me[0])*111195*Math.cos(me[1]*Math.PI/180)*s, h/2-(lat-me[1])*111195*s]; }\n"
                + "  g.fillStyle='#c00';\n"
                + "  lights.forEach(function(l) { var p=xy(l[0], l[1]); g.fillRect(p[0]-4, p[1]-4, 8, 8); g.fillText(l[2], p[0]+7, p[1]+4); });\n"
                + "  g.fillStyle='#06c'; g.beginPath(); g.arc(w/2, h/2, 6, 0, 7); g.fill();\n"
                + "}\n"
                + "function setDim(f) { dim=f; draw(); }\n"
                + "function moveOwnPosition(lon, lat) { me=[lon, lat]; draw(); }\n"
                + "function moveOwnPositions(l1, b1, l2, b2, l3, b3) { moveOwnPosition(l1, b1); }\n"
                + "draw();\n</script></body></html>";
    }
}
