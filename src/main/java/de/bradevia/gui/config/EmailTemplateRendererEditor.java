/*
 * Binds the generic template renderer/editor to email templates, taking lookups by id and the full
 * collection from BradeviaConfiguration and sorting lists in place by EmailTemplate's natural
 * ordering.
 */
package de.bradevia.gui.config;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EmailTemplate;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Renderer and editor class for email templates.
 * 
 */
public class EmailTemplateRendererEditor extends AbstractTemplateRendererEditor<EmailTemplate>
{
	EmailTemplateRendererEditor(BradeviaConfiguration configuration)
	{
		super(configuration);
	}

	@Override
	protected EmailTemplate getTemplate(String id)
	{
		return configuration.getEmailTemplate(id);
	}

	@Override
	protected Collection<EmailTemplate> getTemplates()
	{
		return configuration.getEmailTemplates();
	}

	protected void sort(List<EmailTemplate> list)
	{
		Collections.sort(list);
	}

}
