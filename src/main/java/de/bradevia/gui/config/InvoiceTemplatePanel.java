/*
 * Builds the invoice configuration page with three template groups: invoice texts for eBay
 * customers, packing list texts, and invoice texts for agent customers. Each group is a separator,
 * a header panel from the base class, and a scrollable task pane container; the same container is
 * passed to buildHeaderPanel. buildTemplateDetailPanel makes the form for one template, with a
 * name field and two text areas for header and footer. Every edit in those areas is written back
 * into the TemplateConfiguration at once as a new InvoiceText.
 */
package de.bradevia.gui.config;

import com.google.inject.Inject;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.InvoiceTemplate;
import de.bradevia.config.InvoiceText;
import de.bradevia.config.TemplateConfiguration;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.localization.ResourceProvider;

import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

public class InvoiceTemplatePanel extends
		AbstractTemplatePanel<InvoiceTemplate> {

	@Inject
	public InvoiceTemplatePanel(BradeviaConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected void buildLayout() {
		// There are 17 rows: each group uses content rows separated by 7dlu gaps, and a 14dlu gap
		// separates the groups. rowInd steps by 2 to skip the gap rows, so the groups use rows
		// 1/3/5, 7/9/11 and 13/15/17.
		FormLayout layout = new FormLayout("pref:grow", "pref, 7dlu, pref, 7dlu, fill:150dlu:grow, 14dlu, pref, 7dlu, pref, 7dlu, fill:150dlu:grow, 14dlu, pref, 7dlu, pref, 7dlu, fill:150dlu:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
		CellConstraints cc = new CellConstraints();
		int rowInd = 1;
		
		JXTaskPaneContainer invoiceTemplatePanes = new JXTaskPaneContainer();
		builder.addSeparator(ResourceProvider.instance().getText("TEXT_invoice_texts_for_ebay_customers"), cc.rc(rowInd, 1));
		rowInd += 2;
		builder.add(buildHeaderPanel(invoiceTemplatePanes, configuration.getInvoiceConfiguration()
				.getInvoiceTemplateConfiguration()), cc.rc(rowInd, 1));
		rowInd += 2;
		builder.add(new JScrollPane(invoiceTemplatePanes), cc.rc(rowInd, 1));
		rowInd += 2;
		
		JXTaskPaneContainer packingListTemplatePanes = new JXTaskPaneContainer();
		builder.addSeparator(ResourceProvider.instance().getText("TEXT_texts_for_packing_lists"), cc.rc(rowInd, 1));		
		rowInd += 2;
		builder.add(buildHeaderPanel(packingListTemplatePanes, configuration.getInvoiceConfiguration()
				.getPackingListTemplateConfiguration()), cc.rc(rowInd, 1));
		rowInd += 2;
		builder.add(new JScrollPane(packingListTemplatePanes), cc.rc(rowInd, 1));
		rowInd += 2;

		JXTaskPaneContainer agentInvoiceTemplatePanes = new JXTaskPaneContainer();
		builder.addSeparator(ResourceProvider.instance().getText("TEXT_invoice_texts_for_agent_customers"), cc.rc(rowInd, 1));
		rowInd += 2;
		builder.add(buildHeaderPanel(agentInvoiceTemplatePanes, configuration.getInvoiceConfiguration()
				.getAgentInvoiceTemplateConfiguration()), cc.rc(rowInd, 1));
		rowInd += 2;
		builder.add(new JScrollPane(agentInvoiceTemplatePanes), cc.rc(rowInd, 1));
		// There is no further rowInd step because row 17 is the last row in the layout.
		builder.setDefaultDialogBorder();
	}

	@Override
	protected Container buildTemplateDetailPanel(final String templateId,
			final JXTaskPane surroundingPane,
			final TemplateConfiguration<InvoiceTemplate> config) {
		FormLayout layout = new FormLayout(
				"7dlu, left:pref, 7dlu, pref:grow, 7dlu",
				"7dlu, pref, 7dlu, pref, 7dlu, pref, 7dlu, top:pref, 7dlu");

		// This template is read only to fill the two text areas with their starting text.
		InvoiceTemplate template = config.getTemplate(templateId);
		final JTextArea headerTextArea = new JTextArea(8, 30);
		headerTextArea.setLineWrap(true);
		headerTextArea.setWrapStyleWord(true);
		headerTextArea.setText(template.getInvoiceText().getHeader());
		headerTextArea.getDocument().addDocumentListener(
				new UpdaterDocumentListener() {
					@Override
					protected void updateOccured(String text) {
						// Re-reads the template on each change, because setTemplate replaces it.
						// This way the footer kept here includes any edits made in the footer
						// area. A template captured once would overwrite those edits with stale
						// text.
						InvoiceTemplate template = config.getTemplate(templateId);
						config.setTemplate(
								template.getId(),
								template.getLocalizedName(),
								new InvoiceText(text, template.getInvoiceText()
										.getFooter()));
					}
				});
		final JTextArea footerTextArea = new JTextArea(8, 30);
		footerTextArea.setLineWrap(true);
		footerTextArea.setWrapStyleWord(true);
		footerTextArea.setText(template.getInvoiceText().getFooter());
		footerTextArea.getDocument().addDocumentListener(
				new UpdaterDocumentListener() {
					@Override
					protected void updateOccured(String text) {
						// Mirrors the header listener: it keeps the current header and replaces
						// only the footer.
						InvoiceTemplate template = config.getTemplate(templateId);
						config.setTemplate(
								template.getId(),
								template.getLocalizedName(),
								new InvoiceText(template.getInvoiceText()
										.getHeader(), text));
					}
				});

		// Columns 2 and 4 hold the labels and fields between 7dlu margins. Rows 2, 4 and 6 carry
		// the name, header and footer.
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.addTitle("Bezeichnung", cc.xy(2, 2));
		builder.add(buildTemplateNameTextfield(templateId, surroundingPane,
				config), cc.xy(4, 2));
		builder.addTitle("Text1", cc.xy(2, 4));
		builder.add(new JScrollPane(headerTextArea), cc.xy(4, 4));
		builder.addTitle("Text2", cc.xy(2, 6));
		builder.add(new JScrollPane(footerTextArea), cc.xy(4, 6));
		// A null background makes Swing use the parent's background, so the form blends into the
		// surrounding task pane.
		builder.getContainer().setBackground(null);

		return builder.getContainer();
	}

	@Override
	protected String getTemplateIdPrefix() {
		return "invoiceTemplate";
	}



}
