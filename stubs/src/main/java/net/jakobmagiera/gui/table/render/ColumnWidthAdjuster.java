// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

/**
 * A cell editor that needs its column to be at least a certain width while editing.
 */
public interface ColumnWidthAdjuster {

	int getDesiredWidth();
}
