// Stand-in for the maker's library net.jakobmagiera.gui.table, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.jakobmagiera.gui.table.annotation.DefaultSortColumn;
import net.jakobmagiera.lang.reflection.ModelHelper;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.SortOrder;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * The stored layout of one table column (width, position among the visible columns, hidden or not), and
 * helpers that apply a {@link TableConfiguration} to a table and read it back. Columns are matched by their
 * identifier.
 */
public class ColumnConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String columnId;

	private int preferredWidth;

	private int viewIndex;

	private boolean hidden;

	public ColumnConfiguration(String columnId) {
		this.columnId = columnId;
	}

	public String getColumnId() {
		return columnId;
	}

	public int getPreferredWidth() {
		return preferredWidth;
	}

	public void setPreferredWidth(int preferredWidth) {
		this.preferredWidth = preferredWidth;
	}

	public int getViewIndex() {
		return viewIndex;
	}

	public void setViewIndex(int viewIndex) {
		this.viewIndex = viewIndex;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * The sorted column of a table and its direction.
	 */
	public static class ColumnSortState implements Serializable {

		private static final long serialVersionUID = 1L;

		private String columnId;

		private SortOrder sortOrder;

		public ColumnSortState(String columnId, SortOrder sortOrder) {
			this.columnId = columnId;
			this.sortOrder = sortOrder;
		}

		public String getColumnId() {
			return columnId;
		}

		/**
		 * One of the SortOrder constants (a stored order is read back as a new instance).
		 */
		public SortOrder getSortOrder() {
			for (SortOrder o : new SortOrder[] {SortOrder.ASCENDING, SortOrder.DESCENDING}) {
				if (sortOrder != null && o.toString().equals(sortOrder.toString())) {
					return o;
				}
			}
			return SortOrder.UNSORTED;
		}
	}

	/**
	 * Applies widths, visibility, order and sort of the configuration to the table's columns; without a stored
	 * sort the column of the model class's {@link DefaultSortColumn} field is sorted ascending. Does nothing for
	 * a null configuration.
	 */
	public static void restoreColumnConfiguration(JXTable table, final TableConfiguration config, Class<?> modelClass) {
		if (config == null) {
			return;
		}
		for (TableColumn column : table.getColumns(true)) {
			ColumnConfiguration c = config.getColumnConfiguration(String.valueOf(column.getIdentifier()));
			if (c != null) {
				if (c.getPreferredWidth() > 0) {
					column.setPreferredWidth(c.getPreferredWidth());
				}
				if (column instanceof TableColumnExt) {
					((TableColumnExt) column).setVisible(!c.isHidden());
				}
			}
		}
		TableColumnModel model = table.getColumnModel();
		List<TableColumn> visible = Collections.list(model.getColumns());
		Collections.sort(visible, new Comparator<TableColumn>() {
			public int compare(TableColumn a, TableColumn b) {
				return Integer.compare(viewIndex(config, a), viewIndex(config, b));
			}
		});
		for (int i = 0; i < visible.size(); i++) {
			model.moveColumn(model.getColumnIndex(visible.get(i).getIdentifier()), i);
		}
		ColumnSortState sort = config.getSortedColumn();
		if (sort == null && modelClass != null) {
			for (Field f : ModelHelper.getSortedFields(modelClass)) {
				if (f.isAnnotationPresent(DefaultSortColumn.class)) {
					sort = new ColumnSortState(f.getName(), SortOrder.ASCENDING);
				}
			}
		}
		if (sort != null && table.isSortable() && table.getColumnExt(sort.getColumnId()) != null
				&& table.getColumnExt(sort.getColumnId()).isVisible()) {
			table.setSortOrder(sort.getColumnId(), sort.getSortOrder());
		}
	}

	private static int viewIndex(TableConfiguration config, TableColumn column) {
		ColumnConfiguration c = config.getColumnConfiguration(String.valueOf(column.getIdentifier()));
		return c == null ? Integer.MAX_VALUE : c.getViewIndex();
	}

	/**
	 * Stores the current widths, positions and visibility of the table's columns into the configuration.
	 * 
	 * @param modelClass unused, may be null
	 */
	public static void setColumnConfigurations(TableConfiguration config, JXTable table, Class<?> modelClass) {
		if (config == null) {
			return;
		}
		for (TableColumn column : table.getColumns(true)) {
			String id = String.valueOf(column.getIdentifier());
			ColumnConfiguration c = config.getColumnConfiguration(id);
			if (c == null) {
				c = new ColumnConfiguration(id);
				config.addColumnConfiguration(c);
			}
			boolean visible = !(column instanceof TableColumnExt) || ((TableColumnExt) column).isVisible();
			c.setHidden(!visible);
			if (visible) {
				c.setPreferredWidth(column.getWidth());
				c.setViewIndex(table.convertColumnIndexToView(column.getModelIndex()));
			}
		}
	}

	/**
	 * Stores the table's sorted column and direction (or none) into the configuration.
	 */
	public static void setSortedColumn(TableConfiguration config, JXTable table) {
		if (config == null) {
			return;
		}
		TableColumn sorted = table.getSortedColumn();
		config.setSortedColumn(sorted == null ? null : new ColumnSortState(String.valueOf(sorted.getIdentifier()),
				table.getSortOrder(sorted.getIdentifier())));
	}
}
