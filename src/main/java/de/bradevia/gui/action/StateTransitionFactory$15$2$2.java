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
final class StateTransitionFactory$15$2$2 extends
        BackgroundWorkDisplayer.ResultReceiver<Object> {

    final StateTransitionFactory$15$2 outer;

    private final ApplicationController controller;
    private final EbayApi ebayApiAccess;
    private final Collection<PayPalTransaction> transactions;

    StateTransitionFactory$15$2$2(final StateTransitionFactory$15$2 stateTransitionFactory$15$2,
            final ApplicationController controller,
            final EbayApi ebayApiAccess,
            final Collection<PayPalTransaction> transactions) {
        this.outer = stateTransitionFactory$15$2;
        this.controller = controller;
        this.ebayApiAccess = ebayApiAccess;
        this.transactions = transactions;
    }

    @Override
    public void receiveResult(final Object ignored) {

        // The same transactions collection is passed on to be matched against the orders.
        final StateTransitionFactory$15$2$2$1 processPaypalTransactions = new StateTransitionFactory$15$2$2$1(
                this, controller, ebayApiAccess, transactions);

        final StateTransitionFactory$15$2$2$2 finalizeTransition = new StateTransitionFactory$15$2$2$2(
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
