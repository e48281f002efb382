/*
 * Plants a data file in the XML form that version 1.2.0 wrote and checks that a restart reads it
 * into the current model. The program is started once in test mode and exited, which leaves its
 * files in the folder. The data file is then overwritten with a zip whose one entry holds
 * ORDERS_1_2_0, and the program is started again. The assertions cover the renamed elements
 * (Auction read as Order, auctionstatusName as the order state name, auctionOwner as the order
 * owner), the shared shipping option, the start price filled in where it was missing, and the old
 * auction end taken as the purchase date.
 */
package de.bradevia.model.persistent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;

/**
 * Data written by an older version is converted when the program loads it.
 */
public class VersioningTest {

	/**
	 * Orders as version 1.2.0 wrote them (names before the 1.2.3 renames; no start price, which 1.4.2 fills in;
	 * shipping options that the configuration takes over).
	 */
	private static final String ORDERS_1_2_0 = "<de.bradevia.model.DefaultBradeviaData>\n"
			+ "  <auctionData>\n"
			+ "    <entry>\n"
			+ "      <de.bradevia.config.EbayUser>\n"
			+ "        <username>seller_one</username>\n"
			+ "        <numberofauctions>2</numberofauctions>\n"
			+ "        <children/>\n"
			+ "      </de.bradevia.config.EbayUser>\n"
			+ "      <list>\n"
			+ "        <de.bradevia.model.Auction>\n"
			+ "          <status>\n"
			+ "            <auctionstatusName>Warte auf Zahlung</auctionstatusName>\n"
			+ "            <emailTemplatesForGenerationST><transitionValue class=\"set\"/></emailTemplatesForGenerationST>\n"
			+ "            <invoiceTemplatesForGenerationST><transitionValue class=\"list\"/></invoiceTemplatesForGenerationST>\n"
			+ "            <autofetchfeedbackST><transitionValue class=\"boolean\">false</transitionValue></autofetchfeedbackST>\n"
			+ "            <autoleavefeedbackST><transitionValue class=\"boolean\">false</transitionValue></autoleavefeedbackST>\n"
			+ "            <generateAddressesST><transitionValue class=\"boolean\">false</transitionValue></generateAddressesST>\n"
			+ "          </status>\n"
			+ "          <article>\n"
			+ "            <articles class=\"linked-hash-set\">\n"
			+ "              <de.bradevia.model.PurchasedArticle>\n"
			+ "                <amount>1</amount>\n"
			+ "                <articleInformation>\n"
			+ "                  <name>Taschenuhr</name>\n"
			+ "                  <number>110001</number>\n"
			+ "                </articleInformation>\n"
			+ "                <soldPrice>\n"
			+ "                  <value>2500</value>\n"
			+ "                </soldPrice>\n"
			+ "                <auctionEnd>2009-03-01 12:00:00.0 UTC</auctionEnd>\n"
			+ "                <transactionId>9001</transactionId>\n"
			+ "              </de.bradevia.model.PurchasedArticle>\n"
			+ "            </articles>\n"
			+ "          </article>\n"
			+ buyer("kaeufer_eins", "Käufer Eins")
			+ "          <shippingOptions>\n"
			+ "            <options class=\"tree-set\">\n"
			+ "              <no-comparator/>\n"
			+ "              <de.bradevia.model.ShippingInformation>\n"
			+ "                <price>\n"
			+ "                  <value>490</value>\n"
			+ "                </price>\n"
			+ "                <name>Altes Paket</name>\n"
			+ "              </de.bradevia.model.ShippingInformation>\n"
			+ "            </options>\n"
			+ "            <chosenOption reference=\"../options/de.bradevia.model.ShippingInformation\"/>\n"
			+ "          </shippingOptions>\n"
			+ "          <packagingPrice>\n"
			+ "            <value>0</value>\n"
			+ "          </packagingPrice>\n"
			+ "          <auctionOwner class=\"de.bradevia.config.EbayUser\" reference=\"../../../de.bradevia.config.EbayUser\"/>\n"
			+ "        </de.bradevia.model.Auction>\n"
			+ "        <de.bradevia.model.Auction>\n"
			+ "          <status reference=\"../../de.bradevia.model.Auction/status\"/>\n"
			+ "          <article>\n"
			+ "            <articles class=\"linked-hash-set\">\n"
			+ "              <de.bradevia.model.PurchasedArticle>\n"
			+ "                <amount>2</amount>\n"
			+ "                <articleInformation>\n"
			+ "                  <name>Kerzenständer</name>\n"
			+ "                  <number>110002</number>\n"
			+ "                </articleInformation>\n"
			+ "                <soldPrice>\n"
			+ "                  <value>700</value>\n"
			+ "                </soldPrice>\n"
			+ "                <startPrice>\n"
			+ "                  <value>100</value>\n"
			+ "                </startPrice>\n"
			+ "                <auctionEnd>2009-03-02 18:30:00.0 UTC</auctionEnd>\n"
			+ "                <transactionId>9002</transactionId>\n"
			+ "              </de.bradevia.model.PurchasedArticle>\n"
			+ "            </articles>\n"
			+ "          </article>\n"
			+ buyer("kaeufer_zwei", "Käufer Zwei")
			+ "          <shippingOptions>\n"
			+ "            <options class=\"tree-set\">\n"
			+ "              <no-comparator/>\n"
			+ "              <de.bradevia.model.ShippingInformation reference=\"../../../../de.bradevia.model.Auction/shippingOptions/options/de.bradevia.model.ShippingInformation\"/>\n"
			+ "            </options>\n"
			+ "            <chosenOption reference=\"../../../de.bradevia.model.Auction/shippingOptions/options/de.bradevia.model.ShippingInformation\"/>\n"
			+ "          </shippingOptions>\n"
			+ "          <packagingPrice reference=\"../../de.bradevia.model.Auction/packagingPrice\"/>\n"
			+ "          <auctionOwner class=\"de.bradevia.config.EbayUser\" reference=\"../../../de.bradevia.config.EbayUser\"/>\n"
			+ "        </de.bradevia.model.Auction>\n"
			+ "      </list>\n"
			+ "    </entry>\n"
			+ "  </auctionData>\n"
			+ "  <dynamicProperties serialization=\"custom\">\n"
			+ "    <unserializable-parents/>\n"
			+ "    <map>\n"
			+ "      <default>\n"
			+ "        <loadFactor>0.75</loadFactor>\n"
			+ "        <threshold>0</threshold>\n"
			+ "      </default>\n"
			+ "      <int>16</int>\n"
			+ "      <int>0</int>\n"
			+ "    </map>\n"
			+ "  </dynamicProperties>\n"
			+ "  <auctoberversion>1.2.0</auctoberversion>\n"
			+ "</de.bradevia.model.DefaultBradeviaData>\n";

