/*
 * Holds a reduced prediction: text, duration, signal-group uid and start time. The four-argument
 * constructor enforces a non-null text, a non-negative duration, a non-empty uid and a positive
 * start time. The no-argument constructor leaves text and uid null and the numbers zero. Equality
 * and hash code both use exactly these four fields, so instances work as keys in hash-based
 * collections.
 */
package de.quataro.ssp.api;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Vereinfachte Prognosedaten einer Signalgruppe.
 */
public class PredictionSimple implements Serializable {

	private static final long serialVersionUID = 1L;

	private String prediction;
	private int predictionDuration;
	private String sgUid;
	private long startTime;

	/**
	 * Standard-Konstruktor.
	 */
	public PredictionSimple() {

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
	 * @param startTime
	 *            Zeitstempel, für den die Prognose gilt
	 */
	public PredictionSimple(String prediction, int predictionDuration,
			String sgUid, long startTime) {
		if (prediction == null) {
			throw new IllegalArgumentException("Prognosetext ist null");
		}
		// Zero is a valid duration; only values below zero throw.
		if (predictionDuration < 0) {
			throw new IllegalArgumentException(
					"Prognosedauer < 0: " + predictionDuration);
		}
		if (sgUid == null || sgUid.isEmpty()) {
			throw new IllegalArgumentException(
					"Signalgruppen-Uid ist null oder leer");
		}
		// Zero counts as invalid, so a timestamp must be at least 1.
		if (startTime <= 0) {
			throw new IllegalArgumentException(
					"Startzeit <= 0: " + startTime);
		}

		this.prediction = prediction;
		this.predictionDuration = predictionDuration;
		this.sgUid = sgUid;
		this.startTime = startTime;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses a `getClass` comparison instead of `instanceof`, so an instance never equals an
		// instance of a subclass.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final PredictionSimple other = (PredictionSimple) obj;
		// `EqualsBuilder` compares null strings without throwing, so objects from the no-argument
		// constructor can be compared.
		return new EqualsBuilder()
				.append(this.prediction, other.prediction)
				.append(this.predictionDuration, other.predictionDuration)
				.append(this.sgUid, other.sgUid)
				.append(this.startTime, other.startTime).isEquals();
	}

	public String getPrediction() {
		return this.prediction;
	}

	public int getPredictionDuration() {
		return this.predictionDuration;
	}

	public String getSgUid() {
		return this.sgUid;
	}

	public long getStartTime() {
		return this.startTime;
	}

	@Override
	public int hashCode() {
		// `HashCodeBuilder` requires both seeds to be odd numbers. The same four fields as in
		// `equals` are appended, which keeps equal objects at equal hash codes.
		return new HashCodeBuilder(569, 347)
				.append(this.prediction).append(this.predictionDuration)
				.append(this.sgUid).append(this.startTime).toHashCode();
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
