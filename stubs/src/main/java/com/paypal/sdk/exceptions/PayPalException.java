// Stand-in for PayPal's old Java SDK (paypal_base, com.paypal.sdk), written from its callers in de.bradevia.
package com.paypal.sdk.exceptions;

/**
 * Thrown when a request cannot be sent to PayPal or its answer cannot be read.
 */
public class PayPalException extends Exception {

	private static final long serialVersionUID = 1L;

	public PayPalException(String message) {
		super(message);
	}

	public PayPalException(String message, Throwable cause) {
		super(message, cause);
	}
}
