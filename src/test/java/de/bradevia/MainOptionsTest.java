/*
 * Starts the whole program in this JVM through JavaVersionCheck.main or Main.main with different
 * option lists. Each test then checks debug mode, the eBay API URL, the log levels, and where the
 * config file, data folder and system log end up. user.home is pointed at a class-wide temporary
 * folder. Each test empties it and resets the BradeviaConstants flags, so files and flags from one
 * start do not leak into the next. Tests that open the window wait for it with shownMainWindow and
 * close it with exit, which looks for the Beenden entry in the first menu.
 */
package de.bradevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JMenu;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.gui.MainWindow;
import de.bradevia.versioncheck.JavaVersionCheck;

/**
 * The start options of Main, given to the program's own entry points.
 */
public class MainOptionsTest {

	/** Stands for the user's home folder, where the program goes without -datadir and -configdir. */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/**
	 * A fresh folder per test holds the -datadir and -configdir targets.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void redirectHome() {
		// Runs once before any test, so every start in this class sees the temporary folder as
		// home.
		System.setProperty("user.home", home.getRoot().getPath());
	}

	@Before
	public void freshStart() throws Exception {
		// Removes files left by the previous test's start, so checks on home reflect this test
		// only.
		FileUtils.cleanDirectory(home.getRoot());
		// These static flags are changed by options such as -debugging and survive between tests
		// in one JVM, so each test starts from the same values.
		BradeviaConstants.TEST_MODE = true;
		BradeviaConstants.DEBUG_MODE = false;
		BradeviaConstants.USE_SANDBOX = false;
		if (Logger.getRootLogger().getAppender("SystemLog") == null) {
			// as in a new process: the exit of an earlier start in this JVM reset the logging
			PropertyConfigurator.configure(getClass().getResource("/log4j.properties"));
		}
	}

	@After
	public void noStage() {
		// A stage set by one test would otherwise reach the next test's start.
		System.clearProperty("guiceStage");
	}

	@Test
	public void theVersionCheckStartsMainWithAllItsOptions() throws Exception {
		File data = folder.newFolder("data");
		File config = folder.newFolder("config");
		JavaVersionCheck.main(new String[] { "-datadir", data.getPath(), "-configdir", config.getPath(), "-debugging", "-sandbox",
				"-profiling", "-loglevel", "error" });
		MainWindow window = shownMainWindow();
		assertTrue(BradeviaConstants.DEBUG_MODE);
		assertEquals("https://api.sandbox.ebay.com/wsapi", BradeviaConstants.getEbayApiUrl());
		// the later -loglevel wins over the DEBUG of -debugging; org.apache keeps its own level
		assertEquals(Level.ERROR, Logger.getRootLogger().getLevel());
		assertEquals(Level.ERROR, Logger.getLogger("de.bradevia.ebayapi").getLevel());
		assertEquals(Level.ERROR, Logger.getLogger("com.paypal").getLevel());
		assertEquals(Level.WARN, Logger.getLogger("org.apache").getLevel());
		exit(window);
		// The config file lands in the -configdir folder and data and log in -datadir, while home
		// gets no program folder.
		assertTrue(new File(config, ".bradeviaConfig.config").isFile());
		assertTrue(new File(data, "data/config.xml").isFile());
		assertTrue(new File(data, "system.log").isFile());
		assertFalse(new File(home.getRoot(), "Bradevia").exists());
	}

	@Test
	public void debuggingLogsAtDebugLevelAndAMissingConfigFolderIsPassedOver() throws Exception {
		System.setProperty("guiceStage", "development");
		File data = folder.newFolder("data");
		// The -configdir folder does not exist; the test expects the start to go on and write the
		// config file to home instead.
		Main.main(new String[] { "-datadir", data.getPath(), "-configdir", new File(folder.getRoot(), "missing").getPath(), "-debugging" });
		MainWindow window = shownMainWindow();
		assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());
		exit(window);
		String systemLog = new String(Files.readAllBytes(new File(data, "system.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(systemLog.contains(" DEBUG "));
		assertTrue(new File(home.getRoot(), ".bradeviaConfig.config").isFile());
		assertFalse(new File(home.getRoot(), "Bradevia").exists());
	}

	@Test
	public void anUnknownOptionMakesTheProgramIgnoreAllOptions() throws Exception {
		File data = new File(folder.getRoot(), "data");
		// -unknown comes last, yet the options before it are dropped as well, so the default URL
		// and home folders are used.
		Main.main(new String[] { "-sandbox", "-datadir", data.getPath(), "-configdir", folder.getRoot().getPath(), "-unknown" });
		MainWindow window = shownMainWindow();
		assertEquals("https://api.ebay.com/wsapi", BradeviaConstants.getEbayApiUrl());
		exit(window);
		// The given data folder is never created, which shows -datadir was ignored.
		assertFalse(data.exists());
		assertTrue(new File(home.getRoot(), "Bradevia/data/config.xml").isFile());
		assertTrue(new File(home.getRoot(), ".bradeviaConfig.config").isFile());
	}

	@Test
	public void anUnknownGuiceStageStopsTheStart() {
		// An invalid stage name makes Main.main throw, so the test never looks for a window.
		System.setProperty("guiceStage", "nonsense");
		try {
			Main.main(new String[0]);
			fail("started");
		} catch (IllegalArgumentException expected) {
			// Stage.valueOf
		}
	}

	private static MainWindow shownMainWindow() throws Exception {
		// A one-element array lets the anonymous Callable hand the found window back out.
		final MainWindow[] found = new MainWindow[1];
		ProgramFixture.waitFor("the main window", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Window window : Window.getWindows()) {
					// isShowing skips a MainWindow from an earlier start that is no longer
					// visible.
					if (window instanceof MainWindow && window.isShowing()) {
						found[0] = (MainWindow) window;
						return true;
					}
				}
				return false;
			}
		});
		ProgramFixture.idle();
		return found[0];
	}

	/** Presses System ▸ Beenden and waits until the program has saved and closed. */
	private static void exit(final MainWindow window) throws Exception {
		ProgramFixture.onEdt(new Callable<Object>() {
			@Override
			public Object call() {
				JMenu system = window.getJMenuBar().getMenu(0);
				for (int i = 0; i < system.getItemCount(); i++) {
					// The null check skips separators, for which getItem returns null.
					if (system.getItem(i) != null && "Beenden".equals(system.getItem(i).getText())) {
						system.getItem(i).doClick();
					}
				}
				return null;
			}
		});
		ProgramFixture.waitFor("the main window to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// isDisplayable turns false once the window is disposed, which the test takes as
				// the end of saving and closing.
				return !window.isDisplayable();
			}
		});
	}
}
