/*
 * Checks the user jobs: adding eBay users and agent customers through name dialogs, creating test
 * orders for the selected user, deleting users together with their orders and undoing it, moving
 * an agent customer to another eBay user, and making a user primary. Each test starts in test mode
 * with seller_one added by the @Before method and leaves test mode afterwards. The helpers find
 * rows in the fully expanded tree, select rows, open context menus and search the menu bar. Items
 * are clicked through invokeLater, so the test thread can poll with waitFor while the actions run.
 * Undo is triggered through the menu item whose accelerator is Z with the platform's menu shortcut
 * key.
 */
package de.bradevia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.UserNode;

/**
 * The user jobs of the Benutzer and Verkaufsagent menus and of the user tree's context menu.
 */
public class UserTreeTableTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private BradeviaConfiguration config;

	private BradeviaData data;

	private UserTreeTable tree;

	@Before
	public void startWithOneUser() throws Exception {
		program = ProgramFixture.startInTestMode(folder.getRoot());
		config = program.get(ApplicationController.class).getConfiguration();
		data = program.get(ApplicationController.class).getModel();
		// The user view is cast, so these tests require it to be a UserTreeTable.
		tree = (UserTreeTable) program.get(UserView.class);
		addUser("eBay-Benutzer hinzufügen", "seller_one");
	}

	@After
	public void exit() throws Exception {
		program.leaveTestModeAndExit();
	}

	@Test
	public void testOrdersGoToTheSelectedUserAndDeletingTheUserTakesThemAlongUndoably() throws Exception {
		final EbayUser user = config.getEbayUser("seller_one");
		// The user just added is the one selected, which is why the test orders below go to it.
		assertSame(user, tree.getSelectedUser());
		// Alt+T pressed in the tree creates the test orders; 1000 of them are expected for the
		// selected user.
		key(tree, KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK));
		waitForOrders(user, 1000);
		ProgramFixture.waitFor("the table to show them", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return program.mainWindow().getMainTable().getRowCount() == 1000;
			}
		});

		program.menu("Benutzer löschen");
		ProgramFixture.waitFor("the user to go", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The user must be gone both from the configuration and from the tree.
				return !config.userExists("seller_one") && find("seller_one") < 0;
			}
		});

		undo();
		ProgramFixture.waitFor("the user to come back", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return config.userExists("seller_one") && find("seller_one") >= 0;
			}
		});
		// The user is fetched from the configuration again after the undo, instead of reusing the
		// reference taken before the delete.
		waitForOrders(config.getEbayUser("seller_one"), 1000);
	}

	@Test
	public void agentCustomerIsAddedUnderTheSelectedUserReassignedAndDeletedWithItsOrdersUndoably() throws Exception {
		addUser("eBay-Benutzer hinzufügen", "seller_two");
		final EbayUser one = config.getEbayUser("seller_one");
		final EbayUser two = config.getEbayUser("seller_two");
		select("seller_one");
		// seller_one was selected just before, so the new customer goes under it, which the next
		// line checks.
		addUser("Kommissionskunden hinzufügen", "kunde_a");
		final AgentCustomer customer = config.getAgentCustomer("kunde_a");
		assertTrue(one.getChildren().contains(customer));
		// The billing menu item carries the customer's name, so it exists once the customer is
		// added.
		assertNotNull(menuItem("Abrechnung für kunde_a erstellen"));
		select("kunde_a");
		program.menu("Testaufträge erzeugen");
		waitForOrders(customer, 1000);

		popup("kunde_a", "Kunde neu zuordnen zu", "seller_two");
		ProgramFixture.waitFor("the customer under seller_two", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return two.getChildren().contains(customer) && !one.getChildren().contains(customer);
			}
		});
		// With true, the eBay user's count includes its customer's orders: seller_two now has all
		// 1000, and seller_one has none.
		assertEquals(1000, data.getOrders(customer).size());
		assertEquals(1000, data.getOrders(two, true).size());
		assertEquals(0, data.getOrders(one, true).size());
		// seller_two has no orders of its own, so its sales in the tree equal the customer's; the
		// value must not be "0".
		assertNotEquals("0", sales("kunde_a"));
		assertEquals(sales("seller_two"), sales("kunde_a"));

		undo();
		ProgramFixture.waitFor("the customer back under seller_one", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return one.getChildren().contains(customer) && !two.getChildren().contains(customer);
			}
		});
		assertEquals(1000, data.getOrders(one, true).size());
		assertEquals(sales("seller_one"), sales("kunde_a"));

		// the customer's orders live in its eBay user's list: deleting one of them, then the customer with the rest
		select("kunde_a");
		final OrderTable table = program.mainWindow().getMainTable();
		ProgramFixture.waitFor("the customer's orders in the table", () -> table.getRowCount() == 1000);
		ProgramFixture.onEdt(() -> {
			// Selects one row so that the toolbar deletes exactly one order, leaving 999.
			table.setRowSelectionInterval(0, 0);
			return null;
		});
		program.toolbar("Aufträge löschen");
		waitForOrders(customer, 999);
		program.menu("Benutzer löschen");
		// Deleting the customer also empties seller_one's count that includes customers, so its
		// orders went with it.
		ProgramFixture.waitFor("the customer to go with its orders", () -> !config.userExists("kunde_a") && data.getOrders(one, true).isEmpty());
		// the table model of the deleted customer no longer listens: new orders of seller_one open no error dialog
		select("seller_one");
		key(tree, KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK));
		waitForOrders(one, 1000);
		ProgramFixture.idle();
		// Fails if any showing dialog is titled "Bradevia Fehlermanager".
		assertFalse(ProgramFixture.onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof Dialog && "Bradevia Fehlermanager".equals(((Dialog) window).getTitle())) {
					return true;
				}
			}
			return false;
		}));
		// Undo goes last in, first out: the first undo removes the new test orders, and the second
		// brings the customer back with 999 orders. The single deleted order stays deleted,
		// because its undo step lies further back.
		undo();
		waitForOrders(one, 0);
		undo();
		ProgramFixture.waitFor("the customer to come back with its orders", () -> config.userExists("kunde_a")
				&& data.getOrders(config.findUserByUsername("kunde_a")).size() == 999);
	}

	@Test
	public void anotherUserIsMadePrimary() throws Exception {
		addUser("eBay-Benutzer hinzufügen", "seller_two");
		select("seller_one");
		// The item is disabled for seller_one and enabled for seller_two, so seller_one is the
		// primary user at the start.
		assertFalse(menuItem("Zum Hauptbenutzer machen").isEnabled());
		select("seller_two");
		assertTrue(menuItem("Zum Hauptbenutzer machen").isEnabled());
		program.menu("Zum Hauptbenutzer machen");
		ProgramFixture.waitFor("seller_two as primary user", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "seller_two".equals(config.getPrimaryEbayUser().getUsername());
			}
		});
	}

	/** Presses the menu item, enters the name into the name dialog it opens and confirms. */
	private void addUser(String menuItem, final String name) throws Exception {
		program.menu(menuItem);
		final Window dialog = ProgramFixture.window(menuItem);
		ProgramFixture.onEdt(new Callable<Object>() {
			@Override
			public Object call() {
				ProgramFixture.find(dialog, JTextField.class).get(0).setText(name);
				return null;
			}
		});
		ProgramFixture.press("OK");
		ProgramFixture.waitFor("user " + name + " in the tree", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return config.userExists(name) && find(name) >= 0;
			}
		});
	}

	/**
	 * The single-argument getOrders counts the user's own orders; for the customer these are its
	 * 1000, and then 999.
	 */
	private void waitForOrders(final AbstractUser user, final int number) throws Exception {
		ProgramFixture.waitFor(number + " orders of " + user, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return data.getOrders(user).size() == number;
			}
		});
	}

	/** The row of the user in the tree (all expanded), or -1. */
	private int find(String name) {
		tree.expandAll();
		for (int row = 0; row < tree.getRowCount(); row++) {
			AbstractUser user = ((UserNode<?>) tree.getPathForRow(row).getLastPathComponent()).getUser();
			if (user != null && name.equals(user.getUsername())) {
				return row;
			}
		}
		return -1;
	}

	/** The user's "Verkäufe" as the tree shows it. */
	private String sales(final String name) throws Exception {
		return ProgramFixture.onEdt(() -> {
			for (int column = 0; column < tree.getColumnCount(); column++) {
				if ("Verkäufe".equals(tree.getColumnName(column))) {
					return String.valueOf(tree.getValueAt(find(name), column));
				}
			}
			return null;
		});
	}

	/** Selects the user's row, as a click does. */
	private void select(final String name) throws Exception {
		ProgramFixture.onEdt(new Callable<Object>() {
			@Override
			public Object call() {
				int row = find(name);
				tree.setRowSelectionInterval(row, row);
				return null;
			}
		});
		assertEquals(name, ProgramFixture.onEdt(new Callable<String>() {
			@Override
			public String call() {
				return tree.getSelectedUser().getUsername();
			}
		}));
	}

	/** Right-clicks the user's row and presses the item below the submenu of the popup that opens. */
	private void popup(final String name, final String submenu, final String item) throws Exception {
		final JMenuItem found = ProgramFixture.onEdt(new Callable<JMenuItem>() {
			@Override
			public JMenuItem call() {
				Rectangle cell = tree.getCellRect(find(name), 0, true);
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
						InputEvent.BUTTON3_DOWN_MASK, cell.x + cell.width - 5, cell.y + 2, 1, true, MouseEvent.BUTTON3));
				for (Component menu : visiblePopup().getComponents()) {
					if (menu instanceof JMenu && submenu.equals(((JMenu) menu).getText())) {
						for (Component entry : ((JMenu) menu).getMenuComponents()) {
							if (item.equals(((JMenuItem) entry).getText())) {
								return (JMenuItem) entry;
							}
						}
					}
				}
				return null;
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				found.doClick();
			}
		});
	}

	/**
	 * Returns the first showing popup in any window, or null if none is showing.
	 */
	private static JPopupMenu visiblePopup() {
		for (Window window : Window.getWindows()) {
			for (JPopupMenu popup : ProgramFixture.find(window, JPopupMenu.class)) {
				if (popup.isShowing()) {
					return popup;
				}
			}
		}
		return null;
	}

	/**
	 * Searches only the direct items of each menu-bar menu, not submenus, and returns null if
	 * nothing matches.
	 */
	private JMenuItem menuItem(final String text) throws Exception {
		return ProgramFixture.onEdt(new Callable<JMenuItem>() {
			@Override
			public JMenuItem call() {
				for (int i = 0; i < program.mainWindow().getJMenuBar().getMenuCount(); i++) {
					for (Component item : program.mainWindow().getJMenuBar().getMenu(i).getMenuComponents()) {
						if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
							return (JMenuItem) item;
						}
					}
				}
				return null;
			}
		});
	}

	/** Presses the Bearbeiten menu's undo item (Ctrl+Z). */
	private void undo() throws Exception {
		final JMenuItem item = ProgramFixture.onEdt(new Callable<JMenuItem>() {
			@Override
			public JMenuItem call() {
				KeyStroke ctrlZ = KeyStroke.getKeyStroke(KeyEvent.VK_Z, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
				for (int i = 0; i < program.mainWindow().getJMenuBar().getMenuCount(); i++) {
					for (Component item : program.mainWindow().getJMenuBar().getMenu(i).getMenuComponents()) {
						if (item instanceof JMenuItem && ctrlZ.equals(((JMenuItem) item).getAccelerator())) {
							return (JMenuItem) item;
						}
					}
				}
				return null;
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				item.doClick();
			}
		});
	}

	/** Types the key stroke into the component, as the keyboard would. */
	private static void key(final Component target, final KeyStroke stroke) throws Exception {
		ProgramFixture.onEdt(new Callable<Object>() {
			@Override
			public Object call() {
				// Only KEY_PRESSED is sent, with the stroke's modifiers; this is enough for key
				// bindings made for a pressed stroke, which is what getKeyStroke(int, int)
				// creates.
				target.requestFocusInWindow();
				target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), stroke.getModifiers(),
						stroke.getKeyCode(), KeyEvent.CHAR_UNDEFINED));
				return null;
			}
		});
	}
}
