// Stand-in for PayPal's old Java SDK (paypal_base, com.paypal.sdk), written from its callers in de.bradevia.
package com.paypal.sdk.services;

import com.paypal.sdk.exceptions.PayPalException;
import com.paypal.sdk.profiles.APIProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends NVP requests with the profile's credentials by HTTP POST to the NVP endpoint of the
 * profile's environment. The system property bradevia.paypal.nvpUrl, when set, replaces the
 * endpoint.
 */
public class NVPCallerServices {

	private static final String VERSION = "56.0";

	private APIProfile profile;

	public void setAPIProfile(APIProfile profile) throws PayPalException {
		if (profile == null) {
			throw new PayPalException("Kein API-Profil");
		}
		this.profile = profile;
	}

	/**
	 * Sends the request (name=value pairs joined by &amp;) and returns the raw answer.
	 */
	public String call(String nvpRequest) throws PayPalException {
		if (profile == null) {
			throw new PayPalException("Kein API-Profil gesetzt");
		}
		String endpoint = System.getProperty("bradevia.paypal.nvpUrl", "sandbox".equalsIgnoreCase(profile.getEnvironment())
				? "https://api-3t.sandbox.paypal.com/nvp" : "https://api-3t.paypal.com/nvp");
		StringBuilder body = new StringBuilder(nvpRequest);
		append(body, "USER", profile.getAPIUsername());
		append(body, "PWD", profile.getAPIPassword());
		append(body, "SIGNATURE", profile.getSignature());
		if (!("&" + nvpRequest).contains("&VERSION=")) {
			append(body, "VERSION", VERSION);
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(60000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new PayPalException("PayPal antwortet mit HTTP " + con.getResponseCode() + " (" + endpoint + ")");
			}
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
		} catch (IOException e) {
			throw new PayPalException("Verbindung zu " + endpoint + " fehlgeschlagen: " + e.getMessage(), e);
		}
	}

	private static void append(StringBuilder body, String name, String value) {
		if (value != null) {
			body.append(body.length() == 0 ? "" : "&").append(name).append('=')
					.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
	}
}
