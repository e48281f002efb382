/*
 * Lets the multi-checkbox renderer/editor offer the configuration's address generation schemes,
 * keyed by id and shown by localized name.
 */
package de.bradevia.gui.config;

import de.bradevia.config.AddressGenerationScheme;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.gui.AbstractBradeviaMultiCheckboxRendererEditor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AddressGenerationRendererEditor extends AbstractBradeviaMultiCheckboxRendererEditor<AddressGenerationScheme> {

	public AddressGenerationRendererEditor(BradeviaConfiguration config) {
		super(config);
	}

	@Override
	protected String valuetoId(AddressGenerationScheme value) {
		return value.getId();
	}
	
	@Override
	protected String displayText(AddressGenerationScheme value) {
		return value.getLocalizedName();
	}
	
	protected Collection<? extends AddressGenerationScheme> getValues() {
		return configuration.getAddressGenerationSchemes();
	}
	
	@Override
	protected AddressGenerationScheme idToValue(String id) {
		// Scans the configured schemes in order and returns the first one with an equal id, or
		// null when no scheme matches.
		for (AddressGenerationScheme a : getValues()) {
			if (a.getId().equals(id)) {
				return a;
			}
		}
		return null;
	}
	
	protected void sort(List<AddressGenerationScheme> values) {
		// Sorts the schemes by their natural Comparable ordering.
		Collections.sort(values);
	}
	
}
