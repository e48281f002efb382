/*
 * Drives the running program through its order table, toolbar and menus to make invoices, packing
 * lists, address labels and a commission invoice, then checks the written PDFs, the report shown
 * in a preview and the document ids stored on the orders. Before each test, syncOrders starts the
 * program in test mode on a new temporary folder and syncs one seller, so the table holds the
 * three orders that ids() lists. Swing work runs on the event thread through ProgramFixture.onEdt,
 * while clicks that start a job are queued with invokeLater, and the test thread then waits for
 * the log line the job writes when it is done.
 */
package de.bradevia.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import net.jakobmagiera.util.Pair;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JRViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.control.ApplicationController;
import de.bradevia.gui.OrderTable;
import de.bradevia.gui.printing.SelectableGridPanel;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.ShippingInformation;

/**
 * The document jobs on the orders the eBay sync brought in from the stand-in.
 */
public class DocumentJobsTest {

	/**
	 * Gives each test a new empty root folder, which setup hands to startInTestMode.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private BradeviaConfiguration configuration;

	private EbayUser seller;

	private OrderTable table;

	@Before
	public void syncOrders() throws Exception {
		ProgramFixture.startStandIns();
		program = ProgramFixture.startInTestMode(folder.getRoot());
		// Log collection starts before the sync and the jobs, so the lines the tests wait for are
		// captured; the table is read only after the sync has filled it.
		ProgramFixture.collectLog();
		configuration = program.get(BradeviaConfiguration.class);
		seller = program.syncWithStandIn("verkaeufer");
		table = program.mainWindow().getMainTable();
	}

	@After
	public void exit() throws Exception {
		// The program exits first, then the windows it left open are disposed, so the next test
		// starts with no stray preview.
		program.exit();
		// the previews outlive the program
		ProgramFixture.disposeAllWindows();
	}

	@Test
	public void invoicesAndPackingListsOfTwoSelectedOrdersArePdfsWithTheirDataInTheInvoiceFolder() throws Exception {
		ProgramFixture.onEdt(() -> {
			// Limits packing-list generation to the single template, so each selected order gets
			// exactly one packing list and the log reports 2.
			configuration.getInitialState().setPackingListTemplatesForGeneration(Collections.singletonList(
					configuration.getInvoiceConfiguration().getPackingListTemplateConfiguration().getTemplate("packinglist")));
			select("anna_k", "jbrandt76");
			return null;
		});
		contextMenu("Rechnungen erzeugen");
		ProgramFixture.waitForLog("2 Rechnungen erzeugt");
		contextMenu("Lieferscheine erzeugen");
		ProgramFixture.waitForLog("2 Lieferscheine erzeugt");

		// Numbers are handed out one after another from 1 for each kind of document, and the list
		// is sorted by name, so two invoices and two packing lists give exactly these four names.
		assertEquals("[Lieferschein0000000001.pdf, Lieferschein0000000002.pdf, Rechnung0000000001.pdf, Rechnung0000000002.pdf]",
				documents());
		String annasInvoice = text(document("Rechnung0000000001.pdf"));
		assertTrue(annasInvoice, annasInvoice.contains("Anna Keller Lindenstr. 12 10115 Berlin"));
		assertTrue(annasInvoice, annasInvoice.contains("Rechnung Nr. 0000000001"));
		assertTrue(annasInvoice, annasInvoice.contains("1 110000000001 Brettspiel Carcassonne, vollständig 23,50 € 23,50 €"));
		// The order holds a second article besides the one asserted above, so the total is 23,50 +
		// 9,90 + 4,90 shipping = 38,30.
		assertTrue(annasInvoice, annasInvoice.contains("Versand: 4,90 € Gesamtbetrag: 38,30 €"));
		String juliasPackingList = text(document("Lieferschein0000000002.pdf"));
		assertTrue(juliasPackingList, juliasPackingList.contains("Julia Brandt Am Markt 3 50667 Köln"));
		assertTrue(juliasPackingList, juliasPackingList.contains("2 110000000002 Kinderbücher Paket, 10 Stück"));
		// Both ids are stored on each selected order; the unselected third order keeps null for
		// both.
		assertEquals("[anna_k 0000000001 0000000001, jbrandt76 0000000002 0000000002, moser-wien null null]", ids());
	}

	@Test
	public void oneCombinedPackingListHoldsTheArticlesOfAllSelectedOrders() throws Exception {
		ProgramFixture.onEdt(() -> {
			select("anna_k", "jbrandt76");
			return null;
		});
		contextMenu("Lieferschein erzeugen");
		Window templates = ProgramFixture.window("Lieferschein erzeugen");
		// The template list in the dialog opens with this entry already selected.
		assertEquals("Lieferschein", ProgramFixture.onEdt(() -> String.valueOf(ProgramFixture.find(templates, JList.class).get(0).getSelectedValue())));
		ProgramFixture.press("OK");
		ProgramFixture.waitForLog("1 Lieferscheine erzeugt");
		String[] written = invoiceDir().list();
		assertEquals(1, written.length);
		String packingList = text(document(written[0]));
		// The single combined document lists the articles of both selected orders in one run of
		// text.
		assertTrue(packingList, packingList.contains("1 110000000001 Brettspiel Carcassonne, vollständig "
				+ "1 110000000002 Kinderbücher Paket, 10 Stück 2 110000000002 Kinderbücher Paket, 10 Stück"));
		// A combined packing list stores no id on any order, unlike the per-order jobs above.
		assertEquals("[anna_k null null, jbrandt76 null null, moser-wien null null]", ids());
	}

	@Test
	public void addressLabelsOfPaidOrdersStartAtThePositionChosenOnTheSheet() throws Exception {
		ProgramFixture.onEdt(() -> {
			// a service no carrier export knows, as chosen in the shipping cell
			ShippingInformation dhl = new ShippingInformation(new MonetaryValue(690), "DHL Paket");
			configuration.addShippingType(dhl);
			List<Pair<Order, OrderState>> paid = new ArrayList<Pair<Order, OrderState>>();
			for (Order order : program.get(BradeviaData.class).getOrders(seller)) {
				// Every order except the third buyer's gets the new service and a paid state, so
				// the later job makes exactly two labels.
				if (!order.getBuyerEbayName().equals("moser-wien")) {
					order.setShippingInformation(dhl);
					// Takes the state at index 3 of the configured order states as it stands.
					paid.add(Pair.create(order, configuration.getOrderstates().get(3)));
				}
			}
			table.changeOrderStates(paid, "Zahlung eingegangen");
			return null;
		});
		// cancelled, no label is made and none counted
		program.toolbar("Adressen erzeugen");
		ProgramFixture.window("Erzeugt Adressetiketten oder Versanddateien");
		// Cancelling the dialog still ends the job, which logs a count of zero.
		ProgramFixture.press("Abbrechen");
		ProgramFixture.waitForLog("0 Adressen erzeugt");
		program.toolbar("Adressen erzeugen");
		Window chooser = ProgramFixture.window("Erzeugt Adressetiketten oder Versanddateien");
		ProgramFixture.onEdt(() -> {
			// the third label of the sheet, as the user clicks it
			SelectableGridPanel sheet = ProgramFixture.find(chooser, SelectableGridPanel.class).get(0);
			// Cell 2 is the third label position; the press lands 5 pixels inside its top-left
			// corner so it hits that cell and not its border.
			Rectangle third = sheet.getComponent(2).getBounds();
			sheet.dispatchEvent(new MouseEvent(sheet, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, third.x + 5,
					third.y + 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		ProgramFixture.press("OK");
		ProgramFixture.waitForLog("2 Adressen erzeugt");
		Window preview = ProgramFixture.window("Adressen");
		// The preview's report is read on the event thread because it belongs to a Swing
		// component.
		JasperPrint labels = ProgramFixture.onEdt(() -> ProgramFixture.shownReport(preview));
		// two labels per row: the first row stays empty, the sender is printed above each address
		assertEquals("[20,120 Auc Bradevia,Keine Straße,Kein Ort,Deutschland, 20,135 Anna Keller|Lindenstr. 12|10115 Berlin, "
				+ "317,120 Auc Bradevia,Keine Straße,Kein Ort,Deutschland, 317,135 Julia Brandt|Am Markt 3|50667 Köln]", labels(labels));
	}

	@Test
	public void theAgentCustomersCommissionInvoiceBillsTheArticlesOfItsOrders() throws Exception {
		ProgramFixture.onEdt(() -> {
			AgentCustomer customer = configuration.getAgentCustomer("kunde_a", seller);
			// a name with the characters that a regular expression's replacement treats apart
			customer.getAddress().setName("Kunde $1 \\ Nord");
			customer.getBankInformation().setAccountholder("Kunde $1 \\ Nord");
			List<Order> sold = new ArrayList<Order>();
			for (Order order : program.get(BradeviaData.class).getOrders(seller)) {
				if (!order.getBuyerEbayName().equals("moser-wien")) {
					sold.add(order);
				}
			}
			program.get(ApplicationController.class).moveOrders(seller, sold, customer);
			return null;
		});
		program.menu("Abrechnung für kunde_a erstellen");
		ProgramFixture.window("Abrechnung für kunde_a erstellen");
		ProgramFixture.press("OK");
		ProgramFixture.waitForLog("Rechnung generiert");
		assertEquals("[Verkaufsagentrechnung0000000001.pdf]", documents());
		String invoice = text(document("Verkaufsagentrechnung0000000001.pdf"));
		// the articles of the customer's orders, the commission taken off (model: 10 % of the price)
		assertTrue(invoice, invoice.contains("Kinderbücher Paket, 10 Stück 2 19,80 € 1,98 € 17,82 €"));
		assertTrue(invoice, invoice.contains("Brettspiel Carcassonne, vollständig 1 23,50 € 2,35 € 21,15 €"));
		// the tax is the one contained in the remainders (19 %), so net and tax make the total
		assertTrue(invoice, invoice.contains("Nettobetrag: 40,23 € MwSt. 19 %: 7,65 € Gesamtbetrag: 47,88 € Die Provision wird nach folgendem Modell berechnet: "
				+ "Provisionsbereiche auf den Verkaufspreis: Ab 0,00 €: 10 %"));
		assertTrue(invoice, !invoice.contains("Agfa"));
		assertTrue(invoice, invoice.contains("Abrechnung für Kunde $1 \\ Nord") && invoice.contains("Kontoinhaber: Kunde $1 \\ Nord"));
		Window preview = ProgramFixture.window("Abrechnung für kunde_a erstellen");
		// The viewer is added to the preview after the window opens, so the test polls for it
		// instead of asserting at once.
		ProgramFixture.waitFor("the preview of the invoice", () -> !ProgramFixture.find(preview, JRViewer.class).isEmpty());
	}

	/** Position and text of each filled text of the first page. */
	private static String labels(JasperPrint print) {
		List<String> texts = new ArrayList<String>();
		for (Object element : ((JRPrintPage) print.getPages().get(0)).getElements()) {
			JRPrintText text = (JRPrintText) element;
			if (!text.getText().isEmpty()) {
				texts.add(text.getX() + "," + text.getY() + " " + text.getText().trim().replace("\n", "|"));
			}
		}
		return texts.toString();
	}

