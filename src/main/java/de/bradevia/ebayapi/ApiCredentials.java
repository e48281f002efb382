package de.bradevia.ebayapi;

/**
 * The eBay developer keys of the application. None is built in: they are read from the system
 * properties bradevia.ebay.devId, bradevia.ebay.appId and bradevia.ebay.certId, and are empty
 * when unset.
 */
class ApiCredentials {

	/** The developer id. */
	String getFixedCredential() {
		return System.getProperty("bradevia.ebay.devId", "");
	}

	/** The application id. */
	String getSecondaryCredential() {
		return System.getProperty("bradevia.ebay.appId", "");
	}

	/** The certificate id. */
	String getPrimaryCredential() {
		return System.getProperty("bradevia.ebay.certId", "");
	}
}
