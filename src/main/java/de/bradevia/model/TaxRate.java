package de.bradevia.model;

import java.io.Serializable;
import java.text.NumberFormat;

/**
 * A tax rate as a fraction, e.g. 0.19 for 19%.
 */
public class TaxRate implements Serializable {

	private final double value;

	public TaxRate(final double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	/**
	 * The localized percent string, e.g. "19%" or "7.5%"; OrderTable parses it back with the same
	 * format.
	 */
	@Override
	public String toString() {
		final NumberFormat format = NumberFormat.getPercentInstance();
		format.setMaximumFractionDigits(2);
		return format.format(value);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof TaxRate && Double.compare(value, ((TaxRate) obj).value) == 0;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(value).hashCode();
	}
}
