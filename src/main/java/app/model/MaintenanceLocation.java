/*
 * Lists the maintenance locations, each with a numeric code and a display label.
 */
package app.model;

public enum MaintenanceLocation {
	SALZBURG(0),
	DÜSSELDORF(1),
	HEUSENSTAMM(2),
	ZW_KÖLN_UND_PULHEIM(3),
	MÜNCHEN(4),
	KASSEL(5),
	FRANKFURT(6),
	RÜSSELSHEIM(7),
	INGOLSTADT(8),
	BRAUNSCHWEIG(9),
	FRIEDBERG(10),
	WUPPERTAL(11),
	ANTWERPEN(12),
	HANNOVER(13),
	HAMBURG(14),
	WIEN(15),
	NRW(16),
	WOLFSBURG(17),
	BAYERN(18),
	BADHERSFELD(19),
	ZUERICH(20),
	ERFURT(21),
	UNBEKANNT1(22),
	UNBEKANNT2(23),
	UNBEKANNT3(24);

	/**
	 * Each code equals the constant's position in the list, from 0 to 24.
	 */
	private int code;
	private MaintenanceLocation(int code) {
		this.code = code;
	}
	public String getLabel() {
		switch (this) {
		case ANTWERPEN: return "Antwerpen";
		case BADHERSFELD: return "Bad Hersfeld";
		case BAYERN: return "Bayern";
		case BRAUNSCHWEIG: return "Braunschweig";
		case DÜSSELDORF: return "Düsseldorf";
		case ERFURT: return "Erfurt";
		case FRANKFURT: return "Frankfurt am Main";
		case FRIEDBERG: return "Friedberg";
		case HAMBURG: return "Hamburg";
		case HANNOVER: return "Hannover";
		case HEUSENSTAMM: return "Heusenstamm";
		case INGOLSTADT: return "Ingolstadt";
		case KASSEL: return "Kassel";
		case MÜNCHEN: return "München";
		case NRW: return "NRW";
		case RÜSSELSHEIM: return "Rüsselsheim";
		case SALZBURG: return "Salzburg";
		case WIEN: return "Wien";
		case WOLFSBURG: return "Wolfsburg";
		case WUPPERTAL: return "Wuppertal";
		case ZUERICH: return "Zürich";
		case ZW_KÖLN_UND_PULHEIM: return "Zwischen Köln und Pulheim";
		}
		// Reached by UNBEKANNT1, UNBEKANNT2 and UNBEKANNT3, which have no case of their own.
		return "Unbekannt";
	}
	public int getCode() {
		return code;
	}
}
