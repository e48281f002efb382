// Stand-in server for the outside services Bradevia talks to, for running it where they cannot be
// reached: eBay's Trading API (/ebay), sign-in page (/signin) and picture host (/pictures), PayPal's
// NVP API (/paypal) and the vendor's support address (/support). Point the program at it with the
// system properties bradevia.ebay.apiUrl, bradevia.ebay.signinUrl, bradevia.paypal.nvpUrl and
// bradevia.supportUrl.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Starts the stand-ins on 127.0.0.1 at the port given as first argument (default 8642).
 */
public final class StandInServer {

	private StandInServer() {
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		StandInData data = new StandInData();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ebay", new EbayTradingStandIn(data));
		server.createContext("/paypal", new PaypalNvpStandIn(data));
		server.createContext("/signin", exchange -> signIn(exchange, data));
		server.createContext("/support", StandInServer::support);
		server.createContext("/pictures", exchange -> picture(exchange, data));
		server.start();
		String base = "http://127.0.0.1:" + port;
		System.out.println("Stand-in server running. Start Bradevia with:\n  -Dbradevia.ebay.apiUrl=" + base + "/ebay -Dbradevia.ebay.signinUrl="
				+ base + "/signin?SignIn -Dbradevia.paypal.nvpUrl=" + base + "/paypal -Dbradevia.supportUrl=" + base + "/support");
	}

	/** eBay's sign-in page: marks the session as signed in for the user, so FetchToken succeeds. */
	private static void signIn(HttpExchange exchange, StandInData data) throws IOException {
		Map<String, String> q = form(exchange, StandardCharsets.ISO_8859_1);
		String session = q.get("SessID"), user = q.getOrDefault("pUserId", "");
		String text;
		int status = 200;
		if (session == null || !data.sessions.containsKey(session) || user.isEmpty()) {
			status = 404;
			text = "Unbekannte Sitzung oder kein Mitgliedsname angegeben.";
		} else {
			data.sessions.put(session, user);
			text = "Sie sind als <b>" + user.replace("<", "&lt;") + "</b> angemeldet und haben Bradevia den Zugriff erlaubt. "
					+ "Schlie&szlig;en Sie dieses Fenster und fahren Sie in Bradevia fort.";
			System.out.println("Sign-in of " + user + " for session " + session);
		}
		send(exchange, status, "text/html; charset=utf-8",
				"<html><head><title>eBay-Anmeldung (Stand-in)</title></head><body><h2>eBay-Anmeldung (Stand-in)</h2><p>" + text + "</p></body></html>");
	}

	/** eBay's picture host: /pictures/<item id>.png, a picture of 400x300 showing the item's title. */
	private static void picture(HttpExchange exchange, StandInData data) throws IOException {
		String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
		StandInData.Item item = data.items.get(name.replaceFirst("\\.png$", ""));
		if (item == null) {
			send(exchange, 404, "text/plain; charset=utf-8", "Kein Bild " + name);
			return;
		}
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(item.title.hashCode() | 0x808080));
		g.fillRect(0, 0, 400, 300);
		g.setColor(Color.BLACK);
		g.drawString(item.title, 20, 150);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = exchange.getResponseBody()) {
			png.writeTo(out);
		}
	}

	/** The vendor's support address: prints an error report that arrives by POST. */
	private static void support(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> q = form(exchange, StandardCharsets.ISO_8859_1);
			System.out.println("Support request from " + q.get("sender") + "\nSubject: " + q.get("subject") + "\n" + q.get("body") + "\n----");
			send(exchange, 200, "text/plain; charset=utf-8", "OK");
		} else {
			send(exchange, 200, "text/html; charset=utf-8",
					"<html><body><h2>Bradevia Hilfe/Support (Stand-in)</h2><p>Fehlerberichte werden hier entgegengenommen.</p></body></html>");
		}
	}

	/** The parameters of the query string and of a form-encoded body. */
	static Map<String, String> form(HttpExchange exchange, Charset charset) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> result = new LinkedHashMap<>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return result;
	}

	static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
