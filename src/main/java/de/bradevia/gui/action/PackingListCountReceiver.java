/*
 * Result receiver for packing-list generation: it writes the reported count into the action's
 * packingListcount and then marks the action completed, so the count is set before completion is
 * signalled.
 */
package de.bradevia.gui.action;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

final class PackingListCountReceiver extends
        BackgroundWorkDisplayer.ResultReceiver<Integer> {

    final GeneratePackingListAction outer;

    PackingListCountReceiver(final GeneratePackingListAction outer) {
        this.outer = outer;
    }

    @Override
    public void receiveResult(final Integer count) {
        outer.packingListcount.set(count);
        outer.setCompleted(true);
    }
}
