/*
 * Supplies the email-specific parts of a template editor: the id prefix, the outer layout and the
 * form for a single template. buildLayout stacks a localized separator, a header from
 * buildHeaderPanel and a scrollable task-pane container. The configuration's email template
 * configuration and that same container are handed to buildHeaderPanel. buildTemplateDetailPanel
 * builds the name, subject and message fields for one template id. Each edit to the subject or
 * message is stored at once by replacing the template's EmailText through the
 * TemplateConfiguration.
 */
package de.bradevia.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EmailTemplate;
import de.bradevia.config.TemplateConfiguration;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.EmailText;

import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

/**
 * Panel allowing to edit email templates.
 * 
 */
public class EmailTemplatePanel extends AbstractTemplatePanel<EmailTemplate>
{
	public EmailTemplatePanel(BradeviaConfiguration configuration)
	{
		super(configuration);
	}

	@Override
	protected String getTemplateIdPrefix()
	{
		return "emailTemplate";
	}

	@Override
	protected void buildLayout()
	{
		// One column that grows sideways; the last row fills and grows, so the scrolled container
		// gets all remaining height.
		FormLayout layout = new FormLayout("pref:grow", "pref, 7dlu, pref, 7dlu, fill:pref:grow");

		DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
		CellConstraints cc = new CellConstraints();

		JXTaskPaneContainer container = new JXTaskPaneContainer();

		builder.addSeparator(ResourceProvider.instance().getText("TEXT_email_texts_for_ebay_customers"), cc.rc(1, 1));
		builder.add(buildHeaderPanel(container, configuration.getEmailTemplateConfiguration()), cc.rc(3, 1));
		// The container passed to buildHeaderPanel above is shown here inside a scroll pane.
		builder.add(new JScrollPane(container), cc.rc(5, 1));

		builder.setDefaultDialogBorder();
	}

	@Override
	protected Container buildTemplateDetailPanel(final String templateId, JXTaskPane taskPane,
			final TemplateConfiguration<EmailTemplate> templateConfig)
	{
		// Fields sit at columns 2 (label) and 4 (growing input) and rows 2, 4 and 6, with 7dlu
		// margins and gaps between them.
		FormLayout layout = new FormLayout("7dlu, left:pref, 7dlu, pref:grow, 7dlu",
				"7dlu, pref, 7dlu, pref, 7dlu, pref, 7dlu, top:pref, 7dlu");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();

		// The template is read once only to fill the initial field values; the listeners below
		// look it up again on every edit.
		final EmailTemplate template = templateConfig.getTemplate(templateId);
		JTextField templateNameField = buildTemplateNameTextfield(templateId, taskPane, templateConfig);

		final JTextField emailSubject = new JTextField(template.getEmailText().getSubject());
		emailSubject.getDocument().addDocumentListener(new UpdaterDocumentListener()
		{
			@Override
			protected void updateOccured(String newValue)
			{
				// The current template is fetched on each keystroke so the message kept is the one
				// stored last. For example, after typing message "B", a subject edit to "A" stores
				// ("A", "B") rather than the message from when the panel was built.
				EmailTemplate currentTemplate = templateConfig.getTemplate(templateId);
				templateConfig.setTemplate(currentTemplate.getId(), currentTemplate.getLocalizedName(), new EmailText(
						newValue, currentTemplate.getEmailText().getMessage()));
			}
		});

		// Preferred size of 15 rows by 30 columns, wrapping at word boundaries.
		JTextArea emailMessageField = new JTextArea(15, 30);
		emailMessageField.setLineWrap(true);
		emailMessageField.setWrapStyleWord(true);
		emailMessageField.setText(template.getEmailText().getMessage());
		emailMessageField.getDocument().addDocumentListener(new UpdaterDocumentListener()
		{
			@Override
			protected void updateOccured(String newValue)
			{
				// Mirrors the subject listener: it keeps the currently stored subject and replaces
				// only the message.
				EmailTemplate currentTemplate = templateConfig.getTemplate(templateId);
				templateConfig.setTemplate(currentTemplate.getId(), currentTemplate.getLocalizedName(), new EmailText(
						currentTemplate.getEmailText().getSubject(), newValue));
			}
		});

		builder.addTitle("Bezeichnung", cc.xy(2, 2));
		builder.add(templateNameField, cc.xy(4, 2));

		builder.addTitle("Betreff", cc.xy(2, 4));
		builder.add(emailSubject, cc.xy(4, 4));
		builder.addTitle("Text", cc.xy(2, 6));
		builder.add(new JScrollPane(emailMessageField), cc.xy(4, 6));

		// A null background makes the form take its parent's background colour, so it blends into
		// the task pane.
		builder.getContainer().setBackground(null);

		return builder.getContainer();
	}

}
