// Stand-in for Tim Boudreau's stand-alone Wizard library (org.netbeans.api/spi.wizard), written from its callers in de.bradevia.
package org.netbeans.spi.wizard;

import java.util.Map;

/**
 * What a page answers when the user asks to go on. Any answer other than {@link #PROCEED} is a
 * step that runs in the background before the next page is shown.
 */
public abstract class WizardPanelNavResult {

	/**
	 * Go on to the next page at once.
	 */
	public static final WizardPanelNavResult PROCEED = new WizardPanelNavResult() {
		@Override
		public void start(Map settings, ResultProgressHandle progress) {
			progress.finished(null);
		}
	};

	/**
	 * Runs the step in a background thread. It gets the wizard's settings map (the one finish gets)
	 * and must end with progress.finished or progress.failed.
	 */
	public abstract void start(Map settings, ResultProgressHandle progress);
}
