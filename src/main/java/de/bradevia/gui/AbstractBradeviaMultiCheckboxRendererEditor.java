/*
 * Base for checkbox-column renderer/editors that keep the application configuration, given once at
 * construction, for their subclasses to read.
 */
package de.bradevia.gui;

import de.bradevia.config.BradeviaConfiguration;

import net.jakobmagiera.gui.table.render.AbstractMultiCheckboxRendererEditor;

public abstract class AbstractBradeviaMultiCheckboxRendererEditor<T> extends AbstractMultiCheckboxRendererEditor<T> {

	protected final BradeviaConfiguration configuration;

	/**
	 * Constructs a new renderer / editor.
	 * @param configuration the application configuration
	 */
	protected AbstractBradeviaMultiCheckboxRendererEditor(BradeviaConfiguration configuration) {
		this.configuration = configuration;
	}

}
