/*
 * Callable that loads PayPal transactions since a given date and keeps only those accepted by
 * CompletedPaymentPredicate. It loops until a fetch succeeds. A credentials error or a missing API
 * profile shows a PayPal configuration dialog on the Swing event thread and blocks until that
 * dialog returns, then tries again. On success it fires a global configuration change and returns
 * the filtered list. An interrupt or a failure inside the dialog escapes as a RuntimeException and
 * ends the loop.
 */
package de.bradevia.gui.action;

import de.bradevia.control.ApplicationController;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.paypalapi.IncorrectPaypalCredentialsException;
import de.bradevia.paypalapi.MissingPayPalAPIProfileException;
import de.bradevia.paypalapi.PayPalTransaction;
import de.bradevia.paypalapi.PaypalApi;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.collections.CollectionUtils;

final class FetchTransactionsTask implements
        Callable<Collection<PayPalTransaction>> {

    final CheckPaymentReceivedAction outer;

    FetchTransactionsTask(final CheckPaymentReceivedAction outer,
            final PaypalApi paypalApiAccess, final Date earliestDate,
            final ApplicationController controller) {
        this.outer = outer;
        this.paypalApiAccess = paypalApiAccess;
        this.earliestDate = earliestDate;
        this.controller = controller;
    }

    private final PaypalApi paypalApiAccess;
    private final Date earliestDate;
    private final ApplicationController controller;

    @Override
    public Collection<PayPalTransaction> call() throws Exception {
        // retry until the PayPal configuration is accepted
        while (true) {
            // Each pass calls the API again, so the only ways out of the loop are a successful
            // return or an exception other than the two caught below.
            try {
                final List<PayPalTransaction> transactionsSince = paypalApiAccess
                        .getTransactionsSince(earliestDate);
                // Filters the returned list in place; transactions the predicate rejects are
                // dropped before the caller sees them.
                CollectionUtils.filter(transactionsSince,
                        new CompletedPaymentPredicate(this));

                // Fired only after a successful fetch and before returning, never after a failed
                // attempt.
                controller.getConfiguration().fireGlobalChange();
                return transactionsSince;
            } catch (IncorrectPaypalCredentialsException e) {
                final String message = ResourceProvider
                        .instance()
                        .getText(
                                "TEXT_Paypal_Configuration_not_accepted_by_server");
                // A rejected configuration is shown as an error, an incomplete one below as
                // information; both lead to another attempt.
                showPaypalConfigDialog(controller, message,
                        JOptionPane.ERROR_MESSAGE);
            } catch (MissingPayPalAPIProfileException e) {
                final String message = ResourceProvider
                        .instance()
                        .getText(
                                "TEXT_Paypal_Configuration_Incomplete");
                showPaypalConfigDialog(controller, message,
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    private void showPaypalConfigDialog(
            final ApplicationController controller, final String message,
            final int messageType) {
        try {
            // invokeAndWait runs the dialog on the event thread and blocks this worker until its
            // run finishes, so the next attempt starts only after the dialog is done.
            SwingUtilities.invokeAndWait(new PaypalConfigurationDialog(
                    this, controller, message, messageType));
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the retry loop in call.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // A failure thrown inside the dialog's run is wrapped and leaves call, ending the
            // retry loop.
            throw new RuntimeException(e);
        }
    }
}
