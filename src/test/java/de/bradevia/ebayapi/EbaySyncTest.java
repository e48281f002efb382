package de.bradevia.ebayapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.gui.AppenderPane;
import de.bradevia.model.Order;

/**
 * Syncing the orders with eBay (the stand-in server) from the toolbar, and the eBay sign-in it
 * starts when the token is missing, expired or rejected.
 */
public class EbaySyncTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private BradeviaConfiguration config;

	private EbayUser seller;

	@Before
	public void startWithTheStandIns() throws Exception {
		ProgramFixture.startStandIns();
		program = ProgramFixture.startInTestMode(folder.getRoot());
		ProgramFixture.collectLog();
		config = program.get(BradeviaConfiguration.class);
	}

	@After
	public void exit() throws Exception {
		program.exit();
	}

	@Test
	public void syncSignsInAndBringsTheSoldItemsIntoTheOrderTableOnce() throws Exception {
		// with no eBay user yet, the same press asks for the name and syncs the user just named
		program.toolbar("Aufträge mit eBay abgleichen");
		final Window name = ProgramFixture.window("ebay Benutzername fehlt");
		ProgramFixture.onEdt(() -> {
			ProgramFixture.find(name, JTextField.class).get(0).setText("seller_one");
			return null;
		});
		ProgramFixture.press("OK");
		signIn("seller_one");
		ProgramFixture.waitForLog("4 Verkäufe gefunden, davon 4 neu");
		seller = user("seller_one");
		assertTrue(seller.getToken().getExpirationDate().after(new Date()));
		Map<String, Order> byBuyer = program.ordersByBuyer(seller);
		assertEquals(3, byBuyer.size());
		// the two sales to anna_k are joined into one order with one shipping charge
		assertEquals(2, byBuyer.get("anna_k").getNumberOfArticles());
		assertEquals(2350 + 990 + 490, byBuyer.get("anna_k").getTotal().getValue());
		assertEquals("[Lindenstr. 12, 10115 Berlin]", byBuyer.get("anna_k").getBuyer().getShippingAddress().getAddresslines().toString());
		// two pieces: shipping plus the additional cost; abroad: the international option
		assertEquals(2 * 990 + 490 + 100, byBuyer.get("jbrandt76").getTotal().getValue());
		assertEquals(4800 + 1200, byBuyer.get("moser-wien").getTotal().getValue());
		assertEquals(3, (int) ProgramFixture.onEdt(() -> program.mainWindow().getMainTable().getRowCount()));
		// the eBay SDK's own lines of the calls made show in the eBay API log pane
		final AppenderPane ebayLog = (AppenderPane) Logger.getLogger("de.bradevia.ebayapi").getAppender("EbayLog");
		final String shown = ProgramFixture.onEdt(() -> ((JTextArea) ((JScrollPane) ebayLog.getJComponent()).getViewport().getView()).getText());
		assertTrue(shown, shown.contains("callname=GetMyeBaySelling"));

		// with the token now held, the next sync signs in no more and finds nothing new
		program.toolbar("Aufträge mit eBay abgleichen");
		ProgramFixture.waitForLog("4 Verkäufe gefunden, davon 0 neu");
		assertEquals(3, program.ordersByBuyer(seller).size());
	}

	@Test
	public void withTwoSellersTheChosenOneIsSyncedAndTheChoiceKept() throws Exception {
		seller = user("seller_one");
		final EbayUser second = user("seller_two");
		program.toolbar("Aufträge mit eBay abgleichen");
		final Window chooser = ProgramFixture.window("Aufträge mit eBay abgleichen");
		ProgramFixture.onEdt(() -> {
			for (JCheckBox box : ProgramFixture.find(chooser, JCheckBox.class)) {
				box.setSelected("seller_two".equals(box.getText()));
			}
			return null;
		});
		ProgramFixture.press("OK");
		signIn("seller_two");
		ProgramFixture.waitForLog("4 Verkäufe gefunden, davon 4 neu");
		assertEquals(3, program.ordersByBuyer(second).size());
		assertTrue(program.ordersByBuyer(seller).isEmpty());
		assertEquals(Arrays.asList(second), Arrays.asList(config.getEbayConfiguration().getSelectedUsersForSynchronization().toArray()));
	}

	@Test
	public void anExpiredTokenAsksForANewSignInAndCancellingEndsTheSyncQuietly() throws Exception {
		seller = user("seller_one");
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		final EbayUser.TokenData expired = new EbayUser.TokenData("StandIn-expired", yesterday.getTime());
		setToken(expired);
		program.toolbar("Aufträge mit eBay abgleichen");
		ProgramFixture.window("eBay-Anmeldung für seller_one");
		assertTrue(shows("Ihre eBay-Freigabe ist abgelaufen"));
		ProgramFixture.press("Abbrechen");
		ProgramFixture.idle();
		assertTrue(program.ordersByBuyer(seller).isEmpty());
		assertEquals(expired, seller.getToken());
		assertFalse(shows("Fehler"));
	}

	@Test
	public void aTokenEbayRejectsIsDroppedAndTheSignInOpensForANewOne() throws Exception {
		seller = user("seller_one");
		Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 1);
		setToken(new EbayUser.TokenData("StandIn-revoked", nextYear.getTime()));
		program.toolbar("Aufträge mit eBay abgleichen");
		ProgramFixture.window("eBay-Anmeldung für seller_one");
		assertNull(seller.getToken());
		signIn("seller_one");
		// the failed call still ends in an error message; the next sync works
		ProgramFixture.window("Fehler");
		ProgramFixture.press("OK");
		program.toolbar("Aufträge mit eBay abgleichen");
		ProgramFixture.waitForLog("4 Verkäufe gefunden, davon 4 neu");
	}

	/** The eBay user of that name, added if there is none. */
	private EbayUser user(final String name) throws Exception {
		return ProgramFixture.onEdt(() -> config.getEbayUser(name));
	}

	/** Goes through the sign-in wizard; opening the sign-in page signs in at the stand-in. */
	private static void signIn(String user) throws Exception {
		ProgramFixture.window("eBay-Anmeldung für " + user);
		ProgramFixture.press("Weiter >");
		ProgramFixture.press("Fertigstellen");
	}

	private void setToken(final EbayUser.TokenData token) throws Exception {
		ProgramFixture.onEdt(() -> {
			config.setToken("seller_one", token);
			// the shipping services were fetched at the last sign-in
			config.setLastShippingNameMappingUpdate(new Date());
			return null;
		});
	}

	/** Whether a showing window has the text in its title or in a text field (a MultilineLabel among them). */
	private static boolean shows(final String text) throws Exception {
		return ProgramFixture.onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof Dialog && ((Dialog) window).getTitle().contains(text)) {
					return true;
				}
				for (JTextComponent field : ProgramFixture.find(window, JTextComponent.class)) {
					if (field.isShowing() && field.getText().contains(text)) {
						return true;
					}
				}
			}
			return false;
		});
	}
}
