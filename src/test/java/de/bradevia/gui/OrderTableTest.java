/*
 * Checks the main order table against 1000 test orders of seller_one, which the @Before method
 * creates through the "Testaufträge erzeugen" menu. The tests cover the default sort by purchase
 * date, sorting by a header click, the word filter field and its reset button, and the status
 * filter from the header menu together with the order-count label. They also cover the find
 * dialog, which selects a match, and the cell editors, including undoing a status change. The
 * helper edit drives a cell editor as a double click would, assertAscending compares neighbouring
 * rows with the column's comparator, and headerMenu presses an item of a column's header popup.
 */
package de.bradevia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.ShippingInformation;
import net.jakobmagiera.gui.undo.UndoManagerSingleton;

/**
 * The order table (through the table library's stand-in): showing and sorting the orders, the filter field, the
 * column filter of the header menu, the search and the cell editors.
 */
public class OrderTableTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private OrderTable table;

	private BradeviaConfiguration config;

	private EbayUser seller;

	@Before
	public void startWithTestOrders() throws Exception {
		program = ProgramFixture.startInTestMode(folder.getRoot());
		table = program.mainWindow().getMainTable();
		config = program.get(BradeviaConfiguration.class);
		seller = ProgramFixture.onEdt(() -> {
			EbayUser user = config.getEbayUser("seller_one");
			// Selecting the user makes the table show its orders, and the menu below creates the
			// test orders for that selected user.
			program.mainWindow().setSelectedUser(user);
			return user;
		});
		program.menu("Testaufträge erzeugen");
		// The tests compare against 1000 to tell whether a filter is active or has been reset.
		ProgramFixture.waitFor("1000 test orders", () -> table.getRowCount() == 1000);
	}

	@Test
	public void showsTheOrdersSortedByPurchaseDateAndSortsByAClickedColumn() throws Exception {
		// At the start no row is hidden: the table shows exactly the seller's orders in the model.
		assertEquals(program.get(ApplicationController.class).getModel().getOrders(seller).size(), table.getRowCount());
		assertEquals("Kaufdatum", ProgramFixture.onEdt(() -> table.getColumnExt("dateOfPurchase").getTitle()));
		assertAscending("dateOfPurchase");

		ProgramFixture.onEdt(() -> {
			// The model index is turned into a view index, so the right header cell is hit even
			// when columns are moved or hidden; the offset of 5 keeps the point inside the cell.
			Rectangle header = table.getTableHeader().getHeaderRect(table.convertColumnIndexToView(table.getColumn("total").getModelIndex()));
			// The press, release and click events are sent in the order a real mouse click
			// produces them, with a click count of 1 and button 1, so the header's sort handling
			// reacts.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), id, System.currentTimeMillis(), 0,
						header.x + 5, header.y + 5, 1, false, MouseEvent.BUTTON1));
			}
			return null;
		});
		// One click on an unsorted column sorts it ascending.
		assertAscending("total");
	}

	@Test
	public void filterFieldShowsOnlyOrdersWithAllWords() throws Exception {
		// The filter field is found by its tooltip, which mentions "Wörter"; null is returned if
		// there is no such field.
		final JTextField field = ProgramFixture.onEdt(() -> {
			for (JTextField f : ProgramFixture.find(program.mainWindow(), JTextField.class)) {
				if (f.getToolTipText() != null && f.getToolTipText().contains("Wörter")) {
					return f;
				}
			}
			return null;
		});
		ProgramFixture.onEdt(() -> {
			// The two words are applied by the Enter key press sent after them; the test expects
			// only orders matching both words to stay.
			field.setText("auctobertest17 testshop");
			field.dispatchEvent(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					java.awt.event.KeyEvent.VK_ENTER, '\n'));
			return null;
		});
		ProgramFixture.waitFor("the filtered rows", () -> table.getRowCount() < 1000);
		// auctobertest17 and auctobertest170 to 179
		assertEquals(11, table.getRowCount());
		for (Order order : table.getDataFiltered()) {
			assertTrue(order.getBuyerEbayName().startsWith("auctobertest17"));
		}
		ProgramFixture.onEdt(() -> {
			for (javax.swing.JButton button : ProgramFixture.find(program.mainWindow(), javax.swing.JButton.class)) {
				// The count is checked at once, without waiting, so the reset must take effect
				// while the click runs.
				if ("Filter zurücksetzen".equals(button.getToolTipText())) {
					button.doClick();
				}
			}
			return null;
		});
		assertEquals(1000, table.getRowCount());
	}

	@Test
	public void headerMenuFiltersTheStateColumnByChosenValuesAndResets() throws Exception {
		final OrderState chosen = config.getOrderstates().get(2);
		headerMenu("status", "Status filtern nach ...");
		Window dialog = ProgramFixture.window("Status filtern nach ...");
		ProgramFixture.onEdt(() -> {
			ColumnValueList list = ProgramFixture.find(dialog, ColumnValueList.class).get(0);
			for (int i = 0; i < list.getModel().getSize(); i++) {
				// Entries are matched by identity with the configured state object, the same way
				// the expected count below is computed.
				if (list.getModel().getElementAt(i) == chosen) {
					list.setSelectedIndex(i);
				}
			}
			return null;
		});
		ProgramFixture.press("OK");
		ProgramFixture.waitFor("the column filter", () -> table.getRowCount() < 1000);
		// The expected count is worked out from the model, not the table, so it checks that the
		// filter keeps exactly the orders with that state.
		int expected = 0;
		for (Order order : program.get(ApplicationController.class).getModel().getOrders(seller)) {
			expected += order.getStatus() == chosen ? 1 : 0;
		}
		assertEquals(expected, table.getRowCount());
		for (Order order : table.getDataFiltered()) {
			assertEquals(chosen, order.getStatus());
		}
		// The order-count label must agree with the filtered row count, both after filtering and
		// after the reset.
		final NumberOfOrdersLabel count = ProgramFixture.find(program.mainWindow(), NumberOfOrdersLabel.class).get(0);
		assertEquals(expected, count.getNumber());
		headerMenu("status", "Filter zurücksetzen");
		ProgramFixture.waitFor("all rows", () -> table.getRowCount() == 1000 && count.getNumber() == 1000);
	}

	@Test
	public void searchSelectsTheFirstOrderWithTheText() throws Exception {
		program.menu("Aufträge suchen");
		// The text is entered inside the poll, on the first showing window that holds a
		// JXFindPanel, so it is typed once the find dialog exists; its first text field is taken.
		ProgramFixture.waitFor("the search field", () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && !ProgramFixture.find(w, org.jdesktop.swingx.JXFindPanel.class).isEmpty()) {
					ProgramFixture.find(w, JTextField.class).get(0).setText("auctobertest523");
					return true;
				}
			}
			return false;
		});
		ProgramFixture.press("Weitersuchen");
		// Exactly one order must be selected, and it must be the one whose buyer name is the
		// searched text.
		ProgramFixture.waitFor("the found order selected", () -> table.getSelectedOrders().size() == 1
				&& table.getSelectedOrders().get(0).getBuyerEbayName().equals("auctobertest523"));
		ProgramFixture.press("Schließen");
	}

	@Test
	public void cellEditorsChangeTheOrder() throws Exception {
		final Order order = ProgramFixture.onEdt(() -> table.getDataFiltered().get(3));
		final OrderState oldState = order.getStatus();
		// Uses the next state, or the previous one for the last state, so the new status differs
		// from the old one.
		final OrderState newState = oldState.getNext() == null ? oldState.getPrevious() : oldState.getNext();
		final Date paid = new Date(1700000000000L);
		// The text uses the default locale with a MEDIUM date and a SHORT time; the check below
		// formats the stored date the same way, so anything the format drops does not matter.
		final String paidText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(paid);
		// an unchanged amount (German format: a no-break space before the currency) commits as it is
		edit(3, "packagingPrice", (Component editor) -> { });
		// The German decimal comma is used; the check below expects new MonetaryValue(125) for
		// "1,25".
		edit(3, "packagingPrice", (Component editor) -> ((JTextComponent) editor).setText("1,25"));
		edit(3, "paidDate", (Component editor) -> ((JTextComponent) editor).setText(paidText));
		// The notes editor is a container, so the first text component inside it is filled.
		edit(3, "notes", (Component editor) -> ProgramFixture.find(editor, JTextComponent.class).get(0).setText("Paket beim Nachbarn"));
		edit(3, "buyer", (Component editor) -> ProgramFixture.find(editor, JTextField.class).get(0).setText("neuer_kaeufer"));
		// Picks the first shipping type whose name differs from the order's type; the result is
		// null if only one type is configured.
		final ShippingInformation otherShipping = ProgramFixture.onEdt(() -> {
			for (ShippingInformation s : config.getShippingTypes()) {
				if (!s.getName().equals(order.getShippingInformation().getName())) {
					return s;
				}
			}
			return null;
		});
		// the chosen type brings its price into the field, which is committed as shown
		edit(3, "shippingInformation", (Component editor) -> ProgramFixture.find(editor, JComboBox.class).get(0).setSelectedItem(otherShipping));
		edit(3, "status", (Component editor) -> ((JComboBox<?>) editor).setSelectedItem(newState));

		assertEquals(new MonetaryValue(125), order.getPackagingPrice());
		assertEquals(paidText, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(order.getPaidDate()));
		assertEquals("Paket beim Nachbarn", order.getNotes().getText());
		assertEquals("neuer_kaeufer", order.getBuyer().getEbayName());
		assertEquals(otherShipping.getName(), order.getShippingInformation().getName());
		assertEquals(otherShipping.getPrice(), order.getShippingInformation().getPrice());
		assertEquals(newState, order.getStatus());
		ProgramFixture.onEdt(() -> {
			// The status change was the last edit, so one undo reverts it and nothing else.
			UndoManagerSingleton.instance().undo();
			return null;
		});
		assertEquals(oldState, order.getStatus());
	}

	private interface EditorChange {
		void change(Component editor);
	}

	/** Edits the cell of the view row and the column as a double click does, and ends the edit. */
	private void edit(final int row, final String column, final EditorChange change) throws Exception {
		ProgramFixture.onEdt(() -> {
			int viewColumn = table.convertColumnIndexToView(table.getColumn(column).getModelIndex());
			Rectangle cell = table.getCellRect(row, viewColumn, false);
			assertTrue(column + " editable", table.editCellAt(row, viewColumn, new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1)));
			change.change(table.getEditorComponent());
			// a combo box ends the edit itself when an item is chosen
			assertTrue(column + " accepted", !table.isEditing() || table.getCellEditor().stopCellEditing());
			return null;
		});
	}

	/** Asserts that the rows shown are in the order of the column's values. */
	private void assertAscending(final String field) throws Exception {
		ProgramFixture.onEdt(() -> {
			int column = table.getColumn(field).getModelIndex();
			java.util.Comparator<Object> comparator = table.getColumnExt(field).getComparator();
			List<Order> orders = table.getDataFiltered();
			for (int i = 1; i < orders.size(); i++) {
				int a = table.getGenericModel().getData().indexOf(orders.get(i - 1));
				int b = table.getGenericModel().getData().indexOf(orders.get(i));
				assertTrue(field + " sorted at " + i, comparator.compare(table.getModel().getValueAt(a, column),
						table.getModel().getValueAt(b, column)) <= 0);
			}
			return null;
		});
	}

	/** Opens the header popup over the column and presses the item. */
	private void headerMenu(final String column, final String text) throws Exception {
		Rectangle header = ProgramFixture.onEdt(() -> table.getTableHeader().getHeaderRect(
				table.convertColumnIndexToView(table.getColumn(column).getModelIndex())));
		ProgramFixture.popup(table.getTableHeader(), header.x + 5, header.y + 5, text);
	}
}
