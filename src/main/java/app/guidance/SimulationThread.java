/*
 * Feeds scripted forecasts and locations into a PredictionViewThread from its own background
 * thread. After a ten-second start delay it ticks about once per second. On ticks 0, 45, 68 and 97
 * it builds a forecast JSON stamped with the current time, parses it through the ForecastManager
 * singleton and passes the result to applyPredictions. On every tick within the speeds array it
 * sends a Location carrying the next speed to updateLocation. The loop ends only after
 * setRunning(false) has been seen at the check under lock that follows each tick.
 */
package app.guidance;

import android.location.Location;

import log.Logger;

/**
 * Feeds a fixed speed sequence and a few prediction sets into the listener, one tick per second,
 * until setRunning(false) is called.
 */
public class SimulationThread extends Thread
{
    /**
     * Guards running, so a value written by setRunning on another thread is seen by the loop's
     * check.
     */
    private final Object lock = new Object();

    /**
     * One entry per tick, passed to Location.setSpeed, which takes metres per second; past the
     * last entry the ticks continue without location updates.
     */
    double[] speeds = {
            0.25,
            1.010445475578308,
            2.102379560470581,
            3.12774658203125,
            3.1557250022888184,
            2.79001784324646,
            2.550490140914917,
            2.0861446857452393,
            2.012485980987549,
            2.0497803688049316,
            2.51509428024292,
            3.6315972805023193,
            5.301848888397217,
            7.180842399597168,
            8.700051307678223,
            10.017390251159668,
            10.560800552368164,
            11.100761413574219,
            10.961026191711426,
            11.0614652633667,
            10.882647514343262,
            10.780041694641113,
            11.031599998474121,
            11.070884704589844,
            11.240283966064453,
            11.320357322692871,
            11.080545425415039,
            10.79029655456543,
            10.540574073791504,
            10.640470504760742,
            9.780183792114258,
            8.86002254486084,
            8.151987075805664,
            6.8301167488098145,
            6.681915760040283,
            5.664670944213867,
            3.560898780822754,
            2.370189666748047,
            0.8899999856948853,
            0.31400635838508606,
            0.01999999955296516,
            0.1702938675880432,
            0.2475883662700653,
            0.0,
            0.4750789403915405,
            1.2081390619277954,
            2.2799999713897705,
            2.816025495529175,
            5.185103416442871,
            7.125903129577637,
            8.192691802978516,
            9.091238021850586,
            9.711668968200684,
            10.310121536254883,
            10.880373001098633,
            11.170219421386719,
            11.400016784667969,
            11.682071685791016,
            12.190147399902344,
            12.660141944885254,
            12.780390739440918,
            12.172994613647461,
            11.410109519958496,
            10.110177993774414,
            10.2621488571167,
            7.409999847412109,
            6.000674724578857,
            4.610097885131836,
            4.199999809265137,
            4.727155685424805,
            6.5877766609191895,
            8.320150375366211,
            9.402573585510254,
            9.750738143920898,
            9.972005844116211,
            10.340004920959473,
            10.739999771118164,
            10.740017890930176,
            10.710004806518555,
            10.901031494140625,
            11.150542259216309,
            11.05029010772705,
            11.090545654296875,
            10.514571189880371,
            9.817749977111816,
            10.651520729064941,
            9.552094459533691,
            8.442368507385254,
            7.743125915527344,
            7.000349998474121,
            5.860076904296875,
            4.861481666564941,
            4.380011558532715,
            4.070442199707031,
            4.020795822143555,
            3.9850218296051025,
            5.05167293548584,
            5.510009288787842,
            6.440000057220459,
            6.660750389099121,
            7.390060901641846,
            8.270054817199707,
            8.290295600891113,
            8.810022354125977,
            7.231555938720703,
            7.410107612609863
    };


    /**
     * Receives both parsed predictions and simulated locations, always on this thread; set once in
     * the constructor.
     */
    private PredictionViewThread listener;
    /**
     * Starts true. Even if false is set before start, the do-while still performs one tick after
     * the initial delay before it stops.
     */
    private boolean running = true;

    public SimulationThread(PredictionViewThread listener) {
        this.listener = listener;
    }

    /**
     * Callable from any thread; the loop picks up the new value at its next check, after the
     * current tick's sleep.
     */
    public void setRunning(boolean running) {
        Logger.debug("StubThread", "setRunning("+running+") aufgerufen");
        synchronized (lock) {
            this.running = running;
        } 
    }

