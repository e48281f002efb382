// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui.window;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file chooser for directories; a typed name of a directory that does not exist yet is accepted too.
 */
public class DirChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	public DirChooser(File initialDirectory) {
		super(initialDirectory);
		setFileSelectionMode(DIRECTORIES_ONLY);
	}
}
