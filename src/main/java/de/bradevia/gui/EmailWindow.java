/*
 * Shows one email in a window filled by an EmailPanel, and closes the window once the given sender
 * reports sent emails. Setup registers a result receiver with the sender. When that receiver
 * fires, it disposes the window on the event dispatch thread and unregisters itself. A window
 * listener also unregisters it if the window closes any other way. The main method wires a
 * configuration through Guice, a sender that only waits before notifying, and an email with ten
 * previewable dummy attachments, so the window can be tried by hand.
 */
package de.bradevia.gui;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;

import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.ConfigurationModule;
import de.bradevia.control.AbstractEmailSender;
import de.bradevia.control.EmailSender;
import de.bradevia.model.Email;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.EmailText;
import de.bradevia.model.PreviewableEmailAttachment;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

public class EmailWindow extends AbstractEmailWindow {
	private EmailPanel emailPanel;

	public EmailWindow(Dialog owner, Email email, BradeviaConfiguration config, boolean supportMode, EmailSender sender) {
		super(owner, config);
		init(email, supportMode, config, sender);
	}

	public EmailWindow(Window owner, Email current, BradeviaConfiguration config, boolean supportMode, EmailSender sender) {
		super(owner, config);
		init(current, supportMode, config, sender);
	}
	
	/**
	 * Both constructors share this setup; the panel must exist before buildLayout adds it.
	 */
	private void init(Email email, boolean supportMode, BradeviaConfiguration config, final EmailSender sender) {
		emailPanel = new EmailPanel(email, supportMode, config, sender);
		final BackgroundWorkDisplayer.ResultReceiver<List<Email>> callback = new BackgroundWorkDisplayer.ResultReceiver<List<Email>>() {
			public void receiveResult(List<Email> result) {
				// Inside the Runnable below, this would mean the Runnable, so the receiver is kept
				// here in order to unregister it.
				final BackgroundWorkDisplayer.ResultReceiver<List<Email>> tempRef = this;
				// Disposal is a Swing call, so it is moved onto the event dispatch thread.
				BradeviaUtil.invokeOnEDT(new Runnable() {
					public void run() {
						// the callback is removed whether or not disposing succeeds
						try {
							dispose();
						} catch (Throwable t) {
							sender.removeEmailSentCallback(tempRef);
							throw t;
						}
						sender.removeEmailSentCallback(tempRef);					
					}					
				});
			}
		};
		sender.addEmailSentCallback(callback);
		// Closed without sending, the window leaves the sender's callbacks too.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(final WindowEvent windowEvent) {
				sender.removeEmailSentCallback(callback);
			}
		});
		buildLayout();
	}	

	private void buildLayout() {
		// A one-by-one grid makes the single panel fill the whole window.
		setLayout(new GridLayout(1, 1));
		add(emailPanel);
	}
	
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		
		BradeviaConfiguration config = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				install(new ConfigurationModule());
				install(new GuiModule());
			}			
		}).getInstance(BradeviaConfiguration.class);
		
		AbstractEmailSender sender = new AbstractEmailSender() {
			@Override
			public void send(List<Email> emails, boolean ignoreErrors) {
				try {
					// Each email waits 400 ms, so three emails wait 1.2 seconds before the
					// callbacks fire and close the window.
					for (int i = 0; i < emails.size(); i++) {
						Thread.sleep(400);
					}
					notifyCallbacks(emails);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}			
		};
		
		Email email = new Email(new EmailAddress("webmaster@shop.example"));
		EmailText content = new EmailText("blub", "bla");
		email.setContent(content);
		EmailAddress sendFrom = new EmailAddress("test@shop.example");
		email.setSender(sendFrom);
		for (int i = 0; i < 10; i++) {
			PreviewableEmailAttachment att = createDummyAttachment(frame, "some attachment " + i);
			email.addEmailAttachment(att);
		}
				
		// The cast selects the Dialog-owner constructor, leaving the window without an owner.
		EmailWindow ew = new EmailWindow((Dialog) null, email, config, false, sender);
		ew.setVisible(true);
		
		frame.dispose();
	}


	private static PreviewableEmailAttachment createDummyAttachment(final JFrame frame, String description) {
		PreviewableEmailAttachment att = new PreviewableEmailAttachment(frame) {
			public void preview() {
				JOptionPane.showMessageDialog(frame, getDescription());
			}
		};
		// The path joins a fixed directory with the description, so each dummy attachment gets a
		// distinct path.
		String path = "/usr/home/docs/" + description;
		att.setPath(path);
		att.setDescription(description);
		return att;
	}
}
