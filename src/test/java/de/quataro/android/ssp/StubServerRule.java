package de.quataro.android.ssp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/**
 * Runs the server stand-in from stubs/ for a test class: {@code @ClassRule public static
 * StubServerRule stub = new StubServerRule();}. The surefire argLine points server.example and
 * signalinfo.example at it and trusts its certificate.
 */
public class StubServerRule extends ExternalResource {

    private StubServer server;

    @Override
    protected void before() throws Throwable {
        server = StubServer.start(Paths.get(System.getProperty("stub.dir")), Paths.get(System.getProperty("stub.work")));
    }

    @Override
    protected void after() {
        stop();
    }

    /** The GPS fixes of the stand-in's street, a record a second. */
    public static JsonArray track() throws IOException {
        return JsonParser.parseString(Files.readString(Paths.get(System.getProperty("stub.dir"),
                "data/drives/duesseldorf/strasse-nord"))).getAsJsonArray();
    }

    /** Stops the stand-in early, for tests of an unreachable server. */
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
