package de.bradevia.model;

import java.io.Serializable;

/**
 * A telephone number, kept as entered.
 */
public class TelephoneNumber implements Serializable {

	private final String value;

	public TelephoneNumber(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @see #getValue()
	 */
	@Override
	public String toString() {
		return getValue();
	}
}
