/*
 * Shows the PayPal configuration panel in an OK/Cancel dialog over the main frame, using the given
 * title and message type. run returns normally only when the user confirms with OK. Cancel,
 * closing the dialog, or any other answer raises UserAbort with the localized text for the
 * payment-received menu entry, so the caller's operation stops.
 */
package de.bradevia.gui.action;

import de.bradevia.control.ApplicationController;
import de.bradevia.gui.UserAbort;
import de.bradevia.gui.config.PayPalConfigurationPanel;
import de.bradevia.localization.ResourceProvider;

import javax.swing.JOptionPane;

/**
 * Lets the user edit the PayPal configuration and aborts if the dialog is not
 * confirmed.
 */
final class PaypalConfigurationDialog implements Runnable {

	final FetchTransactionsTask owner;

	private final ApplicationController controller;

	private final String title;

	private final int messageType;

	PaypalConfigurationDialog(FetchTransactionsTask owner,
			ApplicationController controller, String title, int messageType) {
		this.owner = owner;
		this.controller = controller;
		this.title = title;
		this.messageType = messageType;
	}

	@Override
	public void run() {
		// The panel is built from the controller's configuration, and showConfirmDialog blocks
		// until the modal dialog is closed.
		int confirmOptionPermission = JOptionPane.showConfirmDialog(
				controller.getMainView().getFrame(), new PayPalConfigurationPanel(controller.getConfiguration()),
				title, JOptionPane.OK_CANCEL_OPTION,
				messageType);
		if (confirmOptionPermission == JOptionPane.OK_OPTION) {
			// do nothing here, config has been changed
		} else {
			// JOptionPane.CLOSED_OPTION also lands here, so dismissing the window counts as an
			// abort.
			throw new UserAbort(ResourceProvider.instance().getText(
					"TEXT_Menu_checkPaymentReceived"));
		}
	}
}
