package de.bradevia.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * A time range from begin to end, both included. Ranges are ordered by their begin.
 */
public class CalendarRange implements Comparable<CalendarRange>, Serializable {

	private final Date begin;
	private final Date end;

	public CalendarRange(final Date begin, final Date end) {
		this.begin = begin;
		this.end = end;
	}

	public Date getBegin() {
		return begin;
	}

	public Date getEnd() {
		return end;
	}

	/**
	 * True if date lies between begin and end, both included; false for null.
	 */
	public boolean contains(final Date date) {
		return date != null && !date.before(begin) && !date.after(end);
	}

	/**
	 * A range is valid if both ends are set and begin is not after end.
	 */
	public boolean isValid() {
		return begin != null && end != null && !begin.after(end);
	}

	@Override
	public int compareTo(final CalendarRange other) {
		return begin.compareTo(other.begin);
	}

	/**
	 * Both dates in the short date format, used as chart label.
	 */
	@Override
	public String toString() {
		final DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		return format.format(begin) + " - " + format.format(end);
	}
}
