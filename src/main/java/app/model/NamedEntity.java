package app.model;

/**
 * This is a base class for all objects with an identification attribute.
 */
public abstract class NamedEntity implements Comparable {

	protected String name;

	public NamedEntity(final String name) {
		this.name = name;
	}

	// Compare this object to another one by name
	public int compareByName(final NamedEntity other) {
		return name.compareTo(other.getName());
	}

	public String getName() {
		return name;
	}

	/**
	 * The cast is unchecked, so a non-NamedEntity argument throws ClassCastException.
	 */
	@Override
	public int compareTo(final Object other) {
		return compareByName((NamedEntity) other);
	}

	@Override
	public String toString() {
		return name;
	}
}
