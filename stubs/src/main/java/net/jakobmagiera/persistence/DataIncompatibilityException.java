// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

/**
 * Stored data could not be read into the current object model.
 */
public class DataIncompatibilityException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataIncompatibilityException(String message, Throwable cause) {
		super(message, cause);
	}
}
