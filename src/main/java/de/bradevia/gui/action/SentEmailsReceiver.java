/*
 * Receives the sent emails, marks each email's source order as processed on the action, adds the
 * number of emails to the action's count, and marks the action completed only when at least one
 * email arrived.
 */
package de.bradevia.gui.action;

import de.bradevia.model.Email;
import de.bradevia.model.Order;

import java.util.List;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Marks the orders of sent emails as processed and counts the emails.
 */
final class SentEmailsReceiver extends
		BackgroundWorkDisplayer.ResultReceiver<List<Email>> {

	final GenerateEmailsAction action;

	SentEmailsReceiver(GenerateEmailsAction action) {
		super();
		this.action = action;
	}

	@Override
	public void receiveResult(List<Email> result) {
		for (Email email : result) {
			assert email.getSource() != null : "Order source on email not set";
			// The source must be an Order, as generateEmails in GenerateEmailsAction sets it;
			// any other source makes this cast fail.
			action.setProcessed((Order) email.getSource());
		}
		action.count += result.size();
		action.setCompleted(result.size() > 0);
	}
}
