// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui.button;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A tool bar button: shows only the icon of its action (the text if there is no icon), never takes the focus.
 */
public class ToolBarButton extends JButton {

	private static final long serialVersionUID = 1L;

	public ToolBarButton(Action a) {
		super(a);
		setHideActionText(a.getValue(Action.SMALL_ICON) != null);
		setFocusable(false);
		setRolloverEnabled(true);
	}
}
