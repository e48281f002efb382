/*
 * Predicate that accepts only PayPal transactions that have status Completed and type Payment. Any
 * other status, or a completed transaction of another type, is rejected.
 */
package de.bradevia.gui.action;

import de.bradevia.paypalapi.PayPalTransaction;

import org.apache.commons.collections.Predicate;

/**
 * Matches completed payment transactions.
 */
final class CompletedPaymentPredicate implements Predicate {

	final FetchTransactionsTask owner;

	CompletedPaymentPredicate(FetchTransactionsTask owner) {
		this.owner = owner;
	}

	@Override
	public boolean evaluate(final Object object) {
		// Objects that are not a PayPalTransaction make this cast throw.
		final PayPalTransaction transaction = (PayPalTransaction) object;
		if (transaction.getStatus() != PayPalTransaction.PaypalTransactionStatus.Completed) {
			return false;
		}
		if (transaction.getType() != PayPalTransaction.PaypalTransactionType.Payment) {
			return false;
		}
		return true;
	}
}
