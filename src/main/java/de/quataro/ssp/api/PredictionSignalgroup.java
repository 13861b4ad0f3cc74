/*
 * Holds the prediction for one signal group together with its turn directions, distance and level.
 * The full constructor rejects null, empty or null-containing turn lists, a null prediction text,
 * a negative duration, a null or empty sgUid, a null sgName and a non-positive start time. The
 * no-argument constructor skips all of these checks and leaves every field at its default. The
 * turns are deduplicated and then wrapped so they cannot be modified; the object has no setters.
 */
package de.quataro.ssp.api;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

import app.model.TurnDirection;

/**
 * Prognosedaten einer Signalgruppe.
 */
public class PredictionSignalgroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<TurnDirection> turns;
	private double distance;
	/**
	 * Stored as given; the constructor places no range check on it.
	 */
	private int operatesOnRequest;
	private String prediction;
	private int predictionDuration;
	private String sgUid;
	private String sgName;
	/**
	 * Unlike sgName, tlName may be null.
	 */
	private String tlName;
	private long startTime;
	private int level;

	/**
	 * Standard-Konstruktor.
	 */
	public PredictionSignalgroup() {

	}

	/**
	 * Konstruktor.
	 * 
	 * @param prediction
	 *            beschreibender Prognosetext
	 * @param predictionDuration
	 *            Dauer der Prognose
	 * @param sgUid
	 *            Signalgruppen-Uid, zu der die Prognose gehört
	 * @param sgName
	 *            Signalgruppenname, zu der die Prognose gehört
	 * @param tlName
	 *            Name des tls
	 * @param startTime
	 *            Zeitstempel, für den die Prognose gilt
	 */
	public PredictionSignalgroup(List<TurnDirection> turns, double distance,
			String prediction, int predictionDuration, String sgUid,
			String sgName, String tlName, long startTime, int level,
			int operatesOnRequest) {
		if (turns == null) {
			throw new IllegalArgumentException("Abbiegerichtungen gleich Null");
		}
		if (turns.size() == 0) {
			throw new IllegalArgumentException(
					"Keine Abbiegerichtungen vorhanden");
		}
		for (final TurnDirection o : turns) {
			if (o == null) {
				throw new IllegalArgumentException("Abbiegerichtung ist null");
			}
		}
		if (prediction == null) {
			throw new IllegalArgumentException("Prognosetext ist null");
		}
		// A duration of zero is accepted; only negative values are rejected.
		if (predictionDuration < 0) {
			throw new IllegalArgumentException(
					"Prognosedauer < 0: " + predictionDuration);
		}
		if (sgUid == null || sgUid.isEmpty()) {
			throw new IllegalArgumentException(
					"Signalgruppen-Uid ist null oder leer");
		}
		if (sgName == null) {
			throw new IllegalArgumentException(
					"Signalgruppenname ist null");
		}
		// The timestamp must be strictly positive, so 0 is rejected as well as negative values.
		if (startTime <= 0) {
			throw new IllegalArgumentException(
					"Startzeit <= 0: " + startTime);
		}

		// Prüfen, dass Spuren nicht doppelt auftauchen
		final HashSet<TurnDirection> uniqueTurns = new HashSet<>(turns);
		// Duplicates are removed through the hash set, so a list with one direction twice yields a
		// single entry. The resulting order follows the set's iteration, not the caller's order.
		final LinkedList<TurnDirection> orderedTurns = new LinkedList<>(
				uniqueTurns);

		// Callers of `getTurns` get this view, and any attempt to add or remove throws
		// `UnsupportedOperationException`.
		this.turns = Collections.unmodifiableList(orderedTurns);
		// distance, level and operatesOnRequest are not checked, so negative values are kept as
		// passed.
		this.distance = distance;
		this.prediction = prediction;
		this.predictionDuration = predictionDuration;
		this.sgUid = sgUid;
		this.sgName = sgName;
		this.tlName = tlName;
		this.startTime = startTime;
		this.level = level;
		this.operatesOnRequest = operatesOnRequest;
	}

	public double getDistance() {
		return this.distance;
	}

	public int getLevel() {
		return this.level;
	}

	public int getOperatesOnRequest() {
		return operatesOnRequest;
	}

	public String getPrediction() {
		return this.prediction;
	}

	public int getPredictionDuration() {
		return this.predictionDuration;
	}

	public String getSgName() {
		return this.sgName;
	}

	public String getSgUid() {
		return this.sgUid;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public String getTlName() {
		return this.tlName;
	}

	public List<TurnDirection> getTurns() {
		return this.turns;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
