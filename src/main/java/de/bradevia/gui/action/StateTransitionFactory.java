/*
 * Builds the toolbar and menu actions that move selected orders from one state to the next. Most
 * factory methods read their status transition from the configuration's initial state, pass it to
 * a specific OrderStateAdvancingAction subclass together with the shared order provider, display
 * update and status displayer, attach a toolbar icon under Action.SMALL_ICON and return the
 * action. The shipping-date and paid-date actions differ only in callbacks, so both go through one
 * private helper. Address generation and "generate all" are anonymous subclasses defined inline;
 * "generate all" merges the orders of the actions it is given and hands those actions to a
 * MetaActionProcessor.
 */
package de.bradevia.gui.action;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.AddressGenerationScheme;
import de.bradevia.config.EbayUser;
import de.bradevia.control.AddressLabelGenerator;
import de.bradevia.control.ApplicationController;
import de.bradevia.control.EmailSender;
import de.bradevia.document.InvoiceGenerator;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.gui.EmailViewFactory;
import de.bradevia.gui.LeaveFeedbackViewFactory;
import de.bradevia.gui.TaskIds;
import de.bradevia.gui.action.StatusBarResultMessageAction.StatusDisplayer;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.model.StatusTransition;
import de.bradevia.paypalapi.PaypalApi;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.lang.functional.Procedure2;
import net.jakobmagiera.lang.functional.Procedure3;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Factory methods for <code>OrderStateAdvancingAction</code>s for all the different <code>StatusTransition</code>s.
 */
public class StateTransitionFactory {
	/**
	 * Callback that writes a date into one field of an order, so the same date-setting action can
	 * fill either the shipping date or the paid date.
	 */
	static interface OrderDateSetter extends Procedure2<Order, Date>{
	}
	
	/**
	 * Callback that reports a date change for a single purchased article to eBay through the
	 * controller.
	 */
	static interface EbayApiCall extends Procedure3<ApplicationController, PurchasedArticle, Date>{
	}

	public static OrderStateAdvancingAction createGetFeedbackAction(
			final ApplicationController controller, Callable<List<Order>> orderProvider,
			Runnable displayUpdate, StatusDisplayer statusDisplayer, final EbayApi ebayApi) {
		// A null in the second position means no keyboard shortcut; the email action passes a
		// KeyStroke in this same position.
		OrderStateAdvancingAction stAction = new GetFeedbackAction
			(controller.getConfiguration().getInitialState().getAutofetchfeedbackST(), 
			null, true,
			statusDisplayer, orderProvider, displayUpdate, controller, ebayApi);
		stAction.putValue(Action.SMALL_ICON, new ImageIcon(
			ImageHelper.loadImageAsResource(
				BradeviaConstants.TOOLBAR_GET_FEEDBACK_IMG)));
		return stAction;
	}

	public static OrderStateAdvancingAction createGenerateInvoicesAction(
			final ApplicationController controller, Callable<List<Order>> orderProvider,
			Runnable displayUpdate, StatusDisplayer statusDisplayer,
			final InvoiceGenerator invoiceGenerator) {
		OrderStateAdvancingAction stAction = new GenerateInvoicesAction
			(controller.getConfiguration().getInitialState().getInvoiceTemplatesForGenerationST(), 
			null, true,
			statusDisplayer, orderProvider, displayUpdate, controller, invoiceGenerator);
		stAction.putValue(Action.SMALL_ICON, new ImageIcon(
			ImageHelper.loadImageAsResource(
				BradeviaConstants.TOOLBAR_INVOICE_IMG)));
		return stAction;
	}

	public static OrderStateAdvancingAction createGeneratePackingListAction(
			final ApplicationController controller, Callable<List<Order>> orderProvider,
			Runnable displayUpdate, StatusDisplayer statusDisplayer,
			final InvoiceGenerator invoiceGenerator) {
		OrderStateAdvancingAction stAction = new GeneratePackingListAction
			(controller.getConfiguration().getInitialState().getPackingListTemplatesForGenerationST(), 
			null, true,
			statusDisplayer, orderProvider, displayUpdate, controller, invoiceGenerator);
		stAction.putValue(Action.SMALL_ICON, new ImageIcon(
			ImageHelper.loadImageAsResource(
				BradeviaConstants.TOOLBAR_PACKINGLIST_IMG)));
		return stAction;
	}

