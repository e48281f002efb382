/*
 * Drives the preferences panel the way a user would. Helpers press a setting's button below its
 * bold category label, take the visible card of the card layout, and find a text field by the
 * label to its left. Tests enter values, restart the program on the same folder and read the
 * values back from the configuration objects. The fields program and preferences are shared by the
 * helpers. open must run before show, shownSetting or fieldBeside. After restart, preferences
 * still refers to the old panel, so open is called again.
 */
package de.bradevia.gui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bric.swing.PreferencePanel;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.model.OrderState;

/**
 * The configuration (Bearbeiten ▸ Einstellungen): its panels show and keep what is entered, move the data
 * directory and edit the order states.
 */
public class PreferencesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by start and replaced on each restart.
	 */
	private ProgramFixture program;

	/**
	 * Set by open; stale after a restart until open runs again.
	 */
	private PreferencePanel preferences;

	@Test
	public void everyPanelShowsAndWhatIsEnteredIsThereAfterARestart() throws Exception {
		open();
		final List<JToggleButton> settings = onEdt(() -> {
			List<JToggleButton> found = new ArrayList<JToggleButton>();
			for (JToggleButton button : ProgramFixture.find(preferences, JToggleButton.class)) {
				// The exact class check leaves out JCheckBox and JRadioButton, which extend
				// JToggleButton, so only the bar's setting buttons are counted.
				if (button.getClass() == JToggleButton.class) {
					found.add(button);
				}
			}
			return found;
		});
		// One button per settings panel; adding or removing a panel changes this count.
		assertEquals(15, settings.size());
		for (final JToggleButton setting : settings) {
			// Each click must bring up a card with at least one child. An empty card means the
			// panel failed to build.
			assertTrue(setting.getText(), onEdt(() -> {
				setting.doClick();
				return shownSetting().getComponentCount() > 0;
			}));
		}
		show("Bradevia", "Darstellung");
		final String fontPreview = onEdt(() -> {
			for (JLabel label : ProgramFixture.find(shownSetting(), JLabel.class)) {
				// The font preview is the label containing "Größe"; the regex below requires
				// exactly one comma, between name and size.
				if (label.getText() != null && label.getText().contains("Größe")) {
					return label.getText();
				}
			}
			return null;
		});
		// the font's name and size, one comma between them
		assertTrue(fontPreview, fontPreview.matches("[^,]+, Größe \\d+"));
		show("E-Mail", "Allgemein");
		ProgramFixture.typeInto(fieldBeside("Benutzername"), "versand");
		show("Bradevia", "Backups");
		// enter adds an Enter key press, which this field needs before the value is taken.
		enter(fieldBeside("Maximale Anzahl Backups"), "5");
		restart();
		assertEquals("versand", program.get(BradeviaConfiguration.class).getEmailConfiguration().getSmtpUsername());
		assertEquals(5, program.get(GlobalConfiguration.class).getBackupConfiguration().getNumberOfBackupsToKeep());
		open();
		show("E-Mail", "Allgemein");
		final JTextComponent user = fieldBeside("Benutzername");
		assertEquals("versand", onEdt(() -> user.getText()));
	}

	@Test
	public void aBackupCountBelowOneIsRefused() throws Exception {
		open();
		show("Bradevia", "Backups");
		final JTextComponent field = fieldBeside("Maximale Anzahl Backups");
		enter(field, "0");
		// window waits for the error dialog that the refused value raises; pressing OK closes it.
		ProgramFixture.window("Fehler");
		ProgramFixture.press("OK");
		// 20 is the value the setting held before. A refused 0 must leave both the stored count
		// and the field's text at it.
		assertEquals(20, program.get(GlobalConfiguration.class).getBackupConfiguration().getNumberOfBackupsToKeep());
		assertEquals("20", onEdt(() -> field.getText()));
	}

	@Test
	public void theDataDirectoryMovesWithAllItsData() throws Exception {
		open();
		show("E-Mail", "Allgemein");
		ProgramFixture.typeInto(fieldBeside("Benutzername"), "versand");
		// The data lives in the folder's "data" directory before the move. After it, the config is
		// found under the new home's own "data" directory.
		final File oldHome = new File(folder.getRoot(), "data");
		final File newHome = new File(folder.getRoot(), "moved");
		show("Bradevia", "Allgemein");
		ProgramFixture.press("Durchsuchen ...");
		ProgramFixture.chooseInFileChooser(newHome);
		ProgramFixture.press("OK");
		// The old directory disappearing marks the end of the move; the checks below rely on it
		// being complete.
		ProgramFixture.waitFor("the old data directory to go", () -> !oldHome.exists());
		assertTrue(new File(newHome, "data/config.xml").isFile());
		final JTextComponent home = fieldBeside("Verzeichnis für alle Daten");
		assertEquals(newHome.getAbsolutePath(), onEdt(() -> home.getText()));
		// A line logged after the move must land in the new home's system.log, so logging follows
		// the directory.
		Logger.getLogger(getClass()).info("nach dem Umzug");
		assertTrue(new String(Files.readAllBytes(new File(newHome, "system.log").toPath()), "UTF-8").contains("nach dem Umzug"));
		restart();
		assertEquals(newHome, program.get(GlobalConfiguration.class).getBradeviaHomeDir());
		assertEquals("versand", program.get(BradeviaConfiguration.class).getEmailConfiguration().getSmtpUsername());
		// the backups stay where they were set (the old home's backups folder); the data does not come back
		assertFalse(new File(oldHome, "data").exists());
	}

	@Test
	public void anOrderStateAddedWithItsStepIsThereAfterARestart() throws Exception {
		open();
		show("Bradevia", "Auftragsstatus");
		final JTable table = onEdt(() -> ProgramFixture.find(shownSetting(), JTable.class).get(0));
		// A copy is taken so that the size and contains checks below compare against the states as
		// they were, even if the configuration's list changes.
		final List<OrderState> before = new ArrayList<OrderState>(program.get(BradeviaConfiguration.class).getOrderstates());
		final OrderState bought = before.get(1);
		assertEquals(1, (int) bought.getPosition());
		// Opening the "Bearbeiten" cell puts its buttons into the table, and the one with the
		// tooltip "Neuer Status dahinter" inserts a state after the edited row. Editing row 1
		// therefore puts the new state at index 2.
		edit(table, bought, "Bearbeiten");
		onEdt(() -> {
			for (JButton button : ProgramFixture.find(table, JButton.class)) {
				if ("Neuer Status dahinter".equals(button.getToolTipText())) {
					button.doClick();
				}
			}
			return null;
		});
		List<OrderState> after = program.get(BradeviaConfiguration.class).getOrderstates();
		assertEquals(before.size() + 1, after.size());
		final OrderState added = after.get(2);
		assertFalse(before.contains(added));
		assertFalse(added.getSetPaidDate());
		// The "Aktionen" editor offers one check box per action, labelled with the action's
		// localized name. Only the paid-date box is clicked.
		edit(table, added, "Aktionen");
		onEdt(() -> {
			for (JCheckBox box : ProgramFixture.find(table, JCheckBox.class)) {
				if (box.getText().equals(added.getSetPaidDateST().getLocalizedName())) {
					box.doClick();
				}
			}
			// stopCellEditing commits the editor's value to the state; without it the tick would
			// be lost.
			return table.getCellEditor().stopCellEditing();
		});
		final String name = added.getOrderstateName();
		restart();
		// Index 2 again, so the insert position must also survive the restart.
		OrderState loaded = program.get(BradeviaConfiguration.class).getOrderstates().get(2);
		assertEquals(name, loaded.getOrderstateName());
		assertTrue(loaded.getSetPaidDate());
		// The shipping-date flag stays false, so the click changed only the paid-date action.
		assertFalse(loaded.getSetShippingDate());
	}

	/** Starts the program on the folder, without the wizard. */
	private void start() throws Exception {
		program = ProgramFixture.startInTestMode(folder.getRoot());
	}

	/** Opens Bearbeiten ▸ Einstellungen (starting the program first if needed). */
	private void open() throws Exception {
		if (program == null) {
			start();
		}
		preferences = program.openPreferences();
	}

	/** Presses System ▸ Beenden, waits until all is saved, and starts again on the same folder. */
	private void restart() throws Exception {
		ProgramFixture.idle();
		program.exit();
		start();
	}

	/** Presses the button of the named setting below the named category in the bar. */
	private void show(final String category, final String setting) throws Exception {
		onEdt(() -> {
			boolean inCategory = false;
			// Walks the components in the order find returns them, and a bold label opens a
			// category. This relies on that order following the bar from top to bottom; otherwise
			// a setting is matched under the wrong category.
			for (Component component : ProgramFixture.find(preferences, Component.class)) {
				if (component instanceof JLabel && component.getFont().isBold()) {
					inCategory = category.equals(((JLabel) component).getText());
				} else if (inCategory && component.getClass() == JToggleButton.class
						&& setting.equals(((AbstractButton) component).getText())) {
					((AbstractButton) component).doClick();
					return null;
				}
			}
			throw new AssertionError("no setting " + category + " - " + setting);
		});
		// Waits until the events from the click are handled, so that the new card is in place for
		// the next lookup.
		ProgramFixture.idle();
	}

	/** The component of the setting the configuration shows. */
	private Container shownSetting() {
		// Only the first card-layout panel found counts. The caller must be on the event thread,
		// as the onEdt wrappers ensure.
		for (JPanel panel : ProgramFixture.find(preferences, JPanel.class)) {
			if (panel.getLayout() instanceof CardLayout) {
				for (Component card : panel.getComponents()) {
					if (card.isVisible()) {
						// A card inside a scroll pane is unwrapped to its view, so that lookups
						// and coordinates refer to the panel itself.
						return (Container) (card instanceof JScrollPane ? ((JScrollPane) card).getViewport().getView() : card);
					}
				}
			}
		}
		// null when no card-layout panel has a visible card.
		return null;
	}

	/** The text field to the right of the label, in the shown setting, as a user finds it. */
	private JTextComponent fieldBeside(final String label) throws Exception {
		return onEdt(() -> {
			Container setting = shownSetting();
			for (JLabel candidate : ProgramFixture.find(setting, JLabel.class)) {
				// The label text is trimmed, so a label with padding spaces still matches.
				if (candidate.isShowing() && label.equals(candidate.getText().trim())) {
					// Bounds are converted into the setting's coordinates because label and fields
					// can sit in different nested panels with their own origins.
					Rectangle at = SwingUtilities.convertRectangle(candidate.getParent(), candidate.getBounds(), setting);
					JTextComponent nearest = null;
					for (JTextComponent field : ProgramFixture.find(setting, JTextComponent.class)) {
						Rectangle f = SwingUtilities.convertRectangle(field.getParent(), field.getBounds(), setting);
						// For example, a label at x 10, y 40, height 20 has its centre at 50. A
						// field at x 120 spanning y 38 to 62 qualifies, and beats another
						// qualifying field at x 300 because it is further left.
						if (field.isShowing() && f.x > at.x && f.y <= at.getCenterY() && at.getCenterY() <= f.y + f.height
								&& (nearest == null || f.x < SwingUtilities.convertRectangle(nearest.getParent(), nearest.getBounds(), setting).x)) {
							nearest = field;
						}
					}
					// null when the label is found but no showing field lies to its right on that
					// line.
					return nearest;
				}
			}
			throw new AssertionError("no field " + label);
		});
	}

	/** Types the text into the field and presses Enter. */
	private static void enter(final JTextComponent field, final String text) throws Exception {
		ProgramFixture.typeInto(field, text);
		// The key event goes through the system event queue, so the field's key bindings handle it
		// as a real Enter press.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		// Waits until the Enter has been processed, so that a validation dialog or a stored value
		// is there for the caller.
		ProgramFixture.idle();
	}

	/** Starts editing the cell of the state's row in the named column, as a click on it does. */
	private static void edit(final JTable table, final OrderState state, final String column) throws Exception {
		onEdt(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				// Rows are matched by the state's name in column 0.
				if (state.getOrderstateName().equals(table.getValueAt(row, 0))) {
					for (int col = 0; col < table.getColumnCount(); col++) {
						if (column.equals(table.getColumnModel().getColumn(col).getHeaderValue())) {
							// Columns are matched by header value, so moving a column does not
							// break the lookup. The boolean result of editCellAt is returned.
							return table.editCellAt(row, col);
						}
					}
				}
			}
			throw new AssertionError("no row " + state.getOrderstateName());
		});
	}

	/**
	 * Shorthand for running the callable on the event thread and returning its result.
	 */
	private static <T> T onEdt(Callable<T> callable) throws Exception {
		return ProgramFixture.onEdt(callable);
	}
}
