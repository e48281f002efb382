// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows its popup menu on the platform's popup trigger (checked on press and on release).
 */
public class PopupListener extends MouseAdapter {

	private JPopupMenu popupMenu;

	public void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	/**
	 * Shows the menu at the mouse position if the event is a popup trigger and a menu is set.
	 * 
	 * @return whether the menu was shown
	 */
	protected boolean showPopup(MouseEvent e) {
		if (e.isPopupTrigger() && popupMenu != null) {
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
			return true;
		}
		return false;
	}
}
