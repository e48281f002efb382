/*
 * Tests that each carrier's CSV export writes the expected lines, whether it is started from the
 * address-generating transition of the toolbar or from an order's shipping cell in the order
 * table. Setup gives three paid orders one shipping type each, so each order goes to a different
 * carrier file. Each test then presses a toolbar or cell button, waits for the export window
 * titled after the carrier, and calls export(). That helper clicks the copy button and waits until
 * the file's modification time changes before the test reads it back. Several tests also edit text
 * fields in the export window first, so the written file reflects the edited address rather than
 * the stored one.
 */
package de.bradevia.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.gui.OrderTable;
import de.bradevia.model.Address;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.ShippingInformation;

/**
 * Carrier CSV files (Hermes, Deutsche Post, DPD) from the "Adressen erzeugen" transition and from the order
 * table's shipping cell.
 */
public class AddressExportJobsTest {

	/**
	 * Passed to the program as its root folder, so configuration and data files of one test never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private BradeviaConfiguration config;

	/**
	 * The order state whose transition generates the addresses; set inside setup's EDT block and
	 * read by the toolbar presses.
	 */
	private OrderState paid;

	/**
	 * Index 0, 1 and 2 are bound to the first, second and third shipping name of setup, so tests
	 * pick a carrier by index.
	 */
	private final List<Order> orders = new ArrayList<Order>();

