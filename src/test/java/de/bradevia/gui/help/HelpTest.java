/*
 * Starts a local HTTP server that records every requested path, puts its address into the system
 * property bradevia.supportUrl, then starts one program for the whole class. All tests share that
 * program, its main window and the list of paths. The tests check that no text shows an unresolved
 * "TEXT_" key and the log holds no warnings, and that the help window shows its start page. They
 * also check that the support menu reaches the server and that the licences dialog lists every
 * licence from licenses.properties.
 */
package de.bradevia.gui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.jdesktop.swingx.JXTaskPane;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import de.bradevia.ProgramFixture;

/**
 * The Hilfe menu: the online help, the support page and the About dialog with its licences.
 */
public class HelpTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ProgramFixture program;

	/** Stands for the support web page; records the paths asked for. */
	private static HttpServer supportPage;

	private static final List<String> requested = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build the support
		// address.
		supportPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		supportPage.createContext("/", exchange -> {
			// The handler runs on the server's thread while the test polls on its own, so access
			// to the list is synchronized.
			synchronized (requested) {
				requested.add(exchange.getRequestURI().getPath());
			}
			// A length of -1 sends the 200 status with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		supportPage.start();
		// Set before the program starts, using the port the server actually bound.
		System.setProperty("bradevia.supportUrl", "http://127.0.0.1:" + supportPage.getAddress().getPort() + "/support");
		program = ProgramFixture.startInTestMode(folder.getRoot());
	}

	@AfterClass
	public static void stop() {
		supportPage.stop(0);
	}

	@Test
	public void theStartFindsAllItsTextsAndLogsNoProblem() throws Exception {
		List<String> missing = ProgramFixture.onEdt(new Callable<List<String>>() {
			@Override
			public List<String> call() {
				List<String> texts = new ArrayList<String>();
				JMenuBar bar = program.mainWindow().getJMenuBar();
				for (int i = 0; i < bar.getMenuCount(); i++) {
					texts(bar.getMenu(i), texts);
				}
				for (AbstractButton button : ProgramFixture.find(program.mainWindow(), AbstractButton.class)) {
					texts.add(button.getText());
					texts.add(button.getToolTipText());
				}
				for (JLabel label : ProgramFixture.find(program.mainWindow(), JLabel.class)) {
					texts.add(label.getText());
				}
				List<String> keys = new ArrayList<String>();
				for (String text : texts) {
					// Any text that still contains "TEXT_" is reported as a missing key. null
					// texts, such as absent tooltips, are skipped.
					if (text != null && text.contains("TEXT_")) {
						keys.add(text);
					}
				}
				return keys;
			}
		});
		assertTrue(missing.toString(), missing.isEmpty());
		// The program is shared, so this log also holds whatever other tests of the class logged
		// before this one.
		String log = new String(Files.readAllBytes(new File(folder.getRoot(), "data/system.log").toPath()), "UTF-8");
		// The spaces around WARN and ERROR match the level field, not words inside messages.
		assertFalse(log, log.contains(" WARN ") || log.contains(" ERROR "));
	}

	/**
	 * Collects text and tooltip of the item, then recurses into submenus so that nested entries
	 * are checked as well.
	 */
	private static void texts(JMenuItem item, List<String> texts) {
		texts.add(item.getText());
		texts.add(item.getToolTipText());
		if (item instanceof JMenu) {
			for (Component child : ((JMenu) item).getMenuComponents()) {
				if (child instanceof JMenuItem) {
					texts((JMenuItem) child, texts);
				}
			}
		}
	}

	@Test
	public void f1ShowsTheHelpSet() throws Exception {
		program.menu("Dokumentation");
		final Window help = ProgramFixture.window("Bradevia Hilfe");
		ProgramFixture.waitFor("the start page of the help", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (JEditorPane page : ProgramFixture.find(help, JEditorPane.class)) {
					if (page.getText().contains("Erste Schritte")) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void supportPageGoesToTheSupportAddress() throws Exception {
		program.menu("Hilfe/Support");
		ProgramFixture.waitFor("a request to the support page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (requested) {
					return requested.contains("/support");
				}
			}
		});
	}

	@Test
	public void aboutListsEveryLicenceWithItsText() throws Exception {
		program.menu("Bradevia Info");
		ProgramFixture.window("Informationen zu dieser Bradevia-Version");
		ProgramFixture.press("Lizenzen...");
		final Window licences = ProgramFixture.window("Lizenzen von in Bradevia verwendeten Bibliotheken");
		Properties libraries = new Properties();
		// Each value lists one or more licences separated by commas. A value "A,B" adds "Lizenz:
		// A" and "Lizenz: B", and the TreeSet drops repeats shared by several libraries.
		libraries.load(getClass().getResourceAsStream("/licenses.properties"));
		final Set<String> expected = new TreeSet<String>();
		for (Object value : libraries.values()) {
			for (String licence : value.toString().split(",")) {
				expected.add("Lizenz: " + licence);
			}
		}
		List<String> shown = ProgramFixture.onEdt(new Callable<List<String>>() {
			@Override
			public List<String> call() {
				List<String> titles = new ArrayList<String>();
				for (JXTaskPane pane : ProgramFixture.find(licences, JXTaskPane.class)) {
					JTextArea text = ProgramFixture.find(pane, JTextArea.class).get(0);
					// A pane counts only if its text, trimmed, is longer than 100 characters. A
					// title with an empty or short text is missing from the list and fails the
					// comparison.
					if (text.getText().trim().length() > 100) {
						titles.add(pane.getTitle());
					}
				}
				return titles;
			}
		});
		// Both sides are sorted sets, so order and repeated panes do not matter, but any extra or
		// missing title does.
		assertEquals(new ArrayList<String>(expected), new ArrayList<String>(new TreeSet<String>(shown)));
		// The OK button is looked up inside the licences window because the About dialog beneath
		// it also has an OK button. The plain press at the end closes that About dialog.
		ProgramFixture.onEdt(new Callable<Object>() {
			@Override
			public Object call() {
				for (JButton button : ProgramFixture.find(licences, JButton.class)) {
					if ("OK".equals(button.getText())) {
						button.doClick();
					}
				}
				return null;
			}
		});
		ProgramFixture.waitFor("the licences to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !licences.isShowing();
			}
		});
		ProgramFixture.press("OK");
	}
}
