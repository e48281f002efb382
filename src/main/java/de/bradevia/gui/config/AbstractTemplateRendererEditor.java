/*
 * Adapts templates to the multi-checkbox renderer/editor, using each template's id as its key and
 * its localized name as its display text. Subclasses supply the choices through getTemplates and
 * the id lookup through getTemplate.
 */
package de.bradevia.gui.config;

import de.bradevia.config.AbstractTemplate;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.gui.AbstractBradeviaMultiCheckboxRendererEditor;

import java.util.Collection;

public abstract class AbstractTemplateRendererEditor<T extends AbstractTemplate> extends AbstractBradeviaMultiCheckboxRendererEditor<T> {

	public AbstractTemplateRendererEditor(BradeviaConfiguration config) {
		super(config);
	}

	@Override
	protected String valuetoId(T value) {
		return value.getId();
	}
	
	@Override
	protected String displayText(T value) {
		return value.getLocalizedName();
	}
	
	protected Collection<? extends T> getValues() {
		return getTemplates();
	}
	
	protected abstract Collection<T> getTemplates();
	
	@Override
	protected T idToValue(String id) {
		return getTemplate(id);
	}
	
	protected abstract T getTemplate(String id);
	
}
