/*
 * Tests order editing through the order table's context menu and header menu, and undo and redo
 * through the program's menu. Setup shows seller_one's table with 20 generated orders. Each test
 * selects rows with select(), picks menu items with contextMenu(), and then waits for the model
 * and the table to reach the expected counts or states. Undo and redo are found by the
 * presentation names of the shared undo manager, so the test relies on the last edit being the one
 * to undo.
 */
package de.bradevia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.ShippingInformation;
import net.jakobmagiera.gui.undo.UndoManagerSingleton;

/**
 * The order jobs of the table's context menu (delete, states by hand, copy, join, add by hand, move) and undo/redo.
 */
public class OrderEditingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private OrderTable table;

	private BradeviaData data;

	private BradeviaConfiguration config;

	private EbayUser seller;

	private EbayUser other;

	@Before
	public void startWithTwentyOrders() throws Exception {
		program = ProgramFixture.startInTestMode(folder.getRoot());
		table = program.mainWindow().getMainTable();
		config = program.get(BradeviaConfiguration.class);
		data = program.get(ApplicationController.class).getModel();
		// a new user is selected in the tree, which shows its orders
		other = ProgramFixture.onEdt(() -> config.getEbayUser("seller_two"));
		// Waits until the table's model reports this user as its owner before the next step uses
		// the table.
		ProgramFixture.waitFor("seller_two shown", () -> other.equals(table.getGenericModel().getDataOwner()));
		seller = ProgramFixture.onEdt(() -> config.getEbayUser("seller_one"));
		ProgramFixture.waitFor("seller_one shown", () -> seller.equals(table.getGenericModel().getDataOwner()));
		ProgramFixture.onEdt(() -> {
			// Generates 20 sales for seller_one while its orders are shown, so they appear as the
			// table's rows.
			program.get(ApplicationController.class).createTestSales(seller, seller, 20);
			return null;
		});
		ProgramFixture.waitFor("20 rows", () -> table.getRowCount() == 20);
	}

	@Test
	public void deleteOrdersThenUndoAndRedo() throws Exception {
		List<Order> chosen = select(0, 1, 2);
		contextMenu("Aufträge löschen");
		// Waits for both the model and the table to show 17, because the table updates separately
		// from the data.
		ProgramFixture.waitFor("17 orders", () -> data.getOrders(seller).size() == 17 && table.getRowCount() == 17);
		assertFalse(data.getOrders(seller).contains(chosen.get(1)));
		// the orders are counted, not their articles
		assertEquals("3 Aufträge gelöscht", statusText());

		// The menu item's text is the undo manager's current presentation name, so this undoes the
		// last edit, the deletion.
		program.menu(undoName());
		ProgramFixture.waitFor("20 orders", () -> table.getRowCount() == 20);
		assertTrue(data.getOrders(seller).containsAll(chosen));
		program.menu(UndoManagerSingleton.instance().getRedoPresentationName());
		ProgramFixture.waitFor("17 orders", () -> table.getRowCount() == 17);
		assertFalse(data.getOrders(seller).contains(chosen.get(0)));
	}

	@Test
	public void setAndAdvanceStatesByHand() throws Exception {
		// Index 1 of the configured states, chosen so that getNext gives a further state to
		// advance to.
		final OrderState first = config.getOrderstates().get(1);
		List<Order> chosen = select(3, 4);
		// The second path element picks the target state in the submenu.
		contextMenu("Status der ausgewählten Aufträge setzen auf", first.getOrderstateName());
		ProgramFixture.waitFor("the state set", () -> chosen.get(0).getStatus() == first && chosen.get(1).getStatus() == first);
		contextMenu("Ausgewählte Aufträge weiterschalten");
		ProgramFixture.waitFor("the next state", () -> chosen.get(0).getStatus() == first.getNext()
				&& chosen.get(1).getStatus() == first.getNext());

		// The states are recorded before the header action, so each row's expected next state is
		// known afterward.
		List<OrderState> before = new ArrayList<>();
		for (Order order : table.getDataFiltered()) {
			before.add(order.getStatus());
		}
		ProgramFixture.popup(table.getTableHeader(), 5, 5, "Alle Aufträge weiterschalten");
		// Row 5 is checked as a sample of the whole table, since the header action advances every
		// filtered order.
		ProgramFixture.waitFor("all advanced", () -> table.getDataFiltered().get(5).getStatus() == before.get(5).getNext());
		program.menu(undoName());
		ProgramFixture.waitFor("all back", () -> table.getDataFiltered().get(5).getStatus() == before.get(5));
		// Undo reverted only the header action, so the order still has the state from the earlier
		// advance.
		assertEquals(first.getNext(), chosen.get(1).getStatus());
	}

	@Test
	public void copyAnOrderAndJoinTheCopyWithItsOriginal() throws Exception {
		final Order original = select(0).get(0);
		final int articles = original.getNumberOfArticles();
		contextMenu("Auftrag kopieren");
		ProgramFixture.waitFor("the copy", () -> data.getOrders(seller).size() == 21);
		Order copy = null;
		for (Order order : data.getOrders(seller)) {
			// The copy is the other order of the same buyer, matched by identity, not by equals.
			if (order != original && order.getBuyerEbayName().equals(original.getBuyerEbayName())) {
				copy = order;
			}
		}
		// A copy starts in the configured invalid state with the same article count.
		assertEquals(config.getOrderInvalidState(), copy.getStatus());
		assertEquals(articles, copy.getNumberOfArticles());

		final Order theCopy = copy;
		ProgramFixture.onEdt(() -> {
			table.clearSelection();
			for (Order order : new Order[] { original, theCopy }) {
				// Model indexes are turned into view rows, so both orders are selected wherever
				// sorting places them.
				int row = table.convertRowIndexToView(table.getGenericModel().getData().indexOf(order));
				table.addRowSelectionInterval(row, row);
			}
			return null;
		});
		contextMenu("Aufträge zusammenfassen");
		ProgramFixture.waitFor("one order of both", () -> data.getOrders(seller).size() == 20);
		// Joining keeps the total article count of both orders and leaves only one of the two in
		// the model.
		assertEquals(2 * articles, original.getNumberOfArticles() + theCopy.getNumberOfArticles());
		assertFalse(data.getOrders(seller).contains(original) && data.getOrders(seller).contains(theCopy));

		program.menu(undoName());
		ProgramFixture.waitFor("both orders again", () -> data.getOrders(seller).size() == 21);
		// Undo gives each of the two orders its own article count back.
		assertEquals(articles, original.getNumberOfArticles());
		assertEquals(articles, theCopy.getNumberOfArticles());
	}

	@Test
	public void addAnOrderByHand() throws Exception {
		final ShippingInformation firstType = config.getShippingTypes().iterator().next();
		final MonetaryValue firstPrice = firstType.getPrice();
		select(0);
		contextMenu("Auftrag von Hand anlegen");
		ProgramFixture.waitFor("the new row", () -> table.getRowCount() == 21);
		Order added = null;
		for (Order order : data.getOrders(seller)) {
			// An order made by hand gets a buyer name of "user" followed by digits, which tells it
			// apart from the generated ones.
			if (order.getBuyerEbayName().matches("user\\d+")) {
				added = order;
			}
		}
		assertEquals(config.getOrderInvalidState(), added.getStatus());
		// Sold price, shipping price and total all start at zero, while the shipping name comes
		// from the first configured type.
		assertEquals(0, added.getSoldPrice().get(0).doubleValue(), 0);
		assertEquals(0, added.getShippingInformation().getPrice().doubleValue(), 0);
		assertEquals(MonetaryValue.ZERO, added.getTotal());
		assertEquals(firstType.getName(), added.getShippingInformation().getName());
		// the configured shipping type keeps its price
		assertEquals(firstPrice, firstType.getPrice());

		// undone, then redone while another user is shown, the order goes back to its own user
		final Order theAdded = added;
		program.menu(undoName());
		ProgramFixture.waitFor("20 orders", () -> data.getOrders(seller).size() == 20);
		final UserTreeTable tree = ProgramFixture.find(program.mainWindow(), UserTreeTable.class).get(0);
		ProgramFixture.onEdt(() -> {
			for (int row = 0; row < tree.getRowCount(); row++) {
				// The tree's first column is compared as text to find the row of seller_two.
				if ("seller_two".equals(String.valueOf(tree.getValueAt(row, 0)))) {
					tree.setRowSelectionInterval(row, row);
				}
			}
			return null;
		});
		ProgramFixture.waitFor("seller_two shown", () -> other.equals(table.getGenericModel().getDataOwner()));
		program.menu(UndoManagerSingleton.instance().getRedoPresentationName());
		ProgramFixture.waitFor("the order back", () -> data.getOrders(seller).contains(theAdded));
		// Redo puts the order back to seller_one even while seller_two is shown, and seller_two
		// receives nothing.
		assertTrue(data.getOrders(other).isEmpty());
	}

	@Test
	public void moveOrdersToAnotherUserByMenuAndByDragging() throws Exception {
		final List<Order> chosen = select(0, 1);
		contextMenu("Aufträge verschieben nach", "seller_two");
		// Two of 20 rows leave the table, so 18 remain, and the moved orders now belong to
		// seller_two.
		ProgramFixture.waitFor("the orders moved", () -> data.getOrders(other).containsAll(chosen) && table.getRowCount() == 18);
		assertFalse(data.getOrders(seller).contains(chosen.get(0)));
		assertEquals(other, chosen.get(0).getOrderOwner());

		// a drag exports the selected rows, and the tree's selection follows the pointer to the drop row
		final List<Order> dragged = select(0);
		// A private clipboard holds the exported transferable in place of a real drag gesture.
		final java.awt.datatransfer.Clipboard clipboard = new java.awt.datatransfer.Clipboard("drag");
		final UserTreeTable tree = ProgramFixture.find(program.mainWindow(), UserTreeTable.class).get(0);
		ProgramFixture.onEdt(() -> {
			// Exporting with MOVE starts the same transfer that a drag of the selected rows would
			// start.
			table.getTransferHandler().exportToClipboard(table, clipboard, javax.swing.TransferHandler.MOVE);
			// Selecting seller_two's row makes it the drop target that the import reads.
			for (int row = 0; row < tree.getRowCount(); row++) {
				if ("seller_two".equals(String.valueOf(tree.getValueAt(row, 0)))) {
					tree.setRowSelectionInterval(row, row);
				}
			}
			return null;
		});
		// The import is called directly with the tree as target; it returns true when the orders
		// were moved.
		boolean moved = ProgramFixture.onEdt(() -> tree.getTransferHandler().importData(
				new javax.swing.TransferHandler.TransferSupport(tree, clipboard.getContents(null))));
		assertTrue(moved);
		assertTrue(data.getOrders(other).containsAll(dragged));
		// After two orders moved by menu and one by the import, 17 remain with seller_one.
		assertEquals(17, data.getOrders(seller).size());
	}

	/** Selects the rows and gives their orders. */
	private List<Order> select(final int... rows) throws Exception {
		return ProgramFixture.onEdt(() -> {
			// The selection is cleared first, so only the given view rows end up selected.
			table.clearSelection();
			for (int row : rows) {
				table.addRowSelectionInterval(row, row);
			}
			return table.getSelectedOrders();
		});
	}

	/** Opens the table's context menu over the selection and presses the item at the end of the path. */
	private void contextMenu(String... path) throws Exception {
		// The popup opens 5 pixels inside column 0 of the first selected row, so the click lands
		// on a selected row.
		Rectangle cell = ProgramFixture.onEdt(() -> table.getCellRect(table.getSelectedRow(), 0, true));
		ProgramFixture.popup(table, cell.x + 5, cell.y + 5, path);
		// Waits until queued events are handled, so the menu action has run before the test checks
		// its results.
		ProgramFixture.idle();
	}

	private String undoName() {
		// The undo manager is a single shared instance, so its name refers to the program's last
		// undoable edit.
		return UndoManagerSingleton.instance().getUndoPresentationName();
	}

	private String statusText() throws Exception {
		return ProgramFixture.onEdt(() -> {
			javax.swing.JLabel last = null;
			// The last label found across the status bars is taken as the status text.
			for (org.jdesktop.swingx.JXStatusBar bar : ProgramFixture.find(program.mainWindow(), org.jdesktop.swingx.JXStatusBar.class)) {
				for (javax.swing.JLabel label : ProgramFixture.find(bar, javax.swing.JLabel.class)) {
					last = label;
				}
			}
			return last.getText();
		});
	}
}
