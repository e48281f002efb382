package de.bradevia.paypalapi;

import java.util.Date;
import java.util.List;

/**
 * Gives access to the transactions of a single PayPal account profile. Every call can fail with a
 * missing profile or with rejected credentials.
 */
public interface PaypalApi {
	
	/**
	 * Operation names passed to the PayPal service. They must match PayPal's call names exactly,
	 * including case.
	 */
	public static final String CALL_TRANSACTION_SEARCH = "TransactionSearch";
	public static final String CALL_GET_TRANSACTION_DETAILS = "GetTransactionDetails";
	
	/**
	 * Returns a list of transactions for the given timeframe of the PayPal account profile.
	 * 
	 * Exceptions:
	 *
	 * <ul>
	 * <li>{@link IncorrectPaypalCredentialsException} - thrown if access to PayPal account is not possible, may happen
	 * in the following cases
	 * <ul>
	 * <li>credentials does not grant access to specified PayPal account</li>
	 * <li>incorrect credentials</li>
	 * <li>credentials have expired or timed out</li>
	 * </ul>
	 * </li>
	 * <li>{@link MissingPayPalAPIProfileException} - is thrown, if no profile is
	 *   specified, or it could not be found</li>
	 *  </ul>
	 * @param fromDate the earliest transaction date to fetch
	 * @param toDate the latest transaction date to fetch
	 * @return list of Paypal-transactions
	 * @throws MissingPayPalAPIProfileException if no profile is specified, or it could not be found
	 * @throws IncorrectPaypalCredentialsException if credentials are incorrect.
	 */
	List<PayPalTransaction> getTransactions(Date fromDate, Date toDate) throws MissingPayPalAPIProfileException, IncorrectPaypalCredentialsException;

	/**
	 * Returns a list of transactions since the given date. This is convenience to {@link #getTransactions(Date, Date)},
	 * passing no end date.
	 * @see #getTransactions(Date, Date)
	 * 
	 * @param fromDate the earliest transaction date to fetch
	 * @throws MissingPayPalAPIProfileException if no profile is specified, or it could not be found
	 * @throws IncorrectPaypalCredentialsException if credentials are incorrect.
	 * @return list of paypal transactions
	 */
	List<PayPalTransaction> getTransactionsSince(Date fromDate) throws MissingPayPalAPIProfileException, IncorrectPaypalCredentialsException;
	
	/**
	 * Adds the payment details to the given payment (timestamp, info etc)
	 * @param detailsTransaction the transaction to complete with details
	 * @throws MissingPayPalAPIProfileException
	 * @throws IncorrectPaypalCredentialsException
	 */
	void addTransactionDetails(PayPalTransaction detailsTransaction) throws MissingPayPalAPIProfileException, IncorrectPaypalCredentialsException;
}
