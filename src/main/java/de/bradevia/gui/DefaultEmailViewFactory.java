/*
 * Implements the email view factory by passing every argument unchanged to a new MultiEmailWindow.
 * As a result, each call returns a fresh window built from the given parent, mails, mode,
 * configuration and sender.
 */
package de.bradevia.gui;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.control.EmailSender;
import de.bradevia.model.Email;

import java.awt.Frame;
import java.util.List;

/**
 * Default implementation of {@link EmailViewFactory}. Creates a {@link MultiEmailWindow}.
 */
public class DefaultEmailViewFactory implements EmailViewFactory
{

	public EmailView createEmailView(final Frame parent, final List<Email> mails, final boolean supportMode,
			final BradeviaConfiguration configuration, final EmailSender emailSender)
	{
		return new MultiEmailWindow( parent, mails, supportMode, configuration, emailSender );
	}

}
