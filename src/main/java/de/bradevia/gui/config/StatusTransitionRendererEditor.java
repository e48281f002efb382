/*
 * Renders and edits boolean status transitions as checkboxes. They are identified by name, taken
 * from the configuration's initial state and kept in their delivered order.
 */
package de.bradevia.gui.config;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.gui.AbstractBradeviaMultiCheckboxRendererEditor;
import de.bradevia.model.OrderState;
import de.bradevia.model.StatusTransition;

import java.util.Collection;
import java.util.List;

class StatusTransitionRendererEditor extends AbstractBradeviaMultiCheckboxRendererEditor<StatusTransition<Boolean>> {
	/**
	 * Owner of the transition last passed to valuetoId. idToValue resolves names against it, so
	 * valuetoId must run before idToValue. If several owners occur, the latest one wins.
	 */
	private OrderState owner;

	/**
	 * Konstruktor.
	 * 
	 * @param configuration
	 */
	protected StatusTransitionRendererEditor(final BradeviaConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected String valuetoId(final StatusTransition<Boolean> value) {
		this.owner = value.getOwner();
		return value.getName();
	}

	@Override
	protected String displayText(final StatusTransition<Boolean> value) {
		return value.getLocalizedName();
	}

	protected Collection<? extends StatusTransition<Boolean>> getValues() {
		return StatusTransition.getBooleanStatusTransitions(configuration.getInitialState());
	}

	/**
	 * Left empty so the transitions keep the order getBooleanStatusTransitions returns.
	 */
	protected void sort(final List<StatusTransition<Boolean>> values) {
		// do not sort!
	}

	@Override
	protected StatusTransition<Boolean> idToValue(final String id) {
		return StatusTransition.findByName(owner, id);
	}
}
