package de.bradevia;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.bric.swing.PreferencePanel;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Stage;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.control.Controller;
import de.bradevia.gui.MainWindow;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;

/**
 * Starts the program for a test as Main does (MainModule, Main's own argument parsing and start) on
 * fresh folders, and finds and presses what it shows.
 */
public class ProgramFixture {

	private static String standInBase;

	public final Injector injector;

	public final File dir;

	private ProgramFixture(Injector injector, File dir) {
		this.injector = injector;
		this.dir = dir;
	}

	/**
	 * Starts the local stand-in server for eBay, PayPal and the support address once per JVM and
	 * points the program's settings at it.
	 */
	public static synchronized String startStandIns() throws Exception {
		if (standInBase == null) {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			standin.StandInServer.main(new String[] { String.valueOf(port) });
			standInBase = "http://127.0.0.1:" + port;
			System.setProperty("bradevia.ebay.apiUrl", standInBase + "/ebay");
			System.setProperty("bradevia.ebay.signinUrl", standInBase + "/signin?SignIn");
			System.setProperty("bradevia.paypal.nvpUrl", standInBase + "/paypal");
			System.setProperty("bradevia.supportUrl", standInBase + "/support");
		}
		return standInBase;
	}

	/** Starts the program on dir/data and dir/config and waits until its data is loaded. */
	public static ProgramFixture start(File dir, String... args) throws Exception {
		new File(dir, "config").mkdirs();
		if (org.apache.log4j.Logger.getRootLogger().getAppender("SystemLog") == null) {
			// as in a new process: the exit of an earlier start in this JVM reset the logging
			org.apache.log4j.PropertyConfigurator.configure(ProgramFixture.class.getResource("/log4j.properties"));
		}
		List<String> all = new ArrayList<String>(Arrays.asList("-datadir", new File(dir, "data").getPath(), "-configdir",
				new File(dir, "config").getPath()));
		all.addAll(Arrays.asList(args));
		Injector injector = Guice.createInjector(Stage.PRODUCTION, new MainModule());
		Main main = injector.getInstance(Main.class);
		Method parseArguments = Main.class.getDeclaredMethod("parseArguments", String[].class);
		parseArguments.setAccessible(true);
		parseArguments.invoke(main, (Object) all.toArray(new String[0]));
		main.start();
		idle();
		return new ProgramFixture(injector, dir);
	}

	/** Starts the program as start does, without the first-start wizard (sets BradeviaConstants.TEST_MODE). */
	public static ProgramFixture startInTestMode(File dir, String... args) throws Exception {
		BradeviaConstants.TEST_MODE = true;
		return start(dir, args);
	}

	public MainWindow mainWindow() {
		return (MainWindow) injector.getInstance(de.bradevia.gui.MainView.class);
	}

	public <T> T get(Class<T> type) {
		return injector.getInstance(type);
	}

