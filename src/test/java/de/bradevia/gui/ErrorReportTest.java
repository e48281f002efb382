/*
 * Tests the handling of uncaught exceptions. One test starts the program with "-exceptiontest",
 * walks the error dialog through reporting and sending, and reads the report from captured
 * standard output. The other throws an abort, a known error and an eBay API error from Swing and
 * from a plain thread, then checks which dialogs appear and which log panes and log file get each
 * error. shownMessage and paneText read dialogs and log panes on the event dispatch thread.
 */
package de.bradevia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXHyperlink;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ebay.sdk.SdkSoapException;
import com.ebay.soap.eBLBaseComponents.ErrorType;

import de.bradevia.BradeviaConstants;
import de.bradevia.ProgramFixture;
import de.bradevia.ebayapi.EbaySystemErrorException;

/**
 * The error dialog of uncaught exceptions, its report to the support address and the log views.
 */
public class ErrorReportTest {

	/**
	 * Each test's program gets its own data folder, which also holds the system.log read by the
	 * second test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exceptionTestShowsTheErrorDialogWhoseReportReachesTheSupportAddress() throws Exception {
		final ByteArrayOutputStream standInOutput = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The tee keeps console output visible while the buffer collects it, and autoflush makes
		// each println reach the buffer at once.
		System.setOut(new PrintStream(new TeeOutputStream(out, standInOutput), true));
		try {
			ProgramFixture.startStandIns();
			ProgramFixture.startInTestMode(folder.getRoot(), "-exceptiontest");
			ProgramFixture.window("Bradevia Fehlermanager");
			ProgramFixture.press("Fehler berichten");
			ProgramFixture.press("Senden");
			ProgramFixture.waitFor("the confirmation", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return "Die Fehlermeldung wurde versandt.".equals(shownMessage());
				}
			});
			ProgramFixture.press("OK");
		} finally {
			// Standard output is restored even when a step fails, so later tests do not write into
			// this buffer.
			System.setOut(out);
		}
		String report = standInOutput.toString("UTF-8");
		// The subject carries the message of the thrown exception, and the stack trace names the
		// method where it was raised.
		assertTrue(report, report.contains("Subject: Bradevia Fehlermeldung: lots of other text."));
		assertTrue(report, report.contains("MainWindow.initializeAfterShowing"));
		assertTrue(report, report.contains("Bradevia Version: "));
	}

	@Test
	public void anAbortShowsNothingKnownErrorsTheirTextAndAllGoToTheirLogs() throws Exception {
		ProgramFixture program = ProgramFixture.startInTestMode(folder.getRoot());
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Wrapped in a RuntimeException, the abort still shows no dialog and is not
				// logged, as the assertions below expect.
				throw new RuntimeException(new UserAbort("abgebrochen"));
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A known error shows its own message and its cause's message on two lines, not
				// the generic error dialog.
				throw new ErrorMessageException("Datei fehlt", new IOException("kein Zugriff"));
			}
		});
		ProgramFixture.waitFor("the message of the known error", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Because the abort shows nothing, the first String message found is the known
				// error's.
				return shownMessage() != null;
			}
		});
		assertEquals("Datei fehlt" + BradeviaConstants.NEWLINE + "kein Zugriff", shownMessage());
		ProgramFixture.press("OK");

		final ErrorType error = new ErrorType();
		error.setErrorCode("10007");
		error.setLongMessage("Interner Fehler");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Thrown on a new thread rather than the event dispatch thread, so uncaught
				// exceptions of other threads reach the handling too. The SDK exception is created
				// as an empty anonymous subclass.
				throw new EbaySystemErrorException(new SdkSoapException(error, null) {
				});
			}
		}).start();
		ProgramFixture.waitFor("the eBay error with the link to eBay's announcements", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for any showing window with a hyperlink starting with the community
				// address, which the eBay error dialog carries.
				for (Window window : Window.getWindows()) {
					for (JXHyperlink link : ProgramFixture.find(window, JXHyperlink.class)) {
						if (window.isShowing() && link.getText().startsWith("http://community.ebay.")) {
							return true;
						}
					}
				}
				return false;
			}
		});
		ProgramFixture.press("OK");

		String systemPane = paneText("SystemLog", Logger.getRootLogger());
		String ebayPane = paneText("EbayLog", Logger.getLogger("de.bradevia.ebayapi"));
		String systemLog = new String(Files.readAllBytes(new File(folder.getRoot(), "data/system.log").toPath()), StandardCharsets.UTF_8);
		// The system pane and the system.log file must agree: the known error is there, while the
		// abort and the eBay error are not.
		for (String log : new String[] { systemPane, systemLog }) {
			assertTrue(log, log.contains("Es ist ein Fehler aufgetreten:") && log.contains("Datei fehlt"));
			assertFalse(log, log.contains("abgebrochen"));
			assertFalse(log, log.contains("eBay API Fehler"));
		}
		// The eBay error goes only to the pane of the "de.bradevia.ebayapi" logger, with its code
		// in the text.
		assertTrue(ebayPane, ebayPane.contains("eBay API Fehler (Code: 10007)"));
		// The system log pane must be placed inside the main window.
		assertTrue(SwingUtilities.isDescendingFrom(((AppenderPane) Logger.getRootLogger().getAppender("SystemLog")).getJComponent(),
				program.mainWindow()));
	}

	/** The text of the showing message dialog, or null. */
	private static String shownMessage() {
		// Only showing windows count, and dialogs whose message is not a String, such as component
		// messages, are skipped.
		for (Window window : Window.getWindows()) {
			for (JOptionPane pane : ProgramFixture.find(window, JOptionPane.class)) {
				if (window.isShowing() && pane.getMessage() instanceof String) {
					return (String) pane.getMessage();
				}
			}
		}
		return null;
	}

	private static String paneText(final String appender, final Logger logger) throws Exception {
		return ProgramFixture.onEdt(new Callable<String>() {
			@Override
			public String call() {
				// Finds the appender by name, which must be an AppenderPane, and returns the text
				// of the first text area inside its component.
				return ProgramFixture.find(((AppenderPane) logger.getAppender(appender)).getJComponent(), JTextArea.class).get(0).getText();
			}
		});
	}
}