	public static OrderStateAdvancingAction createLeaveFeedbackAction(
			final ApplicationController controller, Callable<List<Order>> orderProvider,
			Runnable displayUpdate, final StatusDisplayer statusDisplayer,
			final LeaveFeedbackViewFactory feedbackViewFactory) {
		// The status displayer is passed twice: once in the position shared by all actions and
		// again after the controller.
		OrderStateAdvancingAction stAction = new LeaveFeedbackAction
			(controller.getConfiguration().getInitialState().getAutoleavefeedbackST(), null,
			true, statusDisplayer, orderProvider, displayUpdate, feedbackViewFactory, controller, statusDisplayer);
		stAction.putValue(Action.SMALL_ICON, new ImageIcon(
			ImageHelper.loadImageAsResource(
				BradeviaConstants.TOOLBAR_LEAVE_FEEDBACK_IMG)));
		return stAction;
	}
	
	public static OrderStateAdvancingAction createSetShippingDateAction(
			ApplicationController controller, Callable<List<Order>> orderProvider,
			Runnable displayUpdate, StatusDisplayer statusDisplayer) {
		// The time is supplied as a Callable rather than a fixed Date, so no timestamp is taken
		// when the factory runs.
		Callable<Date> now = new Callable<Date>() {
			public Date call() throws Exception {
				return Calendar.getInstance().getTime();
			}
		};
		OrderDateSetter setterOnOrder = new OrderDateSetter() {
			public void apply(Order order, Date date) {
				order.setShippingDate(date);
			}
		};
		// The eBay user is looked up for the configured current user on each call, so a change of
		// user affects later calls.
		EbayApiCall ebayApiCall = new EbayApiCall() {
			public void apply(ApplicationController controller, PurchasedArticle article, Date date) {
				EbayUser user = controller.getConfiguration().getEbayUser(
					controller.getConfiguration().getCurrentUser());
				controller.setArticleShipped(user, article, date);
			}
		};
		
		return createDateSettingAction(controller,
			controller.getConfiguration().getInitialState().getSetShippingDateST(), orderProvider,
			displayUpdate, statusDisplayer, TaskIds.SET_SHIPPING_DATE, 
			"TEXT_set_shipping_date_for_x_articles", "TEXT_set_shipping_date_for_x",
			BradeviaConstants.TOOLBAR_SET_SHIPPING_DATE_IMG, now, setterOnOrder, ebayApiCall);
	}

	public static OrderStateAdvancingAction createSetPaidDateAction(
			ApplicationController controller, Callable<List<Order>> orderProvider,
			Runnable displayUpdate, StatusDisplayer statusDisplayer) {
		Callable<Date> now = new Callable<Date>() {
			public Date call() throws Exception {
				return Calendar.getInstance().getTime();
			}
		};
		OrderDateSetter setterOnOrder = new OrderDateSetter() {
			public void apply(Order order, Date date) {
				order.setPaidDate(date);
			}
		};
		EbayApiCall ebayApiCall = new EbayApiCall() {
			// Unlike the shipping variant, the date argument is ignored here because
			// setArticlePaid takes only the user and the article.
			public void apply(ApplicationController controller, PurchasedArticle article, Date date) {
				EbayUser user = controller.getConfiguration().getEbayUser(
					controller.getConfiguration().getCurrentUser());
				controller.setArticlePaid(user, article);
			}
		};
		
		return createDateSettingAction(controller,
			controller.getConfiguration().getInitialState().getSetPaidDateST(), orderProvider,
			displayUpdate, statusDisplayer, TaskIds.SET_PAID_DATE, 
			"TEXT_set_paid_date_for_x_articles", "TEXT_set_paid_date_for_x",
			BradeviaConstants.TOOLBAR_SET_PAID_DATE_IMG, now, setterOnOrder, ebayApiCall);
	}

