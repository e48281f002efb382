/*
 * Checked exception for when no PayPal API profile is given or found.
 */
package de.bradevia.paypalapi;

public class MissingPayPalAPIProfileException extends Exception { 

	
}
