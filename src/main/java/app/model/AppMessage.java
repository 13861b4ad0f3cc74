/*
 * A serializable message with two priorities, an event id, a text, an icon name, a timestamp and
 * an optional bitmap. There are three constructors: one sets every field, one copies from an
 * AppMessage1 and one wraps an image received for a server id.
 */
package app.model;

import android.graphics.Bitmap;

import de.quataro.ssp.client.AppMessage1;

import java.io.Serializable;

public class AppMessage implements Serializable {

	private int prio;
	private int prioBike;
	private String eventId;
	private String text;
	private String icon;
	private long timestamp;
	// A Bitmap is not Serializable, so the image is not written and reads back as null.
	private transient Bitmap image;

	public AppMessage(int prio, int prioBike, String eventId, String text, String icon, long timestamp, Bitmap image) {
		this.prio = prio;
		this.prioBike = prioBike;
		this.eventId = eventId;
		this.text = text;
		this.icon = icon;
		this.timestamp = timestamp;
		this.image = image;
	}

	/**
	 * The image is not taken over and stays null.
	 */
	public AppMessage(AppMessage1 m) {
		this.prio = m.getPrio();
		this.prioBike = m.getPrioBike();
		this.eventId = m.getEventId();
		this.text = m.getText();
		this.icon = m.getIcon();
		this.timestamp = m.getTimestamp();
	}

	/**
	 * Both priorities are fixed at 2, the text is a fixed label plus serverId, the icon holds
	 * fileName and the timestamp is the current wall-clock time in milliseconds.
	 */
	public AppMessage(Bitmap image, String serverId, String fileName) {
		this.prio = 2;
		this.prioBike = 2;
		this.eventId = serverId;
		this.text = "Virtuelle Tafel " + serverId;
		this.icon = fileName;
		this.timestamp = System.currentTimeMillis();
		this.image = image;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getEventId() {
		return eventId;
	}

	public String getIcon() {
		return icon;
	}

	public int getPrio() {
		return prio;
	}

	public int getPrioBike() {
		return prioBike;
	}

	public String getText() {
		return this.text;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.	append("AppMessage2 [id=").append(eventId);
		// When both priorities are zero, only END is printed instead of text, icon and priorities;
		// any non-zero priority prints all of them.
		if(prio != 0 || prioBike != 0) {
			sb.append(", text=").append(text).append(", icon=").append(icon).	append(", prio=").append(prio).append(", prioBike=").append(prioBike);
		} else {
			sb.append(", END");
		}
		// Reports only whether an image is present, as a German word, not its content.
		sb.append(", bild=").append(image != null? "vorhanden" : "nicht vorhanden").
		append("]");
		return sb.toString();
	}

}
