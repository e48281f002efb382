// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui.window;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A plain file chooser opening in the given directory.
 */
public class BugfixFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	public BugfixFileChooser(File currentDirectory) {
		super(currentDirectory);
	}
}
