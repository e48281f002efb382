/*
 * Connects the generic template renderer and editor to the invoice template configuration. It
 * looks up single templates by id, lists all of them, and sorts a list in place by
 * InvoiceTemplate's natural ordering.
 */
package de.bradevia.gui.config;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.InvoiceTemplate;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class InvoiceTemplateRendererEditor extends AbstractTemplateRendererEditor<InvoiceTemplate> {

	public InvoiceTemplateRendererEditor(BradeviaConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected InvoiceTemplate getTemplate(String templateId) {
		return configuration.getInvoiceConfiguration()
				.getInvoiceTemplateConfiguration().getTemplate(templateId);
	}

	@Override
	protected Collection<InvoiceTemplate> getTemplates() {
		return configuration.getInvoiceConfiguration()
				.getInvoiceTemplateConfiguration().getTemplates();
	}

	@Override
	protected void sort(List<InvoiceTemplate> templates) {
		// Sorts the given list in place, so it has to be modifiable.
		Collections.sort(templates);
	}

}
