/*
 * Receives the number of orders found paid, stores it in countPaymentReceived on the object three
 * outer links up, and sets completion from that number.
 */
package de.bradevia.gui.action;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

final class PaidOrdersCountReceiver extends
        BackgroundWorkDisplayer.ResultReceiver<Integer> {

    final TransactionDetailsReceiver outer;

    PaidOrdersCountReceiver(final TransactionDetailsReceiver outer) {
        this.outer = outer;
    }

    @Override
    public void receiveResult(
            final Integer incommingPaymentsCount) {
        outer.outer.outer.countPaymentReceived = incommingPaymentsCount;
        // Completion is set to true only for a positive count; 0 passes false.
        outer.outer.outer.setCompleted(incommingPaymentsCount > 0);
    }

}
