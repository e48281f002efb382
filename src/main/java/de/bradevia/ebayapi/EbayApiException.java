package de.bradevia.ebayapi;

import com.ebay.sdk.ApiException;
import com.ebay.sdk.SdkException;
import com.ebay.sdk.SdkSoapException;
import com.ebay.soap.eBLBaseComponents.ErrorType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unchecked wrapper of a failed eBay call; the SDK exception is the cause.
 */
public class EbayApiException extends RuntimeException {

	private final String[] errorcodes;

	public EbayApiException(SdkException cause) {
		super(cause);
		ErrorType[] errors = {};
		if (cause instanceof SdkSoapException) {
			errors = new ErrorType[] { ((SdkSoapException) cause).getErrorType() };
		} else if (cause instanceof ApiException && ((ApiException) cause).getErrors() != null) {
			errors = ((ApiException) cause).getErrors();
		}
		List<String> codes = new ArrayList<String>();
		for (ErrorType error : errors) {
			if (error != null && error.getErrorCode() != null) {
				codes.add(error.getErrorCode());
			}
		}
		Collections.sort(codes);
		errorcodes = codes.toArray(new String[codes.size()]);
	}

	/**
	 * The eBay error codes of the cause, sorted ascending so that callers can use
	 * Arrays.binarySearch; empty if the cause carries none.
	 */
	public String[] getErrorcodes() {
		return errorcodes;
	}
}
