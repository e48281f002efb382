package de.bradevia.gui.action;

import de.bradevia.control.ApplicationController;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.gui.TaskIds;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.paypalapi.PayPalTransaction;
import de.bradevia.paypalapi.PaypalApi;

import java.util.Collection;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Second stage: receives the fetched transactions, then stores details for each one before
 * payments are matched against orders.
 */
final class StateTransitionFactory$15$2 extends
        BackgroundWorkDisplayer.ResultReceiver<Collection<PayPalTransaction>> {

    final StateTransitionFactory$15 outer;

    private final ApplicationController controller;
    private final PaypalApi paypalApiAccess;
    private final EbayApi ebayApiAccess;

    StateTransitionFactory$15$2(final StateTransitionFactory$15 stateTransitionFactory$15,
            final ApplicationController controller,
            final PaypalApi paypalApiAccess, final EbayApi ebayApiAccess) {
        this.outer = stateTransitionFactory$15;
        this.controller = controller;
        this.paypalApiAccess = paypalApiAccess;
        this.ebayApiAccess = ebayApiAccess;
    }

    @Override
    public void receiveResult(
            final Collection<PayPalTransaction> transactions) {

        // Both stages share the same transactions collection, so the payment check sees the
        // transactions whose details were just added.
        final StateTransitionFactory$15$2$1 insertTransactionInfosIntoDb = new StateTransitionFactory$15$2$1(
                this, transactions, paypalApiAccess);

        final StateTransitionFactory$15$2$2 postProcessTransactionDetails = new StateTransitionFactory$15$2$2(
                this, controller, ebayApiAccess, transactions);

        // postProcessTransactionDetails runs only after insertTransactionInfosIntoDb returns.
        controller
                .getMainView()
                .displayLengthyOperation(
                        TaskIds.READ_PAYPAL_TRANSACTIONS,
                        insertTransactionInfosIntoDb,
                        ResourceProvider
                                .instance()
                                .getText("TEXT_read_paypal_transactions"),
                        ResourceProvider
                                .instance()
                                .getText(
                                        "TEXT_read_paypal_transaction_details"),
                        postProcessTransactionDetails);

    }
}
