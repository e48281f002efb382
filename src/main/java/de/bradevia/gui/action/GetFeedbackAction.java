/*
 * Fetches feedback in a background operation and reports which new entries matched orders of the
 * transition. execute clears the previous count and collected feedback, then passes a
 * FetchFeedbackTask callable and a MatchedFeedbackCountReceiver receiver to the main view
 * under the FETCH_FEEDBACK task id. The callable fills feedbackList, the receiver sets
 * countGetFeedback, and resultMessage later turns both into a summary.
 */
package de.bradevia.gui.action;

import com.ebay.soap.eBLBaseComponents.CommentTypeCodeType;

import de.bradevia.control.ApplicationController;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.gui.TaskIds;
import de.bradevia.model.Feedback;
import de.bradevia.model.StatusTransition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.KeyStroke;

import org.apache.commons.lang.StringUtils;

/**
 * Action responsible for fetching new feedback about sold articles from eBay.
 */
final class GetFeedbackAction extends SelectiveOrderStateAdvancingAction {

	private final EbayApi apiAccess;

	int countGetFeedback = 0;

	private final ApplicationController controller;

	/**
	 * Collector of new feedback.
	 */
	final List<Feedback> feedbackList = new ArrayList<Feedback>();

	GetFeedbackAction(StatusTransition statusTransitionToBeCalled,
			KeyStroke accelerator, boolean async,
			StatusBarResultMessageAction.StatusDisplayer statusDisplayer,
			Callable orderProvider, Runnable displayUpdate,
			ApplicationController controller, EbayApi apiAccess) {
		super(statusTransitionToBeCalled, accelerator,
				async, statusDisplayer, orderProvider,
				displayUpdate);

		this.controller = controller;
		this.apiAccess = apiAccess;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean execute() {
		// Both are reset so entries from an earlier run do not appear in the new summary.
		countGetFeedback = 0;
		feedbackList.clear();

		final FetchFeedbackTask backgroundCallable = new FetchFeedbackTask(
				this, apiAccess, controller);

		final MatchedFeedbackCountReceiver resultReceiver = new MatchedFeedbackCountReceiver(this);

		// The title and description come from the auto-fetch-feedback transition of the configured
		// initial state, not from this action's own values.
		controller.getMainView().displayLengthyOperation(TaskIds.FETCH_FEEDBACK, backgroundCallable,
				controller.getConfiguration().getInitialState().getAutofetchfeedbackST().getLocalizedName(), controller.getConfiguration().getInitialState().getAutofetchfeedbackST().getLocalizedDescription(),
				resultReceiver);

		// Only the operation's start happens here; the count arrives later through the receiver.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String resultMessage() {
		if (countGetFeedback == 0) {
			return "Keine neuen Bewertungen";
		}
		StringBuilder message = new StringBuilder();
		message.append(countGetFeedback).append(" ").append(
				"neue Bewertung(en)").append(": ");

		List<String> commentData = new ArrayList<String>();
		for (Feedback feedback : feedbackList) {
			String identity = feedback.getCommentingUser() + "/"
					+ feedback.getArticlenumber();
			String rating = "[";
			// Each entry renders as user/articlenumber with "[.]" for neutral, "[-]" for negative
			// and "[+]" for anything else, including a missing type; for example, user "u1",
			// article 123 and negative give "u1/123[-]".
			if (CommentTypeCodeType.NEUTRAL.equals(feedback.getFeedbackType())) {
				rating = rating + ".";
			} else if (CommentTypeCodeType.NEGATIVE.equals(feedback
					.getFeedbackType())) {
				rating = rating + "-";
			} else {
				rating = rating + "+";
			}
			rating = rating + "]";
			commentData.add(identity + rating);
		}

		// For example, two entries give "3 neue Bewertung(en): u1/123[-], u2/456[+]" when
		// countGetFeedback is 3, because the count and the list are built independently.
		String commentList = StringUtils.join(commentData, ", ");

		message.append(commentList);
		return message.toString();
	}

}
