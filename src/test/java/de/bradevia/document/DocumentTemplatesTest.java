/*
 * Opens the preferences page for document templates and drives its buttons: restoring a broken
 * template from the bundled resource, previewing it without writing a document, and choosing the
 * template editor installation that the edit buttons start. Setup starts the program on a new
 * folder, clicks the toggle labelled Dokumentvorlagen and polls until the template panel exists
 * and shows. The tests then find the panel's buttons by text and by position among buttons with
 * the same text, and queue clicks with invokeLater so that the confirm, error and file-chooser
 * dialogs they open can be handled from the test thread.
 */
package de.bradevia.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.view.JRViewer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.gui.config.DocumentTemplatePanel;

/**
 * J35: the document templates in the configuration (Dokumente ▸ Dokumentvorlagen).
 */
public class DocumentTemplatesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProgramFixture program;

	private DocumentTemplatePanel panel;

	@Before
	public void showTheDocumentTemplates() throws Exception {
		program = ProgramFixture.startInTestMode(folder.getRoot());
		program.openPreferences();
		ProgramFixture.onEdt(() -> {
			// Every toggle button with that text is clicked; this runs on the event thread because
			// it walks and clicks Swing components.
			for (JToggleButton setting : ProgramFixture.find(program.mainWindow(), JToggleButton.class)) {
				if ("Dokumentvorlagen".equals(setting.getText())) {
					setting.doClick();
				}
			}
			return null;
		});
		// The panel appears only after the click has been processed, so the test polls and also
		// stores the panel it finds for the helpers below.
		ProgramFixture.waitFor("the template panel", () -> {
			List<DocumentTemplatePanel> found = ProgramFixture.find(program.mainWindow(), DocumentTemplatePanel.class);
			panel = found.isEmpty() ? null : found.get(0);
			return panel != null && panel.isShowing();
		});
	}

	@After
	public void exit() throws Exception {
		program.exit();
		// the previews outlive the program
		ProgramFixture.disposeAllWindows();
	}

	@Test
	public void aBrokenTemplateIsRestoredAndItsPreviewShowsATestDocumentWithoutWritingOne() throws Exception {
		File template = new File(program.get(GlobalConfiguration.class).getTemplateDir(), "invoice.jrxml");
		// Invalid content makes the template unusable until it is restored.
		Files.write(template.toPath(), "kaputt".getBytes(StandardCharsets.UTF_8));
		// The first restore button belongs to the invoice template, whose file is checked below.
		click("Standard wiederherstellen", 0);
		ProgramFixture.window("Standard-Dokumentvorlage wiederherstellen");
		assertTrue(shows("Alle Änderungen an der Dokumentvorlage gehen verloren. Fortfahren?"));
		ProgramFixture.press("Ja");
		String standard = IOUtils.toString(getClass().getResourceAsStream("/de/bradevia/res/invoice.jrxml"), "UTF-8");
		// The file is compared as a whole with the bundled resource, polling because the restore
		// runs after the confirmation is closed.
		ProgramFixture.waitFor("the standard template", () -> standard.equals(new String(Files.readAllBytes(template.toPath()), "UTF-8")));
		// The state count is taken before the preview so the test can show that the preview adds
		// no order states.
		int states = program.get(BradeviaConfiguration.class).getOrderstates().size();

		click("Vorschau", 0);
		ProgramFixture.waitFor("the preview", () -> preview() != null);
		// The shown report is exported to PDF, so the same text extraction as for written
		// documents can be used.
		String text = ProgramFixture.pdfText(JasperExportManager.exportReportToPdf(ProgramFixture.onEdt(() -> ProgramFixture.shownReport(preview()))));
		assertTrue(text, text.contains("Rechnung Nr.") && text.contains("Gesamtbetrag"));
		// The preview fills its test document in memory only; nothing is written to the invoice
		// folder.
		assertEquals(0, program.get(GlobalConfiguration.class).getInvoiceDir().list().length);
		assertEquals(states, program.get(BradeviaConfiguration.class).getOrderstates().size());
	}

	@Test
	public void iReportIsTakenOnlyFromADirectoryThatHoldsItAndOpensTheTemplate() throws Exception {
		File before = program.get(BradeviaConfiguration.class).getIReportHomeDirectory();
		File elsewhere = folder.newFolder("elsewhere");
		// A folder with no launcher in it is rejected with an error, leaves the configured
		// directory unchanged and keeps the edit button disabled.
		choose(elsewhere);
		ProgramFixture.window("Fehler");
		assertTrue(shows("Kein iReport gefunden in " + elsewhere));
		ProgramFixture.press("OK");
		assertEquals(before, program.get(BradeviaConfiguration.class).getIReportHomeDirectory());
		assertFalse(ProgramFixture.onEdt(() -> button("Bearbeiten...", 0).isEnabled()));

		// an installation whose launcher notes what it is asked to open
		File iReport = folder.newFolder("iReport-3.0.0");
		File launcher = new File(new File(iReport, "bin"), "ireport");
		launcher.getParentFile().mkdirs();
		// The script writes the arguments it was started with into a file named after itself plus
		// ".opened", so the test can read which template path the program passed.
		Files.write(launcher.toPath(), "#!/bin/sh\necho \"$@\" > \"$0.opened\"\n".getBytes(StandardCharsets.UTF_8));
		launcher.setExecutable(true);
		choose(iReport);
		// The second edit button is enabled only once the new directory has been accepted.
		ProgramFixture.waitFor("the edit buttons", () -> button("Bearbeiten...", 1).isEnabled());
		assertEquals(iReport, program.get(BradeviaConfiguration.class).getIReportHomeDirectory());
		click("Bearbeiten...", 1);
		File opened = new File(launcher.getPath() + ".opened");
		// The launcher runs as a separate process, so the test waits until the file has content.
		ProgramFixture.waitFor("iReport to be started", () -> opened.length() > 0);
		assertEquals(new File(program.get(GlobalConfiguration.class).getTemplateDir(), "packinglist.jrxml").getPath(),
				new String(Files.readAllBytes(opened.toPath()), "UTF-8").trim());
	}

	/** The index-th button of the panel with the text. */
	private AbstractButton button(String text, int index) {
		List<AbstractButton> buttons = new ArrayList<AbstractButton>();
		for (AbstractButton button : ProgramFixture.find(panel, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				buttons.add(button);
			}
		}
		// Throws IndexOutOfBoundsException when fewer than index + 1 buttons carry the text.
		return buttons.get(index);
	}

	private void click(String text, int index) throws Exception {
		AbstractButton button = ProgramFixture.onEdt(() -> button(text, index));
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Chooses the directory as iReport's in the directory chooser of "Durchsuchen ...". */
	private void choose(File directory) throws Exception {
		click("Durchsuchen ...", 0);
		ProgramFixture.chooseInFileChooser(directory);
	}

	private static Window preview() {
		for (Window window : Window.getWindows()) {
			// Returns the first showing window that holds a report viewer, or null, which waitFor
			// treats as not yet.
			if (window.isShowing() && !ProgramFixture.find(window, JRViewer.class).isEmpty()) {
				return window;
			}
		}
		return null;
	}

	private static boolean shows(String text) throws Exception {
		return ProgramFixture.onEdt(() -> {
			for (Window window : Window.getWindows()) {
				for (JOptionPane pane : ProgramFixture.find(window, JOptionPane.class)) {
					// String.valueOf also covers messages that are components or null, and only
					// showing windows count.
					if (window.isShowing() && String.valueOf(pane.getMessage()).contains(text)) {
						return true;
					}
				}
			}
			return false;
		});
	}
}
