package de.bradevia.config;

import java.io.Serializable;

/**
 * Header and footer text of an invoice or packing list template.
 */
public class InvoiceText implements TemplateText, Serializable {

	private final String header;
	private final String footer;

	public InvoiceText(final String header, final String footer) {
		this.header = header;
		this.footer = footer;
	}

	public String getHeader() {
		return header;
	}

	public String getFooter() {
		return footer;
	}
}