	/** A buyer of version 1.2.0 at Marktplatz 1, 12345 Kaufstadt, whose shipping and billing address is that one. */
	private static String buyer(String ebayName, String name) {
		// shippingAddress and billingAddress are relative path references to the address element
		// beside them. When read back, all three name one object, and only the buyer's name and
		// eBay name differ between calls.
		return "          <buyer>\n"
				+ "            <ebayName>" + ebayName + "</ebayName>\n"
				+ "            <address>\n"
				+ "              <name>" + name + "</name>\n"
				+ "              <addresslines>\n"
				+ "                <string>Marktplatz 1</string>\n"
				+ "                <string>12345 Kaufstadt</string>\n"
				+ "              </addresslines>\n"
				+ "              <countryCode>DE</countryCode>\n"
				+ "            </address>\n"
				+ "            <shippingAddress reference=\"../address\"/>\n"
				+ "            <billingAddress reference=\"../address\"/>\n"
				+ "          </buyer>\n";
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	/**
	 * Exits whichever program instance the field holds at the end, which after the test body is
	 * the restarted one.
	 */
	@After
	public void exit() throws Exception {
		program.leaveTestModeAndExit();
	}

	@Test
	public void ordersOfAnOlderVersionAreConvertedOnLoad() throws Exception {
		program = ProgramFixture.startInTestMode(folder.getRoot());
		// The returned user is discarded. The call runs on the event thread only for its effect on
		// the configuration, which the exit below then stores next to the data file the test
		// replaces.
		ProgramFixture.onEdt(new Callable<Object>() {
			@Override
			public Object call() {
				program.get(ApplicationController.class).getConfiguration().getEbayUser("seller_one");
				return null;
			}
		});
		// The exit comes before the planted file is written, so nothing the running program writes
		// can follow it.
		program.exit();
		// The zip goes to the path that the program reads as its data file. Its one entry, named
		// "data", carries the XML as UTF-8, which the umlauts in the buyer and article names need.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "data/data/auctoberdata.auc")))) {
			zip.putNextEntry(new ZipEntry("data"));
			zip.write(ORDERS_1_2_0.getBytes(StandardCharsets.UTF_8));
		}

		// The restart uses start, as the restart in the persistence test does, so the program
		// reads the files now in the folder.
		program = ProgramFixture.start(folder.getRoot());
		BradeviaConfiguration config = program.get(ApplicationController.class).getConfiguration();
		List<Order> orders = program.get(ApplicationController.class).getModel().getOrders(config.getEbayUser("seller_one"));
		// The old auctionData holds two Auction elements under the seller's entry, and both must
		// come back as orders.
		assertEquals(2, orders.size());
		for (Order order : orders) {
			// The second auction's status is a reference to the first one's, so both orders
			// resolve to the same state name.
			assertEquals("Warte auf Zahlung", order.getStatus().getOrderstateName());
			// Each auctionOwner is a reference back to the user element of its entry, and each
			// must become an owner with that username.
			assertEquals("seller_one", order.getOrderOwner().getUsername());
			// The second auction's options and chosen option are references to the first auction's
			// only option, so both orders resolve to that option's name.
			assertEquals("Altes Paket", order.getShippingInformation().getName());
		}
		// Takes the first order's first article, expected to be the first auction's article as
		// written in the file.
		PurchasedArticle first = orders.get(0).getArticles().iterator().next();
		assertEquals("Taschenuhr", first.getArticleInformation().getName());
		// That article has no startPrice element, unlike the second one's 100 cents, so ZERO here
		// shows that the missing value was filled in on load.
		assertEquals(MonetaryValue.ZERO, first.getStartPrice());
		// The old auctionEnd, given to the minute in UTC, is expected as the purchase date.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm z").parse("2009-03-01 12:00 UTC"), first.getDateOfPurchase());
	}
}