    @Override
    public void run() {
        // Tick counter that selects which scripted forecast, if any, is sent and which speed is
        // used.
        int i = 0;

        try {
            // An interrupt here only cuts the ten-second wait short; the loop then starts at once.
            sleep(10000);
        } catch (InterruptedException e) {
            Logger.debug("StubThread", "Unterbrochen");                
        }

        Logger.debug("StubThread", "Los geht's... Anzahl Geschwindigkeitsmessungen:"+speeds.length);
        do {
            try {

                String json;

                // A new Location each tick with fixed accuracy, altitude and coordinates, so only
                // speed and time differ between updates.
                Location location = new Location("SimProvider");
                location.setAccuracy(0.1f);
                location.setAltitude(569);
                location.setLatitude( 0.1 );
                location.setLongitude( 0.1 );

                // A single clock read per tick serves as utcTime and startTime in the JSON and as
                // the base of the location time, so they agree.
                long now = System.currentTimeMillis();

                // The tick checks are independent and use distinct indices, so at most one
                // forecast is sent per tick. Ticks 0 and 45 carry two signal groups, while ticks
                // 68 and 97 carry only the group with uid 778899.
                if( i == 0 )
                {
                    json = "{"
                        + "\"utcTime\":\"" + now + "\","
                        + "\"speedlimit\":\"13.88\","
                        + "\"predictionSignalgroups\":["
                            + "{"
                                + "\"turns\":[\"AHEAD\",\"RIGHT\"],"
                                + "\"distance\":230.0,"
                                + "\"prediction\":\"0:0;19:1;70:0\","
                                + "\"predictionDuration\":90,"
                                + "\"sgUid\":\"778899\","
                                + "\"sgName\":\"Hiltensperger\","
                                + "\"startTime\":" + Long.toString(now)
                            + "}, {"
                                + "\"turns\":[\"LEFT\"],"
                                + "\"distance\":220.0,"
                                + "\"prediction\":\"0:0;17:1;68:0\","
                                + "\"predictionDuration\":90,"
                                + "\"sgUid\":\"778898\","
                                + "\"sgName\":\"HiltenspergerL\","
                                + "\"startTime\":" + Long.toString(now) 
                            + "}"
                        + "]"
                    + "}";
                    // Parsing and the applyPredictions call both run on this thread, so the
                    // listener receives the result here.
                    listener.applyPredictions( ForecastManager.getInstance().parseForecasts( json , now, now ) );
                }                    

                if( i == 45 )
                {
                    json = "{"
                        + "\"utcTime\":\"" + now + "\","
                        + "\"speedlimit\":\"13.88\","
                        + "\"predictionSignalgroups\":["
                            + "{"
                                + "\"turns\":[\"AHEAD\",\"RIGHT\"],"
                                + "\"distance\":230.0,"
                                + "\"prediction\":\"0:0;19:1;70:0\","
                                + "\"predictionDuration\":90,"
                                + "\"sgUid\":\"778899\","
                                + "\"sgName\":\"Teng\","
                                + "\"startTime\":" + Long.toString(now)
                            + "}, {"
                                + "\"turns\":[\"LEFT\"],"
                                + "\"distance\":220.0,"
                                + "\"prediction\":\"\","
                                + "\"predictionDuration\":90,"
                                + "\"sgUid\":\"778898\","
                                + "\"sgName\":\"TengL\","
                                + "\"startTime\":" + Long.toString(now) 
                                + "}"
                        + "]"
                    + "}";
                    listener.applyPredictions( ForecastManager.getInstance().parseForecasts( json , now, now ) );
                }
                if( i == 68 )
                {
                    json = "{"
                        + "\"utcTime\":\"" + now + "\","
                        + "\"speedlimit\":\"13.88\","
                        + "\"predictionSignalgroups\":["
                            + "{"
                                + "\"turns\":[\"AHEAD\",\"RIGHT\"],"
                                + "\"distance\":220.0,"
                                + "\"prediction\":\"0:0;21:1;30:0;45:1\","
                                + "\"predictionDuration\":90,"
                                + "\"sgUid\":\"778899\","
                                + "\"sgName\":\"Georgen\","
                                + "\"startTime\":" + Long.toString(now)
                            + "}"
                        + "]"
                    + "}";
                    listener.applyPredictions( ForecastManager.getInstance().parseForecasts( json , now, now ) );
            }                    
                if( i == 97 )
                {
                    json = "{"
                        + "\"utcTime\":\"" + now + "\","
                        + "\"speedlimit\":\"13.88\","
                        + "\"predictionSignalgroups\":["
                            + "{"
                                + "\"turns\":[\"AHEAD\",\"RIGHT\"],"
                                + "\"distance\":230.0,"
                                + "\"prediction\":\"0:0;19:1;70:0\","
                                + "\"predictionDuration\":90,"
                                + "\"sgUid\":\"778899\","
                                + "\"sgName\":\"Georgen2\","
                                + "\"startTime\":" + Long.toString(now)
                            + "}"
                        + "]"
                    + "}";
                    listener.applyPredictions( ForecastManager.getInstance().parseForecasts( json , now, now ) );
                }

                // Keeps the index inside the array; past its end the thread keeps sleeping and
                // ticking without sending anything.
                if( i < speeds.length )
                {
                    location.setSpeed( (float) speeds[i] );
                    // The fix time is set half a second before this tick's clock read.
                    location.setTime( now - 500 );

                    listener.updateLocation( location );
                }

                Logger.debug("StubThread", "Schlafe für 1 Sekunde "+i);
                // An interrupt during this sleep skips i++, so the next pass repeats the same
                // tick, resending its speed and, on ticks 0, 45, 68 or 97, its forecast.
                sleep(1000);
                i++;
            } catch (InterruptedException e) {
                Logger.debug("StubThread", "Unterbrochen");                
            }
            // Read under the same lock that setRunning writes under. Interrupting the thread never
            // ends the loop; only this flag does, and only after the tick in progress has finished
            // its sleep.
            synchronized (lock) {
                if(!running) {
                    break;
                }
            }
        } while(true);
        // Logs the tick count reached when the loop stops.
        Logger.debug("StubThread", "Aus und Vorbei: "+i);
    }
}
