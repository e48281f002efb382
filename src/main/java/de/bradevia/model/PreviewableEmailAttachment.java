package de.bradevia.model;

import java.awt.Component;

import org.apache.commons.mail.EmailAttachment;

/**
 * Extends the typical instance of an email attachment, which
 * in our case are (usually) PDF documents, by a preview option.
 * 
 */
public abstract class PreviewableEmailAttachment extends EmailAttachment {

	// used for displaying the preview (if necessary) in the correct position
	protected final Component parent;

	/**
	 * PdfAttachment uses the stored parent to position its fallback preview window.
	 */
	public PreviewableEmailAttachment(Component parent) {
		this.parent = parent;
	}

	/**
	 * Shows a preview of the attachment.
	 */
	public abstract void preview();

}
