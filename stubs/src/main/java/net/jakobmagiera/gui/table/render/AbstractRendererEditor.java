// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A cell editor that also renders its cells; rows grow to the rendered component's preferred height, and
 * editing starts with a single click.
 */
public abstract class AbstractRendererEditor extends AbstractComplexCellEditor implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public abstract Component getTableCellRendererComponentImpl(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column);

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component c = getTableCellRendererComponentImpl(table, value, isSelected, hasFocus, row, column);
		int height = c.getPreferredSize().height;
		if (table.getRowHeight(row) < height) {
			table.setRowHeight(row, height);
		}
		return c;
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		return true;
	}
}
