/*
 * Finds which PayPal-payable orders have been paid. execute collects the purchase dates of the
 * orders kept by getOrdersForTransition and takes the earliest one, cut back to the start of its
 * day. It then has the main view run a FetchTransactionsTask, whose result goes to a
 * TransactionsReceiver. Because the work finishes later, execute returns false, and a receiver
 * further down the chain stores the paid count in countPaymentReceived and sets completion.
 * resultMessage then reports that count.
 */
package de.bradevia.gui.action;

import de.bradevia.control.ApplicationController;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.gui.TaskIds;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;
import de.bradevia.model.StatusTransition;
import de.bradevia.paypalapi.PaypalApi;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.swing.KeyStroke;

import org.apache.commons.collections.CollectionUtils;
import org.jdesktop.swingx.calendar.DateUtils;

final class CheckPaymentReceivedAction extends SelectiveOrderStateAdvancingAction {

    /**
     * number of incoming payment received detected in the last execution of
     * this action.
     */
    int countPaymentReceived = 0;

    /**
     * Collaborators that are not used here directly; they are passed on to the fetch task and the
     * result receiver built in execute.
     */
    private final ApplicationController controller;
    private final PaypalApi paypalApiAccess;
    private final EbayApi ebayApiAccess;

    CheckPaymentReceivedAction(final StatusTransition transition,
            final KeyStroke keyStroke, final boolean async,
            final StatusBarResultMessageAction.StatusDisplayer displayer,
            final Callable orderProvider,
            final Runnable displayUpdate, ApplicationController controller,
            PaypalApi paypalApiAccess, EbayApi ebayApiAccess) {
        super(transition, keyStroke, async, displayer,
                orderProvider, displayUpdate);
        this.controller = controller;
        this.paypalApiAccess = paypalApiAccess;
        this.ebayApiAccess = ebayApiAccess;
    }

    @Override
    protected boolean execute() {
        // Reset on every run so that an early return, or a run that finds nothing, never reports
        // the previous run's count.
        countPaymentReceived = 0;

        // determine earliest date to query Paypal transactions
        final Set<Date> purchaseDates = new TreeSet<Date>();
        // The TreeSet keeps the dates sorted ascending and drops duplicates, so its first element
        // is the earliest purchase date of all PayPal orders.
        for (final Order order : getOrdersForTransition()) {
            purchaseDates.addAll(order.getDateOfPurchase());
        }
        // No PayPal orders, or none with a purchase date: nothing is fetched and
        // countPaymentReceived stays 0.
        if (purchaseDates.isEmpty()) {
            return false;
        }
        // Starting at midnight widens the query to the whole day, e.g. a purchase at 14:30 queries
        // from 00:00 of that day.
        final Date earliestDate = DateUtils.startOfDay(purchaseDates.iterator()
                .next());

        final FetchTransactionsTask collectTransactionInformation = new FetchTransactionsTask(
                this, paypalApiAccess, earliestDate, controller);

        final TransactionsReceiver processTransactions = new TransactionsReceiver(
                this, controller, paypalApiAccess, ebayApiAccess);

        // The fetch task's collection of transactions is passed to processTransactions; the title
        // and the message showing the start date are for the progress display.
        controller
                .getMainView()
                .displayLengthyOperation(
                        TaskIds.READ_PAYPAL_TRANSACTION_DETAILS,
                        collectTransactionInformation,
                        ResourceProvider.instance().getText(
                                "TEXT_read_paypal_transaction_details"),
                        MessageFormat
                                .format(ResourceProvider
                                        .instance()
                                        .getText(
                                                "TEXT_read_paypal_transactions_since"),
                                        DateFormat.getDateTimeInstance()
                                                .format(earliestDate)),
                        processTransactions);
        // this action is performed asynchronously; the last result receiver
        // of the chain marks the action as completed.
        return false;
    }

    @Override
    public List<Order> getOrdersForTransition() {
        final List<Order> ordersForTransition = super.getOrdersForTransition();
        // Removes, in place from the superclass's list, every order rejected by
        // PaypalOrderPredicate, so any article without PayPal excludes the whole order.
        CollectionUtils.filter(ordersForTransition,
                new PaypalOrderPredicate(this));
        return ordersForTransition;
    }

    @Override
    protected String resultMessage() {
        // Zero gets its own text; any other count is formatted into the pattern, e.g. 3 fills
        // placeholder {0}.
        if (countPaymentReceived == 0) {
            return ResourceProvider.instance().getText(
                    "TEXT_no_paypments_received");
        } else {
            return MessageFormat.format(
                    ResourceProvider.instance().getText(
                            "TEXT_x_payments_received"), countPaymentReceived);
        }
    }
}
