/*
 * Lists the four maintenance modes; toString gives a German upper-case keyword instead of the
 * constant name.
 */
package app.model;

public enum MaintenanceMode {
	ON, OFF, SERVICE, MESSAGE;

	@Override
	public String toString() {
		switch (this) {
		case ON: return "WARTUNG_EIN";
		case OFF: return "WARTUNG_AUS";
		case SERVICE: return "WARTUNG_INTERVALLE";
		case MESSAGE: return "NACHRICHT_ANZEIGEN";
		default: return null;
		}
	}
}
