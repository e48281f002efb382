// Stand-in for Tim Boudreau's stand-alone Wizard library (org.netbeans.api/spi.wizard), written from its callers in de.bradevia.
package org.netbeans.api.wizard;

import org.netbeans.spi.wizard.Wizard;

/**
 * Shows wizards.
 */
public final class WizardDisplayer {

	private WizardDisplayer() {
	}

	/**
	 * Shows the wizard in a modal dialog with Back, Next, Finish and Cancel, and waits for it.
	 *
	 * @return what the wizard's finish returned, or null if it was cancelled
	 */
	public static Object showWizard(Wizard wizard) {
		return wizard.show();
	}
}
