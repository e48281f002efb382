// Stand-in for PayPal's old Java SDK (paypal_base, com.paypal.sdk), written from its callers in de.bradevia.
package com.paypal.sdk.profiles;

import com.paypal.sdk.exceptions.PayPalException;

/**
 * Creates API profiles.
 */
public final class ProfileFactory {

	private ProfileFactory() {
	}

	/**
	 * Returns an empty profile for API signature credentials, in the live environment.
	 */
	public static APIProfile createSignatureAPIProfile() throws PayPalException {
		return new APIProfile();
	}
}
