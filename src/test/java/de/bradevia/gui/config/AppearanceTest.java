/*
 * Checks that the look and feel and a hidden sub-view chosen in the program's menus are kept for
 * the next start. The test lists the entries of the "Aussehen anpassen" submenu, picks two look
 * and feels in turn and hides the calendar, then exits. It puts Swing back on Metal and starts a
 * second program on the same temporary folder. That program must come up with the last look and
 * feel and without the calendar. Menu actions take effect later, so each one is followed by a
 * waitFor poll.
 */
package de.bradevia.gui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.jdesktop.swingx.JXMonthView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.birosoft.liquid.LiquidLookAndFeel;
import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;

/**
 * The Ansicht menu: which sub-views show and the look and feel, both kept for the next start.
 */
public class AppearanceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void lookAndFeelAndHiddenSubViewsAreThereAfterARestart() throws Exception {
		final ProgramFixture program = ProgramFixture.startInTestMode(folder.getRoot());
		List<String> offered = ProgramFixture.onEdt(() -> {
			List<String> items = new ArrayList<String>();
			// Index 2 is the third menu of the bar. If the bar is reordered, the loop finds no
			// submenu and the assertion below fails on an empty list.
			JMenu view = program.mainWindow().getJMenuBar().getMenu(2);
			for (java.awt.Component menu : view.getMenuComponents()) {
				if (menu instanceof JMenu && "Aussehen anpassen".equals(((JMenu) menu).getText())) {
					for (JMenuItem item : ProgramFixture.find(((JMenu) menu).getPopupMenu(), JMenuItem.class)) {
						items.add(item.getText());
					}
				}
			}
			return items;
		});
		// The system look and feel appears by its simple class name. For example,
		// "javax.swing.plaf.metal.MetalLookAndFeel" is cut after its last '.' to
		// "MetalLookAndFeel".
		assertTrue(offered.toString(), offered.containsAll(java.util.Arrays.asList(
				UIManager.getSystemLookAndFeelClassName().substring(UIManager.getSystemLookAndFeelClassName().lastIndexOf('.') + 1),
				"LiquidLookAndFeel", "NimRODLookAndFeel")));
		// Two switches in a row mean the saved value must be the later one, not just any change
		// away from the start.
		program.menu("LiquidLookAndFeel");
		ProgramFixture.waitFor("Liquid", () -> UIManager.getLookAndFeel() instanceof LiquidLookAndFeel);
		program.menu("NimRODLookAndFeel");
		ProgramFixture.waitFor("NimROD", () -> UIManager.getLookAndFeel() instanceof NimRODLookAndFeel);
		// The calendar must show before the menu hides it; otherwise the wait below would pass
		// without anything happening.
		assertTrue(calendarShows(program));
		program.menu("Kalender");
		ProgramFixture.waitFor("the calendar to go", () -> !calendarShows(program));
		program.exit();

		// as in a new process
		UIManager.setLookAndFeel(new MetalLookAndFeel());
		final ProgramFixture second = ProgramFixture.start(folder.getRoot());
		// The configuration keeps the full class name, and the second start must also have
		// installed it, not just read it.
		assertEquals(NimRODLookAndFeel.class.getName(), second.get(BradeviaConfiguration.class).getLookAndFeel());
		assertTrue(UIManager.getLookAndFeel() instanceof NimRODLookAndFeel);
		assertFalse(ProgramFixture.onEdt(() -> calendarShows(second)));
	}

	/**
	 * Returns true as soon as any month view in the main window is showing. A calendar that is
	 * hidden but still in the component tree counts as gone, because isShowing needs every
	 * ancestor to be visible too.
	 */
	private static boolean calendarShows(ProgramFixture program) {
		for (JXMonthView calendar : ProgramFixture.find(program.mainWindow(), JXMonthView.class)) {
			if (calendar.isShowing()) {
				return true;
			}
		}
		return false;
	}
}
