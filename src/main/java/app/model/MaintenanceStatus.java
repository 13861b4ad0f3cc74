package app.model;

import java.time.LocalDateTime;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Diese Klasse enthält den Status für die Behandlung
 * der Wartungsunterbrechungen.
 */
public class MaintenanceStatus {
	private MaintenanceMode state;
	/**
	 * Holds TimeRange values kept sorted by their compareTo.
	 */
	private TreeSet ranges;
	private LocalDateTime updatedAt;
	private boolean enabled;
	private String text;

	/**
	 * @param state
	 * @param ranges
	 * @param text
	 * @throws IllegalArgumentException Falls state null ist
	 */
	public MaintenanceStatus(MaintenanceMode state, TreeSet ranges, String text) {
		// Only state is required. ranges and text may be null, as in the shared constants of
		// MaintenanceParser.
		if (state == null) {
			throw new IllegalArgumentException();
		}
		this.state = state;
		this.ranges = ranges;
		this.text = text;
	}

	/**
	 * @return the ranges
	 */
	public TreeSet getRanges() {
		return ranges;
	}

	/**
	 * @return the updatedAt
	 */
	public LocalDateTime getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * @return the state
	 */
	public MaintenanceMode getState() {
		return state;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Überprüft ob die beiden Elemente den gleichen Wartungstyp
	 * und gleiche Wartungsbereiche besitzen.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		MaintenanceStatus other = (MaintenanceStatus) obj;
		// text, updatedAt and enabled take no part in equality.
		return new EqualsBuilder()
				.append(this.state, other.state)
				.append(this.ranges, other.ranges)
				.isEquals();
	}

	/**
	 * @param updatedAt the updatedAt to set
	 */
	public void setUpdatedAt(LocalDateTime updatedAt) {
		this.updatedAt = updatedAt;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public int hashCode() {
		// Hashing uses state alone. This stays consistent with equals, since equal objects always
		// share their state.
		return new HashCodeBuilder(1453, 2431)
				.append(this.state)
				.toHashCode();
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
