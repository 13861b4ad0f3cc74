/*
 * Copies an AppMessage and adds mutable displayed and hidden flags. Equality and the hash code
 * depend only on the event id, so two states for the same event are equal whatever their flags,
 * text or priorities.
 */
package app.model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AppMessageState extends AppMessage {

	private boolean displayed;
	private boolean hidden;

	/**
	 * Copies every field of msg, including its image reference.
	 */
	public AppMessageState(AppMessage msg, boolean displayed, boolean hidden) {
		super(msg.getPrio(), msg.getPrioBike(), msg.getEventId(), msg.getText(), msg
				.getIcon(), msg.getTimestamp(), msg.getImage());
		this.displayed = displayed;
		this.hidden = hidden;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
	    // The exact class check means a state never equals a plain AppMessage with the same id.
	    if (obj == null || getClass() != obj.getClass()) {
	        return false;
	    }
		AppMessageState other = (AppMessageState) obj;
		return new EqualsBuilder()
			.append(this.getEventId(), other.getEventId())
			.isEquals();
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public int hashCode() {
		// Uses only the event id, matching equals, so changing the flags through the setters
		// leaves the hash unchanged.
		return new HashCodeBuilder(27, 223)
			.append(getEventId())
			.toHashCode();
	}

	public boolean isDisplayed() {
		return displayed;
	}

	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AppMessage [angezeigt=");
		builder.append(displayed);
		builder.append(", versteckt=");
		builder.append(hidden);
		builder.append(", ");
		builder.append(super.toString());
		builder.append("]");
		return builder.toString();
	}

}
