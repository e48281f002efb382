/*
 * Result receiver for invoice generation: it stores the reported count in the action's
 * invoiceCount, then marks the action completed, so the count is in place before completion is
 * signalled.
 */
package de.bradevia.gui.action;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

final class InvoiceCountReceiver extends
        BackgroundWorkDisplayer.ResultReceiver<Integer> {

    final GenerateInvoicesAction outer;

    InvoiceCountReceiver(final GenerateInvoicesAction outer) {
        this.outer = outer;
    }

    @Override
    public void receiveResult(final Integer count) {
        outer.invoiceCount.set(count);
        outer.setCompleted(true);
    }
}
