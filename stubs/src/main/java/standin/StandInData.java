// Stand-in data for the local stand-in server: one eBay seller's listings, sales, buyers and
// feedback and the PayPal account behind them, read from standin/sales.properties and changed
// in memory by the calls that the eBay and PayPal stand-ins answer.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The seller's data. Days in the file count back from the moment the data is loaded.
 */
final class StandInData {

	/** A buyer with the address the sales are shipped to. */
	static final class Buyer {
		String id, name, street, postalCode, city, country, email;
	}

	/** A listing: an auction (Chinese) or a fixed price listing. */
	static final class Item {
		String id, title, type, description, applicationData;
		double startPrice, price;
		int quantity;
		Calendar start, end;
		String[] paymentMethods;
		/** Options as {service, cost, additional cost}. */
		List<String[]> shipping = new ArrayList<>(), international = new ArrayList<>();
	}

	/** One sale (eBay transaction) of an item to a buyer. */
	static final class Sale {
		int number;
		Item item;
		Buyer buyer;
		String transactionId, paymentMethod;
		int quantity;
		double price;
		Calendar created, paidTime, shippedTime;
		boolean paid, shipped;
		/** Paid through PayPal before the server started: PayPal holds a payment for it. */
		boolean paidWithPaypal;
	}

	/** A feedback entry; to is null when it was left for the seller. */
	static final class Feedback {
		String id, from, to, type, text;
		Sale sale;
		Calendar time;
	}

	final Properties props = new Properties();
	final Map<String, String> shippingServices = new LinkedHashMap<>();
	final Map<String, Buyer> buyers = new LinkedHashMap<>();
	final TreeMap<String, Item> items = new TreeMap<>();
	final List<Sale> sales = new ArrayList<>();
	final List<Feedback> feedback = new ArrayList<>();
	/** Sign-in sessions: session id to the user who signed in, "" while not signed in. */
	final Map<String, String> sessions = new LinkedHashMap<>();
	private final Calendar loaded = now();

	StandInData() throws IOException {
		props.load(new InputStreamReader(StandInData.class.getResourceAsStream("/standin/sales.properties"),
				StandardCharsets.UTF_8));
		Map<Integer, String> saleLines = new TreeMap<>(), feedbackLines = new TreeMap<>();
		for (String key : new TreeMap<>(props).keySet().toArray(new String[0])) {
			String name = key.substring(key.indexOf('.') + 1);
			String[] f = props.getProperty(key).split("\\|");
			if (key.startsWith("shipping.")) {
				shippingServices.put(name, f[0]);
			} else if (key.startsWith("buyer.")) {
				Buyer b = new Buyer();
				b.id = name;
				b.name = f[0];
				b.street = f[1];
				b.postalCode = f[2];
				b.city = f[3];
				b.country = f[4];
				b.email = f[5];
				buyers.put(name, b);
			} else if (key.startsWith("item.")) {
				Item i = new Item();
				i.id = name;
				i.title = f[0];
				i.description = f[0];
				i.type = f[1];
				i.startPrice = Double.parseDouble(f[2]);
				i.price = Double.parseDouble(f[3]);
				i.quantity = Integer.parseInt(f[4]);
				i.start = daysAgo(Integer.parseInt(f[5]));
				i.end = plus(i.start, Calendar.DAY_OF_MONTH, Integer.parseInt(f[6]));
				i.paymentMethods = f[7].split(",");
				options(f[8], i.shipping);
				options(f[9], i.international);
				items.put(name, i);
			} else if (key.startsWith("sale.")) {
				saleLines.put(Integer.valueOf(name), props.getProperty(key));
			} else if (key.startsWith("feedback.")) {
				feedbackLines.put(Integer.valueOf(name), props.getProperty(key));
			}
		}
		for (Map.Entry<Integer, String> line : saleLines.entrySet()) {
			String[] f = line.getValue().split("\\|");
			Sale s = new Sale();
			s.number = line.getKey();
			s.item = items.get(f[0]);
			s.transactionId = f[1];
			s.buyer = buyers.get(f[2]);
			s.quantity = Integer.parseInt(f[3]);
			s.price = Double.parseDouble(f[4]);
			s.created = daysAgo(Integer.parseInt(f[5]));
			s.paymentMethod = f[6];
			s.paid = Boolean.parseBoolean(f[7]);
			s.shipped = Boolean.parseBoolean(f[8]);
			s.paidWithPaypal = s.paid && "PayPal".equals(s.paymentMethod);
			s.paidTime = s.paid ? plus(s.created, Calendar.HOUR_OF_DAY, 2) : null;
			s.shippedTime = s.shipped ? plus(s.created, Calendar.DAY_OF_MONTH, 1) : null;
			sales.add(s);
		}
		for (String line : feedbackLines.values()) {
			String[] f = line.split("\\|");
			Sale s = sales.stream().filter(x -> x.number == Integer.parseInt(f[0])).findFirst().get();
			addFeedback(s.buyer.id, null, s, f[1], f[2]).time = daysAgo(Integer.parseInt(f[3]));
		}
	}

	private static void options(String field, List<String[]> into) {
		for (String option : field.split(",")) {
			into.add(option.split(":"));
		}
	}

	static Calendar now() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}

	Calendar daysAgo(int days) {
		return plus(loaded, Calendar.DAY_OF_MONTH, -days);
	}

	static Calendar plus(Calendar time, int field, int amount) {
		Calendar c = (Calendar) time.clone();
		c.add(field, amount);
		return c;
	}

	Feedback addFeedback(String from, String to, Sale sale, String type, String text) {
		Feedback f = new Feedback();
		f.id = String.valueOf(3100000000L + feedback.size());
		f.from = from;
		f.to = to;
		f.sale = sale;
		f.type = type;
		f.text = text;
		f.time = now();
		feedback.add(f);
		return f;
	}

	/** The sale of the item with the transaction id; without one, the item's only sale. */
	Sale findSale(String itemId, String transactionId) {
		Sale found = null;
		int count = 0;
		for (Sale s : sales) {
			if (s.item.id.equals(itemId)) {
				if (s.transactionId.equals(transactionId)) {
					return s;
				}
				found = s;
				count++;
			}
		}
		return transactionId == null && count == 1 ? found : null;
	}

	/** The cheapest shipping option that fits the buyer: international abroad, else domestic but no pickup. */
	String[] shippingOptionOf(Sale s) {
		String[] best = null;
		for (String[] o : "DE".equals(s.buyer.country) ? s.item.shipping : s.item.international) {
			if (!o[0].contains("Pickup") && (best == null || Double.parseDouble(o[1]) < Double.parseDouble(best[1]))) {
				best = o;
			}
		}
		return best;
	}

	/** Shipping cost of the sale: cost for the first unit, additional cost for each further one. */
	double shippingOf(Sale s) {
		String[] o = shippingOptionOf(s);
		return o == null ? 0 : Double.parseDouble(o[1]) + (s.quantity - 1) * Double.parseDouble(o[2]);
	}

	/** Positive minus negative feedback received by the user (null: the seller). */
	int score(String user) {
		int score = 0;
		for (Feedback f : feedback) {
			if (user == null ? f.to == null : user.equals(f.to)) {
				score += "Positive".equals(f.type) ? 1 : "Negative".equals(f.type) ? -1 : 0;
			}
		}
		return score;
	}
}