	/**
	 * The only factory that takes the icon path as a parameter, so both date actions can share it
	 * and still show different icons. It passes false where most other actions pass true.
	 */
	private static OrderStateAdvancingAction createDateSettingAction(
			final ApplicationController controller, StatusTransition<?> statusTransition,
			Callable<List<Order>> orderProvider, Runnable displayUpdate, 
			final StatusDisplayer statusDisplayer, final TaskIds taskId, final String locResourceArticlesDescription,
			final String locResourceDescription, String iconPath, final Callable<Date> timeProvider,
			final OrderDateSetter setterOnOrder, final EbayApiCall ebayApiCall) {
		OrderStateAdvancingAction stAction = new DateSettingAction
			(statusTransition, null,
			false, statusDisplayer, orderProvider, displayUpdate, controller, taskId,
			locResourceArticlesDescription, timeProvider, setterOnOrder, locResourceDescription, ebayApiCall);
		stAction.putValue(Action.SMALL_ICON, new ImageIcon(
			ImageHelper.loadImageAsResource(iconPath)));
		return stAction;
	}

	public static OrderStateAdvancingAction createGenerateEmailsAction(
			final ApplicationController controller, Callable<List<Order>> orderProvider,
			Runnable displayUpdate, final StatusDisplayer statusDisplayer,
			final EmailSender emailSender, final EmailViewFactory emailViewFactory,
			final JRootPane rootPane) {
		// getMenuShortcutKeyMask gives the platform's menu modifier, so the shortcut is Ctrl+E or
		// Command+E depending on the system.
		OrderStateAdvancingAction stAction = new GenerateEmailsAction
			(controller.getConfiguration().getInitialState().getEmailTemplatesForGenerationST(), 
			KeyStroke.getKeyStroke(
				KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), true,
			statusDisplayer, orderProvider, displayUpdate, rootPane, controller, emailViewFactory, emailSender);
		stAction.putValue(Action.SMALL_ICON, new ImageIcon(
			ImageHelper.loadImageAsResource(
				BradeviaConstants.TOOLBAR_SEND_EMAILS_IMG)));
		return stAction;
	}

	public static OrderStateAdvancingAction createGenerateAddressesAction(
			final ApplicationController controller, Callable<List<Order>> orderProvider,
			Runnable displayUpdate, StatusDisplayer statusDisplayer,
			final AddressLabelGenerator addressLabelGenerator) {
		OrderStateAdvancingAction stAction = new SelectiveOrderStateAdvancingAction
			(controller.getConfiguration().getInitialState().getGenerateAddressesST(), null, false,
			statusDisplayer, orderProvider, displayUpdate) {
			// Holds the result of the latest execute for resultMessage; it is overwritten on each
			// run, not accumulated.
			private int generateAddressesCount = 0;

			@Override
			protected boolean execute() {
				List<Order> orders = getOrdersForTransition();
				// Only orders whose labels were generated are marked as processed and counted. Orders
				// whose generation failed stay in their current state.
				Collection<Order> generated = generateAddresses(controller, addressLabelGenerator, orders);
				for (Order order : generated) {
					setProcessed(order);
				}
				// Example: with five orders where the scheme for two of them fails, three orders
				// are marked processed and the count is 3.
				generateAddressesCount = generated.size();
				// The action is completed only when there was at least one order.
				if (orders.size() > 0)
					return true;
				else
					return false;
			}

			@Override
			protected String resultMessage() {
				// Reads the count stored by the most recent execute and formats it into the
				// localized text.
				return MessageFormat.format(
					ResourceProvider.instance().getText(
						"TEXT_x_addresses_generated"), generateAddressesCount);
			}
			
			// Sorts orders among the configured schemes in the configuration's order, so an order
			// goes to the first scheme whose key word appears in its shipping name. Success is per
			// batch: a batch's orders join the result only if the generator returns true for the
			// whole batch. Example: with one scheme whose key word is "gmbh", an order named "Foo
			// GmbH" becomes "foo gmbh" and matches, while "Bar" falls through to the default
			// scheme.
			private Collection<Order> generateAddresses(ApplicationController controller, 
					AddressLabelGenerator generator, List<Order> ordersForTransition) {
				// Works on a copy so that removing matched orders does not change the caller's
				// list.
				List<Order> remaining = new ArrayList<Order>(ordersForTransition);
				Collection<Order> ret = new ArrayList<Order>();
				
				for (final AddressGenerationScheme scheme : controller.getConfiguration().
						getAddressGenerationSchemes()) {
					Predicate pred = new Predicate() {
						public boolean evaluate(Object object) {
							// Only the name is lowercased, so only a key word written in lower
							// case can match. A scheme with no key word matches nothing.
							if (scheme.getKeyWord() != null)
								if (((Order) object).getShippingInformation().getName().
										toLowerCase().indexOf(scheme.getKeyWord()) 
										>= 0)
									// key word found within name
									return true;
							return false; // no key word defined or key word not found
						}
					};
					// select returns the matching orders as a new collection; copying it into an
					// ArrayList gives the typed list the generator expects.
					ArrayList<Order> applicable = new ArrayList<Order>(CollectionUtils.select(
							remaining, pred));
					// The generator is called for every scheme, even when no order matched it; an
					// empty batch adds nothing to the result.
					if (generator.generateAddressLabelsForScheme(scheme, applicable))
						ret.addAll(applicable);
					// Matched orders are removed whether or not their batch succeeded, so an order
					// whose scheme failed is not retried with the default scheme.
					remaining.removeAll(applicable);
				}
				// All orders no key word matched go to the scheme named "addressLabels", even if
				// that list is empty.
				AddressGenerationScheme addrScheme = controller.getConfiguration().
					getAddressGenerationScheme("addressLabels");
				if (generator.generateAddressLabelsForScheme(addrScheme, remaining))
					ret.addAll(remaining);
				return ret;
			}
		};
		stAction.putValue(Action.SMALL_ICON, new ImageIcon(
			ImageHelper.loadImageAsResource(
				BradeviaConstants.TOOLBAR_GENERATE_ADDRESSES_IMG)));
		return stAction;
	}

