// Stand-in for Jeremy Wood's com.bric.swing preference panel (javagraphics), written from its callers in de.bradevia.
package com.bric.swing;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * One page of a {@link PreferencePanel}: an icon and a name for its button, and the component
 * shown when it is picked.
 */
public class PreferenceSetting {

	private final Icon icon;
	private final String name;
	private final boolean scrollable;
	private final JComponent component;

	/**
	 * Creates a setting whose component is shown inside a scroll pane.
	 */
	public PreferenceSetting(Icon icon, String name, JComponent component) {
		this(icon, name, true, component);
	}

	/**
	 * @param scrollable false shows the component as it is, filling the page (for components that
	 *            scroll by themselves)
	 */
	public PreferenceSetting(Icon icon, String name, boolean scrollable, JComponent component) {
		this.icon = icon;
		this.name = name;
		this.scrollable = scrollable;
		this.component = component;
	}

	public Icon getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public JComponent getComponent() {
		return component;
	}
}
