package de.bradevia.gui.action;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

final class StateTransitionFactory$2$1 extends
        BackgroundWorkDisplayer.ResultReceiver<Integer> {

    final StateTransitionFactory$2 outer;

    StateTransitionFactory$2$1(final StateTransitionFactory$2 stateTransitionFactory$2) {
        this.outer = stateTransitionFactory$2;
    }

    @Override
    public void receiveResult(final Integer count) {
        // The count is stored before setCompleted so that the result message reads the new value.
        outer.invoiceCount.set(count);
        outer.setCompleted(true);
    }
}
