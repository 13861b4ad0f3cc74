package de.quataro.ssp.client;

import de.quataro.ssp.api.PredictionLane;
import de.quataro.ssp.api.PredictionSignalgroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Prognoseobjekt in der ssp<->app Kommunikation. Enthält Daten über
 * die Ampeln inkl. deren Spurdaten und Prognosedaten.
 */
public class PredictionSignalgroups10 implements Serializable {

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

	/**
	 * Standard-Konstruktor.
	 */
	public PredictionSignalgroups10() {
		// Defaults: empty lists, utcTime set to the time of construction, speedlimit 50 / 3.6,
		// about 13.89 m/s (50 km/h), and value and extent 0.
		this(new LinkedList<>(), new ArrayList<>(), System
				.currentTimeMillis(), 50f / 3.6f, new ArrayList<>(), 0, 0);
	}

	/**
	 * Konstruktor.
	 *
	 * @param predictionSignalgroups
	 *            Liste der PredictionSignalgroup-Objekte
	 */
	public PredictionSignalgroups10(
			List<PredictionSignalgroup> predictionSignalgroups) {
		// The given list is used as is and may be null. Lanes and messages start empty, speedlimit
		// is 50 / 3.6 m/s, and utcTime is the time of construction.
		this(predictionSignalgroups, new ArrayList<>(), System
				.currentTimeMillis(), 50f / 3.6f, new ArrayList<>(), 0, 0);
	}

	/**
	 * Konstruktor.
	 *
	 * @param predictionSignalgroups
	 *            Liste von PredictionSignalgroup-Objekte
	 * @param predictionLanes
	 *            Liste von PredictionLane-Objekte
	 * @param utcTime
	 *            Millisekunden seit 1. Januar 1970, 00:00:00 UTC
	 * @param speedlimit
	 *            Tempolimit in m/s
	 * @param messages
	 *            Liste mit Ereignisobjekten
	 */
	public PredictionSignalgroups10(
			List<PredictionSignalgroup> predictionSignalgroups,
			List<PredictionLane> predictionLanes, long utcTime,
			float speedlimit, List<AppMessage1> messages, int value,
			int extent) {
		// No argument is checked or copied. Callers keep shared access to the lists they pass.
		this.predictionSignalgroups = predictionSignalgroups;
		this.predictionLanes = predictionLanes;
		this.utcTime = utcTime;
		this.speedlimit = speedlimit;
		this.messages = messages;
		this.value = value;
		this.extent = extent;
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

	public void setExtent(final int extent) {
		this.extent = extent;
	}

	public void setMessages(final List<AppMessage1> messages) {
		this.messages = messages;
	}

	/**
	 * Setzt Liste von PredictionLane-Objekte.
	 *
	 * @param predictionLanes
	 *            Liste von PredictionLane-Objekte
	 */
	public void setPredictionLanes(final List<PredictionLane> predictionLanes) {
		this.predictionLanes = predictionLanes;
	}

	/**
	 * Setzt Liste von PredictionSignalgroup-Objekte.
	 *
	 * @param predictionSignalgroups
	 *            Liste von PredictionSignalgroup-Objekte
	 */
	public void setPredictionSignalgroups(
			final List<PredictionSignalgroup> predictionSignalgroups) {
		this.predictionSignalgroups = predictionSignalgroups;
	}

	/**
	 * @param speedlimit
	 *            Tempolimit in m/s
	 */
	public void setSpeedlimit(final float speedlimit) {
		this.speedlimit = speedlimit;
	}

	/**
	 * Setzt die Millisekunden seit 1. Januar 1970, 00:00:00 UTC.
	 *
	 * @param utcTime
	 *            Millisekunden seit 1. Januar 1970, 00:00:00 UTC
	 */
	public void setUtcTime(final long utcTime) {
		this.utcTime = utcTime;
	}

	/**
	 * Setzt die Millisekunden seit 1. Januar 1970, 00:00:00 UTC.
	 *
	 * @param utcTimeReceived
	 *            Millisekunden seit 1. Januar 1970, 00:00:00 UTC
	 */
	public void setUtcTimeReceived(final long utcTimeReceived) {
		// Set separately from utcTime. A value left at 0 means it was never assigned.
		this.utcTimeReceived = utcTimeReceived;
	}

	public void setValue(final int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
