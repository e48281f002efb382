// Stand-in for Tim Boudreau's stand-alone Wizard library (org.netbeans.api/spi.wizard), written from its callers in de.bradevia.
package org.netbeans.spi.wizard;

/**
 * Thrown when a wizard cannot finish. The wizard stays open and shows the message.
 */
public class WizardException extends Exception {

	private static final long serialVersionUID = 1L;

	public WizardException(String message) {
		super(message);
	}
}
