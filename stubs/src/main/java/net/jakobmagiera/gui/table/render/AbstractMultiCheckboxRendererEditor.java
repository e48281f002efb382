// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import java.awt.Component;
import java.awt.GridLayout;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renders and edits a cell holding several values of a choice (a collection or an array) as one check box per
 * selectable value, checked if the cell holds a value with the same id. The editor returns the checked values
 * in the shape of the cell value (an array of the same component type, otherwise a list).
 */
public abstract class AbstractMultiCheckboxRendererEditor<T> extends AbstractCellEditor implements TableCellRenderer,
		TableCellEditor {

	private static final long serialVersionUID = 1L;

	private final JPanel panel = new JPanel(new GridLayout(0, 1));

	/** The check boxes by the id of their value. */
	private final Map<String, JCheckBox> boxes = new LinkedHashMap<String, JCheckBox>();

	/** The array component type of the edited cell, or null for a collection. */
	private Class<?> arrayType;

	protected abstract String valuetoId(T value);

	protected abstract String displayText(T value);

	protected abstract T idToValue(String id);

	protected abstract Collection<? extends T> getValues();

	/**
	 * Puts the selectable values into the order of the check boxes; keeps the order by default.
	 */
	protected void sort(List<T> values) {
	}

	@SuppressWarnings("unchecked")
	private Component build(JTable table, Object value, boolean isSelected, int row, int column) {
		List<T> all = new ArrayList<T>(getValues());
		sort(all);
		List<String> ids = new ArrayList<String>();
		for (T t : all) {
			ids.add(valuetoId(t));
		}
		// the cell's own values last: valuetoId may remember their owner for idToValue
		Set<String> checked = new HashSet<String>();
		for (Object o : elements(value)) {
			checked.add(valuetoId((T) o));
		}
		panel.removeAll();
		boxes.clear();
		for (int i = 0; i < all.size(); i++) {
			JCheckBox box = new JCheckBox(displayText(all.get(i)), checked.contains(ids.get(i)));
			box.setOpaque(false);
			box.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			boxes.put(ids.get(i), box);
			panel.add(box);
		}
		panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		int height = panel.getPreferredSize().height;
		if (table.getRowHeight(row) < height) {
			table.setRowHeight(row, height);
		}
		return panel;
	}

	private static Collection<?> elements(Object value) {
		List<Object> result = new ArrayList<Object>();
		if (value instanceof Collection) {
			result.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				result.add(Array.get(value, i));
			}
		}
		return result;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return build(table, value, isSelected, row, column);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		Class<?> type = value != null ? value.getClass() : table.getColumnClass(column);
		arrayType = type.isArray() ? type.getComponentType() : null;
		return build(table, value, true, row, column);
	}

	public Object getCellEditorValue() {
		List<T> values = new ArrayList<T>();
		for (Map.Entry<String, JCheckBox> e : boxes.entrySet()) {
			if (e.getValue().isSelected()) {
				values.add(idToValue(e.getKey()));
			}
		}
		if (arrayType == null) {
			return values;
		}
		Object array = Array.newInstance(arrayType, values.size());
		for (int i = 0; i < values.size(); i++) {
			Array.set(array, i, values.get(i));
		}
		return array;
	}
}
