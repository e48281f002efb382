/*
 * Sets a status date on every order of this action's transition in a background operation shown by
 * the main view, then reports how many orders were set. execute resets countSet and builds a
 * DateSettingTask task from the orders, time provider, setter, description key, API
 * call and controller. It hands that task to displayLengthyOperation together with a
 * DatedArticlesCountReceiver receiver built on this action. Both helpers get a reference to this
 * action, and resultMessage reads countSet after the operation has run.
 */
package de.bradevia.gui.action;

import de.bradevia.control.ApplicationController;
import de.bradevia.gui.TaskIds;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;
import de.bradevia.model.StatusTransition;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Action that sets a status date on the orders of its transition in a
 * lengthy background operation.
 */
final class DateSettingAction extends
		OrderStateAdvancingAction {

	private final ApplicationController controller;

	/**
	 * Not private, so classes in this package that hold the action, such as the task and receiver
	 * created in execute, can change it; resultMessage formats whatever value it holds when
	 * called.
	 */
	int countSet = 0;

	private final Callable timeProvider;

	/**
	 * An object implementing the action to be done on an order, so that the
	 * status date is set correctly.
	 */
	private final StateTransitionFactory.OrderDateSetter setterOnOrder;

	/**
	 * The resourcebundle key to be looked up to obtain a description of what
	 * action this is (depending on which setter is provided).
	 */
	private final String locResourceDescription;

	private final TaskIds taskId;

	private final StateTransitionFactory.EbayApiCall ebayApiCall;

	private final String locResourceResult;

	DateSettingAction(StatusTransition statusTransitionToBeCalled,
			KeyStroke accelerator, boolean async,
			StatusBarResultMessageAction.StatusDisplayer statusDisplayer,
			Callable orderProvider, Runnable displayUpdate,
			ApplicationController controller, TaskIds taskId,
			String locResourceResult, Callable timeProvider,
			StateTransitionFactory.OrderDateSetter setterOnOrder,
			String localizationResourceDescription,
			StateTransitionFactory.EbayApiCall ebayApiCall) {
		super(statusTransitionToBeCalled, accelerator,
				async, statusDisplayer, orderProvider,
				displayUpdate);
		this.controller = controller;
		this.taskId = taskId;
		this.locResourceResult = locResourceResult;
		this.timeProvider = timeProvider;
		this.setterOnOrder = setterOnOrder;
		this.locResourceDescription = localizationResourceDescription;
		this.ebayApiCall = ebayApiCall;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean execute() {
		// Reset before each run so a count left from an earlier execution does not leak into the
		// new result message.
		countSet = 0;
		final List<Order> ordersForTransition = getOrdersForTransition();

		final DateSettingTask setDateTask = new DateSettingTask(
				this, ordersForTransition, timeProvider, setterOnOrder,
				locResourceDescription, ebayApiCall, controller);

		// The action's NAME and SHORT_DESCRIPTION values become the operation's title and
		// description; if either was never set, getValue returns null and toString throws.
		controller.getMainView().displayLengthyOperation(taskId, setDateTask,
				getValue(Action.NAME).toString(),
				getValue(Action.SHORT_DESCRIPTION).toString(),
				new DatedArticlesCountReceiver(this));

		// The work has only been started here, so its outcome is not known when this returns.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String resultMessage() {
		// The localized pattern receives countSet as argument {0}; for example, a pattern "{0}
		// set" with countSet 3 gives "3 set", and MessageFormat applies locale digit grouping, so
		// 1200 may show as "1,200".
		return MessageFormat.format(ResourceProvider.instance().getText(
				locResourceResult), countSet);
	}

}
