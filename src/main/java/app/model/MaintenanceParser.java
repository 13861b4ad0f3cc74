/*
 * Turns a string of the form TYPE%RANGES%TEXT into a MaintenanceStatus. The type is matched
 * case-insensitively: ON, OFF and MESSAGE map directly, and anything else counts as SERVICE.
 * SERVICE and MESSAGE collect the '|'-separated entries into a sorted set of TimeRange, where each
 * entry is either two dates or one date with a start and end time. ON and OFF carry no ranges. A
 * bad entry is logged or skipped, and a result with neither ranges nor text falls back to
 * OFF_STATUS.
 */
package app.model;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TreeSet;

import log.Logger;

public class MaintenanceParser {

	/**
	 * These instances are shared: OFF_STATUS is returned for null, empty or unusable input, so
	 * calling setEnabled or setUpdatedAt on that result changes it for every caller.
	 */
	public static final MaintenanceStatus OFF_STATUS = new MaintenanceStatus(MaintenanceMode.OFF, null, null);
	public static final MaintenanceStatus ON_STATUS = new MaintenanceStatus(MaintenanceMode.ON, null, null);
	public static final MaintenanceStatus MESSAGE_STATUS = new MaintenanceStatus(MaintenanceMode.MESSAGE, null, null);

	/*
	 * Wartungstypen, z.B.
	 * ON%
	 * OFF%
	 * SERVICE%TT.MM.JJJJ-TT.MM.JJJJ
	 * MESSAGE%TT.MM.JJJJ,HH:mm,HH:mm%Text
	 * Mehrere Bereiche werden mit '|' getrennt.
	 */
	private static final String ON = "ON";
	private static final String OFF = "OFF";

	public static ZoneId zoneId;
	/**
	 * Must be set before parse converts any entry, because every local date and time becomes an
	 * instant with this fixed offset.
	 */
	public static ZoneOffset zoneOffset;

	DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

	/**
	 * Pads a single-digit day or month, e.g. parts 1 and 2 become 01 and 02, so that dd.MM.yyyy
	 * accepts them; input that does not split into three parts comes back unchanged and fails to
	 * parse later.
	 */
	private String normalizeDate(String value) {
		String[] split = value.split("\\.");
		if (split.length == 3) {
			if (split[0].length() == 1) {
				split[0] = "0" + split[0];
			}
			if (split[1].length() == 1) {
				split[1] = "0" + split[1];
			}
			value = split[0] + "." + split[1] + "." + split[2];
		}
		return value;
	}

	/**
	 * Pads hours and minutes in the same way, e.g. 8:5 becomes 08:05 for HH:mm.
	 */
	private String normalizeTime(String value) {
		String[] split = value.split(":");
		if (split.length == 2) {
			if (split[0].length() == 1) {
				split[0] = "0" + split[0];
			}
			if (split[1].length() == 1) {
				split[1] = "0" + split[1];
			}
			value = split[0] + ":" + split[1];
		}
		return value;
	}

	public MaintenanceStatus parse(String inputText) {
		MaintenanceStatus status = OFF_STATUS;
		if (inputText == null || inputText.isEmpty()) {
			return status;
		}
		// Input without any '%' returns OFF_STATUS, whatever it contains.
		int index = inputText.indexOf('%');
		if (index >= 0) {
			String type = inputText.substring(0, index);
			String range = inputText.substring(index + 1);
			MaintenanceMode state;
			if (ON.equals(type.toUpperCase())) {
				state = MaintenanceMode.ON;
			} else if (OFF.equals(type.toUpperCase())) {
				state = MaintenanceMode.OFF;
			} else if ("MESSAGE".equals(type.toUpperCase())) {
				state = MaintenanceMode.MESSAGE;
			} else {
				state = MaintenanceMode.SERVICE;
			}
			// The text is everything after a second '%', e.g. Hallo in MESSAGE%ranges%Hallo; an
			// empty tail counts as no text.
			String text = null;
			// OFF erhält nie einen Text
			if (state != MaintenanceMode.OFF && range.indexOf('%') >= 0) {
				text = range.substring(range.indexOf('%') + 1);
				if (text.length() == 0) {
					text = null;
				}
				range = range.substring(0, range.indexOf('%'));
			}
			if (state == MaintenanceMode.SERVICE || state == MaintenanceMode.MESSAGE) {
				// The set orders ranges by start and then end, and drops exact duplicates.
				TreeSet ranges = new TreeSet();
				for (String rangeStr : range.split("\\|")) {
					try {
						TimeRange timeRange;
						int indexOf = rangeStr.indexOf('-');
						if (indexOf >= 0) {
							LocalDate start = LocalDate.parse(normalizeDate(rangeStr.substring(0, indexOf)), dateFormatter);
							LocalDate end = LocalDate.parse(normalizeDate(rangeStr.substring(indexOf + 1)), dateFormatter);
							// A date range runs from the start of the first day to the start of
							// the last day, so no instant of the last day is inside it.
							timeRange = TimeRange.of(start.atStartOfDay().toInstant(zoneOffset), end.atStartOfDay().toInstant(zoneOffset));
						} else {
							int kommaIndex1 = rangeStr.indexOf(',');
							int kommaIndex2 = rangeStr.indexOf(',', kommaIndex1 + 1);
							// An entry with fewer than two commas and no '-' is skipped without a
							// log entry.
							if (kommaIndex1 < 0 || kommaIndex2 <= 0) {
								continue;
							}
							// -1 keeps an empty end time, which then fails to parse and skips the entry.
							String[] fields = rangeStr.split(",", -1);
							String date = normalizeDate(fields[0]);
							LocalDateTime start = LocalDateTime.parse(date + " " + normalizeTime(fields[1]), dateTimeFormatter);
							LocalDateTime end = LocalDateTime.parse(date + " " + normalizeTime(fields[2]), dateTimeFormatter);
							timeRange = TimeRange.of(start.toInstant(zoneOffset), end.toInstant(zoneOffset));
						}
						ranges.add(timeRange);
					} catch(DateTimeException e) {
						Logger.e("MaintenanceParser", "DateTimeException " + e);
					}
				}
				// If no entry parsed and there is no text, the status stays OFF_STATUS, so a
				// SERVICE string with only bad ranges reads as off.
				if (!ranges.isEmpty() || text != null) {
					status = new MaintenanceStatus(state, ranges, text);
				}
			} else {
				status = new MaintenanceStatus(state, null, text);
			}
		}
		return status;
	}
}
