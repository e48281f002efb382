// Stand-in for the maker's library net.jakobmagiera.gui.table, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * Tells that items were inserted into or removed from a model that has already reloaded all its rows; to a
 * table it is a change of all rows.
 */
public class GenericTableModelEvent extends TableModelEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * @param source the model
	 * @param items the inserted or removed items
	 * @param type {@link TableModelEvent#INSERT} or {@link TableModelEvent#DELETE}
	 */
	public GenericTableModelEvent(TableModel source, Object[] items, int type) {
		super(source);
	}
}
