package de.bradevia.rpc;

import java.util.Date;

/**
 * A class representing a clock.
 *
 *
 */
public interface Clock {
	/**
	 * @return The clocks time.
	 */
	Date getTime();

	/**
	 * @return The clocks creation time.
	 */
	Date getCreationTime();
}
