/*
 * Shows several emails in one window, one EmailPanel tab per email, and sends all of them with a
 * single button. The send button reads the email of every tab in tab order and hands the list to
 * the EmailSender. The sender reports sent emails back through a registered callback, which
 * removes their tabs on the event dispatch thread and disposes the window once no tab is left. The
 * callback is unregistered when the window closes, or after the last tab is gone. A main method
 * opens the window with ten generated emails and a sender that only waits before reporting.
 */
package de.bradevia.gui;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.ConfigurationModule;
import de.bradevia.control.AbstractEmailSender;
import de.bradevia.control.EmailSender;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Email;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.EmailText;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.magiera.jakob.rib.BackgroundWorkDisplayer.ResultReceiver;

public class MultiEmailWindow extends AbstractEmailWindow implements EmailView {
	/**
	 * Every tab component is an EmailPanel; the casts in the send listener and in findEmailPanel
	 * depend on that.
	 */
	final JTabbedPane emailTabs = new JTabbedPane();
	private final JButton multiSendButton = new JButton(
			ResourceProvider.instance().getText("TEXT_Send_All"));

	public MultiEmailWindow(final Dialog parent, final List<Email> emails, final boolean supportMode,
			final BradeviaConfiguration configuration, final EmailSender emailSender) {
		super(parent, configuration);
		init(emails, supportMode, configuration, emailSender);
	}

	public MultiEmailWindow(final Window parent, final List<Email> emails, final boolean supportMode,
			final BradeviaConfiguration configuration, final EmailSender emailSender) {
		super(parent, configuration);
		init(emails, supportMode, configuration, emailSender);
	}

