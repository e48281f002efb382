/*
 * Opens the configuration wizard from the menu, steps through its pages and types a user name and
 * an SMTP host, then finishes it. The test then exits and starts again on the same folder to read
 * both values back from the loaded configuration. The wizard's pages are built as it moves on, so
 * fields are only looked up once a poll has found them showing.
 */
package de.bradevia.gui.config;

import static org.junit.Assert.assertEquals;

import java.awt.Window;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;

/**
 * The configuration wizard on demand (System ▸ Einrichtungsassistent).
 */
public class ConfigurationWizardTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theWizardFromTheSystemMenuSavesItsPages() throws Exception {
		ProgramFixture program = ProgramFixture.startInTestMode(folder.getRoot());
		program.menu("Einrichtungsassistent");
		// Waits for the wizard's window by its title; it is kept for the lookups and the closing
		// check below.
		final Window wizard = ProgramFixture.window("Erstmalige Konfiguration");
		ProgramFixture.press("Weiter >");
		ProgramFixture.typeInto(showingField(wizard, "ebayuser"), "seller_two");
		ProgramFixture.press("Weiter >");
		// The isEmpty check keeps get(0) from failing while the e-mail page is still being added.
		ProgramFixture.waitFor("the e-mail page", () -> !ProgramFixture.find(wizard, EmailConfigurationPanel.class).isEmpty()
				&& ProgramFixture.find(wizard, EmailConfigurationPanel.class).get(0).isShowing());
		// The first text field of the e-mail panel is taken as the SMTP server. A new field placed
		// before it would receive the host instead.
		JTextField smtpServer = ProgramFixture.onEdt(
				() -> ProgramFixture.find(ProgramFixture.find(wizard, EmailConfigurationPanel.class).get(0), JTextField.class).get(0));
		ProgramFixture.typeInto(smtpServer, "smtp.example.org");
		ProgramFixture.press("Weiter >");
		ProgramFixture.press("Fertigstellen");
		// The wizard must be gone before exiting, so that the values are written before the
		// program stops.
		ProgramFixture.waitFor("the wizard to close", () -> !wizard.isShowing());
		program.exit();

		program = ProgramFixture.start(folder.getRoot());
		BradeviaConfiguration configuration = program.get(BradeviaConfiguration.class);
		assertEquals("seller_two", configuration.getPrimaryEbayUser().getUsername());
		assertEquals("smtp.example.org", configuration.getEmailConfiguration().getSmtpHostName());
	}

	/**
	 * Polls until a showing text field with the given component name exists. Fields of pages not
	 * yet reached are in the tree but not showing, so they are skipped.
	 */
	private static JTextField showingField(final Window window, final String name) throws Exception {
		// The one-element array lets the lambda hand the field back, since a lambda may only
		// capture effectively final locals.
		final JTextField[] found = new JTextField[1];
		ProgramFixture.waitFor("the field " + name, () -> {
			for (JTextField field : ProgramFixture.find(window, JTextField.class)) {
				if (name.equals(field.getName()) && field.isShowing()) {
					found[0] = field;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
