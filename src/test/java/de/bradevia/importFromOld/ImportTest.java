/*
 * Each test starts a fresh program in test mode on its own temporary folder and runs the import
 * menu through startImport: confirm, choose the directory, press OK. It waits for the imported
 * data and then compares users, orders and configuration with the old installation's content. Two
 * tests first copy the old installation and patch its perl files by text replacement, adding a
 * broken or an empty auction, a password and proxy, or a range without end, or removing the tax
 * rate. After every test the program is closed through its menu.
 */
package de.bradevia.importFromOld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JTable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.BradeviaConstants;
import de.bradevia.ProgramFixture;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.control.ApplicationController;
import de.bradevia.gui.OrderTable;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;

/**
 * System ▸ Import of an old installation through the menu, the confirmation, the directory chooser
 * and the perl import script.
 */
public class ImportTest {

	/** The stand-in old installation (format in de/bradevia/res/import.pl). */
	private static final File OLD_INSTALLATION = new File("stubs/old-installation").getAbsoluteFile();

	/**
	 * Gives each test a new folder, so no imported data carries over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private BradeviaConfiguration config;

	@Before
	public void startProgram() throws Exception {
		// Set before the start because start is used here rather than startInTestMode. The field
		// is static, so it stays set for any later test in the same JVM.
		BradeviaConstants.TEST_MODE = true;
		program = ProgramFixture.start(folder.newFolder("program"));
		config = program.get(BradeviaConfiguration.class);
	}

	@After
	public void exitProgram() throws Exception {
		// Closing waits until the main window is no longer displayable, so the next test does not
		// start while this program is still shutting down.
		program.menu("Beenden");
		ProgramFixture.waitFor("the main window to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !program.mainWindow().isDisplayable();
			}
		});
	}

	@Test
	public void importBringsTheOrdersAndSettingsOfTheOldInstallation() throws Exception {
		startImport(OLD_INSTALLATION);
		ProgramFixture.waitFor("the imported orders in the order table", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Three rows in the order table mark the end of the import for this installation.
				return ProgramFixture.find(program.mainWindow(), OrderTable.class).get(0).getRowCount() == 3;
			}
		});
		// Waits until pending events are handled, so the model read below matches what the table
		// shows.
		ProgramFixture.idle();

		AbstractUser seller = config.getPrimaryEbayUser();
		assertEquals("anna_handel", seller.getUsername());
		// with an agent customer the own auctions go to a customer of their own
		assertEquals("[Eigene Auktionen, Mueller]", seller.getChildren().toString());
		// The seller's sales counter is imported as well, not computed from the orders shown.
		assertEquals(4, seller.getNumberofsales());
		// Orders are sorted by id on a copy, so the index-based checks below do not depend on the
		// model's order.
		List<Order> orders = sorted(program.get(ApplicationController.class).getModel().getOrders(seller));
		Order book = orders.get(0);
		assertEquals("1001 [110000001001] leser_bernd Bezahlt 1470", book.getId() + " " + book.getArticlenumber() + " "
				+ book.getBuyerEbayName() + " " + book.getStatus().getOrderstateName() + " " + book.getTotal().getValue());
		Order teapot = orders.get(1);
		assertEquals("1002 [110000001002, 110000001003] [1, 2] Verkauft 3990", teapot.getId() + " " + teapot.getArticlenumber()
				+ " " + teapot.getAmount() + " " + teapot.getStatus().getOrderstateName() + " " + teapot.getTotal().getValue());
		assertEquals("Carla König c/o Büro [Ringstraße 1, 1010 Wien]", teapot.getBuyer().getShippingAddress().getName() + " "
				+ teapot.getBuyer().getShippingAddress().getAddresslines());

		assertEquals("[Anna Beispiel, Lindenstraße 5, 10115 Berlin] 1234567 DE00100000000001234567", Arrays.asList(
				config.getUserConfiguration().getAddress().getName(), config.getUserConfiguration().getAddress().getAddresslines().get(0),
				config.getUserConfiguration().getAddress().getAddresslines().get(1)) + " "
				+ config.getUserConfiguration().getBankinformation().getAccountnumber() + " "
				+ config.getUserConfiguration().getBankinformation().getIban());
		assertEquals("smtp.example.com anna true 72 19.0", config.getEmailConfiguration().getSmtpHostName() + " "
				+ config.getEmailConfiguration().getSmtpUsername() + " " + config.getEmailConfiguration().getSendBcc() + " "
				+ config.getJoinLimitHours() + " " + config.getInvoiceConfiguration().getTaxrate());
		List<String> states = new ArrayList<String>();
		for (OrderState state : config.getOrderstates()) {
			states.add(state.getOrderstateName() + " " + state.getGenerateAddresses() + " " + state.getAutofetchfeedback());
		}
		assertEquals("[Verkauft false false, Bezahlt true false, Versendet false true]", states.toString());
		// The e-mail text of the first template of the third state, "Versendet"; its placeholders
		// are kept literally.
		String shipped = config.getOrderstates().get(2).getEmailTemplatesForGeneration().iterator().next().getEmailText().getMessage();
		assertEquals("Hallo [bname],\n\nIhr Artikel [articlenum] ist heute an [saddress] verschickt worden.", shipped);
		// The state's image is copied into the data directory's resource path.
		assertTrue(new File(program.get(GlobalConfiguration.class).getDataDir(), BradeviaConstants.RESOURCE_PACKAGEPATH + "/versendet.png").exists());
	}

	@Test
	public void anAgentCustomersAuctionsGoToItsOwnUserAndBrokenOnesAreListed() throws Exception {
		// The test works on a copy, so the shared old installation stays unchanged for the other
		// tests.
		File old = folder.newFolder("old");
		FileUtils.copyDirectory(OLD_INSTALLATION, old);
		File settings = new File(old, "module_import.pl");
		// the old program kept the SMTP password shifted by the characters of "Auctions": "geheim"
		write(settings, read(settings).replace("SMTPPASS => ''", "SMTPPASS => '\u00a8\u00da\u00cb\u00d9\u00d2\u00dc',\n"
				+ "INTERNETPROXY => 'http://127.0.0.1:3128'"));
		// An auction record is inserted before the closing "];" of the customer's list. Its JOIN
		// names the internal ID 2099, which no auction has, so the import must report it as an
		// error.
		File muellerAuctions = new File(old, "modules/customersTieMueller.pl");
		write(muellerAuctions, read(muellerAuctions).replace("\n];", "\n{ '@' => { ID => '2002' }, ARTICLE => 'Vase', ARTICLENUM => '120000002002',"
				+ " PRICE => '8.00', DATE => { '@' => { year => '2010', month => '5', day => '9', hour => '9', minute => '0',"
				+ " second => '0' } }, EBAYNAME => 'emil', JOIN => ['2099'], STATUS => '0' },\n];"));

		startImport(old);
		// window waits for the error dialog; its table lists one row per broken auction.
		final JTable errors = ProgramFixture.find(ProgramFixture.window("Fehler beim Import"), JTable.class).get(0);
		assertEquals(1, errors.getRowCount());
		// Columns 0, 3 and 4 are joined with spaces. The leading space means column 0 is empty for
		// this row.
		assertEquals(" (2002) Referenzierte Auktion mit der internen ID 2099 nicht gefunden Mueller", errors.getValueAt(0, 0) + " "
				+ errors.getValueAt(0, 3) + " " + errors.getValueAt(0, 4));
		ProgramFixture.press("OK");
		// The import goes on after OK. Two children under the primary user, the own auctions and
		// the customer, mark its end.
		ProgramFixture.waitFor("the end of the import", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return config.getPrimaryEbayUser() != null && config.getPrimaryEbayUser().getChildren().size() == 2;
			}
		});
		ProgramFixture.idle();

		AgentCustomer mueller = (AgentCustomer) config.findUserByUsername("Mueller");
		List<Order> orders = program.get(ApplicationController.class).getModel().getOrders(mueller);
		assertEquals(1, orders.size());
		assertEquals("2001 Versendet 1", orders.get(0).getId() + " " + orders.get(0).getStatus().getOrderstateName() + " "
				+ mueller.getNumberofsales());
		// The customer's own auctions hold two orders, while the broken record adds none.
		assertEquals(2, program.get(ApplicationController.class).getModel().getOrders(config.findUserByUsername("Eigene Auktionen")).size());
		assertEquals("Max Müller [Hauptstraße 1, 80331 München] 7654321", mueller.getAddress().getName() + " "
				+ mueller.getAddress().getAddresslines() + " " + mueller.getBankInformation().getAccountnumber());
		assertEquals("Provision", mueller.getCommissionModel().getName());
		// the customer bills with the model that the settings show and edit
		assertSame(config.getCommissionModel("Provision"), mueller.getCommissionModel());
		// Each range prints as its begin and percentage. Here 10% applies from 0 and 5% from 2001.
		assertEquals("[0 0.1, 2001 0.05]", ranges(mueller.getCommissionModel().getCommissionsOnSoldPrice()));
		// the auction without start price shows with its commission in the order table
		final OrderTable table = ProgramFixture.find(program.mainWindow(), OrderTable.class).get(0);
		// Selecting the customer on the event thread makes the table show only that customer's
		// orders.
		ProgramFixture.onEdt(() -> {
			program.mainWindow().setSelectedUser(mueller);
			return null;
		});
		ProgramFixture.waitFor("the customer's order in the table", () -> table.getRowCount() == 1);
		// The commission column is found by its identifier and mapped to its model index, since
		// the view may order columns differently.
		assertEquals(new MonetaryValue(150), ProgramFixture.onEdt(() -> table.getModel().getValueAt(0, table.getColumnExt("commission").getModelIndex())));
		assertEquals("geheim", config.getEmailConfiguration().getSmtpPassword());
		// An unresolved InetSocketAddress prints as host, slash, address and port; the host part
		// is empty here.
		assertEquals("/127.0.0.1:3128", config.getHttpProxy().address().toString());
	}

	@Test
	public void settingsWithoutTaxRateARangeWithoutEndAndAnEmptyAuctionStillImport() throws Exception {
		File old = folder.newFolder("old");
		FileUtils.copyDirectory(OLD_INSTALLATION, old);
		File settings = new File(old, "module_import.pl");
		// The tax-rate line is removed, and a third range made only of a percentage is appended to
		// the commission list.
		write(settings, read(settings).replace("\tMWST1 => '19',\n", "")
				.replace("percent => '0.1' } }]", "percent => '0.1' } }, { '@' => { percent => '0.2' } }]"));
		File muellerAuctions = new File(old, "modules/customersTieMueller.pl");
		// "{}" adds an auction record with no fields, which the import must skip without failing.
		write(muellerAuctions, read(muellerAuctions).replace("\n];", "\n{},\n];"));

		startImport(old);
		ProgramFixture.waitFor("the end of the import", () -> config.getPrimaryEbayUser() != null
				&& config.getPrimaryEbayUser().getChildren().size() == 2);
		ProgramFixture.idle();

		// the default tax rate stays, the range without end is left out, the empty auction skipped
		assertEquals(0.19, config.getInvoiceConfiguration().getTaxrate(), 0);
		AgentCustomer mueller = (AgentCustomer) config.findUserByUsername("Mueller");
		assertEquals("[0 0.1, 2001 0.05]", ranges(mueller.getCommissionModel().getCommissionsOnSoldPrice()));
		assertEquals(1, program.get(ApplicationController.class).getModel().getOrders(mueller).size());
	}

	/** Answers the menu item's dialogs: confirms, picks the directory in the chooser, presses OK. */
	private void startImport(final File old) throws Exception {
		program.menu("Daten aus altem Bradevia übernehmen");
		ProgramFixture.press("Ja");
		final java.awt.Window dialog = ProgramFixture.window("Verzeichnis wählen");
		ProgramFixture.press("Durchsuchen ...");
		// Checks every open window for a showing file chooser. It chooses the directory and
		// approves it within the same poll, so this happens as soon as the chooser is seen.
		ProgramFixture.waitFor("the directory chooser", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (java.awt.Window window : java.awt.Window.getWindows()) {
					for (JFileChooser chooser : ProgramFixture.find(window, JFileChooser.class)) {
						if (chooser.isShowing()) {
							chooser.setSelectedFile(old);
							chooser.approveSelection();
							return true;
						}
					}
				}
				return false;
			}
		});
		// The dialog's first text field holding the path shows that the chooser has closed and
		// handed back its choice.
		ProgramFixture.waitFor("the chooser to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return old.getPath().equals(ProgramFixture.find(dialog, javax.swing.JTextField.class).get(0).getText());
			}
		});
		ProgramFixture.press("OK");
	}

	/**
	 * Sorts a copy, leaving the model's list untouched.
	 */
	private static List<Order> sorted(List<Order> orders) {
		List<Order> copy = new ArrayList<Order>(orders);
		Collections.sort(copy, (a, b) -> a.getId().compareTo(b.getId()));
		return copy;
	}

	/**
	 * Formats each range as "begin percentage", for example "[0 0.1, 2001 0.05]", so a whole model
	 * can be compared as one string.
	 */
	private static String ranges(de.bradevia.config.CommissionModel.ComissionRangeList list) {
		List<String> ranges = new ArrayList<String>();
		for (de.bradevia.config.CommissionModel.CommissionRange range : list.getList()) {
			ranges.add(range.getBegin().getValue() + " " + range.getPercentage());
		}
		return ranges.toString();
	}

	/**
	 * Both read and write use UTF-8, so a read, replace and write round trip keeps the files'
	 * non-ASCII characters unchanged.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