	@Before
	public void startWithOrdersForEachCarrier() throws Exception {
		// Export files of earlier runs are removed because at least one carrier keeps earlier
		// lines in its file, and leftovers would show up in the expected line lists.
		for (File old : new File(BradeviaConstants.TEMPDIR).listFiles()) {
			if (old.getName().matches("bradevia_.*_addresses_.*\\.csv")) {
				old.delete();
			}
		}
		// The program must be running before its configuration and main window can be fetched
		// below.
		program = ProgramFixture.startInTestMode(folder.getRoot());
		ProgramFixture.collectLog();
		config = program.get(BradeviaConfiguration.class);
		// Users, orders and the model are changed on the event dispatch thread, where the Swing
		// table reacts to them.
		ProgramFixture.onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				EbayUser user = config.getEbayUser("seller_one");
				program.mainWindow().setSelectedUser(user);
				// The seller's own address appears as the sender row of the file that has a
				// header, so it is set to known values here.
				setAddress(config.getUserConfiguration().getAddress(), "Bradevia Versand", CountryCodeType.DE, "Lagerweg 3",
						"54321 Versandstadt");
				// Index 3 of the configured order states is taken as the paid state that the three
				// orders are created in.
				paid = config.getOrderstates().get(3);
				orders.addAll(ProgramFixture.createOrders(config, 3, paid));
				String[] shipping = { "Hermes Paket S", "Deutsche Post Brief", "DPD Paket" };
				for (int i = 0; i < 3; i++) {
					// Each shipping name is registered with the configuration before the order
					// gets it, so the name is a known type when the export matches it to a
					// carrier.
					ShippingInformation carrier = new ShippingInformation(new MonetaryValue(400), shipping[i]);
					config.addShippingType(carrier);
					orders.get(i).setShippingInformation(carrier);
				}
				// An address outside the home country, with an extra line, a street with a house
				// number and a city followed by a region, which the first file splits into
				// separate fields.
				setAddress(orders.get(0).getBuyer().getShippingAddress(), "Aoife Murphy", CountryCodeType.IE, "c/o Pub",
						"Main Street 12", "Dublin Leinster");
				// A parcel-locker address: the number line becomes the additional field and the
				// number after "Packstation" becomes the house number in the expected output.
				setAddress(orders.get(1).getBuyer().getShippingAddress(), "Auc2 Bradevia2", CountryCodeType.DE, "12345678",
						"Packstation 123", "12345 Kaufstadt");
				// A two-word first name, so the expected first field shows where the name is
				// split.
				setAddress(orders.get(2).getBuyer().getShippingAddress(), "Anna Maria Huber", CountryCodeType.AT,
						"Ringstr. 5", "1010 Wien");
				// Adding the orders last means the model sees them with all shipping and address
				// data already set.
				program.get(ApplicationController.class).getModel().addOrders(user, orders);
				return null;
			}
		});
	}

	@After
	public void closeWindows() throws Exception {
		ProgramFixture.disposeAllWindows();
	}

	@Test
	public void generateAddressesWritesOneFilePerCarrierAndCopiesItsPath() throws Exception {
		// One press exports all three orders, each to the file of its own carrier.
		program.toolbar(paid.getGenerateAddressesST().getLocalizedName());
		File hermes = export("Hermes", "hermesCsvFiles", "international");
		// The name is split at its first space, "Main Street 12" into street and number, and
		// "Dublin Leinster" into city and region.
		assertEquals(Arrays.asList("Aoife;Murphy;c/o Pub;Main Street;12;;Dublin;Leinster;IRL;;;;"), lines(hermes));
		// The clipboard is checked right after the first carrier's button, because the later
		// export() calls copy their own paths over it.
		assertEquals(hermes.getPath(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		File post = export("Deutsche Post", "deutschePostCsvFiles", "Deutschland");
		// This file starts with a header row and the sender row from setup, before the one buyer
		// row typed PACKSTATION.
		assertEquals(Arrays.asList("NAME;ZUSATZ;STRASSE;NUMMER;PLZ;STADT;LAND;ADRESS_TYP;",
				"Bradevia Versand;;Lagerweg;3;54321;Versandstadt;DE;HOUSE;",
				"Auc2 Bradevia2;12345678;;123;12345;Kaufstadt;DE;PACKSTATION;"), lines(post));
		File dpd = export("DPD", "dpdCsvFiles", "");
		// "Anna Maria Huber" becomes "Anna" and "Maria Huber", and "1010 Wien" becomes postal code
		// and city.
		assertEquals(Arrays.asList("Anna;Maria Huber;;Ringstr.;5;1010;Wien;AT;1;"), lines(dpd));
		// All three orders count, although they went to three different files.
		ProgramFixture.waitForLog("3 Adressen erzeugt");
	}

	@Test
	public void anOrderWhoseShippingNamesTwoCarriersIsExportedOnce() throws Exception {
		ProgramFixture.onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				// A shipping name that contains two carrier names; the DPD check below expects
				// only the one line of that order.
				ShippingInformation both = new ShippingInformation(new MonetaryValue(400), "DPD Paket oder Hermes");
				config.addShippingType(both);
				orders.get(2).setShippingInformation(both);
				return null;
			}
		});
		program.toolbar(paid.getGenerateAddressesST().getLocalizedName());
		// The first carrier's file holds only order 0, so the two-carrier order went to the DPD
		// file alone.
		assertEquals(Arrays.asList("Aoife;Murphy;c/o Pub;Main Street;12;;Dublin;Leinster;IRL;;;;"),
				lines(export("Hermes", "hermesCsvFiles", "international")));
		assertEquals(Arrays.asList("Anna;Maria Huber;;Ringstr.;5;1010;Wien;AT;1;"), lines(export("DPD", "dpdCsvFiles", "")));
		// The count is still three, so the order written once is also counted once.
		ProgramFixture.waitForLog("3 Adressen erzeugt");
	}

	@Test
	public void theShippingCellExportsEditedAddressesAndDpdKeepsTheEarlierOnes() throws Exception {
		// Opening the export from a single order's cell writes only that order's address.
		chooseInShippingCell(orders.get(2), "DPD");
		final Window window = ProgramFixture.window("Versanddatei für DPD");
		// the user corrects the house number of the converted address
		ProgramFixture.onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				for (JTextField field : ProgramFixture.find(window, JTextField.class)) {
					// The field is found by its current text, which here is the house number split
					// off "Ringstr. 5".
					if ("5".equals(field.getText())) {
						field.setText("5a");
					}
				}
				return null;
			}
		});
		File dpd = export("DPD", "dpdCsvFiles", "");
		assertEquals(Arrays.asList("Anna;Maria Huber;;Ringstr.;5a;1010;Wien;AT;1;"), lines(dpd));
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// The window is closed before the next cell export so the window lookup below
				// finds the new one.
				window.dispose();
			}
		});

		chooseInShippingCell(orders.get(1), "DPD");
		// The new row comes first and the edited row of the earlier export is kept below it, with
		// the parcel-locker address converted to street and number fields.
		assertEquals(Arrays.asList("Auc2;Bradevia2;12345678;Packstation;123;12345;Kaufstadt;DE;1;",
				"Anna;Maria Huber;;Ringstr.;5a;1010;Wien;AT;1;"), lines(export("DPD", "dpdCsvFiles", "")));
	}

	@Test
	public void aPackstationAddressCorrectedToAStreetIsExportedAsAHouse() throws Exception {
		chooseInShippingCell(orders.get(1), "Deutsche Post");
		final Window window = ProgramFixture.window("Versanddatei für Deutsche Post");
		// the user corrects the buyer's address in the window
		ProgramFixture.onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				// The field holding the locker line is found by its text and overwritten with a
				// street address.
				for (JTextField field : ProgramFixture.find(window, JTextField.class)) {
					if ("Packstation 123".equals(field.getText())) {
						field.setText("Hauptstr. 7");
					}
				}
				return null;
			}
		});
		// Because the corrected line is now a street with a number, the row's type becomes HOUSE,
		// while the number line stays in the additional field.
		assertEquals(Arrays.asList("NAME;ZUSATZ;STRASSE;NUMMER;PLZ;STADT;LAND;ADRESS_TYP;",
				"Bradevia Versand;;Lagerweg;3;54321;Versandstadt;DE;HOUSE;",
				"Auc2 Bradevia2;12345678;Hauptstr.;7;12345;Kaufstadt;DE;HOUSE;"),
				lines(export("Deutsche Post", "deutschePostCsvFiles", "Deutschland")));
	}

	@Test
	public void anAddressTheCarrierDoesNotServeIsReportedInsteadOfExported() throws Exception {
		// This runs off the event dispatch thread, before any window reads the address.
		setAddress(orders.get(0).getBuyer().getShippingAddress(), "Aoife Murphy", CountryCodeType.CH, "Bahnhofstr. 1",
				"8001 Zürich");
		chooseInShippingCell(orders.get(0), "Hermes");
		final Window error = ProgramFixture.window("Fehler");
		List<String> message = ProgramFixture.onEdt(new Callable<List<String>>() {
			@Override
			public List<String> call() {
				List<String> lines = new ArrayList<String>();
				// The labels are collected in the order the component search returns them, and the
				// assertion below relies on that order.
				for (JLabel label : ProgramFixture.find(error, JLabel.class)) {
					lines.add(label.getText());
				}
				return lines;
			}
		});
		// Only the first six labels are compared: the error line, a heading, then the name, the
		// address lines and the country.
		assertEquals(Arrays.asList("Hermes versendet nicht nach Schweiz.", "Fehlerhafte Adresse:", "Aoife Murphy", "Bahnhofstr. 1",
				"8001 Zürich", "Schweiz"), message.subList(0, 6));
		ProgramFixture.press("OK");
		ProgramFixture.idle();
		// After OK, no dialog whose title contains "Versanddatei" may still be showing, so the
		// error stops the export instead of also opening it.
		for (Window window : Window.getWindows()) {
			assertFalse(window.isShowing() && window instanceof Dialog && ((Dialog) window).getTitle().contains("Versanddatei"));
		}
	}

	@Test
	public void theWebsiteButtonHandsOnTheCarriersPageForTheHomeCountry() throws Exception {
		// the program first asks the page for its headers: a proxy here takes that request and hangs up
		final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system choose a free port, and binding to loopback keeps the listener
		// local; 50 is the queue length of waiting connections.
		final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			@Override
			public void run() {
				// Each connection is read for its first line and then closed by
				// try-with-resources. Closing the server socket in the finally block makes accept
				// throw and ends the loop.
				while (!proxy.isClosed()) {
					try (Socket socket = proxy.accept()) {
						requested.add(new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1")).readLine());
					} catch (Exception e) {
						// closed
					}
				}
			}
		}.start();
		Logger log = Logger.getLogger(BradeviaUtil.class);
		// Debug level is needed for the "trying to open URL" message that the test waits for.
		log.setLevel(Level.DEBUG);
		// With these properties, Java routes HTTPS connections through the local listener, so the
		// program's first request arrives there as a CONNECT line.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		try {
			chooseInShippingCell(orders.get(0), "Hermes");
			ProgramFixture.window("Versanddatei für Hermes");
			ProgramFixture.press("Zur Website von Hermes");
			ProgramFixture.waitForLog("trying to open URL https://privatpaketservice.hlg.de/wps/myportal/PRIPS_DEU");
			// Exactly one CONNECT to the carrier's host on port 443 is expected, so the program
			// asked for the page only once before opening it.
			assertEquals(Arrays.asList("CONNECT privatpaketservice.hlg.de:443 HTTP/1.1"), requested);
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			// A null level makes the logger inherit its parent's level again.
			log.setLevel(null);
			proxy.close();
		}
	}

	/** Clicks the order's shipping cell in the order table and picks the scheme in the popup. */
	private void chooseInShippingCell(final Order order, String scheme) throws Exception {
		final OrderTable table = program.mainWindow().getMainTable();
		// The search runs on the event dispatch thread and returns view coordinates. It returns
		// null when the order is not shown, which makes the click below throw.
		int[] cell = ProgramFixture.onEdt(new Callable<int[]>() {
			@Override
			public int[] call() {
				for (int c = 0; c < table.getColumnCount(); c++) {
					for (int r = 0; r < table.getRowCount(); r++) {
						if (table.getColumnClass(c) == ShippingInformation.class
								&& table.getGenericModel().getItemAt(table.convertRowIndexToModel(r)) == order) {
							return new int[] { r, c };
						}
					}
				}
				return null;
			}
		});
		ProgramFixture.clickCell(table, cell[0], cell[1]);
		ProgramFixture.press(scheme);
	}

	private static List<String> lines(File file) throws Exception {
		// Files are decoded as ISO-8859-1, so every byte maps to one character whatever the
		// platform's default encoding is.
		return FileUtils.readLines(file, "ISO-8859-1");
	}

	/** Presses the copy button of the category's line in the export window and returns the file written. */
	private File export(String carrier, String scheme, String category) throws Exception {
		final Window window = ProgramFixture.window("Versanddatei für " + carrier);
		// The file name joins scheme and category; for an empty category the name ends in
		// "_addresses_.csv".
		final File file = new File(BradeviaConstants.TEMPDIR, "bradevia_" + scheme + "_addresses_" + category + ".csv");
		// lastModified is 0 for a missing file, so a newly created file also counts as changed.
		final long before = file.lastModified();
		final AbstractButton button = ProgramFixture.onEdt(new Callable<AbstractButton>() {
			@Override
			public AbstractButton call() {
				for (AbstractButton b : ProgramFixture.find(window, AbstractButton.class)) {
					// Only a showing button counts, because the window can hold a copy button for
					// each category line.
					if ("Dateipfad in die Zwischenablage kopieren".equals(b.getText()) && b.isShowing()) {
						return b;
					}
				}
				return null;
			}
		});
		// The click is queued without waiting for it, so this thread stays free to poll the file.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				button.doClick();
			}
		});
		ProgramFixture.waitFor("the file " + file, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A changed timestamp is taken as proof that this click rewrote the file; a write
				// within the timestamp's resolution of the earlier one would not be seen.
				return file.lastModified() != before;
			}
		});
		return file;
	}

	private static void setAddress(Address address, String name, CountryCodeType country, String... lines) {
		address.setName(name);
		address.setCountryCode(country);
		// The old lines are cleared first, so only the given lines remain, in the order given.
		address.clearAddressLines();
		for (String line : lines) {
			address.addAddressLine(line);
		}
	}
}
