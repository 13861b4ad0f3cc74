package de.quataro.ssp.client;

import de.quataro.ssp.api.PredictionLane;
import de.quataro.ssp.api.PredictionSignalgroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

import detour.Detour;

/**
 * Prognoseobjekt in der ssp<->app Kommunikation. Enthält Daten über
 * die Ampeln inkl. deren Spurdaten und Prognosedaten sowie ein
 * optionales detour-Objekt.
 */
public class PredictionSignalgroups12 implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No constructor sets this, so it stays 0 until setUtcTimeReceived is called.
     */
    private long utcTimeReceived;

    /**
     * All lists are stored by reference without null checks. The constructors and setters accept
     * null.
     */
    private List<PredictionSignalgroup> predictionSignalgroups;
    private List<PredictionLane> predictionLanes;
    private long utcTime;
    private float speedlimit;
    private List<AppMessage1> messages;

    private int value;
    private int extent;
    private List<String> virtualVms;

    /**
     * Optional: both shorter constructors leave it null.
     */
    private Detour detour;

    /**
     * Standard-Konstruktor.
     */
    public PredictionSignalgroups12() {
        // Defaults: empty lists including virtualVms, utcTime set to the time of construction,
        // speedlimit 50 / 3.6, about 13.89 m/s (50 km/h), value and extent 0, and detour null.
        this(new LinkedList<>(), new ArrayList<>(), System
                .currentTimeMillis(), 50f / 3.6f, new ArrayList<>(), 0, 0, new ArrayList<>(), null);
    }

    /**
     * Konstruktor.
     *
     * @param predictionSignalgroups Liste der PredictionSignalgroup-Objekte
     */
    public PredictionSignalgroups12(
            List<PredictionSignalgroup> predictionSignalgroups) {
        // The given list is used as is and may be null. The other fields get the same defaults as
        // the no-arg constructor.
        this(predictionSignalgroups, new ArrayList<>(), System
                .currentTimeMillis(), 50f / 3.6f, new ArrayList<>(), 0, 0, new ArrayList<>(), null);
    }

    /**
     * Konstruktor.
     *
     * @param predictionSignalgroups Liste von PredictionSignalgroup-Objekte
     * @param predictionLanes        Liste von PredictionLane-Objekte
     * @param utcTime                Millisekunden seit 1. Januar 1970, 00:00:00 UTC
     * @param speedlimit             Tempolimit in m/s
     * @param messages               Liste mit Ereignisobjekten
     * @param virtualVms             Liste der VMs
     */
    public PredictionSignalgroups12(
            List<PredictionSignalgroup> predictionSignalgroups,
            List<PredictionLane> predictionLanes, long utcTime,
            float speedlimit, List<AppMessage1> messages, int value,
            int extent, List<String> virtualVms, Detour detour) {
        // No argument is checked or copied, so callers keep shared access to the lists. Detour and
        // every list may be null.
        this.predictionSignalgroups = predictionSignalgroups;
        this.predictionLanes = predictionLanes;
        this.utcTime = utcTime;
        this.speedlimit = speedlimit;
        this.messages = messages;
        this.value = value;
        this.extent = extent;
        this.virtualVms = virtualVms;
        this.detour = detour;
    }

    /**
     * May return null, which the shorter constructors always leave in place.
     */
    public Detour getDetour() {
        return detour;
    }

    public int getExtent() {
        return this.extent;
    }

    public List<AppMessage1> getMessages() {
        return this.messages;
    }

    /**
     * @return Liste von PredictionLane-Objekte
     */
    public List<PredictionLane> getPredictionLanes() {
        return this.predictionLanes;
    }

    /**
     * @return Liste von PredictionSignalgroup-Objekte
     */
    public List<PredictionSignalgroup> getPredictionSignalgroups() {
        return this.predictionSignalgroups;
    }

    /**
     * @return Tempolimit in m/s
     */
    public float getSpeedlimit() {
        return this.speedlimit;
    }

    /**
     * @return Millisekunden seit 1. Januar 1970, 00:00:00 UTC
     */
    public long getUtcTime() {
        return this.utcTime;
    }

    /**
     * @return Millisekunden seit 1. Januar 1970, 00:00:00 UTC
     */
    public long getUtcTimeReceived() {
        // 0 unless set, since no constructor assigns it.
        return this.utcTimeReceived;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * @return Liste der VmIds
     */
    public List<String> getVirtualVms() {
        // The list is returned by reference. Changes made through it alter this object.
        return virtualVms;
    }

    public void setDetour(final Detour detour) {
        this.detour = detour;
    }

    public void setExtent(final int extent) {
        this.extent = extent;
    }

    public void setMessages(final List<AppMessage1> messages) {
        this.messages = messages;
    }

    /**
     * Setzt Liste von PredictionLane-Objekte.
     *
     * @param predictionLanes Liste von PredictionLane-Objekte
     */
    public void setPredictionLanes(final List<PredictionLane> predictionLanes) {
        this.predictionLanes = predictionLanes;
    }

    /**
     * Setzt Liste von PredictionSignalgroup-Objekte.
     *
     * @param predictionSignalgroups Liste von PredictionSignalgroup-Objekte
     */
    public void setPredictionSignalgroups(
            final List<PredictionSignalgroup> predictionSignalgroups) {
        this.predictionSignalgroups = predictionSignalgroups;
    }

    /**
     * @param speedlimit Tempolimit in m/s
     */
    public void setSpeedlimit(final float speedlimit) {
        this.speedlimit = speedlimit;
    }

    /**
     * Setzt die Millisekunden seit 1. Januar 1970, 00:00:00 UTC.
     *
     * @param utcTime Millisekunden seit 1. Januar 1970, 00:00:00 UTC
     */
    public void setUtcTime(final long utcTime) {
        this.utcTime = utcTime;
    }

    /**
     * Setzt die Millisekunden seit 1. Januar 1970, 00:00:00 UTC.
     *
     * @param utcTimeReceived Millisekunden seit 1. Januar 1970, 00:00:00 UTC
     */
    public void setUtcTimeReceived(final long utcTimeReceived) {
        // Set separately from utcTime. A value left at 0 means it was never assigned.
        this.utcTimeReceived = utcTimeReceived;
    }

    public void setValue(final int value) {
        this.value = value;
    }

    /**
     * @param virtualVms Liste der VMs
     */
    public void setVirtualVms(final List<String> virtualVms) {
        this.virtualVms = virtualVms;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
