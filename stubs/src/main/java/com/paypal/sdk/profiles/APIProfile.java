// Stand-in for PayPal's old Java SDK (paypal_base, com.paypal.sdk), written from its callers in de.bradevia.
package com.paypal.sdk.profiles;

/**
 * API signature credentials and the PayPal environment ("live" or "sandbox") they belong to.
 */
public class APIProfile {

	private String apiUsername;
	private String apiPassword;
	private String signature;
	private String environment = "live";

	APIProfile() {
	}

	public String getAPIUsername() {
		return apiUsername;
	}

	public void setAPIUsername(String apiUsername) {
		this.apiUsername = apiUsername;
	}

	public String getAPIPassword() {
		return apiPassword;
	}

	public void setAPIPassword(String apiPassword) {
		this.apiPassword = apiPassword;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}
}
