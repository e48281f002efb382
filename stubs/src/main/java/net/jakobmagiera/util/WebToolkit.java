// Stand-in for the maker's library net.jakobmagiera.util, written from its callers in de.bradevia.
package net.jakobmagiera.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers for web addresses and form data.
 */
public final class WebToolkit {

	private WebToolkit() {
	}

	/**
	 * URL-encodes a query or form value in the given charset; null becomes the empty string.
	 */
	public static String makeSafe(String value, String charset) {
		try {
			return value == null ? "" : URLEncoder.encode(value, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
