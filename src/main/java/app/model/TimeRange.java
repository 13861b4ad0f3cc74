/*
 * A half-open span of instants, start inclusive and end exclusive, built only through of, which
 * rejects nulls and an end before the start. Ranges sort by start and then by end, which the
 * parser's TreeSet depends on. equals and hashCode compare both instants.
 */
package app.model;

import java.io.Serializable;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class TimeRange implements Comparable, Serializable {

	private final Instant start;
	private final Instant end;

	private TimeRange(Instant startInclusive, Instant endExclusive) {
		start = startInclusive;
		end = endExclusive;
    }

	/** 
	 * @throws DateTimeException falls endExclusive vor startInclusive liegt
	 */
	public static TimeRange of(Instant startInclusive, Instant endExclusive) {
		Objects.requireNonNull(startInclusive, "startInclusive");
		Objects.requireNonNull(endExclusive, "endExclusive");
		// An equal start and end is accepted and gives an empty range with zero duration that
		// contains no instant.
		if (endExclusive.isBefore(startInclusive)) {
			throw new DateTimeException("Start Zeitpunkt muß vor Endezeitpunkt liegen");
		}
		return new TimeRange(startInclusive, endExclusive);
	}

	public int compareRange(TimeRange that) {
		if (this == that) {
			return 0;
		}
	    // Unlike equals, which uses instanceof, ordering demands exactly the same class.
	    if (getClass() != that.getClass()) {
	        throw new ClassCastException();
	    }
		return new CompareToBuilder()
		.append(this.start, that.start)
		.append(this.end, that.end)
		.toComparison();
	}

	public boolean contains(Instant instant) {
		Objects.requireNonNull(instant, "instant");
		// For a range from 08:00 to 09:30, 08:00 is contained and 09:30 is not.
		return instant.compareTo(this.start) >= 0 && instant.compareTo(this.end) < 0;
	}

	/**
	 * @return the endExclusive
	 */
	public Instant getEnd() {
		return end;
	}

	/**
	 * Casts the argument, so a non-TimeRange throws ClassCastException and null throws
	 * NullPointerException inside compareRange.
	 */
	@Override
	public int compareTo(Object other) {
		return this.compareRange((TimeRange) other);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if (!(obj instanceof TimeRange)) {
            return false;
		}
		TimeRange that = (TimeRange) obj;
		// call equals() method of the underlying objects
		if (!this.start.equals(that.start) || !this.end.equals(that.end)) {
            return false;
        }
		return true;
	}

	/**
	 * @return the duration
	 */
	public Duration getDuration() {
		return Duration.between(this.start, this.end);
	}

	/**
	 * @return the startInclusive
	 */
	public Instant getStart() {
		return start;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields that equals compares, so equal ranges hash alike.
		return start.hashCode() ^ end.hashCode();
	}

	@Override
	public String toString() {
		// Prints both instants in ISO-8601 form, separated by a slash.
		return start.toString() + "/" + end.toString();
	}

}
