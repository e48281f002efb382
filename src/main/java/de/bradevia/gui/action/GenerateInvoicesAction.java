/*
 * Prepares the selected orders for invoicing and passes them to the InvoiceGenerator. Orders
 * without an invoice id get one from the configuration first. The generator gets an
 * InvoiceCountReceiver, which later writes invoiceCount and marks the action completed;
 * resultMessage formats that counter.
 */
package de.bradevia.gui.action;

import de.bradevia.control.ApplicationController;
import de.bradevia.document.InvoiceGenerator;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;
import de.bradevia.model.StatusTransition;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.KeyStroke;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Generates invoices for the selected orders. Completion and the count arrive later through
 * InvoiceCountReceiver.
 */
final class GenerateInvoicesAction extends OrderStateAdvancingAction {

    /**
     * Written by InvoiceCountReceiver and read by resultMessage; the atomic type makes the write
     * visible to whichever thread reads it.
     */
    final AtomicInteger invoiceCount = new AtomicInteger(0);

    private final ApplicationController controller;
    private final InvoiceGenerator invoiceGenerator;

    GenerateInvoicesAction(final StatusTransition transition, final KeyStroke keyStroke,
            final boolean async,
            final StatusBarResultMessageAction.StatusDisplayer displayer,
            final Callable orderProvider,
            final Runnable displayUpdate, final ApplicationController controller,
            final InvoiceGenerator invoiceGenerator) {
        super(transition, keyStroke, async, displayer,
                orderProvider, displayUpdate);
        this.controller = controller;
        this.invoiceGenerator = invoiceGenerator;
    }

    @Override
    protected boolean execute() {
        // Cleared per run so that the message never shows an earlier run's total before the
        // receiver answers.
        invoiceCount.set(0);

        final BackgroundWorkDisplayer.ResultReceiver<Integer> onInvoicesGenerated = new InvoiceCountReceiver(
                this);

        final List<Order> ordersForTransition = getOrdersForTransition();
        for (final Order order : ordersForTransition) {
            // Existing ids are kept, so generating again reuses the number; e.g. three orders of
            // which one has an id draw two new numbers.
            if (order.getInvoiceId() == null) {
                // assign an invoice id to orders that have none yet
                order.setInvoiceId(controller.getConfiguration()
                        .getNextInvoiceId());
            }
        }

        // Runs after the id loop so that the generator sees every order with an invoice id.
        invoiceGenerator.generateInvoices(ordersForTransition,
                onInvoicesGenerated);

        // Not finished yet; the receiver sets completion once the generator reports its count.
        return false;
    }

    @Override
    protected String resultMessage() {
        return MessageFormat.format(
                ResourceProvider.instance().getText("TEXT_x_invoices_generated"),
                invoiceCount.get());
    }
}
