package de.bradevia.model;

import de.bradevia.BradeviaUtil;

/**
 * Describes the methods of payment that can be chosen for transactions.
 * 
 */
public enum PaymentMethod {

	PayPal, BankTransfer, CreditCard, Cash, Other;

	@Override
	public String toString() {
		// Display text comes from BradeviaUtil.toStringEnum. name() still returns the constant
		// name.
		return BradeviaUtil
				.toStringEnum(PaymentMethod.class, super.toString());
	}
}
