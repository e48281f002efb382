package de.bradevia.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Represents a monetary value.
 * 
 */
public class MonetaryValue implements Comparable<MonetaryValue>, Serializable {

	/**
	 * Shifts two rounded decimals into whole cents: 2.35 * 100 = 235.
	 */
	private static final BigDecimal BIG_DECIMAL_100 = new BigDecimal("100.0");
	public static final MonetaryValue ZERO = new MonetaryValue(0);
	public static final MonetaryValue ONE = new MonetaryValue(1);

	/**
	 * The amount is kept in hundredths. 10.05 is stored as 1005.
	 */
	private int value;

	/**
	 * Creates a monetary object. The expected format is 0.00, possible using a
	 * ',' as separator char. E.g. 11,00 and 11.00 is expected to parse to a
	 * value of 1100.
	 * 
	 * @param value
	 */
	public MonetaryValue(String value) {
		// The comma is replaced so Double.valueOf accepts "11,00". Null throws
		// NullPointerException, and non-numeric text throws NumberFormatException.
		this.value = round(Double.valueOf(value.replace(',', '.')));
	}

	private int round(double value) {
		// BigDecimal.valueOf uses the double's shortest decimal text, so 2.345 rounds half up to
		// 2.35 and becomes 235.
		BigDecimal result = BigDecimal.valueOf(value).setScale(2,
				BigDecimal.ROUND_HALF_UP);
		return result.multiply(BIG_DECIMAL_100).intValue();
	}

	/**
	 * Creates a monetary object with the given value. <br/>
	 * <b>Attention:</b><i> the given value is expected to have 2 decimals, i.e.
	 * 1005 is expected to be 10,05 EUR for instance, so the value the object
	 * represents e.g. 0,91 EUR has its internal integer value set to 91!</i>
	 * 
	 * @param value
	 */
	public MonetaryValue(int value) {
		this.value = value;
	}

	/**
	 * Creates a monetary object. The value will be interpreted as 0.00 and is
	 * rounded half up to 2 decimals.
	 * 
	 * @param value
	 */
	public MonetaryValue(double value) {
		this.value = round(value);
	}

	/**
	 * Returns an integer value of this monetary value with 2 decimal places
	 * implied. <br/>
	 * <i> This means if the value was initially set as 10,050 this method will
	 * return 1005 (int)! </i>
	 * 
	 * @return
	 */
	public int getValue() {
		return value;
	}

	@Override
	public int compareTo(MonetaryValue value) {
		// Compares whole cents. Integer.compareTo yields exactly -1, 0 or 1, which greaterThan and
		// lessThan test for.
		return Integer.valueOf(getValue()).compareTo(value.getValue());
	}

	/**
	 * Convenience method. Equals:<br/>
	 * <code>
	 * 	if (compareTo(value)==1)
			return true;
		return false;
	 * </code>
	 * 
	 * @param value
	 * @return
	 */
	public boolean greaterThan(MonetaryValue value) {
		if (compareTo(value) == 1)
			return true;
		return false;
	}

	/**
	 * Convenience method. Equals:<br/>
	 * <code>
	 * if (compareTo(value)==-1)
				return true;
			return false;
	 * </code>
	 * 
	 * @param value
	 * @return
	 */
	public boolean lessThan(MonetaryValue value) {
		if (compareTo(value) == -1)
			return true;
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MonetaryValue) || obj == null)
			return super.equals(obj);

		// Equal cent values mean equal objects, consistent with hashCode.
		return Integer.valueOf(value).equals(((MonetaryValue) obj).value);
	}

	@Override
	public int hashCode() {
		return Integer.valueOf(value).hashCode();
	}

	@Override
	public String toString() {
		final NumberFormat format = NumberFormat.getCurrencyInstance();
		// remove blanks (also the no-break space before the symbol) if they exist, then the currency symbol
		return format.format(getValue() / 100.0).replaceAll("[\\s\\u00a0]", "")
				.replace(
						Currency.getInstance(Locale.getDefault()).getSymbol(),
						"");
	}

	/**
	 * Returns a string representation of this monetary value suitable for
	 * printing to the GUI.
	 * 
	 * @return
	 */
	public String toCurrencyString() {
		// Unlike toString, this keeps the default locale's currency symbol and spacing.
		final NumberFormat format = NumberFormat.getCurrencyInstance();
		return format.format(getValue() / 100.0);
	}

	/**
	 * Returns the double value of this object. E.g. if the value is 200 this
	 * method returns 2.00.
	 * 
	 * @return
	 */
	public double doubleValue() {
		// rounding not needed, because we pass an int
		return getValue() / 100.0;
	}

	/**
	 * Returns the sum of 2 monetary values.
	 * 
	 * @param value1
	 *            the first summand
	 * @param value2
	 *            the second summand
	 */
	public static MonetaryValue add(MonetaryValue value1, MonetaryValue value2) {
		// Adds in cents, so there is no rounding: 1005 + 95 = 1100.
		return new MonetaryValue(value1.getValue() + value2.getValue());
	}

	/**
	 * Returns the subtraction for 2 monetary values.
	 * 
	 * @param value1
	 *            the value to subtract from
	 * @param value2
	 *            the value to subtract
	 */
	public static MonetaryValue subtract(MonetaryValue value1,
			MonetaryValue value2) {
		return new MonetaryValue(value1.getValue() - value2.getValue());
	}

	/**
	 * Returns the multiplication for a monetary value and a double.
	 * 
	 * @param value1
	 *            the monetary value
	 * @param value2
	 *            the factor
	 */
	public static MonetaryValue multiply(MonetaryValue value1, double value2) {
		// Goes through double and rounds half up: 1005 cents * 0.5 = 5.025, stored as 503.
		return new MonetaryValue(value1.doubleValue() * value2);
	}

	/**
	 * Returns the multiplication for a monetary value and an integer.
	 * 
	 * @param value1
	 *            the monetary value
	 * @param value2
	 *            the factor
	 */
	public static MonetaryValue multiply(MonetaryValue value1, int value2) {
		// Multiplies whole cents, so there is no rounding: 1005 * 3 = 3015.
		return new MonetaryValue(value1.getValue() * value2);
	}

	/**
	 * Returns the division for a monetary value and a double.
	 * 
	 * @param value1
	 *            the monetary value
	 * @param value2
	 *            the divisor
	 */
	public static MonetaryValue divide(MonetaryValue value1, double value2) {
		// 1000 cents / 3 = 3.333..., stored as 333. A divisor of 0.0 gives Infinity, which
		// BigDecimal.valueOf rejects with NumberFormatException.
		return new MonetaryValue(value1.doubleValue() / value2);
	}

}
