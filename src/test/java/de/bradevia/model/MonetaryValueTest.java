/*
 * Checks that MonetaryValue keeps amounts in whole cents, reads a comma or a point as the decimal
 * separator, and adds and multiplies in cents.
 */
package de.bradevia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonetaryValueTest {

	@Test
	public void parsesCommaAndRoundsHalfUpInCents() {
		assertEquals(1100, new MonetaryValue("11,00").getValue());
		// 2.345 is expected as 235 cents, with the half cent rounded up. In the same way 1005 ×
		// 0.5 = 502.5 is expected as 503.
		assertEquals(235, new MonetaryValue(2.345).getValue());
		assertEquals(503, MonetaryValue.multiply(new MonetaryValue(1005), 0.5).getValue());
		assertTrue(MonetaryValue.add(new MonetaryValue(1005), new MonetaryValue(95)).equals(new MonetaryValue("11.00")));
	}
}
