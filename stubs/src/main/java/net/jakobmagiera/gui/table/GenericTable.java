// Stand-in for the maker's library net.jakobmagiera.gui.table, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.FilterPipeline;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.PatternFilter;
import org.jdesktop.swingx.renderer.StringValue;
import org.jdesktop.swingx.rollover.RolloverRenderer;
import org.jdesktop.swingx.rollover.TableRolloverController;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * A table showing a {@link GenericTableModel}: the column identifiers are the model's field names, the column
 * layout and sort are restored from a {@link TableConfiguration} with every new model and written back by
 * {@link #writeTableConfig()}, and rows can be filtered by words and by allowed values per column. Other table
 * models are shown as they are. Rows may have heights of their own (renderers grow them).
 */
public class GenericTable<T> extends JXTable {

	private static final long serialVersionUID = 1L;

	private static final Collator COLLATOR = Collator.getInstance();

	/**
	 * Compares cell values: collections by their first element, strings by the collator, comparable values
	 * naturally and others by their text; null first.
	 */
	private static final Comparator<Object> VALUE_COMPARATOR = new Comparator<Object>() {
		@SuppressWarnings({"unchecked", "rawtypes"})
		public int compare(Object a, Object b) {
			a = first(a);
			b = first(b);
			if (a == null || b == null) {
				return a == b ? 0 : a == null ? -1 : 1;
			}
			if (a instanceof Comparable && !(a instanceof String) && a.getClass().isInstance(b)) {
				try {
					return ((Comparable) a).compareTo(b);
				} catch (ClassCastException e) {
					// compare the texts
				}
			}
			return COLLATOR.compare(a.toString(), b.toString());
		}

		private Object first(Object o) {
			if (o instanceof Collection) {
				Collection<?> c = (Collection<?>) o;
				return c.isEmpty() ? null : c.iterator().next();
			}
			return o;
		}
	};

	// No field initializers: JTable's constructor calls setModel before they would run.
	private TableConfiguration config;

	private Class<T> modelClass;

	private TableModelListener tableModelListener;

	private String[] filterWords;

	private Map<Integer, Collection<Object>> columnFilters;

	private ItemFilter itemFilter;

	private Point lastPressedPoint;

	private Highlighter alternation;

	/**
	 * @param config the stored layout, may be null
	 * @param modelClass the class of the items shown
	 */
	public GenericTable(TableConfiguration config, Class<T> modelClass) {
		this.config = config;
		this.modelClass = modelClass;
		filterWords = new String[0];
		columnFilters = new HashMap<Integer, Collection<Object>>();
		lastPressedPoint = new Point();
		itemFilter = new ItemFilter();
		setFilters(new FilterPipeline(itemFilter));
		try {
			setRowHeightEnabled(true);
		} catch (RuntimeException e) {
			// JXTable reaches into JTable by reflection, which needs --add-opens java.desktop/javax.swing
			LogFactory.getLog(GenericTable.class).warn("Rows keep one height: " + e);
		}
		setRolloverEnabled(true);
		setColumnControlVisible(true);
		// cells are edited on a double click or F2, so keys such as Delete keep to their menu actions
		putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				lastPressedPoint = e.getPoint();
			}
		});
	}

	/**
	 * The generic model shown, or an empty one if the table shows another model.
	 */
	@SuppressWarnings("unchecked")
	public GenericTableModel<T> getGenericModel() {
		if (getModel() instanceof GenericTableModel) {
			return (GenericTableModel<T>) getModel();
		}
		return new GenericTableModel<T>(null, null, null, null);
	}

	/**
	 * Shows the model; a generic model gets the stored column layout and sort.
	 */
	@Override
	public void setModel(TableModel model) {
		super.setModel(model);
		if (model instanceof GenericTableModel) {
			ColumnConfiguration.restoreColumnConfiguration(this, config, modelClass);
		}
	}

	@Override
	public void createDefaultColumnsFromModel() {
		super.createDefaultColumnsFromModel();
		if (getModel() instanceof GenericTableModel) {
			GenericTableModel<?> model = (GenericTableModel<?>) getModel();
			for (TableColumn column : getColumns(true)) {
				column.setIdentifier(model.getColumnField(column.getModelIndex()).getName());
				((TableColumnExt) column).setComparator(VALUE_COMPARATOR);
			}
		}
	}

	/**
	 * A listener told of every change the table shows, after the table has taken it: the changes of the current
	 * model, a new model and the changes passed to {@link #tableChanged} by callers.
	 */
	public void setTableModelListener(TableModelListener listener) {
		tableModelListener = listener;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		if (tableModelListener != null) {
			tableModelListener.tableChanged(e);
		}
	}

	/**
	 * The items of the rows shown (those passing the filters), in view order.
	 */
	public List<T> getDataFiltered() {
		List<T> result = new ArrayList<T>();
		if (getModel() instanceof GenericTableModel) {
			GenericTableModel<T> model = getGenericModel();
			for (int i = 0; i < getRowCount(); i++) {
				result.add(model.getItemAt(convertRowIndexToModel(i)));
			}
		}
		return result;
	}

	/**
	 * Shows only rows where every word occurs (ignoring case) in the text of some cell; no words, no
	 * restriction.
	 */
	public void setFilterWords(String[] words) {
		filterWords = words == null ? new String[0] : words.clone();
		filtersChanged();
	}

	/**
	 * Shows only rows whose value in that (view) column is one of the allowed values.
	 */
	public void setColumnFilter(int viewColumn, Collection<Object> allowedValues) {
		columnFilters.put(convertColumnIndexToModel(viewColumn), new ArrayList<Object>(allowedValues));
		filtersChanged();
	}

	/**
	 * Removes the filter of that (view) column.
	 */
	public void removeFilter(int viewColumn) {
		columnFilters.remove(convertColumnIndexToModel(viewColumn));
		filtersChanged();
	}

	/**
	 * Filters the rows anew and tells the listener that the table shows other rows.
	 */
	private void filtersChanged() {
		itemFilter.refresh();
		if (tableModelListener != null) {
			tableModelListener.tableChanged(new TableModelEvent(getModel()));
		}
	}

	public boolean hasColumnFilters() {
		return !columnFilters.isEmpty();
	}

	/**
	 * Stripes every other row in that colour (none for null).
	 */
	public void setAlternationColor(Color color) {
		if (alternation != null) {
			removeHighlighter(alternation);
		}
		alternation = color == null ? null : HighlighterFactory.createSimpleStriping(color);
		if (alternation != null) {
			addHighlighter(alternation);
		}
	}

	/**
	 * Where the mouse was last pressed on the table.
	 */
	public Point getLastPressedPoint() {
		return lastPressedPoint;
	}

	/**
	 * Stores the column layout and sort into the table configuration (not for other models than generic ones).
	 */
	public void writeTableConfig() {
		if (config != null && getModel() instanceof GenericTableModel) {
			ColumnConfiguration.setColumnConfigurations(config, this, modelClass);
			ColumnConfiguration.setSortedColumn(config, this);
		}
	}

	/**
	 * Link cells react to clicks also where the cell is editable. A renderer shared by several cells answers
	 * whether it has a link for the cell it was last prepared for, so it is prepared for the cell under the mouse
	 * before it is asked.
	 */
	@Override
	protected TableRolloverController<JXTable> createLinkController() {
		return new TableRolloverController<JXTable>() {
			@Override
			protected boolean isClickable(Point location) {
				return hasRollover(location);
			}

			@Override
			protected RolloverRenderer getRolloverRenderer(Point location, boolean prepare) {
				prepareRenderer(getCellRenderer(location.y, location.x), location.y, location.x);
				return super.getRolloverRenderer(location, false);
			}
		};
	}

	private boolean accept(int modelRow) {
		TableModel model = getModel();
		for (Map.Entry<Integer, Collection<Object>> e : columnFilters.entrySet()) {
			if (e.getKey() < model.getColumnCount() && !e.getValue().contains(model.getValueAt(modelRow, e.getKey()))) {
				return false;
			}
		}
		if (filterWords.length == 0) {
			return true;
		}
		StringBuilder text = new StringBuilder();
		for (int c = 0; c < model.getColumnCount(); c++) {
			Object value = model.getValueAt(modelRow, c);
			TableCellRenderer r = getDefaultRenderer(model.getColumnClass(c));
			try {
				text.append(r instanceof StringValue ? ((StringValue) r).getString(value) : String.valueOf(value));
			} catch (RuntimeException e) {
				text.append(value);
			}
			text.append('\n');
		}
		String all = text.toString().toLowerCase();
		for (String word : filterWords) {
			if (!all.contains(word.toLowerCase())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The first filter of the table: takes the model rows that {@link GenericTable#accept} accepts.
	 */
	private class ItemFilter extends PatternFilter {

		ItemFilter() {
			pattern = Pattern.compile("");
		}

		@Override
		public boolean test(int row) {
			return accept(row);
		}
	}
}
