package de.bradevia.gui.action;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

final class StateTransitionFactory$3$1 extends
        BackgroundWorkDisplayer.ResultReceiver<Integer> {

    final StateTransitionFactory$3 outer;

    StateTransitionFactory$3$1(final StateTransitionFactory$3 stateTransitionFactory$3) {
        this.outer = stateTransitionFactory$3;
    }

    @Override
    public void receiveResult(final Integer count) {
        // The count is stored before setCompleted so that the result message reads the new value.
        outer.packingListcount.set(count);
        outer.setCompleted(true);
    }
}
