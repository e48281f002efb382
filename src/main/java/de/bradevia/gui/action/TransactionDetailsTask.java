/*
 * Update-reporting task that goes through the fetched PayPal transactions one by one. For each
 * transaction it posts a progress text with the timestamp, gross amount, payer name and payer
 * email, then calls addTransactionDetails for it. getNumberOfSteps matches the loop, one step per
 * transaction.
 */
package de.bradevia.gui.action;

import de.bradevia.localization.ResourceProvider;
import de.bradevia.paypalapi.PayPalTransaction;
import de.bradevia.paypalapi.PaypalApi;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Collection;

import net.magiera.jakob.rib.UpdateCallable;

final class TransactionDetailsTask extends UpdateCallable<Object, String> {

    final TransactionsReceiver outer;

    private final Collection<PayPalTransaction> transactions;
    private final PaypalApi paypalApiAccess;

    TransactionDetailsTask(final TransactionsReceiver outer,
            final Collection<PayPalTransaction> transactions,
            final PaypalApi paypalApiAccess) {
        this.outer = outer;
        this.transactions = transactions;
        this.paypalApiAccess = paypalApiAccess;
    }

    @Override
    public Object call() throws Exception {
        for (final PayPalTransaction payPalTransaction : transactions) {
            update(MessageFormat
                    .format(ResourceProvider
                            .instance()
                            .getText(
                                    "TEXT_payment_received_amount_by"),
                            DateFormat.getDateTimeInstance()
                                    .format(payPalTransaction
                                            .getTimestamp()),
                            payPalTransaction.getGrossValue()
                                    .toCurrencyString(),
                            payPalTransaction.getPayername(),
                            payPalTransaction.getPayeremail()));
            // Called after the progress message for the same transaction, so the display names the
            // transaction being worked on.
            paypalApiAccess.addTransactionDetails(payPalTransaction);
        }
        // The return value carries nothing; any details go through addTransactionDetails on the
        // transactions themselves.
        return null;
    }

    public int getNumberOfSteps() {
        return transactions.size();
    }

}
