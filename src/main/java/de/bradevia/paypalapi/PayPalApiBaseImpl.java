/*
 * Partial PaypalApi base that builds the open-ended search on the two-date search.
 */
package de.bradevia.paypalapi;

import java.util.Date;
import java.util.List;

abstract class PayPalApiBaseImpl implements PaypalApi {


	@Override
	public List<PayPalTransaction> getTransactionsSince(Date date)
			throws MissingPayPalAPIProfileException, IncorrectPaypalCredentialsException {

		// Null stands for "no end date", as the interface describes.
		return getTransactions(date, null);
	}
	




	
	
}
