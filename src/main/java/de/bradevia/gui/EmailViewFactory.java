package de.bradevia.gui;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.control.EmailSender;
import de.bradevia.model.Email;

import java.awt.Frame;
import java.util.List;

/**
 * Creates new views for emails.
 */
public interface EmailViewFactory
{
	/**
	 * @param parent
	 * @param mails
	 *            Mails to edit/display.
	 * @param supportMode
	 *            true for support mode (as for the error report): the message fields are then
	 *            read-only.
	 * @param configuration
	 * @param emailSender
	 * @return New EmailView.
	 */
	EmailView createEmailView(Frame parent, List<Email> mails, boolean supportMode,
			BradeviaConfiguration configuration, EmailSender emailSender);
}
