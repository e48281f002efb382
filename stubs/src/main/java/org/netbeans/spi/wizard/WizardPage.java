// Stand-in for Tim Boudreau's stand-alone Wizard library (org.netbeans.api/spi.wizard), written from its callers in de.bradevia.
package org.netbeans.spi.wizard;

import java.awt.Component;
import java.util.Map;

import javax.swing.JPanel;

/**
 * One page of a wizard. The values of its named components (text, selection state or selected
 * item, under {@link Component#getName()}) are put into the wizard's settings map.
 */
public class WizardPage extends JPanel {

	private static final long serialVersionUID = 1L;

	final String id;
	final String description;

	/**
	 * Turns the settings of a finished wizard into its result.
	 */
	public interface WizardResultProducer {

		/**
		 * @return the wizard's result; a WizardException keeps the wizard open with its message
		 */
		Object finish(Map settings) throws WizardException;

		/**
		 * @return true if the wizard may close
		 */
		boolean cancel(Map settings);
	}

	/**
	 * @param stepId the page's id, also the step name given to allowNext
	 * @param description the page's title, shown above it and in the list of steps
	 */
	public WizardPage(String stepId, String description) {
		this.id = stepId;
		this.description = description;
	}

	public static Wizard createWizard(String title, WizardPage[] pages, WizardResultProducer producer) {
		return new Wizard(title, pages, producer);
	}

	/**
	 * Called when the page is shown and after each user input on it.
	 *
	 * @param component the component the input went to, or null
	 * @param event the input event, or null
	 * @return a problem that keeps the user from going on, or null if there is none
	 */
	protected String validateContents(Component component, Object event) {
		return null;
	}

	/**
	 * Called when the user presses Next, after this page's values were put into the settings.
	 */
	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
		return WizardPanelNavResult.PROCEED;
	}
}
