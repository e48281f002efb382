package de.bradevia.gui.action;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Stores the number of articles that got a date on the action.
 */
final class DatedArticlesCountReceiver extends
		BackgroundWorkDisplayer.ResultReceiver<Integer> {

	final DateSettingAction action;

	DatedArticlesCountReceiver(DateSettingAction action) {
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
