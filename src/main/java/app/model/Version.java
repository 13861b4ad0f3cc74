/*
 * Parses a version string of exactly three dot-separated integers, such as 1.8.3, and orders
 * versions by major, then minor, then patch.
 */
package app.model;

public class Version implements Comparable {

	private int major;
	private int minor;
	private int patch = 0;

	/**
	 * Null, empty, or any part count other than three throws IllegalArgumentException; a
	 * non-numeric part throws NumberFormatException from parseInt.
	 */
	public Version(String version) {
		if (version == null || version.isEmpty()) {
			throw new IllegalArgumentException("Argument ist null oder leer");
		}
		String[] parts = version.split("\\.");
		if (parts.length != 3) {
			throw new IllegalArgumentException("Drei Versionen erwartet, also '1.8.3', Argument=" + version);
		}
		if (parts.length > 0) {
			major = Integer.parseInt(parts[0]);
		}
		if (parts.length > 1) {
			minor = Integer.parseInt(parts[1]);
		}
		if (parts.length > 2) {
			patch = Integer.parseInt(parts[2]);
		}

	}

	public int compareVersions(Version that) {
		if (this == that) {
			return 0;
		}
	    if (getClass() != that.getClass()) {
	        throw new ClassCastException();
	    }
		// Returns the difference at the first part that differs, e.g. 1.8.3 against 1.10.0 gives 8
		// - 10 = -2.
		if (this.major == that.major && this.minor == that.minor) {
			return this.patch == that.patch ? 0 : this.patch - that.patch;
		}
		return this.major == that.major ? this.minor - that.minor : this.major - that.major;
	}

	@Override
	public int compareTo(Object o) {
		return this.compareVersions((Version) o);
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}


}
