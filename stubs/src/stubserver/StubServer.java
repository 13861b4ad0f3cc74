// Stand-in for the prognosis server (server.example) and the test-drive host (signalinfo.example),
// for local runs and tests: HTTPS on 127.0.0.1:443, every reply computed from the files in stubs/data.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Starts, stops and routes. Call paths are those the app builds; an unknown path gets 404.
 */
public class StubServer {
    private static final String SELECTION = "/ssp-apha/rest/serverselection/v11";
    private static StubServer running;

    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub");
        t.setDaemon(true);
        return t;
    });
    private final Path data;
    private final Areas areas;
    private final Prognoses prognoses;
    private final Drives drives;

    /**
     * An error the app reads from HTTP 500: the message is a PrognosisStatus name.
     */
    static class Fail extends RuntimeException {
        Fail(String status) {
            super(status);
        }
    }

    private StubServer(Path stubsDir, Path workDir, SSLContext ssl) throws IOException {
        data = stubsDir.resolve("data");
        areas = new Areas(data);
        prognoses = new Prognoses(data);
        drives = new Drives(data, workDir);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /**
     * Starts the stand-in, or returns the one already running in this JVM, with the keys of
     * makeKeys.
     */
    public static synchronized StubServer start(Path stubsDir, Path workDir) throws Exception {
        if (running != null) {
            return running;
        }
        Path keys = makeKeys(workDir);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        running = new StubServer(stubsDir, workDir, ssl);
        return running;
    }

    /**
     * Makes the certificate for both host names and the trust store holding it in workDir, if
     * missing, and returns the key store. The build calls it before the tests, whose JVM reads
     * the trust store once.
     */
    static Path makeKeys(Path workDir) throws Exception {
        Files.createDirectories(workDir);
        Path keys = workDir.resolve("stub-keystore.p12");
        Path trust = workDir.resolve("stub-truststore.jks");
        Path pem = workDir.resolve("stub-cert.pem");
        if (!Files.exists(keys)) {
            Files.deleteIfExists(trust);
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=server.example", "-ext", "san=dns:server.example,dns:signalinfo.example",
                    "-keystore", keys, "-storetype", "PKCS12", "-storepass", "changeit");
        }
        if (!Files.exists(trust)) {
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keys, "-storepass", "changeit", "-file", pem);
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", pem,
                    "-keystore", trust, "-storetype", "JKS", "-storepass", "changeit");
        }
        return keys;
    }

    public void stop() {
        synchronized (StubServer.class) {
            server.stop(0);
            pool.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    /**
     * Arguments: stubsDir workDir, runs until the process is ended; or workDir alone, makes the keys.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 1) {
            makeKeys(Path.of(args[0]));
            return;
        }
        start(Path.of(args[0]), Path.of(args[1]));
        System.out.println("Stand-in läuft auf https://127.0.0.1:443");
    }

    private static void keytool(Object... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        for (Object a : args) {
            cmd.add(a.toString());
        }
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " fehlgeschlagen");
        }
    }

    static JsonElement read(Path dir, String name) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve(name)));
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String reply;
        try {
            URI uri = ex.getRequestURI();
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            Map<String, String> q = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String p : uri.getRawQuery().split("&")) {
                    int i = p.indexOf('=');
                    if (i > 0) {
                        q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), UTF_8));
                    }
                }
            }
            reply = route(ex.getRequestHeaders().getFirst("Host"), uri.getPath(), q, new String(in.readAllBytes(), UTF_8));
            if (reply == null) {
                code = 404;
                reply = "";
            }
        } catch (Fail e) {
            code = 500;
            reply = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            reply = "ERR_PROCESSING";
        }
        byte[] out = reply.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.startsWith("<") ? "text/html; charset=utf-8"
                : reply.startsWith("{") || reply.startsWith("[") ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String route(String host, String path, Map<String, String> q, String body) throws IOException {
        if (host != null && host.startsWith("signalinfo.example")) {
            return drives.file(path);
        }
        switch (path) {
            case SELECTION + "/query":
                return areas.select(json(body));
            case SELECTION:
                return areas.maintenance(Integer.parseInt(q.get("area")));
            case SELECTION + "/keyvalidation":
                // Licence check: always refused, i.e. the key grants no area.
                return "";
            case "/ssp-apha/rest/drivelist/v0":
                return drives.list();
        }
        Areas.Area a = areas.byPath(path);
        if (a == null) {
            return null;
        }
        if (path.equals(a.pageRoot())) {
            return areas.mapPage(a, q, prognoses.lights);
        }
        switch (path.substring(a.pageRoot().length() - 1)) {
            case "/rest/position/v17":
                return prognoses.position(a, json(body));
            case "/rest/position/v17/predForSg":
                return prognoses.update(json(body));
            case "/rest/version/v2":
                JsonObject v = read(data, "version.json").getAsJsonObject();
                v.addProperty("timestamp", System.currentTimeMillis());
                return v.toString();
            case "/rest/mapquery/v1":
                return a.name;
            case "/rest/filetransfer/v2/transferzip":
                return drives.storeLog(q.get("uuid"), q.get("filename"), body);
            case "/rest/positiontransfer/v2":
                return drives.record(json(body));
            case "/rest/positiontransfer/v2/begin":
                return drives.begin(q.get("uuid"));
            case "/rest/positiontransfer/v2/end":
                return drives.end(q.get("uuid"));
        }
        return null;
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }
}
