/*
 * Holds app-wide values in static fields of a class that is never instantiated. Service URLs are
 * built once from private version numbers. Mutable fields carry shared state such as the current
 * city, area and map data, plus run and display flags. Fields read from more than one thread use
 * atomic wrappers. Plain fields such as orientation, counter and refreshRate have no visibility
 * guarantee across threads.
 */
package de.quataro.android.ssp;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import detour.Detour;
import app.model.MaintenanceLocation;
import app.model.SignalGroup;

public abstract class AppConstants {

    private static final int VERSION = 11;
    private static final int VERSION_DRIVE_LIST = 0;

    /**
     * The query URL is the server selection URL plus "/query", so with VERSION 11 both end in
     * ".../serverselection/v11..." and change together.
     */
    public static final String QUERY_URL = "https://server.example/ssp-apha/rest/serverselection/v"
        + Integer.toString(VERSION) + "/query";
    public static final String SERVER_SELECTION_URL = "https://server.example/ssp-apha/rest/serverselection/v"
        + Integer.toString(VERSION) + "";
    /**
     * Has its own version counter, so with VERSION_DRIVE_LIST 0 the path ends in "drivelist/v0",
     * independent of VERSION.
     */
    public static final String DRIVE_LIST_URL = "https://server.example/ssp-apha/rest/drivelist/v"
        + Integer.toString(VERSION_DRIVE_LIST);
    public static final String KEY_VALIDATION_URL = SERVER_SELECTION_URL + "/keyvalidation";

    private static final int VERSION_POSITION_TRANSFER = 2;
    /**
     * Relative path with no leading slash; with version 2 it reads "positiontransfer/v2", and the
     * begin and end URLs below append "/begin" and "/end".
     */
    public static final String POSITION_TRANSFER_PATH = "positiontransfer/v"
        + Integer.toString(VERSION_POSITION_TRANSFER);
    public static final String MAP_QUERY_PATH = "/mapquery/v" + Integer.toString(1);

    public static final String POSITION_BEGIN_URL = POSITION_TRANSFER_PATH + "/begin";
    public static final String POSITION_END_URL = POSITION_TRANSFER_PATH + "/end";

    /**
     * Not final, so any code can reassign this default at run time.
     */
    public static String DEFAULT_CODE = "683059";
    public static int orientation;

    public static String areaName;

    public static String packageName;

    public static MaintenanceLocation currentCity;

    public static int driveStartOrientation;

    public static SignalGroup currentArea;

    public static Detour mapData;

    public static int counter = 0;

    /**
     * All three flags start false because AtomicBoolean() defaults to false.
     */
    public static AtomicBoolean running = new AtomicBoolean();
    public static AtomicBoolean paused = new AtomicBoolean();
    public static AtomicBoolean ready = new AtomicBoolean();

    public static float refreshRate = 0;

    /**
     * Starts at 40 and can be changed atomically from any thread.
     */
    public static AtomicInteger threshold = new AtomicInteger(40);

    public static AtomicBoolean firstRun = new AtomicBoolean();

    public static AtomicInteger actionBarHeight = new AtomicInteger();

    public static AtomicInteger maxBicycleSpeed = new AtomicInteger();

    public static AtomicBoolean pendingX = new AtomicBoolean(false);
    public static AtomicBoolean driveDataShown = new AtomicBoolean(false);
    public static AtomicBoolean achievementDetailShown = new AtomicBoolean(false);

}
