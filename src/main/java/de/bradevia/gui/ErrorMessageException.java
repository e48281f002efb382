/*
 * Unchecked exception carrying a message, optionally with the cause behind it.
 */
package de.bradevia.gui;

public class ErrorMessageException extends RuntimeException {
	public ErrorMessageException(String message) {
		super(message);
	}

	public ErrorMessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
