// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * A table header renderer that wraps the column names over several lines.
 */
public class MultilineColumnRenderer implements TableCellRenderer {

	private final JTextArea area = new JTextArea();

	public MultilineColumnRenderer() {
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		area.setText(value == null ? "" : value.toString());
		area.setFont(table.getTableHeader().getFont());
		area.setForeground(table.getTableHeader().getForeground());
		area.setBackground(table.getTableHeader().getBackground());
		area.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		area.setSize(table.getColumnModel().getColumn(column).getWidth(), Short.MAX_VALUE);
		return area;
	}
}
