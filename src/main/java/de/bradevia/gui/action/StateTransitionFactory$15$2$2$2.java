package de.bradevia.gui.action;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

/**
 * Last receiver in the chain: stores the count for resultMessage and closes the action.
 */
final class StateTransitionFactory$15$2$2$2 extends
        BackgroundWorkDisplayer.ResultReceiver<Integer> {

    final StateTransitionFactory$15$2$2 outer;

    StateTransitionFactory$15$2$2$2(final StateTransitionFactory$15$2$2 stateTransitionFactory$15$2$2) {
        this.outer = stateTransitionFactory$15$2$2;
    }

    @Override
    public void receiveResult(
            final Integer incommingPaymentsCount) {
        outer.outer.outer.countPaymentReceived = incommingPaymentsCount;
        // The action counts as completed only if at least one payment was found. A count of zero
        // leaves it not completed.
        outer.outer.outer.setCompleted(incommingPaymentsCount > 0);
    }

}
