// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui.window;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Window placement helpers.
 */
public final class WindowToolkit {

	private WindowToolkit() {
	}

	/**
	 * Centers the window on the screen it is on.
	 */
	public static void centerOnScreen(Window w) {
		center(w, w.getGraphicsConfiguration().getBounds());
	}

	/**
	 * Centers the window on the primary screen.
	 */
	public static void centerOnPrimaryScreen(Window w) {
		center(w, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
				.getBounds());
	}

	private static void center(Window w, Rectangle screen) {
		w.setLocation(screen.x + (screen.width - w.getWidth()) / 2, screen.y + (screen.height - w.getHeight()) / 2);
	}
}
