/*
 * Runs after the transaction details step and starts the payment matching step. It ignores the
 * finished task's result and builds a PaymentMatchingTask from the controller, the eBay access and
 * the same transaction collection. A PaidOrdersCountReceiver is registered to take that task's
 * result. The main view runs the task as a lengthy operation under the payment check task id. The
 * constructor only stores its four arguments, and receiveResult is the only place they are read.
 */
package de.bradevia.gui.action;

import de.bradevia.control.ApplicationController;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.gui.TaskIds;
import de.bradevia.paypalapi.PayPalTransaction;

import java.util.Collection;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Third stage: once transaction details are stored, starts the order payment check and finalizes
 * the action.
 */
final class TransactionDetailsReceiver extends
        BackgroundWorkDisplayer.ResultReceiver<Object> {

    final TransactionsReceiver outer;

    private final ApplicationController controller;
    /**
     * Not used by this stage itself; it is carried only so it can be handed to
     * PaymentMatchingTask.
     */
    private final EbayApi ebayApiAccess;
    /**
     * The collection TransactionsReceiver got from the fetch; TransactionDetailsTask has passed
     * each element to addTransactionDetails before this receiver runs.
     */
    private final Collection<PayPalTransaction> transactions;

    TransactionDetailsReceiver(final TransactionsReceiver outer,
            final ApplicationController controller,
            final EbayApi ebayApiAccess,
            final Collection<PayPalTransaction> transactions) {
        this.outer = outer;
        this.controller = controller;
        this.ebayApiAccess = ebayApiAccess;
        this.transactions = transactions;
    }

    /**
     * The argument is the null that TransactionDetailsTask.call returns, so nothing is read from
     * it.
     */
    @Override
    public void receiveResult(final Object ignored) {

        // The same transactions collection is passed on to be matched against the orders.
        final PaymentMatchingTask processPaypalTransactions = new PaymentMatchingTask(
                this, controller, ebayApiAccess, transactions);

        // Takes this receiver as its owner and gets the result of the PaymentMatchingTask once the
        // main view has run that task.
        final PaidOrdersCountReceiver finalizeTransition = new PaidOrdersCountReceiver(
                this);

        // Title and description come from the check-payment-received transition of the configured
        // initial state.
        controller
                .getMainView()
                .displayLengthyOperation(
                        TaskIds.CHECK_PAYMENT_RECEIVED_FOR_ORDERS,
                        processPaypalTransactions,
                        controller
                                .getConfiguration()
                                .getInitialState()
                                .getCheckPaymentReceivedST()
                                .getLocalizedName(),
                        controller
                                .getConfiguration()
                                .getInitialState()
                                .getCheckPaymentReceivedST()
                                .getLocalizedDescription(),
                        finalizeTransition);
    }

}
