/*
 * Three forecast kinds. label maps each kind to a German display word, and passing a null kind
 * makes the switch throw NullPointerException.
 */
package app.model;

/**
 * Kinds of prognosis items.
 */
public enum PrognosisKind {
	green, red, uncertain;

	public static String label(final PrognosisKind kind) {
		String label = null;
		switch (kind) {
			case green:
				label = "grün";
				break;
			case red:
				label = "rot";
				break;
			case uncertain:
				label = "unsicher";
				break;
		}
		return label;
	}
}
