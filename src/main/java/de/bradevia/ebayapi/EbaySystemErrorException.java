package de.bradevia.ebayapi;

import com.ebay.sdk.SdkSoapException;

/**
 * An eBay system error (error classification SystemError), most likely an outage of eBay.
 */
public class EbaySystemErrorException extends EbayApiException {

	public EbaySystemErrorException(SdkSoapException cause) {
		super(cause);
	}
}
