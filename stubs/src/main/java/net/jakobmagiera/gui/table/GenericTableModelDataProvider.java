// Stand-in for the maker's library net.jakobmagiera.gui.table, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table;

/**
 * Gives the item shown in a model row.
 */
public interface GenericTableModelDataProvider<T> {

	T getItemAt(int row);
}
