/*
 * Starts the program twice on one temporary folder and checks that the first-start wizard's input
 * survives a restart. The first run goes through the wizard, types a seller name into the field
 * named "ebayuser" and quits through the menu. The second run must read that name back as the
 * primary user.
 */
package de.bradevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.gui.OrderTable;

public class ProgramStartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void firstStartRunsTheWizardAndTheNextStartReadsBackWhatWasSaved() throws Exception {
		File dir = folder.getRoot();
		// Plain start rather than startInTestMode, so the first-start wizard opens; this relies on
		// BradeviaConstants.TEST_MODE being false when the test runs.
		final ProgramFixture first = ProgramFixture.start(dir);
		ProgramFixture.window("Erstmalige Konfiguration");
		ProgramFixture.press("Weiter >");
		// The condition runs on the EDT and returns true right after posting the key strokes, so
		// the name is typed only once.
		ProgramFixture.waitFor("the eBay user page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (java.awt.Window window : java.awt.Window.getWindows()) {
					for (JTextField field : ProgramFixture.find(window, JTextField.class)) {
						if ("ebayuser".equals(field.getName()) && field.isShowing()) {
							ProgramFixture.type(field, "seller_one");
							return true;
						}
					}
				}
				return false;
			}
		});
		ProgramFixture.press("Weiter >");
		ProgramFixture.press("Weiter >");
		ProgramFixture.press("Fertigstellen");
		// The primary user is set only once the wizard's result is in the configuration, so the
		// checks below see the finished start.
		ProgramFixture.waitFor("the wizard's result", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return first.get(BradeviaConfiguration.class).getPrimaryEbayUser() != null;
			}
		});
		assertTrue(first.mainWindow().isShowing());
		assertNotNull(first.mainWindow().getJMenuBar());
		assertFalse(ProgramFixture.find(first.mainWindow(), OrderTable.class).isEmpty());

		first.menu("Beenden");
		// Waiting for the main window to close makes the second start follow a complete shutdown.
		ProgramFixture.waitFor("the main window to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !first.mainWindow().isDisplayable();
			}
		});

		// Same folder, so the data and config folders the first run wrote are read again.
		ProgramFixture second = ProgramFixture.start(dir);
		assertEquals("seller_one", second.get(BradeviaConfiguration.class).getPrimaryEbayUser().getUsername());
		assertTrue(second.mainWindow().isShowing());
	}
}
