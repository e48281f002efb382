package de.bradevia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An email to send: recipient, sender, BCC recipients, content and attachments. The source is
 * the object the email was generated for, e.g. an order.
 */
public class Email implements Serializable {

	private EmailAddress recipient;
	private final String recipientName;
	private EmailAddress sender;
	private final Collection<EmailAddress> bccRecipients = new ArrayList<EmailAddress>();
	private EmailText content;
	private final List<PreviewableEmailAttachment> emailAttachments = new ArrayList<PreviewableEmailAttachment>();
	private transient Object source;

	/**
	 * The recipient's address also serves as its display name.
	 */
	public Email(final EmailAddress recipient) {
		this(recipient, recipient.toFullString());
	}

	public Email(final EmailAddress recipient, final String recipientName) {
		this.recipient = recipient;
		this.recipientName = recipientName;
	}

	public EmailAddress getRecipient() {
		return recipient;
	}

	public void setRecipient(final EmailAddress recipient) {
		this.recipient = recipient;
	}

	/**
	 * Display name of the recipient, e.g. the tab title in MultiEmailWindow.
	 */
	public String getRecipientName() {
		return recipientName;
	}

	public EmailAddress getSender() {
		return sender;
	}

	public void setSender(final EmailAddress sender) {
		this.sender = sender;
	}

	public Collection<EmailAddress> getBccRecipients() {
		return bccRecipients;
	}

	public void addBccRecipient(final EmailAddress bccRecipient) {
		bccRecipients.add(bccRecipient);
	}

	public void clearBccRecipients() {
		bccRecipients.clear();
	}

	public EmailText getContent() {
		return content;
	}

	public void setContent(final EmailText content) {
		this.content = content;
	}

	public List<PreviewableEmailAttachment> getEmailAttachments() {
		return emailAttachments;
	}

	public void addEmailAttachment(final PreviewableEmailAttachment attachment) {
		emailAttachments.add(attachment);
	}

	public Object getSource() {
		return source;
	}

	public void setSource(final Object source) {
		this.source = source;
	}
}
