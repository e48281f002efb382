package de.bradevia.gui;

import de.bradevia.control.EmailSender;
import de.bradevia.model.Email;

import java.util.List;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Common interface for email views.
 */
public interface EmailView
{
	/**
	 * Show the view.
	 */
	void showView();

	/**
	 * Add a callback for closing the email window. The callback receives the
	 * edited/sent mails.
	 * 
	 * @param emailSender
	 * 
	 * @param closeCallback
	 *            Callback.
	 */
	void addCloseCallback(EmailSender emailSender,
			BackgroundWorkDisplayer.ResultReceiver<List<Email>> closeCallback);

}
