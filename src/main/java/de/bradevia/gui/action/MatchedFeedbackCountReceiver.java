/*
 * Stores the matched-feedback count on the action and marks the action completed only when the
 * count is above zero; a null result would throw when unboxed.
 */
package de.bradevia.gui.action;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Stores the number of matched feedback entries on the action.
 */
final class MatchedFeedbackCountReceiver extends
		BackgroundWorkDisplayer.ResultReceiver<Integer> {

	final GetFeedbackAction action;

	MatchedFeedbackCountReceiver(GetFeedbackAction action) {
		super();
		this.action = action;
	}

	@Override
	public void receiveResult(Integer result) {
		action.countGetFeedback = result;
		action.setCompleted(result.intValue() > 0);

	}
}
