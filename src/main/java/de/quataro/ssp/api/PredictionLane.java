package de.quataro.ssp.api;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

import app.model.TurnDirection;

/**
 * Spuren-Objekt (Objekt, welches Abbiegerichtungen, Distanz und Ebene
 * beinhaltet).
 */
public class PredictionLane implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Instances from the no-arg constructor keep turns null and distance and level at 0.
	 */
	private List<TurnDirection> turns;
	private double distance;
	private int level;

	/**
	 * Standard-Konstruktor.
	 */
	public PredictionLane() {
	}
	
	/**
	 * Konstruktor.
	 * 
	 * @param turns
	 *            Liste der Abbiegerichtungen (entspricht der Spur)
	 * @param distance
	 *            Distanz
	 * @param level
	 *            Ebene
	 */
	public PredictionLane(List<TurnDirection> turns, double distance, int level) {
		// Turns must be non-null, non-empty and free of null elements, otherwise
		// IllegalArgumentException. Distance and level are not checked.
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
		// Spuren nur einmal enthalten
		final LinkedList<TurnDirection> myTurns = new LinkedList<>(
				new HashSet<>(turns));

		// Passing through a HashSet drops duplicates, but the input order is not kept. The stored
		// list is unmodifiable.
		this.turns = Collections.unmodifiableList(myTurns);
		this.distance = distance;
		this.level = level;
	}

	/**
	 * @return Distanz der Spur(-Vereinigung)
	 */
	public double getDistance() {
		return this.distance;
	}

	/**
	 * @return Ebene
	 */
	public int getLevel() {
		return this.level;
	}

	/**
	 * @return Liste der Abbiegerichtungen
	 */
	public List<TurnDirection> getTurns() {
		return this.turns;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
