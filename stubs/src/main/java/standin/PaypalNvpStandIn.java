// Stand-in for PayPal's NVP API (api-3t.paypal.com/nvp), for the calls that
// de.bradevia.paypalapi.PaypalApiNvpImpl makes: TransactionSearch and GetTransactionDetails.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Answers form-encoded NVP requests with URL-encoded name=value pairs. The account's payments
 * are the buyers' PayPal payments for their paid sales: one payment per buyer, covering all the
 * buyer's sales paid through PayPal, with the dearest of their shipping costs.
 */
final class PaypalNvpStandIn implements HttpHandler {

	/** One PayPal payment of a buyer. */
	private static final class Payment {
		String id;
		StandInData.Buyer buyer;
		List<StandInData.Sale> sales = new ArrayList<>();
		Calendar time;
		double gross, shipping;
	}

	private final StandInData data;

	PaypalNvpStandIn(StandInData data) {
		this.data = data;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = StandInServer.form(exchange, StandardCharsets.UTF_8);
		Map<String, String> r = new LinkedHashMap<>();
		r.put("TIMESTAMP", format(StandInData.now()));
		r.put("CORRELATIONID", UUID.randomUUID().toString().substring(24));
		String method = q.get("METHOD");
		System.out.println("PayPal " + method + " by " + q.get("USER"));
		if (!data.props.getProperty("paypal.user").equals(q.get("USER")) || !data.props.getProperty("paypal.password").equals(q.get("PWD"))
				|| !data.props.getProperty("paypal.signature").equals(q.get("SIGNATURE"))) {
			error(r, "10002", "Security error", "Security header is not valid");
		} else if ("TransactionSearch".equals(method)) {
			transactionSearch(q, r);
		} else if ("GetTransactionDetails".equals(method)) {
			transactionDetails(q.get("TRANSACTIONID"), r);
		} else {
			error(r, "81002", "Unspecified Method", "Method Specified is not Supported");
		}
		r.put("VERSION", q.getOrDefault("VERSION", "56.0"));
		// BUILD is a fixed text here, where PayPal answers with the number of its server build.
		r.put("BUILD", "standin");
		StringBuilder answer = new StringBuilder();
		for (Map.Entry<String, String> e : r.entrySet()) {
			answer.append(answer.length() == 0 ? "" : "&").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		StandInServer.send(exchange, 200, "text/plain; charset=utf-8", answer.toString());
	}

	private static void error(Map<String, String> r, String code, String shortMessage, String longMessage) {
		r.put("ACK", "Failure");
		r.put("L_ERRORCODE0", code);
		r.put("L_SHORTMESSAGE0", shortMessage);
		r.put("L_LONGMESSAGE0", longMessage);
		r.put("L_SEVERITYCODE0", "Error");
		System.out.println("  error " + code + ": " + longMessage);
	}

	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String format(Calendar time) {
		return dateFormat().format(time.getTime());
	}

	private static Calendar parse(String value) throws ParseException {
		Calendar c = StandInData.now();
		c.setTime(dateFormat().parse(value));
		return c;
	}

	private static String amount(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	private static double fee(double gross) {
		return -Math.round((0.35 + gross * 0.019) * 100) / 100.0;
	}

	/** The account's payments, newest first. */
	private List<Payment> payments() {
		Map<StandInData.Buyer, Payment> byBuyer = new LinkedHashMap<>();
		for (StandInData.Sale s : data.sales) {
			if (s.paidWithPaypal) {
				Payment p = byBuyer.computeIfAbsent(s.buyer, b -> new Payment());
				if (p.sales.isEmpty()) {
					p.id = String.format("%08X%09d", s.buyer.id.hashCode(), s.number);
					p.buyer = s.buyer;
				}
				p.sales.add(s);
				// the buyer's sales are shipped together: the dearest shipping is paid once
				p.gross += s.price * s.quantity + Math.max(0, data.shippingOf(s) - p.shipping);
				p.shipping = Math.max(p.shipping, data.shippingOf(s));
				p.time = p.time == null || s.paidTime.after(p.time) ? s.paidTime : p.time;
			}
		}
		List<Payment> payments = new ArrayList<>(byBuyer.values());
		payments.sort((a, b) -> b.time.compareTo(a.time));
		return payments;
	}

	private void transactionSearch(Map<String, String> q, Map<String, String> r) {
		Calendar start, end;
		try {
			start = parse(q.get("STARTDATE"));
			end = q.get("ENDDATE") == null ? null : parse(q.get("ENDDATE"));
		} catch (ParseException | NullPointerException e) {
			error(r, "10004", "Invalid argument", "STARTDATE is missing or not a date: " + q.get("STARTDATE"));
			return;
		}
		r.put("ACK", "Success");
		int n = 0;
		for (Payment p : payments()) {
			// Only the date range filters the payments. Other TransactionSearch arguments, such as
			// EMAIL or TRANSACTIONID, are ignored here, while PayPal narrows its results by them.
			// PayPal also returns at most 100 matches per search, where this loop lists every
			// match.
			if (!p.time.before(start) && (end == null || !p.time.after(end))) {
				r.put("L_TIMESTAMP" + n, format(p.time));
				r.put("L_TIMEZONE" + n, "GMT");
				r.put("L_TYPE" + n, "Payment");
				r.put("L_EMAIL" + n, p.buyer.email);
				r.put("L_NAME" + n, p.buyer.name);
				r.put("L_TRANSACTIONID" + n, p.id);
				// The status is always Completed and the currency below always EUR, unlike PayPal,
				// which reports each transaction's own status and currency.
				r.put("L_STATUS" + n, "Completed");
				r.put("L_AMT" + n, amount(p.gross));
				r.put("L_CURRENCYCODE" + n, "EUR");
				r.put("L_FEEAMT" + n, amount(fee(p.gross)));
				r.put("L_NETAMT" + n, amount(p.gross + fee(p.gross)));
				n++;
			}
		}
	}

	private void transactionDetails(String id, Map<String, String> r) {
		for (Payment p : payments()) {
			if (p.id.equals(id)) {
				r.put("ACK", "Success");
				r.put("EMAIL", p.buyer.email);
				r.put("FIRSTNAME", p.buyer.name.substring(0, p.buyer.name.lastIndexOf(' ')));
				r.put("LASTNAME", p.buyer.name.substring(p.buyer.name.lastIndexOf(' ') + 1));
				r.put("COUNTRYCODE", p.buyer.country);
				r.put("BUYERID", p.buyer.id);
				r.put("CLOSINGDATE", format(p.sales.get(0).created));
				r.put("TRANSACTIONID", p.id);
				r.put("ORDERTIME", format(p.time));
				r.put("AMT", amount(p.gross));
				r.put("FEEAMT", amount(-fee(p.gross)));
				r.put("CURRENCYCODE", "EUR");
				r.put("PAYMENTSTATUS", "Completed");
				for (int n = 0; n < p.sales.size(); n++) {
					StandInData.Sale s = p.sales.get(n);
					r.put("L_NAME" + n, s.item.title);
					r.put("L_NUMBER" + n, s.item.id);
					r.put("L_QTY" + n, String.valueOf(s.quantity));
					r.put("L_EBAYITEMTXNID" + n, s.transactionId);
				}
				return;
			}
		}
		error(r, "10004", "Invalid transaction ID value", "The transaction id is not valid: " + id);
	}
}
