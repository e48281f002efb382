/*
 * Runs the toolbar payment check on the orders synced for seller "verkaeufer" in setup, and checks
 * which buyers' orders move from "Warte auf Zahlung" to "Zahlung eingegangen". Setup puts every
 * synced order into the waiting state through the main table on the event thread. Each test then
 * sets or enters PayPal API credentials, waits for a log line that counts the received payments
 * (or for idle), and compares a sorted summary of buyers and states.
 */
package de.bradevia.paypalapi;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextField;

import net.jakobmagiera.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.config.PaypalConfiguration;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;

/**
 * J17 "Zahlungseingang prüfen" on the orders the eBay sync brought in from the stand-in, whose
 * PayPal account holds the payments of anna_k and jbrandt76 (moser-wien has not paid).
 */
public class PaymentCheckTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private BradeviaConfiguration configuration;

	private EbayUser seller;

	@Before
	public void syncOrdersAwaitingPayment() throws Exception {
		ProgramFixture.startStandIns();
		program = ProgramFixture.startInTestMode(folder.getRoot());
		// Log collection starts before the sync and before anything that the tests wait for with
		// waitForLog.
		ProgramFixture.collectLog();
		configuration = program.get(BradeviaConfiguration.class);
		seller = program.syncWithStandIn("verkaeufer");
		ProgramFixture.onEdt(() -> {
			List<Pair<Order, OrderState>> states = new ArrayList<Pair<Order, OrderState>>();
			for (Order order : orders()) {
				states.add(Pair.create(order, state("Warte auf Zahlung")));
			}
			// All orders go to the waiting state in one call, so each test starts with every buyer
			// waiting.
			program.mainWindow().getMainTable().changeOrderStates(states, "Warte auf Zahlung");
			return null;
		});
	}

	@After
	public void exit() throws Exception {
		program.exit();
	}

	@Test
	public void paidOrdersAdvanceOnceTheMissingPaypalCredentialsAreEntered() throws Exception {
		program.toolbar("Zahlungseingang prüfen");
		Window dialog = ProgramFixture.window("Die PayPal-Einstellungen sind unvollständig.");
		// The dialog's first three text fields are filled as username, password and signature. The
		// same values go through the matching setters in the amount-policy test.
		List<JTextField> fields = ProgramFixture.find(dialog, JTextField.class);
		ProgramFixture.onEdt(() -> {
			fields.get(0).setText("seller_api1.shop.example");
			fields.get(1).setText("STANDIN7QX2");
			fields.get(2).setText("AStandInSignature.ForTheLocalNvpServer0001");
			return null;
		});
		ProgramFixture.press("OK");
		ProgramFixture.waitForLog("2 Zahlungen eingegangen");
		// states() sorts the "buyer state" strings, so the expected text is alphabetical by buyer
		// whatever order the orders are stored in.
		assertEquals("[anna_k Zahlung eingegangen, jbrandt76 Zahlung eingegangen, moser-wien Warte auf Zahlung]",
				ProgramFixture.onEdt(this::states));
	}

	@Test
	public void rejectedCredentialsAskAgainAndCancelLeavesTheOrders() throws Exception {
		ProgramFixture.onEdt(() -> {
			// Only a username and a password that the server refuses are set. The dialog naming
			// the rejection must appear, and cancelling it must leave every order waiting.
			configuration.getPaypalConfiguration().setApiUsername("seller_api1.shop.example");
			configuration.getPaypalConfiguration().setApiPassword("wrong");
			return null;
		});
		program.toolbar("Zahlungseingang prüfen");
		ProgramFixture.window("PayPal hat die Zugangsdaten nicht angenommen.");
		ProgramFixture.press("Abbrechen");
		// There is no log line to wait for on this path, so the test waits for idle before
		// comparing.
		ProgramFixture.idle();
		assertEquals("[anna_k Warte auf Zahlung, jbrandt76 Warte auf Zahlung, moser-wien Warte auf Zahlung]",
				ProgramFixture.onEdt(this::states));
	}

	@Test
	public void withThePaypalAmountPolicyOnlyAPaymentOfTheOrderTotalByTheBuyerCounts() throws Exception {
		ProgramFixture.onEdt(() -> {
			configuration.getPaypalConfiguration().setApiUsername("seller_api1.shop.example");
			configuration.getPaypalConfiguration().setApiPassword("STANDIN7QX2");
			configuration.getPaypalConfiguration().setApiSignature("AStandInSignature.ForTheLocalNvpServer0001");
			// Under CHECK_PAYPAL_AMOUNT a received payment counts only when it equals the order
			// total by the buyer, as the test name states.
			configuration.getPaypalConfiguration().setCheckPaymentPolicy(PaypalConfiguration.CheckPaymentPolicy.CHECK_PAYPAL_AMOUNT);
			for (Order order : orders()) {
				// Only this buyer's order is changed, so the other paying buyer's order is the one
				// payment expected to count.
				if (order.getBuyerEbayName().equals("jbrandt76")) {
					// the buyer paid 25,70, the order now asks for 26,70
					order.setPackagingPrice(new MonetaryValue("1.00"));
				}
			}
			return null;
		});
		program.toolbar("Zahlungseingang prüfen");
		ProgramFixture.waitForLog("1 Zahlungen eingegangen");
		assertEquals("[anna_k Zahlung eingegangen, jbrandt76 Warte auf Zahlung, moser-wien Warte auf Zahlung]",
				ProgramFixture.onEdt(this::states));
	}

	private List<Order> orders() {
		return program.get(BradeviaData.class).getOrders(seller);
	}

	/**
	 * Finds a configured order state by its toString. An unknown name throws
	 * IllegalArgumentException carrying that name.
	 */
	private OrderState state(String name) {
		for (OrderState state : configuration.getOrderstates()) {
			if (name.equals(state.toString())) {
				return state;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Reads the orders on the calling thread; the tests call it through onEdt.
	 */
	private String states() {
		List<String> states = new ArrayList<String>();
		for (Order order : orders()) {
			states.add(order.getBuyerEbayName() + " " + order.getStatus());
		}
		Collections.sort(states);
		return states.toString();
	}
}