	private String documents() {
		// The names are copied into a new list and sorted, because File.list returns them in no
		// fixed order.
		List<String> names = new ArrayList<String>(Arrays.asList(invoiceDir().list()));
		Collections.sort(names);
		return names.toString();
	}

	private File document(String name) {
		return new File(invoiceDir(), name);
	}

	private File invoiceDir() {
		return program.get(GlobalConfiguration.class).getInvoiceDir();
	}

	/** Buyer, invoice id and packing list id of each order. */
	private String ids() {
		List<String> ids = new ArrayList<String>();
		for (Order order : program.get(BradeviaData.class).getOrders(seller)) {
			// An id not yet given shows as "null", so orders without documents can be seen in the
			// sorted result.
			ids.add(order.getBuyerEbayName() + " " + order.getInvoiceId() + " " + order.getPackingListId());
		}
		Collections.sort(ids);
		return ids.toString();
	}

	private void select(String... buyers) {
		// The selection is cleared first, so only the named buyers end up selected.
		table.clearSelection();
		for (int row = 0; row < table.getRowCount(); row++) {
			// Buyers are matched in model order while the selection uses view rows, so the match
			// stays correct when the table is sorted or filtered.
			if (Arrays.asList(buyers).contains(table.getGenericModel().getItemAt(table.convertRowIndexToModel(row)).getBuyerEbayName())) {
				table.addRowSelectionInterval(row, row);
			}
		}
	}

