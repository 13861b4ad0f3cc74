/*
 * Tests the model's reply parsers under Robolectric, so that Android classes such as Bitmap are
 * available. One canned full prediction reply, FULL, is parsed into AppData and checked field by
 * field, and its parsed prognoses then serve as the starting state for an update reply. Further
 * tests feed literal strings to the maintenance parser, serialize an image message and build a
 * drive catalog from a directory listing. Each assertion pins how a reply field maps to a getter,
 * so remapping a field fails here.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import catalog.Catalog;
import catalog.CatalogNode;
import de.quataro.ssp.client.AppMessage1;
import detour.DetourSign;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * The first signal group has no turns, level 0 and operatesOnRequest 29, and the second turns
     * LEFT at level 1. A prediction is a ';'-separated list of "second:value" pairs.
     */
    private static final String FULL = "{\"utcTime\":5000,\"utcTimeReceived\":4900,\"speedlimit\":13.9,\"value\":2,\"extent\":7,"
        + "\"virtualVms\":[\"iVBORw0KGgo=\"],"
        + "\"detour\":{\"detourId\":\"U1\",\"detourSign\":\"LEFT\",\"distance\":120.5,\"ratio\":0.5},"
        + "\"predictionSignalgroups\":["
        + "{\"turns\":[],\"distance\":80,\"prediction\":\"0:0.0;10:0.5;20:1.0\",\"predictionDuration\":60,\"sgUid\":\"101001\","
        + "\"sgName\":\"K101 FG1\",\"tlName\":\"K101\",\"startTime\":4000,\"level\":0,\"operatesOnRequest\":29},"
        + "{\"turns\":[\"LEFT\"],\"distance\":260,\"prediction\":\"0:1.0\",\"predictionDuration\":30,\"sgUid\":\"102002\","
        + "\"sgName\":\"K102 FG2\",\"tlName\":\"K102\",\"startTime\":4000,\"level\":1,\"operatesOnRequest\":0}],"
        + "\"messages\":[{\"prio\":3,\"prioBike\":1,\"eventId\":\"E1\",\"text\":\"Baustelle\",\"icon\":\"warn\",\"timestamp\":4000}],"
        + "\"predictionLanes\":[{\"turns\":[\"LEFT\",\"AHEAD\"],\"distance\":80,\"level\":0}]}";

    @Test
    public void fullReplyFillsEverySlotOfAppData() {
        AppData data = new PredictionParser().parsePrediction(FULL);

        // utcTimeReceived becomes the start time and utcTime the end time.
        assertEquals(4900, data.getStartTime());
        assertEquals(5000, data.getEndTime());
        assertEquals(13.9f, data.getSpeed(), 0.001f);
        // value maps to the count, virtualVms to the tags, detour to the header and messages to
        // the items.
        assertEquals(2, data.getCount());
        assertEquals(Arrays.asList("iVBORw0KGgo="), data.getTags());
        assertEquals("U1", data.getHeader().getDetourId());
        assertEquals(DetourSign.LEFT, data.getHeader().getSign());
        assertEquals("E1", ((AppMessage1) data.getItems().get(0)).getEventId());

        List<Prognosis> prognoses = data.getPendingItems();
        Prognosis near = prognoses.get(0);
        assertEquals("101001", near.getSgUid());
        // A signal group with an empty turns list is read as going AHEAD.
        assertEquals(Arrays.asList(TurnDirection.AHEAD), near.getTurns());
        // 29 = 0x1D: request mode 1, active and finished.
        assertEquals(1, near.getOperatesOnRequest());
        assertTrue(near.isActive() && near.isFinished());
        // Only the nearest prognosis gets the priority from "extent".
        assertEquals(7, near.getPriority());
        assertEquals(0, prognoses.get(1).getPriority());
        List<PrognosisItem> items = near.getItems();
        // Each of the three pairs gives one item: 0.0 is red, 0.5 is uncertain and 1.0 is green.
        assertEquals(PrognosisKind.red, items.get(0).getKind());
        assertEquals(PrognosisKind.uncertain, items.get(1).getKind());
        assertEquals(PrognosisKind.green, items.get(2).getKind());
        // The last item ends at predictionDuration, converted to milliseconds: 60 s × 1000 =
        // 60000.
        assertEquals(60000, items.get(2).getSecEnd());

        // The lane is tied to the level-0 signal group that goes straight ahead.
        assertEquals("101001", ((TurnLane) data.getReceivedItems().get(0)).getSgUid());
    }

    @Test
    public void updateReplyRefreshesMatchingPrognosisAndGivesServerTimes() {
        // Parsed from FULL, so the list holds 101001 and then 102002, while the update names only
        // 101001.
        LinkedList<Prognosis> prognoses = new LinkedList<>(new PredictionParser().parsePrediction(FULL).getPendingItems());
        String update = "{\"utcTime\":9000,\"utcTimeReceived\":8800,\"predictionSignalgroups\":["
            + "{\"prediction\":\"0:1.0;5:0.0\",\"predictionDuration\":40,\"sgUid\":\"101001\",\"startTime\":8000}]}";

        // Afterwards the list entry whose sgUid matches carries the update's start time and items,
        // and the returned record holds the update's server times.
        LatencyRecord record = new PredictionParser().parsePredictionTimes(update, prognoses);

        assertEquals(8800, record.getStartTime());
        assertEquals(9000, record.getEndTime());
        Prognosis refreshed = prognoses.get(0);
        assertEquals(8000, refreshed.getStartTime());
        List<PrognosisItem> items = refreshed.getItems();
        assertEquals(2, items.size());
        // "0:1.0;5:0.0" gives two items, the first green. The last ends at the new
        // predictionDuration: 40 s = 40000 ms.
        assertEquals(PrognosisKind.green, items.get(0).getKind());
        assertEquals(40000, items.get(1).getSecEnd());
        // 102002 is absent from the update and keeps its single item from "0:1.0".
        assertEquals(1, prognoses.get(1).getItems().size());
    }

    @Test
    public void maintenanceParserReadsEachMode() {
        // The zone is a static field, so UTC makes the instants below exact, and it stays set for
        // later tests in the same JVM.
        MaintenanceParser.zoneOffset = ZoneOffset.UTC;
        MaintenanceParser parser = new MaintenanceParser();

        // A reply has the form MODE%ranges%text, and an empty rest is allowed for ON.
        assertEquals(MaintenanceMode.ON, parser.parse("ON%").getState());
        assertEquals(MaintenanceMode.OFF, parser.parse("OFF%Text").getState());
        assertNull(parser.parse("OFF%Text").getText());
        // An empty reply yields a status equal to the OFF_STATUS constant.
        assertEquals(MaintenanceParser.OFF_STATUS, parser.parse(""));

        // Ranges are separated by '|', and "kaputt" is not a range, so two of the three entries
        // remain.
        MaintenanceStatus service = parser.parse("SERVICE%1.2.2027-3.2.2027|kaputt|10.2.2027-11.2.2027%Umbau");
        assertEquals(MaintenanceMode.SERVICE, service.getState());
        assertEquals("Umbau", service.getText());
        assertEquals(2, service.getRanges().size());
        TimeRange first = (TimeRange) service.getRanges().first();
        // The second date is the exclusive end at its midnight: 2027-02-02T23:00Z lies inside, and
        // the end is 2027-02-03T00:00Z.
        assertTrue(first.contains(Instant.parse("2027-02-02T23:00:00Z")));
        assertEquals(Instant.parse("2027-02-03T00:00:00Z"), first.getEnd());

        // A MESSAGE entry is day,start,end, here 5.3.2027 from 8:00 to 9:30.
        MaintenanceStatus message = parser.parse("MESSAGE%5.3.2027,8:00,9:30%Wartung");
        assertEquals(MaintenanceMode.MESSAGE, message.getState());
        TimeRange window = (TimeRange) message.getRanges().first();
        // With the zone set to UTC, 9:00 on that day lies inside and the window ends exactly at
        // 9:30Z.
        assertTrue(window.contains(Instant.parse("2027-03-05T09:00:00Z")));
        assertEquals(Instant.parse("2027-03-05T09:30:00Z"), window.getEnd());
        // A MESSAGE without a valid range or text stays off.
        assertEquals(MaintenanceParser.OFF_STATUS, parser.parse("MESSAGE%5.3.2027"));
        // An entry without its end time is skipped, the next one still counts.
        assertEquals(1, parser.parse("MESSAGE%5.3.2027,8:00,|6.3.2027,8:00,9:30%Wartung").getRanges().size());
        assertEquals("Erfurt", MaintenanceLocation.ERFURT.getLabel());
    }

    /** A virtual board message, which carries an image, can be serialized. */
    @Test
    public void messageWithImageSerializes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 2×2 ARGB bitmap with id "7" and kind "virtvms". The round trip throws if the message,
        // bitmap included, cannot be written or read.
        new ObjectOutputStream(bytes).writeObject(new AppMessage(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "7", "virtvms"));
        AppMessage read = (AppMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Virtuelle Tafel 7", read.getText());
    }

    @Test
    public void directoryParserBuildsTheDriveTree() {
        // The root has an empty name. K101 holds two leaf entries and "leer" holds none.
        Catalog catalog = new DirectoryParser().parse("{\"root\":\"fahrten\",\"directoryList\":{\"name\":\"\",\"elems\":["
            + "{\"name\":\"K101\",\"elems\":[{\"name\":\"drive1\"},{\"name\":\"drive1_prog\"}]},"
            + "{\"name\":\"leer\",\"elems\":[]}]}}");

        assertEquals("fahrten", catalog.getBasePath());
        List<CatalogNode> dirs = catalog.getRoot().getChildren();
        // The empty directory is dropped.
        assertEquals(1, dirs.size());
        assertEquals("K101", dirs.get(0).getName());
        assertEquals("drive1_prog", dirs.get(0).getChildren().get(1).getName());
        // A leaf, given without elems, has null children rather than an empty list.
        assertNull(dirs.get(0).getChildren().get(0).getChildren());
        // Malformed JSON yields null instead of an exception.
        assertNull(new DirectoryParser().parse("{kaputt"));
    }
}
