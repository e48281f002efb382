/*
 * Sets a status date on a list of orders and reports each date to eBay. For each order, call takes
 * one date from the time provider and hands the order and date to the order setter. It then makes
 * the eBay call once per article, with the controller, the article and that date. Before each eBay
 * call it posts a progress text: the localized resource text with the article information filled
 * in. getNumberOfSteps gives the total that these progress updates count towards.
 */
package de.bradevia.gui.action;

import de.bradevia.control.ApplicationController;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import net.magiera.jakob.rib.UpdateCallable;

/**
 * Sets the status date on the orders of the action's transition and makes the eBay call for each
 * of their articles. Returns how many articles got a date.
 */
final class DateSettingTask extends UpdateCallable<Integer, String> {

	final DateSettingAction action;

	private final List<Order> ordersForTransition;

	private final Callable<Date> timeProvider;

	private final StateTransitionFactory.OrderDateSetter setterOnOrder;

	private final String locResourceDescription;

	private final StateTransitionFactory.EbayApiCall ebayApiCall;

	private final ApplicationController controller;

	DateSettingTask(DateSettingAction action,
			List<Order> ordersForTransition, Callable<Date> timeProvider,
			StateTransitionFactory.OrderDateSetter setterOnOrder,
			String locResourceDescription,
			StateTransitionFactory.EbayApiCall ebayApiCall,
			ApplicationController controller) {
		this.action = action;
		this.ordersForTransition = ordersForTransition;
		this.timeProvider = timeProvider;
		this.setterOnOrder = setterOnOrder;
		this.locResourceDescription = locResourceDescription;
		this.ebayApiCall = ebayApiCall;
		this.controller = controller;
	}

	/**
	 * Sums the articles of all orders, one step per progress update in call; for example, orders
	 * with 2 and 3 articles give 5 steps.
	 */
	public int getNumberOfSteps() {
		int countArticles = 0;
		for (Order order : ordersForTransition) {
			countArticles += order.getNumberOfArticles();
		}
		return countArticles;
	}

	@Override
	public Integer call() throws Exception {
		int countSetDate = 0;
		for (Order order : ordersForTransition) {
			// The date is taken once per order, so all articles of one order share the same date.
			Date date = timeProvider.call();
			setterOnOrder.apply(order, date);
			for (PurchasedArticle article : order.getArticles()) {
				update(MessageFormat.format(
					ResourceProvider.instance().getText
						(locResourceDescription), article.getArticleInformation().toString()));
				// An exception here ends the loop and returns no count, while the orders already
				// handled keep their new date.
				ebayApiCall.apply(controller, article, date);
				countSetDate++;
			} // for each article
		} // for each order
		return countSetDate;
	}
}
