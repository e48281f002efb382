/*
 * Drives the program's e-mail sending against a GreenMail SMTP server on a free local port and
 * checks what arrives there. Each test starts from the same setup: the program in test mode, one
 * seller selected, an SMTP login and a blind-copy address in the e-mail configuration, and two
 * generated orders in the second order state. The tests press toolbar actions, table cells and
 * dialog buttons through ProgramFixture. They then read the mailboxes through inbox and mailTo and
 * the Order objects the program itself changes.
 */
package de.bradevia.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JTabbedPane;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.config.EmailConfiguration;
import de.bradevia.config.InvoiceTemplate;
import de.bradevia.gui.OrderTable;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;

/**
 * E-mails of an order's state (toolbar "E-Mails erzeugen", the multi-mail window) and a single mail from the
 * order table's e-mail cell, sent to a local SMTP server set in the program's e-mail configuration.
 */
public class EmailJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GreenMail smtp;

	private ProgramFixture program;

	private BradeviaConfiguration config;

	/**
	 * The order state the two orders start in; its getNext is the state a successful mail job
	 * moves them to.
	 */
	private OrderState ordered;

	/**
	 * The same Order instances that go into the program's model, so status checks read the
	 * program's own state.
	 */
	private final List<Order> orders = new ArrayList<Order>();

	@Before
	public void startWithTwoOrderedOrdersAndAMailServer() throws Exception {
		// Port 0 with dynamicPort lets the server take a free port, which is read back below for
		// the program's configuration.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		// The login the program must present; the same name and password go into the e-mail
		// configuration.
		smtp.setUser("seller@shop.example", "smtpuser", "geheim");
		smtp.start();
		program = ProgramFixture.startInTestMode(folder.getRoot());
		// collectLog comes after start, as its comment asks, and clears what an earlier test
		// logged.
		ProgramFixture.collectLog();
		config = program.get(BradeviaConfiguration.class);
		// Configuration and model are changed on the EDT, where the program's Swing code reads
		// them.
		ProgramFixture.onEdt(new Callable<Void>() {
			@Override
			public Void call() {
				EbayUser user = config.getEbayUser("seller_one");
				program.mainWindow().setSelectedUser(user);
				config.getUserConfiguration().setEmail(new EmailAddress("seller@shop.example"));
				EmailConfiguration email = config.getEmailConfiguration();
				email.setSmtpHostName("127.0.0.1");
				email.setSmtpPort(smtp.getSmtp().getPort());
				email.setSmtpUsername("smtpuser");
				email.setSmtpPassword("geheim");
				// Every sent mail should also reach this blind-copy box; the first test counts two
				// copies there.
				email.setBccEmailAddress(new EmailAddress("copies@shop.example"));
				ordered = config.getOrderstates().get(1);
				// createOrders uses a fixed seed, so the two orders' buyers, addresses and
				// articles are the same in every run.
				orders.addAll(ProgramFixture.createOrders(config, 2, ordered));
				program.get(ApplicationController.class).getModel().addOrders(user, orders);
				return null;
			}
		});
	}

	@After
	public void closeWindowsAndStopMailServer() throws Exception {
		ProgramFixture.disposeAllWindows();
		smtp.stop();
	}

	@Test
	public void generateEmailsSendsTheMailsOfTheStateWithCopiesAndAdvancesTheOrders() throws Exception {
		final Window window = switchTheInvoiceOffAndOpenTheMailWindow();
		ProgramFixture.press("Alle senden");

		// Blocks up to 20 seconds until the server has received at least two messages, before the
		// mailboxes are read.
		assertTrue(smtp.waitForIncomingEmail(20000, 2));
		for (Order order : orders) {
			MimeMessage mail = mailTo(order.getEmail().getValue());
			String article = order.getArticlename().iterator().next().toString();
			assertEquals("Ihr Kauf: " + article + " (Artikel " + order.getArticlenumber().iterator().next() + ")",
					mail.getSubject());
			assertEquals("seller@shop.example", ((InternetAddress) mail.getFrom()[0]).getAddress());
			String text = text(mail);
			assertTrue(text, text.startsWith("Hallo " + order.getBuyer().getAddress().getName() + ","));
			assertTrue(text, text.contains(article) && text.contains("Kaufstr. 24"));
			// Placeholders left in the text would mean the template was not filled for this order.
			assertFalse(text, text.contains("[bname]") || text.contains("[emailbill]") || text.contains("[iban]"));
		}
		assertEquals("copies", 2, inbox("copies@shop.example").size());
		// The log message, the closed window and the advanced states together show that the whole
		// job finished.
		ProgramFixture.waitForLog("2 E-Mail(s) versandt.");
		ProgramFixture.waitFor("the mail window to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !window.isShowing();
			}
		});
		for (Order order : orders) {
			assertEquals(ordered.getNext(), order.getStatus());
		}
	}

	@Test
	public void theSendButtonOfOneTabSendsThatMailAloneAndAdvancesItsOrderAlone() throws Exception {
		final Window window = switchTheInvoiceOffAndOpenTheMailWindow();
		ProgramFixture.press("Senden");

		assertTrue(smtp.waitForIncomingEmail(20000, 1));
		ProgramFixture.idle();
		// Which tab's mail goes out depends on the tab shown, so the sent order is found by whose
		// mailbox holds a mail.
		Order sent = inbox(orders.get(0).getEmail().getValue()).isEmpty() ? orders.get(1) : orders.get(0);
		Order kept = sent == orders.get(0) ? orders.get(1) : orders.get(0);
		assertEquals(1, inbox(sent.getEmail().getValue()).size());
		assertTrue(inbox(kept.getEmail().getValue()).isEmpty());
		assertEquals(ordered.getNext(), sent.getStatus());
		assertEquals(ordered, kept.getStatus());
		assertTrue(window.isShowing());
		// The sent mail's tab is removed and the other one stays.
		assertEquals(1, ProgramFixture.find(window, JTabbedPane.class).get(0).getTabCount());
	}

	@Test
	public void invoicesGeneratedBeforeGoAlongAsPdfAttachments() throws Exception {
		// With attachments on, the mail job takes along the invoice documents the invoice action
		// generates first.
		config.getInvoiceConfiguration().setSendInvoicesAsAttachment(true);
		program.toolbar(ordered.getInvoiceTemplatesForGenerationST().getLocalizedName());
		// One generated document per order must exist before the mails are made, otherwise no
		// attachment could go along.
		ProgramFixture.waitFor("the invoices", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return orders.get(0).getCurrentGeneratedDocuments().size() == 1
						&& orders.get(1).getCurrentGeneratedDocuments().size() == 1;
			}
		});
		// idle waits for any progress bar of the invoice job to vanish before the next action
		// starts.
		ProgramFixture.idle();
		program.toolbar(ordered.getEmailTemplatesForGenerationST().getLocalizedName());
		ProgramFixture.press("Alle senden");

		assertTrue(smtp.waitForIncomingEmail(20000, 2));
		for (Order order : orders) {
			Multipart parts = (Multipart) mailTo(order.getEmail().getValue()).getContent();
			assertEquals(2, parts.getCount());
			Part pdf = parts.getBodyPart(1);
			assertEquals("Rechnung" + order.getInvoiceId() + ".pdf", pdf.getFileName());
			// A PDF begins with the bytes "%PDF"; ISO-8859-1 maps each byte to one char, so the
			// check sees them unchanged.
			assertTrue(new String(IOUtils.toByteArray(pdf.getInputStream()), "ISO-8859-1").startsWith("%PDF"));
		}
	}

	@Test
	public void theEmailCellSendsOneMailWithTheChosenTemplateAndLeavesTheStateAlone() throws Exception {
		final OrderTable table = program.mainWindow().getMainTable();
		int[] cell = ProgramFixture.onEdt(new Callable<int[]>() {
			@Override
			public int[] call() {
				for (int c = 0; c < table.getColumnCount(); c++) {
					for (int r = 0; r < table.getRowCount(); r++) {
						// Scans the table cell by cell for the first order's e-mail address, so
						// the test does not depend on column order.
						if (orders.get(0).getEmail().equals(table.getValueAt(r, c))) {
							return new int[] { r, c };
						}
					}
				}
				return null;
			}
		});
		ProgramFixture.clickCell(table, cell[0], cell[1]);
		// Presses the button with this text once it shows after the click; the mail that goes out
		// must carry the subject checked below.
		ProgramFixture.press("Zahlungseingang");
		final Window window = ProgramFixture.window("E-Mail senden");
		ProgramFixture.press("Senden");

		assertTrue(smtp.waitForIncomingEmail(20000, 1));
		MimeMessage mail = mailTo(orders.get(0).getEmail().getValue());
		assertEquals("Zahlung erhalten: " + orders.get(0).getArticlename().iterator().next() + " (Artikel "
				+ orders.get(0).getArticlenumber().iterator().next() + ")", mail.getSubject());
		// The greeting carries the name that createOrders gave the first order's buyer.
		assertTrue(text(mail).startsWith("Hallo Auc1 Bradevia1,"));
		assertTrue(inbox(orders.get(1).getEmail().getValue()).isEmpty());
		ProgramFixture.waitFor("the mail window to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !window.isShowing();
			}
		});
		// A single mail from the cell leaves the order's state as it was.
		assertEquals(ordered, orders.get(0).getStatus());
	}

	@Test
	public void anUnreachableMailServerShowsTheErrorAndKeepsMailsAndOrders() throws Exception {
		// With the server stopped before sending, the connection fails and the program must show
		// its error dialog.
		smtp.stop();
		final Window window = switchTheInvoiceOffAndOpenTheMailWindow();
		ProgramFixture.press("Alle senden");
		Window error = ProgramFixture.window("Fehler");
		// The first text component in the dialog holds the message shown to the user.
		String message = ProgramFixture.find(error, javax.swing.text.JTextComponent.class).get(0).getText();
		assertTrue(message, message.startsWith("E-Mail konnte nicht versandt werden"));
		ProgramFixture.press("OK");
		ProgramFixture.idle();
		assertTrue(window.isShowing());
		// Both tabs stay after the failure, so no mail is dropped.
		assertEquals(2, ProgramFixture.find(window, JTabbedPane.class).get(0).getTabCount());
		assertEquals(ordered, orders.get(0).getStatus());
	}

	/**
	 * Switches the invoice of "Artikel gekauft" off, which leaves e-mails its only job, presses its toolbar action and
	 * waits for the mail window.
	 */
	private Window switchTheInvoiceOffAndOpenTheMailWindow() throws Exception {
		// With an empty invoice list, the state's toolbar action only makes e-mails.
		ordered.setInvoiceTemplatesForGeneration(Collections.<InvoiceTemplate> emptyList());
		program.toolbar(ordered.getEmailTemplatesForGenerationST().getLocalizedName());
		return ProgramFixture.window("E-Mail senden");
	}

	/** The mails delivered into the mailbox of the address. */
	private List<MimeMessage> inbox(String address) throws Exception {
		List<MimeMessage> result = new ArrayList<MimeMessage>();
		// A null user yields an empty list, for an address that has no mailbox on the server.
		GreenMailUser user = smtp.getManagers().getUserManager().getUserByEmail(address);
		if (user != null) {
			for (StoredMessage message : smtp.getManagers().getImapHostManager().getInbox(user).getMessages()) {
				result.add(message.getMimeMessage());
			}
		}
		return result;
	}

	private MimeMessage mailTo(String address) throws Exception {
		List<MimeMessage> mails = inbox(address);
		// Exactly one mail per address is expected; more or none fails the test here.
		assertEquals("mails to " + address, 1, mails.size());
		return mails.get(0);
	}

	private static String text(Part part) throws Exception {
		if (part.getContent() instanceof Multipart) {
			// Takes the first body part, the text in front of any attachments.
			return text(((Multipart) part.getContent()).getBodyPart(0));
		}
		// Line ends are turned into "\n" so that startsWith and contains checks do not trip over
		// CRLF.
		return ((String) part.getContent()).replace("\r\n", "\n");
	}
}
