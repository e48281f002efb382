// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui.action;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * An action with name, optional accelerator, description and optional icon.
 */
public abstract class ActionWithAccelerator extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public ActionWithAccelerator(String name, KeyStroke accelerator, String description) {
		this(name, accelerator, description, null);
	}

	public ActionWithAccelerator(String name, KeyStroke accelerator, String description, Icon icon) {
		super(name, icon);
		if (accelerator != null) {
			putValue(ACCELERATOR_KEY, accelerator);
		}
		putValue(SHORT_DESCRIPTION, description);
	}

	/**
	 * Announces the state on every call, as callers pass the value of an overridden isEnabled() that the stored
	 * state does not follow.
	 */
	@Override
	public void setEnabled(boolean newValue) {
		enabled = newValue;
		firePropertyChange("enabled", !newValue, newValue);
	}

	/**
	 * The action's name.
	 */
	public String getTitle() {
		return (String) getValue(NAME);
	}
}
