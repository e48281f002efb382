// Stand-in for the maker's library net.jakobmagiera.gui.table, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored layout of one table: a configuration per column (keyed by column id) and the sorted column.
 */
public class TableConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, ColumnConfiguration> columnConfigurations = new LinkedHashMap<String, ColumnConfiguration>();

	private ColumnConfiguration.ColumnSortState sortedColumn;

	/**
	 * Adds the column's configuration, replacing one with the same column id.
	 */
	public void addColumnConfiguration(ColumnConfiguration c) {
		columns().put(c.getColumnId(), c);
	}

	public ColumnConfiguration getColumnConfiguration(String columnId) {
		return columns().get(columnId);
	}

	public Collection<ColumnConfiguration> getColumnConfigurations() {
		return columns().values();
	}

	/** The map, also for data stored without one. */
	private Map<String, ColumnConfiguration> columns() {
		if (columnConfigurations == null) {
			columnConfigurations = new LinkedHashMap<String, ColumnConfiguration>();
		}
		return columnConfigurations;
	}

	public ColumnConfiguration.ColumnSortState getSortedColumn() {
		return sortedColumn;
	}

	public void setSortedColumn(ColumnConfiguration.ColumnSortState sortedColumn) {
		this.sortedColumn = sortedColumn;
	}
}
