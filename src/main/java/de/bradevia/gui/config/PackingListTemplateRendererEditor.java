/*
 * Connects the generic template renderer and editor to the packing list templates. These are also
 * InvoiceTemplate objects, but they are read from the packing list configuration instead of the
 * invoice configuration. It sorts them by their natural ordering.
 */
package de.bradevia.gui.config;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.InvoiceTemplate;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PackingListTemplateRendererEditor extends AbstractTemplateRendererEditor<InvoiceTemplate> {

	public PackingListTemplateRendererEditor(BradeviaConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected InvoiceTemplate getTemplate(String templateId) {
		return configuration.getInvoiceConfiguration()
				.getPackingListTemplateConfiguration().getTemplate(templateId);
	}

	@Override
	protected Collection<InvoiceTemplate> getTemplates() {
		return configuration.getInvoiceConfiguration()
				.getPackingListTemplateConfiguration().getTemplates();
	}

	@Override
	protected void sort(List<InvoiceTemplate> templates) {
		// Sorts in place by InvoiceTemplate's compareTo, the same ordering the invoice template
		// editor uses.
		Collections.sort(templates);
	}
	
}
