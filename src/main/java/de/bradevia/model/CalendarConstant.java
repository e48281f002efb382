package de.bradevia.model;

import de.bradevia.BradeviaUtil;

/**
 * Readable names for the <code>Calendar</code> constants.
 */
public enum CalendarConstant {
	YEAR, MONTH, WEEK, DAY;

	@Override
	public String toString() {
		// The display text comes from BradeviaUtil, keyed by the class and the constant name, not
		// the raw name.
		return BradeviaUtil.toStringEnum(CalendarConstant.class, super
				.toString());
	}
}