	/** Opens the order table's context menu over the selection and presses the item with the text. */
	private void contextMenu(String text) throws Exception {
		JMenuItem item = ProgramFixture.onEdt(() -> {
			// The first selected row's first cell is the press point, so the popup opens over the
			// selection as it does for a user.
			Rectangle cell = table.getCellRect(table.getSelectedRow(), 0, true);
			// A right-button press flagged as popup trigger makes the table open its context menu
			// synchronously on the event thread.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, cell.x + 5, cell.y + 5, 1, true, MouseEvent.BUTTON3));
			// The opened popup is the first element of the current menu path.
			JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			// Closing the popup does not stop its items from working, and the one found is clicked
			// below without the menu showing.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			for (MenuElement element : popup.getSubElements()) {
				if (element instanceof JMenuItem && text.equals(((JMenuItem) element).getText())) {
					return (JMenuItem) element;
				}
			}
			// A missing item gives null, which the assertion below reports together with the
			// item's text.
			return null;
		});
		assertTrue("enabled menu item " + text, item != null && item.isEnabled());
		// The click is queued instead of made here, so a modal dialog the action opens does not
		// block this thread, which then finds the dialog with ProgramFixture.window.
		SwingUtilities.invokeLater(item::doClick);
	}

	private static String text(File pdf) throws Exception {
		return ProgramFixture.pdfText(Files.readAllBytes(pdf.toPath()));
	}
}
