// Stand-in for Tim Boudreau's stand-alone Wizard library (org.netbeans.api/spi.wizard), written from its callers in de.bradevia.
package org.netbeans.spi.wizard;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * A sequence of wizard pages with the producer that turns their settings into a result.
 */
public final class Wizard {

	final String title;
	final WizardPage[] pages;
	final WizardPage.WizardResultProducer producer;

	Wizard(String title, WizardPage[] pages, WizardPage.WizardResultProducer producer) {
		this.title = title;
		this.pages = pages.clone();
		this.producer = producer;
	}

	/**
	 * Shows this wizard in a modal dialog, on the event thread, and waits for it.
	 *
	 * @return what the producer's finish returned, or null if the wizard was cancelled
	 */
	public Object show() {
		if (SwingUtilities.isEventDispatchThread()) {
			return new WizardDialog(this).showAndWait();
		}
		final Object[] result = new Object[1];
		try {
			SwingUtilities.invokeAndWait(() -> result[0] = show());
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result[0];
	}
}
