package de.bradevia.model;

import de.bradevia.config.TemplateText;

import java.io.Serializable;

/**
 * Subject and message of an email or an email template.
 */
public class EmailText implements TemplateText, Serializable {

	private final String subject;
	private final String message;

	public EmailText(final String subject, final String message) {
		this.subject = subject;
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}
}
