// Stand-in for Tim Boudreau's stand-alone Wizard library (org.netbeans.api/spi.wizard), written from its callers in de.bradevia.
package org.netbeans.spi.wizard;

/**
 * Lets a deferred step report its progress to the wizard. It may be called from any thread.
 */
public interface ResultProgressHandle {

	/**
	 * Shows the given text with an indefinite progress bar.
	 */
	void setBusy(String description);

	/**
	 * Ends the step successfully; the wizard moves on.
	 */
	void finished(Object result);

	/**
	 * Ends the step with an error message. With canNavigateBack false the wizard can only be
	 * cancelled.
	 */
	void failed(String message, boolean canNavigateBack);
}
