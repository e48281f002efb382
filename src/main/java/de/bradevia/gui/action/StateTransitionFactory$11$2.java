package de.bradevia.gui.action;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Stores the number of articles that got a date on the action.
 */
final class StateTransitionFactory$11$2 extends
		BackgroundWorkDisplayer.ResultReceiver<Integer> {

	final StateTransitionFactory$11 action;

	StateTransitionFactory$11$2(StateTransitionFactory$11 action) {
		super();
		this.action = action;
	}

	@Override
	public void receiveResult(Integer result) {
		action.countSet = result;
		// The transition counts as completed only if at least one
		// article got a date. An empty selection, or orders
		// without articles, leave it not completed.
		action.setCompleted(action.countSet > 0);
	}
}
