package de.bradevia.ebayapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import net.jakobmagiera.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ebay.sdk.call.GetFeedbackCall;
import com.ebay.sdk.call.GetItemTransactionsCall;
import com.ebay.soap.eBLBaseComponents.DetailLevelCodeType;
import com.ebay.soap.eBLBaseComponents.FeedbackDetailType;
import com.ebay.soap.eBLBaseComponents.TransactionType;
import com.sun.net.httpserver.HttpServer;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.control.Controller;
import de.bradevia.gui.OrderTable;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.url.ImageCachingURLStreamHandlerFactory;

/**
 * The eBay jobs on the orders that a sync brought in from the stand-in server: the state
 * transitions that set the paid and shipping dates, fetch and leave feedback, the pictures and the
 * eBay time fetched in the background, and the eBay pages handed to the browser.
 */
public class EbayOrderJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private BradeviaConfiguration config;

	private EbayUser seller;

	@Before
	public void syncTheSoldOrders() throws Exception {
		ProgramFixture.startStandIns();
		start();
		seller = program.syncWithStandIn("seller_one");
	}

	private void start() throws Exception {
		program = ProgramFixture.startInTestMode(folder.getRoot());
		ProgramFixture.collectLog();
		config = program.get(BradeviaConfiguration.class);
	}

	@After
	public void exit() throws Exception {
		program.exit();
	}

	@Test
	public void paidAndShippingDatesAreSetAndMarkedOnEbay() throws Exception {
		assertNull(sale("110000000003").getPaidTime());
		setStates("Zahlung eingegangen");
		program.toolbar("Zahlungsdatum setzen");
		ProgramFixture.waitForLog("Zahlungsdatum für 4 Artikel gesetzt");
		for (Order order : orders().values()) {
			assertNotNull(order.getPaidDate());
			// the state's other transitions (feedback, addresses, e-mail) are still to come
			assertEquals("Zahlung eingegangen", order.getStatus().getOrderstateName());
		}
		assertNotNull(sale("110000000003").getPaidTime());

		setStates("Versandbereit");
		program.toolbar("Versanddatum setzen");
		ProgramFixture.waitForLog("Versanddatum für 4 Artikel gesetzt");
		for (Order order : orders().values()) {
			assertNotNull(order.getShippingDate());
			assertEquals("Warte auf Bewertung", order.getStatus().getOrderstateName());
		}
		Calendar shipped = sale("110000000003").getShippedTime();
		// sent as eBay time, two minutes back
		long minutesAgo = (System.currentTimeMillis() - shipped.getTimeInMillis()) / 60000;
		assertTrue(String.valueOf(minutesAgo), minutesAgo >= 1 && minutesAgo <= 3);
	}

	@Test
	public void fetchingFeedbackAdvancesTheOrderWhoseBuyerRated() throws Exception {
		setStates("Warte auf Bewertung");
		program.toolbar("Bewertungen abrufen");
		ProgramFixture.waitForLog("1 neue Bewertung(en): jbrandt76/110000000002[+]");
		assertEquals("Abgeschlossen", orders().get("jbrandt76").getStatus().getOrderstateName());
		// anna_k bought the same item but has not rated
		assertEquals("Warte auf Bewertung", orders().get("anna_k").getStatus().getOrderstateName());
	}

	@Test
	public void leavingFeedbackPostsTheRatingsOfTheDialogOnEbayAndAcceptsRatedOnes() throws Exception {
		setStates("Zahlung eingegangen");
		for (int run = 0; run < 2; run++) {
			ProgramFixture.collectLog();
			program.toolbar("Bewertungen abgeben");
			ProgramFixture.window("Bewertungen abgeben");
			ProgramFixture.press("Bewertungen abgeben");
			// the second time eBay answers that the sales are rated already, which counts as done
			ProgramFixture.waitForLog("4 Bewertung(en) abgegeben");
			assertEquals(2, feedbackFor("anna_k").size());
			assertEquals(1, feedbackFor("moser-wien").size());
			assertEquals(1, feedbackFor("jbrandt76").size());
			assertEquals(config.getFeedbackTexts().iterator().next().getText(), feedbackFor("moser-wien").get(0).getCommentText());
		}
		assertFalse(ProgramFixture.onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof Dialog && "Fehler".equals(((Dialog) window).getTitle())) {
					return true;
				}
			}
			return false;
		}));
	}

	@Test
	public void picturesAndTheEbayTimeAreFetchedInTheBackgroundAtTheNextStart() throws Exception {
		URL picture = orders().get("moser-wien").getArticles().iterator().next().getArticleInformation().getPictureURL();
		assertTrue(picture.toString(), picture.toString().endsWith("/pictures/110000000003.png"));
		BufferedImage thumbnail = ImageIO.read(ImageCachingURLStreamHandlerFactory.createImageCachingURL(picture));
		assertEquals(100, Math.max(thumbnail.getWidth(), thumbnail.getHeight()));

		// an order without a picture, as the import from the old version leaves them
		final Order manual = ProgramFixture.onEdt(() -> {
			Order order = Controller.createOneOrder(new Random(1), config, 1, Calendar.getInstance(), 1);
			order.setArticlenumber(Arrays.asList("110000000001"));
			program.get(BradeviaData.class).addOrders(seller, Collections.singletonList(order));
			return order;
		});
		final PurchasedArticle article = manual.getArticles().iterator().next();
		assertNull(article.getArticleInformation().getPictureURL());
		exit();
		start();
		ProgramFixture.waitFor("the eBay time", () -> System.currentTimeMillis() - config.getEbayConfiguration().getLastEbayTimeDiff().getTime() < 60000);
		seller = config.getEbayConfiguration().getEbayUsers().get(0);
		ProgramFixture.waitFor("the picture of the manual order", () -> {
			for (Order order : program.get(BradeviaData.class).getOrders(seller)) {
				URL url = order.getArticles().iterator().next().getArticleInformation().getPictureURL();
				if ("auctobertest1".equals(order.getBuyerEbayName()) && url != null) {
					return url.toString().endsWith("/pictures/110000000001.png");
				}
			}
			return false;
		});
	}

	@Test
	public void theFeedbackPageAndTheItemPageAreHandedToTheBrowser() throws Exception {
		// the program first asks each page for its headers; a proxy here takes that request
		final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		try {
			program.menu("Bewertungen von seller_one anzeigen");
			ProgramFixture.waitFor("the feedback page", () -> requested
					.contains("http://feedback.ebay.de/ws/eBayISAPI.dll?ViewFeedback&items=100&userid=seller_one"));
			// one click on any article line of any row, near the cell's left edge or in its middle, before and after sorting
			final OrderTable table = program.mainWindow().getMainTable();
			final int column = ProgramFixture.onEdt(() -> table.convertColumnIndexToView(table.getColumn("articlename").getModelIndex()));
			for (int sorted = 0; sorted < 2; sorted++) {
				for (int row = 0; row < 3; row++) {
					final int r = row;
					final List<String> articles = ProgramFixture.onEdt(() -> table.getDataFiltered().get(r).getArticlenumber());
					for (int line = 0; line < articles.size(); line++) {
						requested.clear();
						// each line is clicked once near the left edge and once in the middle, in the two rounds
						ProgramFixture.clickCell(table, row, column, (line + sorted) % 2 == 0 ? 2 : -1, 3 + line * table.getRowHeight());
						final String page = "http://cgi.ebay.de/ws/eBayISAPI.dll?ViewItem&item=" + articles.get(line);
						ProgramFixture.waitFor(page, () -> requested.contains(page));
					}
				}
				ProgramFixture.onEdt(() -> {
					table.toggleSortOrder(table.convertColumnIndexToView(table.getColumn("buyer").getModelIndex()));
					return null;
				});
			}
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
	}

	/** Sets all orders to the state through the order table, as its context menu does. */
	private void setStates(final String name) throws Exception {
		ProgramFixture.onEdt(() -> {
			List<Pair<Order, OrderState>> states = new ArrayList<Pair<Order, OrderState>>();
			for (OrderState state : config.getOrderstates()) {
				for (Order order : name.equals(state.getOrderstateName()) ? orders().values() : Collections.<Order> emptyList()) {
					states.add(Pair.create(order, state));
				}
			}
			program.mainWindow().getMainTable().changeOrderStates(states, name);
			return null;
		});
	}

	/** The seller's orders by the buyer's eBay name. */
	private Map<String, Order> orders() {
		return program.ordersByBuyer(seller);
	}

	/** The stand-in's sale of the item, from its own answer to GetItemTransactions. */
	private TransactionType sale(String itemId) throws Exception {
		GetItemTransactionsCall call = new GetItemTransactionsCall(((EbayApiImpl) program.get(EbayApi.class)).prepare(seller));
		call.setItemID(itemId);
		return call.getItemTransactions()[0];
	}

	/** The feedback the buyer received, from the stand-in's answer to GetFeedback. */
	private List<FeedbackDetailType> feedbackFor(String buyer) throws Exception {
		GetFeedbackCall call = new GetFeedbackCall(((EbayApiImpl) program.get(EbayApi.class)).prepare(seller));
		call.setUserID(buyer);
		call.setDetailLevel(new DetailLevelCodeType[] { DetailLevelCodeType.RETURN_ALL });
		FeedbackDetailType[] details = call.getFeedback();
		return details == null ? Collections.<FeedbackDetailType> emptyList() : Arrays.asList(details);
	}
}
