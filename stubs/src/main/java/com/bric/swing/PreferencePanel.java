// Stand-in for Jeremy Wood's com.bric.swing preference panel (javagraphics), written from its callers in de.bradevia.
package com.bric.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Shows one preference setting at a time. The settings are picked from a bar of icon buttons,
 * grouped under their category names.
 */
public class PreferencePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Told about every setting that is shown or hidden. Setting components that implement it are
	 * registered automatically.
	 */
	public interface PreferenceSettingListener {

		void preferenceSettingShown(JComponent setting);

		void preferenceSettingHidden(JComponent setting);
	}

	/**
	 * Navigates to a setting and to the text shown in it.
	 */
	public interface SearchProvider {

		void findAndNavigateTo(String category, String setting, String text);
	}

	private final JPanel bar = new JPanel(new GridBagLayout());
	private final CardLayout cards = new CardLayout();
	private final JPanel content = new JPanel(cards);
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private final List<PreferenceSetting> settings = new ArrayList<PreferenceSetting>();
	private final List<String> categories = new ArrayList<String>();
	private final List<AbstractButton> buttons = new ArrayList<AbstractButton>();
	private PreferenceSetting current;
	private TitledWindow titledWindow;

	public PreferencePanel() {
		super(new BorderLayout());
		final JPanel barHolder = new JPanel(new BorderLayout());
		barHolder.add(bar, BorderLayout.NORTH);
		final JScrollPane barScroll = new JScrollPane(barHolder, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		barScroll.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, getBackground().darker()));
		barScroll.getVerticalScrollBar().setUnitIncrement(16);
		add(barScroll, BorderLayout.WEST);
		add(content, BorderLayout.CENTER);
	}

	/**
	 * Switches between settings are never animated here; the call is accepted for compatibility.
	 */
	public void setAnimateTransitions(boolean animate) {
	}

	/**
	 * Adds a category with its settings to the bar. The first setting added is shown at once.
	 */
	public void addPreferenceCategory(String category, PreferenceSetting[] categorySettings) {
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets = new Insets(settings.isEmpty() ? 4 : 10, 4, 2, 4);
		final JLabel label = new JLabel(category);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		bar.add(label, c);
		c.insets = new Insets(1, 4, 1, 4);
		for (final PreferenceSetting setting : categorySettings) {
			final JToggleButton button = new JToggleButton(setting.getName(), setting.getIcon());
			button.setHorizontalAlignment(SwingConstants.LEADING);
			button.setFocusPainted(false);
			button.addActionListener(e -> show(setting));
			buttonGroup.add(button);
			bar.add(button, c);
			content.add(setting.isScrollable() ? new JScrollPane(setting.getComponent()) : setting.getComponent(),
					String.valueOf(settings.size()));
			settings.add(setting);
			categories.add(category);
			buttons.add(button);
		}
		if (current == null && !settings.isEmpty()) {
			show(settings.get(0));
		}
		revalidate();
	}

	/**
	 * The window's title follows the shown setting from now on.
	 */
	public void setTitledWindow(TitledWindow titledWindow) {
		this.titledWindow = titledWindow;
		updateTitle();
	}

	/**
	 * Tells all listening setting components that the current setting is hidden.
	 */
	public void firePreferenceSettingHidden() {
		fire(false);
	}

	/**
	 * Tells all listening setting components that the current setting is shown.
	 */
	public void firePreferenceSettingShown() {
		fire(true);
	}

	/**
	 * Returns a provider that shows the named setting of the named category and then focuses the
	 * first component in it whose text equals the given text, scrolling it into view.
	 */
	public SearchProvider getSearchProvider() {
		return (category, setting, text) -> {
			for (int i = 0; i < settings.size(); i++) {
				if (categories.get(i).equals(category) && settings.get(i).getName().equals(setting)) {
					show(settings.get(i));
					content.validate();
					SwingUtilities.invokeLater(() -> {
						final JComponent hit = find(settings.get(settings.indexOf(current)).getComponent(), text);
						if (hit != null) {
							hit.scrollRectToVisible(new Rectangle(hit.getSize()));
							hit.requestFocusInWindow();
						}
					});
					return;
				}
			}
		};
	}

	private void show(PreferenceSetting setting) {
		if (setting == current) {
			return;
		}
		firePreferenceSettingHidden();
		current = setting;
		final int index = settings.indexOf(setting);
		cards.show(content, String.valueOf(index));
		buttons.get(index).setSelected(true);
		updateTitle();
		firePreferenceSettingShown();
	}

	private void updateTitle() {
		if (titledWindow != null && current != null) {
			titledWindow.setTitle(categories.get(settings.indexOf(current)) + " - " + current.getName());
		}
	}

	private void fire(boolean shown) {
		if (current == null) {
			return;
		}
		for (final PreferenceSetting setting : settings) {
			if (setting.getComponent() instanceof PreferenceSettingListener) {
				final PreferenceSettingListener listener = (PreferenceSettingListener) setting.getComponent();
				if (shown) {
					listener.preferenceSettingShown(current.getComponent());
				} else {
					listener.preferenceSettingHidden(current.getComponent());
				}
			}
		}
	}

	private static JComponent find(Component component, String text) {
		final String shown = component instanceof JTextComponent ? ((JTextComponent) component).getText()
				: component instanceof JLabel ? ((JLabel) component).getText()
				: component instanceof AbstractButton ? ((AbstractButton) component).getText() : null;
		if (shown != null && shown.trim().equals(text.trim())) {
			return (JComponent) component;
		}
		if (component instanceof Container) {
			for (final Component child : ((Container) component).getComponents()) {
				final JComponent hit = find(child, text);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}
}
