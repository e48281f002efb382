/*
 * Gathers feedback and matches each entry to an order of the action's transition, adding matched
 * entries to the action's feedbackList and marking those orders processed. In debug mode it builds
 * one feedback entry per purchased article of each order instead of calling the API, then sleeps
 * one second. Otherwise it fetches the feedback for the eBay user configured for the current user.
 * The number of matches is returned to the result receiver.
 */
package de.bradevia.gui.action;

import de.bradevia.BradeviaConstants;
import de.bradevia.control.ApplicationController;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.model.Feedback;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.model.UniqueOrderId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.collections.CollectionUtils;

/**
 * Fetches the feedback and collects the entries matching the orders of the
 * transition.
 */
final class FetchFeedbackTask implements Callable<Integer> {

	final GetFeedbackAction action;

	/**
	 * The object providing access to the eBay SOAP API.
	 */
	private final EbayApi apiAccess;

	private final ApplicationController controller;

	FetchFeedbackTask(GetFeedbackAction action,
			EbayApi apiAccess, ApplicationController controller) {
		this.action = action;
		this.apiAccess = apiAccess;
		this.controller = controller;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer call() throws Exception {
		int matched = 0;
		List<Feedback> feedbacks = new ArrayList<Feedback>();

		if (BradeviaConstants.DEBUG_MODE) {
			try {
				for (final Order order : action.getOrdersForTransition()) {
					for (final PurchasedArticle article : order
							.getArticles()) {
						final Feedback feedback = new Feedback();
						feedback.setArticlenumber(article
								.getArticlenumber());
						feedback
								.setTransactionId(article.getTransactionId());
						feedback.setCommentingUser(order.getBuyerEbayName());

						feedbacks.add(feedback);
					}
				}

				// The interrupt flag is restored so the interruption is not lost; entries already
				// built are still matched below.
				Thread.sleep(1000);
			} catch (final InterruptedException ex) {
				// restore the interruption flag
				Thread.currentThread().interrupt();
			}
		} else {
			final List<Feedback> feedbackList = apiAccess
					.getFeedback(controller.getConfiguration().getEbayUser(controller.getConfiguration().getCurrentUser()));
			feedbacks.addAll(feedbackList);
		}
		for (Feedback feedback : feedbacks) {

			// Only the first part of this id is compared, by SameOrderIdPredicate.
			final UniqueOrderId tempId = new UniqueOrderId(
					feedback.getArticlenumber(),
					feedback.getCommentingUser(), feedback
							.getTransactionId());
			// CollectionUtils.find returns the first accepted order or null. Each feedback entry
			// is counted at most once, but two entries can match the same order, so matched can
			// exceed the number of orders.
			Order matchingOrder = (Order) CollectionUtils.find(
					action.getOrdersForTransition(),
					new SameOrderIdPredicate(this, tempId));
			if (null != matchingOrder) {
				matched++;
				action.feedbackList.add(feedback);
				action.setProcessed(matchingOrder);
			}
		}
		return matched;
	}
}
