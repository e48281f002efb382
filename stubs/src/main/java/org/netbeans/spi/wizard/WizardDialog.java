// Stand-in for Tim Boudreau's stand-alone Wizard library (org.netbeans.api/spi.wizard), written from its callers in de.bradevia.
package org.netbeans.spi.wizard;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * The modal dialog that shows a wizard: the list of steps on the sidebar image (UIManager key
 * wizard.sidebar.image), the current page, and Back, Next, Finish and Cancel.
 */
final class WizardDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Wizard wizard;
	private final Map<String, Object> settings = new HashMap<String, Object>();
	private final CardLayout cards = new CardLayout();
	private final JPanel content = new JPanel(cards);
	private final JLabel header = new JLabel();
	private final JLabel message = new JLabel(" ");
	private final JProgressBar busy = new JProgressBar();
	/**
	 * The button texts are fixed German strings in this stub, while the library takes its button
	 * labels from its own resource bundles.
	 */
	private final JButton back = new JButton("< Zurück");
	private final JButton next = new JButton("Weiter >");
	private final JButton finish = new JButton("Fertigstellen");
	private final JButton cancel = new JButton("Abbrechen");
	/**
	 * Pages are validated after any key or mouse event inside this dialog, run later on the event
	 * thread, not on each change of a component as in the library, so a value changed by code
	 * alone is not checked until the next input.
	 */
	private final AWTEventListener inputListener = e -> {
		if (e.getSource() instanceof Component && SwingUtilities.getWindowAncestor((Component) e.getSource()) == this) {
			SwingUtilities.invokeLater(() -> validatePage((Component) e.getSource(), e));
		}
	};
	private int index;
	private String problem;
	private boolean working;
	private boolean stuck;
	private Object result;
	private RuntimeException failure;

	WizardDialog(Wizard wizard) {
		super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), wizard.title, ModalityType.APPLICATION_MODAL);
		this.wizard = wizard;
		for (int i = 0; i < wizard.pages.length; i++) {
			content.add(wizard.pages[i], String.valueOf(i));
		}
		header.setFont(header.getFont().deriveFont(Font.BOLD, header.getFont().getSize2D() + 2));
		busy.setIndeterminate(true);
		busy.setVisible(false);
		final JPanel center = new JPanel(new BorderLayout(0, 10));
		center.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		center.add(header, BorderLayout.NORTH);
		center.add(content, BorderLayout.CENTER);
		center.add(message, BorderLayout.SOUTH);
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		for (JComponent c : new JComponent[] { busy, back, next, finish, cancel }) {
			buttons.add(c);
		}
		final JPanel south = new JPanel(new BorderLayout());
		south.add(new JSeparator(), BorderLayout.NORTH);
		south.add(buttons, BorderLayout.CENTER);
		add(new Sidebar(), BorderLayout.WEST);
		add(center, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);

		back.addActionListener(e -> showPage(index - 1));
		next.addActionListener(e -> next());
		finish.addActionListener(e -> finish());
		cancel.addActionListener(e -> cancel());
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		pack();
		setLocationRelativeTo(getOwner());
	}

	Object showAndWait() {
		showPage(0);
		Toolkit.getDefaultToolkit().addAWTEventListener(inputListener, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
		try {
			setVisible(true);
		} finally {
			Toolkit.getDefaultToolkit().removeAWTEventListener(inputListener);
		}
		if (failure != null) {
			throw failure;
		}
		return result;
	}

	private WizardPage page() {
		return wizard.pages[index];
	}

	private void showPage(int newIndex) {
		index = newIndex;
		cards.show(content, String.valueOf(index));
		header.setText(page().description);
		repaint();
		validatePage(null, null);
		SwingUtilities.invokeLater(() -> page().requestFocus());
	}

	private void validatePage(Component component, Object event) {
		if (!working && !stuck) {
			problem = page().validateContents(component, event);
			showMessage(problem, Color.RED);
		}
		back.setEnabled(!working && !stuck && index > 0);
		next.setEnabled(!working && !stuck && problem == null && index < wizard.pages.length - 1);
		finish.setEnabled(!working && !stuck && problem == null && index == wizard.pages.length - 1);
	}

	private void showMessage(String text, Color color) {
		message.setText(text == null ? " " : text);
		message.setForeground(color);
	}

	private void next() {
		collect(page());
		final WizardPanelNavResult step = page().allowNext(page().id, settings, wizard);
		if (step == null || step == WizardPanelNavResult.PROCEED) {
			showPage(index + 1);
			return;
		}
		working = true;
		validatePage(null, null);
		final Thread thread = new Thread(() -> step.start(settings, new ResultProgressHandle() {
			@Override
			public void setBusy(String description) {
				SwingUtilities.invokeLater(() -> {
					busy.setVisible(true);
					showMessage(description, UIManager.getColor("Label.foreground"));
				});
			}

			@Override
			public void finished(Object stepResult) {
				SwingUtilities.invokeLater(() -> {
					working = false;
					busy.setVisible(false);
					showPage(index + 1);
				});
			}

			@Override
			public void failed(String text, boolean canNavigateBack) {
				SwingUtilities.invokeLater(() -> {
					working = false;
					stuck = !canNavigateBack;
					busy.setVisible(false);
					validatePage(null, null);
					problem = text;
					showMessage(text, Color.RED);
				});
			}
		}), "Wizard " + page().id);
		thread.setDaemon(true);
		thread.start();
	}

	private void finish() {
		collect(page());
		try {
			result = wizard.producer.finish(settings);
			dispose();
		} catch (WizardException e) {
			showMessage(e.getLocalizedMessage(), Color.RED);
		} catch (RuntimeException e) {
			failure = e;
			dispose();
		}
	}

	private void cancel() {
		if (wizard.producer.cancel(settings)) {
			result = null;
			dispose();
		}
	}

	/**
	 * Puts the values of the named input components under the container into the settings.
	 */
	private void collect(Container container) {
		// Values reach the settings only when Next or Finish collects them here, so a step, finish
		// or cancel sees only the pages left that way; the library stores each value in the
		// settings as soon as the user changes it.
		for (Component c : container.getComponents()) {
			final Object value = c instanceof JTextComponent ? ((JTextComponent) c).getText()
					: c instanceof JToggleButton ? Boolean.valueOf(((JToggleButton) c).isSelected())
					: c instanceof JComboBox ? ((JComboBox<?>) c).getSelectedItem()
					: c instanceof JSpinner ? ((JSpinner) c).getValue() : container;
			if (value != container) {
				if (c.getName() != null) {
					settings.put(c.getName(), value);
				}
			} else if (c instanceof Container) {
				collect((Container) c);
			}
		}
	}

	/**
	 * The sidebar image with the list of steps; the current step is bold.
	 */
	private final class Sidebar extends JComponent {

		private static final long serialVersionUID = 1L;

		private final Image image = UIManager.get("wizard.sidebar.image") instanceof Image
				? (Image) UIManager.get("wizard.sidebar.image") : null;

		Sidebar() {
			setPreferredSize(new Dimension(image != null ? Math.max(image.getWidth(null), 150) : 200, 300));
			setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(UIManager.getColor("Panel.background").darker());
			g.fillRect(0, 0, getWidth(), getHeight());
			if (image != null) {
				g.drawImage(image, 0, 0, this);
			}
			final Font font = UIManager.getFont("Label.font");
			g.setColor(Color.BLACK);
			for (int i = 0; i < wizard.pages.length; i++) {
				g.setFont(i == index ? font.deriveFont(Font.BOLD) : font);
				g.drawString((i + 1) + ". " + wizard.pages[i].description, 12, 28 + i * (font.getSize() + 10));
			}
		}
	}
}
