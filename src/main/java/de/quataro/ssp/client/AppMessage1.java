/*
 * Carries one app event: two priorities, an event id, text, icon and timestamp, all stored without
 * checks. Identity depends on eventId alone. Two messages with the same id are equal and hash
 * alike even if their text or priorities differ, so a hash set keeps only one of them. `toString`
 * prints a short end form when both priorities are zero.
 */
package de.quataro.ssp.client;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Nachrichten- bzw. Ereignisobjekt in der App.
 */
public class AppMessage1 implements Serializable {

	private static final long serialVersionUID = 1L;

	private int prio;
	private int prioBike;
	private String eventId;
	private String text;
	private String icon;
	private long timestamp;

	/**
	 * Konstruktor.
	 * 
	 * @param prio
	 *            Priorität
	 * @param eventId
	 *            Ereignis-Id
	 * @param text
	 *            Text
	 * @param icon
	 *            Icon
	 * @param timestamp
	 *            Zeitstempel
	 */
	public AppMessage1(int prio, int prioBike, String eventId, String text, String icon,
			long timestamp) {
		this.prio = prio;
		this.prioBike = prioBike;
		this.eventId = eventId;
		this.text = text;
		this.icon = icon;
		this.timestamp = timestamp;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Only eventId is compared. For example, two messages with id "A" but different texts are
		// equal, and two messages whose ids are both null are also equal.
		final AppMessage1 other = (AppMessage1) obj;
		return new EqualsBuilder()
				.append(this.eventId, other.eventId).isEquals();
	}

	public String getEventId() {
		return this.eventId;
	}

	public String getIcon() {
		return this.icon;
	}
	
	public int getPrio() {
		return this.prio;
	}

	public int getPrioBike() {
		return this.prioBike;
	}
	
	public String getText() {
		return this.text;
	}	

	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public int hashCode() {
		// Appends only eventId so that the hash stays consistent with `equals`. A null id is
		// handled by the builder.
		return new HashCodeBuilder(27, 221)
				.append(this.eventId).toHashCode();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		
		sb.append("AppMessage1 [id=");
		sb.append(this.eventId);
		
		// When both priorities are zero, only the id and "END" are printed, and the text and icon
		// are left out.
		if (this.prio == 0 && this.prioBike == 0) {
			sb.append(", END");
		} else {
		
			sb.append(", text=");
			sb.append(this.text);
	
			sb.append(", icon=");
			sb.append(this.icon);
	
			sb.append(", prio=");
			sb.append(this.prio);
			
			sb.append(", prioBike=");
			sb.append(this.prioBike);
		}
		sb.append("]");
		
		return sb.toString();
	}

}
