/*
 * Checked exception for PayPal calls that cannot access the account.
 */
package de.bradevia.paypalapi;

public class IncorrectPaypalCredentialsException extends Exception {
	

}
