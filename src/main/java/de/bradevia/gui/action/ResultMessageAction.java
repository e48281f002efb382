package de.bradevia.gui.action;

import javax.swing.KeyStroke;

import net.jakobmagiera.gui.action.ActionWithAccelerator;

/**
 * An action which has a result message.
 */
public abstract class ResultMessageAction extends ActionWithAccelerator {

	
	/**
	 * Initializes an action with an accelerator.
	 * 
	 * @param name
	 *            the action's name
	 * @param k
	 *            the keybord accelerator
	 * @param description
	 *            a string giving a short description of this action, useful for
	 *            tooltips and status bar messages
	 */
	public ResultMessageAction(String name, KeyStroke k, String description) {
		// The name, accelerator and description are all handed to the superclass unchanged.
		super(name, k, description);
	}
	
	
	/**
	 * Returns a message describing the result of the executed action.
	 * 
	 * @return the result message
	 */
	protected abstract String resultMessage();
	
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Throws NullPointerException if no NAME value is set, because toString() is called on it
		// directly.
		return getValue(NAME).toString();
	}
	
}