	public static OrderStateAdvancingAction createCheckPaymentReceivedAction(
			final ApplicationController controller, Callable<List<Order>> orderProvider,
			Runnable displayUpdate, StatusDisplayer statusDisplayer,
			final EbayApi ebayApi, final PaypalApi paypalApi) {
		// The constructor takes the PayPal API before the eBay API, the reverse of this method's
		// parameter order.
		OrderStateAdvancingAction stAction = new CheckPaymentReceivedAction
			(controller.getConfiguration().getInitialState().getCheckPaymentReceivedST(), null, true,
			statusDisplayer, orderProvider, displayUpdate, controller, paypalApi, ebayApi);
		stAction.putValue(Action.SMALL_ICON, new ImageIcon(
			ImageHelper.loadImageAsResource(
				BradeviaConstants.TOOLBAR_CHECK_PAYMENT_RECEIVED_IMG)));
		return stAction;
	}

	/**
	 * Unlike the other factories, statusDisplayer comes before displayUpdate here.
	 */
	public static OrderStateAdvancingAction createGenerateAllAction(final ApplicationController controller, 
			Callable<List<Order>> orderProvider,
			StatusDisplayer statusDisplayer, Runnable displayUpdate, JRootPane rootPane, final OrderStateAdvancingAction... actions) {
		// Name and tooltip come straight from localized texts rather than from a status
		// transition. The shortcut is the same Ctrl or Command+E used by the email action.
		OrderStateAdvancingAction stAction = new OrderStateAdvancingAction(
				ResourceProvider.instance().getText("TEXT_Menu_generate"),
				ResourceProvider.instance().getText("TEXT_Tooltip_generate"),
				KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), false, 
				statusDisplayer, orderProvider, displayUpdate, rootPane) {

			@Override
			protected boolean execute() {
				// Each run builds a new processor over the same actions array that was given to
				// the factory.
				MetaActionProcessor processor = 
					new MetaActionProcessor(
						controller.getConfiguration(),
						actions);
				processor.start();
				return false; // asynchronous completion
			}

			@Override
			protected String resultMessage() {
				// This action supplies no summary text of its own.
				return null;
			}
			
			// Concatenates each sub-action's orders in argument order, so an order chosen by
			// several actions appears several times. Example: an invoice action with two orders
			// and an email action with three give five entries; with no actions the list is empty.
			@Override
			public List<Order> getOrdersForTransition() {
				List<Order> ordersForTransition = new ArrayList<Order>();
				for (OrderStateAdvancingAction action : actions) {
					ordersForTransition.addAll(
							action.getOrdersForTransition());
				}
				return ordersForTransition;
			}

		};
		stAction.putValue(Action.SMALL_ICON, new ImageIcon(
				ImageHelper.loadImageAsResource(
					BradeviaConstants.TOOLBAR_GENERATE_IMG)));
		return stAction;
	}

}
