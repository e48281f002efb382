// Stand-in for PayPal's old Java SDK (paypal_base, com.paypal.sdk), written from its callers in de.bradevia.
package com.paypal.sdk.core.nvp;

import com.paypal.sdk.exceptions.PayPalException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits an NVP answer (URL-encoded name=value pairs joined by &amp;) into a map.
 */
public class NVPDecoder {

	private final Map<String, String> map = new HashMap<String, String>();

	public void decode(String nvp) throws PayPalException {
		if (nvp == null) {
			throw new PayPalException("Keine Antwort erhalten");
		}
		for (String pair : nvp.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	public Map<String, String> getMap() {
		return map;
	}
}
