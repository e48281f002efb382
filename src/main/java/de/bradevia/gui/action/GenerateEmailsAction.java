/*
 * Builds one email for each configured template of each order in the transition and shows them in
 * an email view. As emails are sent, a SentEmailsReceiver callback marks their orders
 * processed and raises count. Each email carries its order as source so the callback can find the
 * order again. The same callback instance is registered on the sender and passed to the view's
 * close handling. resultMessage reports count in fixed text.
 */
package de.bradevia.gui.action;

import de.bradevia.config.EmailTemplate;
import de.bradevia.control.ApplicationController;
import de.bradevia.control.EmailSender;
import de.bradevia.gui.EmailView;
import de.bradevia.gui.EmailViewFactory;
import de.bradevia.model.Email;
import de.bradevia.model.Order;
import de.bradevia.model.StatusTransition;
import de.bradevia.model.rendering.EmailLinkAction;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Action responsible for sending all the emails that the configuration
 * specifies for a state.
 */
final class GenerateEmailsAction extends SelectiveOrderStateAdvancingAction {

	private final EmailViewFactory emailViewFactory;

	private final EmailSender emailSender;

	/**
	 * Raised by the callback as sends are reported and reset at the start of each execute.
	 */
	int count = 0;

	private final ApplicationController controller;

	GenerateEmailsAction(StatusTransition statusTransitionToBeCalled,
			KeyStroke accelerator, boolean async,
			StatusBarResultMessageAction.StatusDisplayer statusDisplayer,
			Callable orderProvider, Runnable displayUpdate,
			JRootPane rootPane, ApplicationController controller,
			EmailViewFactory emailViewFactory, EmailSender emailSender) {
		super(statusTransitionToBeCalled, accelerator,
				async, statusDisplayer, orderProvider,
				displayUpdate, rootPane);

		this.controller = controller;
		this.emailViewFactory = emailViewFactory;
		this.emailSender = emailSender;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean execute() {
		count = 0;
		List<Email> emails = generateEmails(getOrdersForTransition(),
				controller.getMainView().getFrame());
		// With no emails, no view is shown and no callback is registered, so count stays 0.
		if (emails.size() > 0) {
			final EmailView emailView = emailViewFactory.createEmailView(
					controller.getMainView().getFrame(), emails, false,
					controller.getConfiguration(), emailSender);

			SentEmailsReceiver callback = new SentEmailsReceiver(this);
			this.emailSender.addEmailSentCallback(callback);
			emailView.addCloseCallback(this.emailSender, callback);

			emailView.showView();
		}
		// true is returned whether or not any email was generated or sent.
		return true;
	}

	/**
	 * Generate all the emails described by the configuration for the given
	 * orders.
	 *
	 * @param orders
	 *            the orders for which to generate emails
	 * @param component
	 *            the parent component
	 * @return the emails
	 */
	private List<Email> generateEmails(List<Order> orders, Component component) {
		final List<Email> result = new ArrayList<Email>();

		// An order whose status has no templates for generation adds nothing, while an order with
		// two templates yields two emails, so one order can appear several times as a source.
		for (Order order : orders) {
			for (EmailTemplate template : order.getStatus()
					.getEmailTemplatesForGeneration()) {

				final Email email = EmailLinkAction.createEmail(template,
						controller.getConfiguration(), order, component);
				// This link is what SentEmailsReceiver casts back to Order when it marks
				// the order processed.
				email.setSource(order);
				result.add(email);
			}
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String resultMessage() {
		// Fixed German text rather than a ResourceProvider lookup; for example, count 2 gives "2
		// E-Mail(s) versandt.".
		return count + " E-Mail(s) versandt.";
	}
}
