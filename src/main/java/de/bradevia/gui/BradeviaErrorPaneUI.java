package de.bradevia.gui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import org.jdesktop.swingx.plaf.basic.BasicErrorPaneUI;

/**
 * UI of the error pane, installed by name through BradeviaErrorPaneAddon.
 */
public class BradeviaErrorPaneUI extends BasicErrorPaneUI {

	public static ComponentUI createUI(final JComponent c) {
		return new BradeviaErrorPaneUI();
	}
}
