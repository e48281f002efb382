/*
 * Commons Collections predicate that accepts an Order when any of its ids has a first part equal
 * to the first part of the given id, ignoring the other parts and stopping at the first match.
 */
package de.bradevia.gui.action;

import de.bradevia.model.Order;
import de.bradevia.model.UniqueOrderId;

import org.apache.commons.collections.Predicate;

/**
 * Matches orders having an id whose first part equals the one of the given
 * id.
 */
final class SameOrderIdPredicate implements Predicate {

	final FetchFeedbackTask fetcher;

	private final UniqueOrderId tempId;

	SameOrderIdPredicate(FetchFeedbackTask fetcher,
			UniqueOrderId tempId) {
		this.fetcher = fetcher;
		this.tempId = tempId;
	}

	@Override
	public boolean evaluate(final Object object) {
		boolean result = false;

		final Order o = (Order) object;

		// An order with no ids never matches; equals is called on the candidate's first part, so a
		// null first part there throws.
		for (final UniqueOrderId candidateUniqueOrderKey : o.getIds()) {
			if (candidateUniqueOrderKey.getFirst().equals(
					tempId.getFirst())) {
				result = true;
				break;
			}
		}
		return result;
	}
}