	/** Exits the program through System ▸ Beenden and waits until its main window is gone. */
	public void exit() throws Exception {
		menu("Beenden");
		waitFor("the main window to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !mainWindow().isDisplayable();
			}
		});
	}

	/** Sets BradeviaConstants.TEST_MODE back to false, as it is without startInTestMode, and exits the program. */
	public void leaveTestModeAndExit() throws Exception {
		BradeviaConstants.TEST_MODE = false;
		exit();
	}

	/** Waits until no progress bar shows, twice in a row. */
	public static void idle() throws Exception {
		int quiet = 0;
		long end = System.currentTimeMillis() + 60000;
		while (quiet < 2) {
			if (System.currentTimeMillis() > end) {
				fail("the program stayed busy");
			}
			Thread.sleep(200);
			boolean busy = onEdt(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					for (Window window : Window.getWindows()) {
						for (JProgressBar bar : find(window, JProgressBar.class)) {
							if (bar.isShowing()) {
								return true;
							}
						}
					}
					return false;
				}
			});
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Waits for a condition, up to a minute. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			Thread.sleep(100);
		}
	}

	/** Waits for a showing button with the given text and presses it, without waiting for its action. */
	public static void press(final String text) throws Exception {
		pressOnceFound("button " + text, new Callable<AbstractButton>() {
			@Override
			public AbstractButton call() {
				for (Window window : Window.getWindows()) {
					for (AbstractButton button : find(window, AbstractButton.class)) {
						if (window.isShowing() && text.equals(button.getText()) && button.isEnabled()) {
							return button;
						}
					}
				}
				return null;
			}
		});
	}

	/** Waits until the search (run on the EDT) finds a button and presses it, without waiting for its action. */
	private static void pressOnceFound(String what, final Callable<AbstractButton> search) throws Exception {
		final AbstractButton[] found = new AbstractButton[1];
		waitFor(what, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				found[0] = search.call();
				return found[0] != null;
			}
		});
		pressLater(found[0]);
	}

	/** Presses the button (a menu item too) later on the EDT, so that a modal dialog it opens blocks no test. */
	private static void pressLater(final AbstractButton button) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				button.doClick();
			}
		});
	}

	/** Types the text into the field as key strokes, after what it holds. */
	public static void type(javax.swing.text.JTextComponent field, String text) {
		for (char c : text.toCharArray()) {
			java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new java.awt.event.KeyEvent(field,
					java.awt.event.KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_UNDEFINED, c));
		}
	}

	/** Clicks into the field, empties it and types the text, as a user does, and waits until it shows. */
	public static void typeInto(final javax.swing.text.JTextComponent field, final String text) throws Exception {
		onEdt(() -> {
			field.requestFocusInWindow();
			return null;
		});
		waitFor("the focus in the field", () -> field.isFocusOwner());
		onEdt(() -> {
			field.setText("");
			return null;
		});
		type(field, text);
		waitFor("the typed text " + text, () -> text.equals(field.getText()));
	}

	/** Presses the item of the main window's menu bar that has the given text, found at any depth. */
	public void menu(final String text) throws Exception {
		final javax.swing.JMenuItem item = onEdt(new Callable<javax.swing.JMenuItem>() {
			@Override
			public javax.swing.JMenuItem call() {
				javax.swing.JMenuBar bar = mainWindow().getJMenuBar();
				for (int i = 0; i < bar.getMenuCount(); i++) {
					javax.swing.JMenuItem found = menuItem(bar.getMenu(i), text);
					if (found != null) {
						return found;
					}
				}
				return null;
			}
		});
		if (item == null) {
			fail("no menu item " + text);
		}
		pressLater(item);
	}

	/**
	 * Presses the main window's toolbar button whose action has the given name, once the button is enabled,
	 * without waiting for its action.
	 */
	public void toolbar(final String name) throws Exception {
		pressOnceFound("enabled toolbar action " + name, new Callable<AbstractButton>() {
			@Override
			public AbstractButton call() {
				for (AbstractButton button : find(mainWindow(), AbstractButton.class)) {
					if (button.getAction() != null && name.equals(button.getAction().getValue(javax.swing.Action.NAME))
							&& button.isShowing() && button.isEnabled()) {
						return button;
					}
				}
				return null;
			}
		});
	}

	private static javax.swing.JMenuItem menuItem(javax.swing.JMenuItem item, String text) {
		if (text.equals(item.getText()) && !(item instanceof javax.swing.JMenu)) {
			return item;
		}
		if (item instanceof javax.swing.JMenu) {
			for (Component child : ((javax.swing.JMenu) item).getMenuComponents()) {
				javax.swing.JMenuItem found = child instanceof javax.swing.JMenuItem ? menuItem((javax.swing.JMenuItem) child, text) : null;
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the eBay user, syncs its orders from the stand-in (toolbar) through the eBay sign-in wizard, and waits
	 * until the sync is done. Call collectLog before.
	 */
	public de.bradevia.config.EbayUser syncWithStandIn(final String seller) throws Exception {
		de.bradevia.config.EbayUser user = onEdt(() -> get(de.bradevia.config.BradeviaConfiguration.class).getEbayUser(seller));
		toolbar("Aufträge mit eBay abgleichen");
		window("eBay-Anmeldung für " + seller);
		press("Weiter >");
		press("Fertigstellen");
		waitForLog("4 Verkäufe gefunden, davon 4 neu");
		idle();
		return user;
	}

	/** The eBay user's orders in the program's data, by the buyer's eBay name. */
	public Map<String, Order> ordersByBuyer(EbayUser user) {
		Map<String, Order> orders = new HashMap<String, Order>();
		for (Order order : get(BradeviaData.class).getOrders(user)) {
			orders.put(order.getBuyerEbayName(), order);
		}
		return orders;
	}

	/** Makes the number of test sales (ApplicationController.createTestSales) for each named eBay user, on the EDT. */
	public void createTestSales(final int number, final String... users) throws Exception {
		final ApplicationController controller = get(ApplicationController.class);
		onEdt(new Callable<Object>() {
			@Override
			public Object call() {
				for (String name : users) {
					EbayUser user = controller.getConfiguration().getEbayUser(name);
					controller.createTestSales(user, user, number);
				}
				return null;
			}
		});
	}

	/**
	 * Makes the number of orders as Controller.createOneOrder makes test orders (random numbers seeded with 7, orders
	 * numbered from 1, one article bought now each), all in the state. Call it on the EDT; the orders are not added.
	 */
	public static List<Order> createOrders(BradeviaConfiguration config, int number, OrderState state) {
		Random random = new Random(7);
		List<Order> orders = new ArrayList<Order>();
		for (int i = 1; i <= number; i++) {
			Order order = Controller.createOneOrder(random, config, i, Calendar.getInstance(), 1);
			order.setStatus(state);
			orders.add(order);
		}
		return orders;
	}

	/** Opens Bearbeiten ▸ Einstellungen and waits until the configuration shows; returns it. */
	public PreferencePanel openPreferences() throws Exception {
		menu("Einstellungen");
		final PreferencePanel[] shown = new PreferencePanel[1];
		waitFor("the configuration", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<PreferencePanel> found = find(mainWindow(), PreferencePanel.class);
				shown[0] = found.isEmpty() ? null : found.get(0);
				return shown[0] != null && shown[0].isShowing();
			}
		});
		return shown[0];
	}

	/** Waits for a showing window whose title contains the text. */
	public static Window window(final String title) throws Exception {
		final Window[] found = new Window[1];
		waitFor("window " + title, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Window window : Window.getWindows()) {
					String windowTitle = window instanceof java.awt.Dialog ? ((java.awt.Dialog) window).getTitle()
							: window instanceof java.awt.Frame ? ((java.awt.Frame) window).getTitle() : null;
					if (window.isShowing() && windowTitle != null && windowTitle.contains(title)) {
						found[0] = window;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** Waits for a showing file chooser and chooses the file in it, without waiting for what follows. */
	public static void chooseInFileChooser(final File file) throws Exception {
		waitFor("the directory chooser", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return showingFileChooser() != null;
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				showingFileChooser().setSelectedFile(file);
				showingFileChooser().approveSelection();
			}
		});
	}

	private static JFileChooser showingFileChooser() {
		for (Window window : Window.getWindows()) {
			for (JFileChooser chooser : find(window, JFileChooser.class)) {
				if (chooser.isShowing()) {
					return chooser;
				}
			}
		}
		return null;
	}

	/** Disposes of every window, the ones that outlive the program (previews, dialogs) too. */
	public static void disposeAllWindows() throws Exception {
		onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
				return null;
			}
		});
	}

	/** Clicks the middle of a table cell with the mouse, as a user does, after scrolling it into view. */
	public static void clickCell(final javax.swing.JTable table, final int row, final int column) throws Exception {
		clickCell(table, row, column, -1, -1);
	}

	/** Clicks a table cell with the mouse at x, y in it (-1: its middle), as a user does, after scrolling it into view. */
	public static void clickCell(final javax.swing.JTable table, final int row, final int column, final int x, final int y)
			throws Exception {
		java.awt.Point point = onEdt(new Callable<java.awt.Point>() {
			@Override
			public java.awt.Point call() {
				java.awt.Rectangle cell = table.getCellRect(row, column, true);
				table.scrollRectToVisible(cell);
				java.awt.Point p = new java.awt.Point(x < 0 ? (int) cell.getCenterX() : cell.x + x,
						y < 0 ? (int) cell.getCenterY() : cell.y + y);
				SwingUtilities.convertPointToScreen(p, table);
				return p;
			}
		});
		java.awt.Robot robot = new java.awt.Robot();
		robot.setAutoWaitForIdle(true);
		robot.mouseMove(point.x, point.y);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
	}

	/**
	 * Right-clicks the component at x, y (the popup trigger), and presses the item at the end of the path of item
	 * texts in the popup menu shown, without waiting for its action.
	 */
	public static void popup(final Component component, final int x, final int y, final String... path) throws Exception {
		final javax.swing.JMenuItem item = onEdt(new Callable<javax.swing.JMenuItem>() {
			@Override
			public javax.swing.JMenuItem call() {
				component.dispatchEvent(new java.awt.event.MouseEvent(component, java.awt.event.MouseEvent.MOUSE_PRESSED,
						System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true,
						java.awt.event.MouseEvent.BUTTON3));
				javax.swing.MenuElement[] shown = javax.swing.MenuSelectionManager.defaultManager().getSelectedPath();
				javax.swing.MenuElement menu = shown.length == 0 ? null : shown[0];
				for (String text : path) {
					javax.swing.MenuElement next = null;
					for (javax.swing.MenuElement e : menu == null ? new javax.swing.MenuElement[0] : menu.getSubElements()) {
						if (e instanceof javax.swing.JMenuItem && text.equals(((javax.swing.JMenuItem) e).getText())) {
							next = e instanceof javax.swing.JMenu ? ((javax.swing.JMenu) e).getPopupMenu() : e;
						}
					}
					menu = next;
				}
				javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
				return menu instanceof javax.swing.JMenuItem ? (javax.swing.JMenuItem) menu : null;
			}
		});
		if (item == null || !item.isEnabled()) {
			fail("no enabled popup menu item " + Arrays.toString(path));
		}
		pressLater(item);
	}

	private static final List<String> logged = new ArrayList<String>();

	/** Collects from now on what the program logs (its status texts too) for waitForLog; call it after start. */
	public static void collectLog() {
		synchronized (logged) {
			logged.clear();
		}
		if (org.apache.log4j.Logger.getRootLogger().getAppender("test log") == null) {
			org.apache.log4j.AppenderSkeleton appender = new org.apache.log4j.AppenderSkeleton() {
				@Override
				protected void append(org.apache.log4j.spi.LoggingEvent event) {
					synchronized (logged) {
						logged.add(event.getRenderedMessage());
					}
				}

				@Override
				public boolean requiresLayout() {
					return false;
				}

				@Override
				public void close() {
				}
			};
			appender.setName("test log");
			org.apache.log4j.Logger.getRootLogger().addAppender(appender);
		}
	}

	/** Waits until the program has logged the message (e.g. set it as status text) since collectLog. */
	public static void waitForLog(final String message) throws Exception {
		waitFor("the message " + message, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (logged) {
					return logged.contains(message);
				}
			}
		});
	}

	public static <T> T onEdt(final Callable<T> callable) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = callable.call();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** The text of a PDF (all pages), its white space as single blanks. */
	public static String pdfText(byte[] pdf) throws Exception {
		com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf);
		StringBuilder text = new StringBuilder();
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(page));
		}
		reader.close();
		return text.toString().replaceAll("[\\s\\u00a0]+", " ");
	}

	/** The report a preview window of the program (JasperViewer, or the invoice preview) shows, on the EDT. */
	public static net.sf.jasperreports.engine.JasperPrint shownReport(Window preview) throws Exception {
		java.lang.reflect.Field field = net.sf.jasperreports.view.JRViewer.class.getDeclaredField("jasperPrint");
		field.setAccessible(true);
		return (net.sf.jasperreports.engine.JasperPrint) field.get(find(preview, net.sf.jasperreports.view.JRViewer.class).get(0));
	}

	/** All components of the given type below a container, the container included. */
	public static <T> List<T> find(Component root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}