	private void init(final List<Email> emails, final boolean supportMode,
			final BradeviaConfiguration configuration, final EmailSender emailSender) {
		multiSendButton.setToolTipText(ResourceProvider.instance().getText("TEXT_Sends_all_emails_at_once"));

		// removes the tabs of sent emails and closes the window once no tab is left
		final ResultReceiver<List<Email>> callback = new ResultReceiver<List<Email>>() {
			@Override
			public void receiveResult(final List<Email> emailsSent) {
				// Inside the Runnable below, this means the Runnable, so the receiver is kept here
				// to unregister it later.
				final ResultReceiver<List<Email>> tempRef = this;
				// Swing components must be changed on the event dispatch thread, and the result
				// may arrive on whatever thread the sender reports from.
				BradeviaUtil.invokeOnEDT(new Runnable() {
					@Override
					public void run() {
						for (final Email email : emailsSent) {
							final EmailPanel emailPanel = findEmailPanel(email);
							emailTabs.remove(emailPanel);
						}

						if (emailTabs.getComponentCount() == 0) {
							try {
								// The finally block unregisters the callback even if dispose
								// throws.
								dispose();
							} finally {
								emailSender.removeEmailSentCallback(tempRef);
							}
						}
					}
				});
			}
		};
		emailSender.addEmailSentCallback(callback);
		// Unregisters the callback when the window is closed, so a window closed before all emails
		// are sent stops receiving results.
		addCloseCallback(emailSender, callback);

		final ActionListener multiSendButtonListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final List<Email> emailsForSending = new ArrayList<Email>(emailTabs.getTabCount());
				for (int i = 0; i < emailTabs.getTabCount(); i++) {
					final EmailPanel emailPanel = (EmailPanel) emailTabs.getComponentAt(i);
					final Email email = emailPanel.getEmail(true);
					emailsForSending.add(email);
				}

				// supportMode is the value given to the constructor, used for the whole batch.
				emailSender.send(emailsForSending, supportMode);
			}
		};
		multiSendButton.addActionListener(multiSendButtonListener);

		buildLayout(emails, supportMode, configuration, emailSender);
	}

	private void buildLayout(final List<Email> emails, final boolean supportMode,
			final BradeviaConfiguration configuration, final EmailSender emailSender) {
		// One growing column and three rows, filled in order by the counter i: row 1 holds the
		// buttons, row 2 the 7dlu separator, and row 3 the tabs, which fill and take the spare
		// height.
		final FormLayout layout = new FormLayout("pref:grow", // columns
				"pref,7dlu,fill:pref:grow");
		final DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
		buttonPanel.add(multiSendButton);

		// A 1x1 grid lets the single form panel added at the end fill the whole window.
		setLayout(new GridLayout(1, 1));
		builder.setDefaultDialogBorder();

		int i = 1;
		final CellConstraints cc = new CellConstraints();

		builder.add(buttonPanel, cc.xy(1, i++));
		builder.addSeparator("", cc.xy(1, i++));

		for (final Email email : emails) {
			final EmailPanel emailPanel = new EmailPanel(email, supportMode, configuration, emailSender);
			final String recipient = email.getRecipientName();
			// JTabbedPane.add(Component) takes the tab title from the component name, so each tab
			// is titled with the recipient name.
			emailPanel.setName(recipient);
			final UpdaterDocumentListener dl = new UpdaterDocumentListener() {
				@Override
				protected void updateOccured(final String text) {
					// Each text change makes the panel rebuild its email with getEmail(false); the
					// returned value is not used here.
					emailPanel.getEmail(false);
				}
			};
			emailPanel.addDocumentListener(dl);
			emailTabs.add(emailPanel);
		}

		final ChangeListener cl = new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				getCurrentEmail();
			}
		};
		emailTabs.addChangeListener(cl);

		builder.add(emailTabs, cc.xy(1, i++));

		final JPanel panel = builder.getPanel();
		add(panel);
	}

	/**
	 * Linear search over the tabs for the first panel whose email equals the given one; returns
	 * null when no tab matches.
	 */
	final EmailPanel findEmailPanel(final Email email) {
		for (final Component component : emailTabs.getComponents()) {
			final EmailPanel emailPanel = (EmailPanel) component;
			if (emailPanel.getEmail(false).equals(email)) {
				return emailPanel;
			}
		}
		
		return null;
	}

	private Email getCurrentEmail() {
		final EmailPanel selectedComponent = (EmailPanel) emailTabs.getSelectedComponent();
		// No tab is selected when the pane is empty, for example after every email has been sent.
		if (selectedComponent == null) {
			return null;
		}
		
		return selectedComponent.getEmail(false);
	}

	public static void main(final String[] args) {
		final JFrame frame = new JFrame();

		final AbstractModule configModule = new AbstractModule() {
			@Override
			protected void configure() {
				install(new ConfigurationModule());
				install(new GuiModule());
			}
		};
		final Injector injector = Guice.createInjector(configModule);
		final BradeviaConfiguration configuration = injector.getInstance(BradeviaConfiguration.class);

		final AbstractEmailSender emailSender = new AbstractEmailSender() {
			@Override
			public void send(final List<Email> emails, final boolean supportMode) {
				try {
					// Waits 400 ms per email, so ten emails take about four seconds, then reports
					// the whole list to the callbacks at once.
					for (int i = 0; i < emails.size(); i++) {
						Thread.sleep(400);
					}

					notifyCallbacks(emails);
				} catch (final InterruptedException e) {
					// Interruption is rethrown unchecked because send declares no checked
					// exception.
					throw new RuntimeException(e);
				}
			}
		};

		final List<Email> emails = new ArrayList<Email>();
		// Builds ten emails addressed user0 to user9, all with the same content and sender.
		for (int i = 0; i < 10; i++) {
			final Email email = new Email(new EmailAddress("user" + i + "@shop.example"));
			final EmailText emailContent = new EmailText("blub", "bla");
			email.setContent(emailContent);
			final EmailAddress sender = new EmailAddress("sender@mail.example");
			email.setSender(sender);
			emails.add(email);
		}
		// A bare null matches both constructors; Java picks the Dialog one because Dialog is a
		// subclass of Window.
		final MultiEmailWindow simpleEmailWindow = new MultiEmailWindow(null, emails, false, configuration,
				emailSender);
		simpleEmailWindow.setSize(800, 600);
		simpleEmailWindow.setVisible(true);
		frame.dispose();
	}

	/**
	 * Ties the callback's removal to the windowClosed event, which dispose also fires.
	 */
	@Override
	public void addCloseCallback(final EmailSender emailSender, final ResultReceiver<List<Email>> callback) {
		final WindowAdapter windowAdapter = new WindowAdapter() {
			@Override
			public void windowClosed(final WindowEvent windowEvent) {
				emailSender.removeEmailSentCallback(callback);
			}
		};
		addWindowListener(windowAdapter);
	}

	@Override
	public void showView() {
		setVisible(true);
	}

}
