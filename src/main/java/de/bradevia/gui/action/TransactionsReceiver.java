/*
 * Takes the PayPal transactions returned by the fetch step and starts the details step as a
 * lengthy operation under the read-transactions task id. A TransactionDetailsTask calls
 * addTransactionDetails for each transaction and posts one progress text per transaction. A
 * TransactionDetailsReceiver, built with the controller, the eBay access and the same collection,
 * continues the chain when that task ends. The controller also supplies the main view that shows
 * the progress dialog.
 */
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
final class TransactionsReceiver extends
        BackgroundWorkDisplayer.ResultReceiver<Collection<PayPalTransaction>> {

    final CheckPaymentReceivedAction outer;

    private final ApplicationController controller;
    /**
     * Read only by TransactionDetailsTask, which calls addTransactionDetails with it once per
     * transaction.
     */
    private final PaypalApi paypalApiAccess;
    /**
     * Not used at this stage; passed on so the payment matching stage can use it.
     */
    private final EbayApi ebayApiAccess;

    TransactionsReceiver(final CheckPaymentReceivedAction outer,
            final ApplicationController controller,
            final PaypalApi paypalApiAccess, final EbayApi ebayApiAccess) {
        this.outer = outer;
        this.controller = controller;
        this.paypalApiAccess = paypalApiAccess;
        this.ebayApiAccess = ebayApiAccess;
    }

    /**
     * An empty collection still starts both steps; the details task then reports zero steps, posts
     * no progress text and returns at once.
     */
    @Override
    public void receiveResult(
            final Collection<PayPalTransaction> transactions) {

        // Both stages share the same transactions collection, so the payment check sees the
        // transactions whose details were just added.
        final TransactionDetailsTask insertTransactionInfosIntoDb = new TransactionDetailsTask(
                this, transactions, paypalApiAccess);

        // Built before the task runs, but its receiveResult is only called with the task's result.
        final TransactionDetailsReceiver postProcessTransactionDetails = new TransactionDetailsReceiver(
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
