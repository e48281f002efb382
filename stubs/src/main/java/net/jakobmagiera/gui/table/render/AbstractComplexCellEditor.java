// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * A cell editor with an editing view built per value. The value being edited is kept in {@link #delegate};
 * editing starts with a double click, grows the row to {@link #determineHeight(Object)} and, for a
 * {@link ColumnWidthAdjuster}, widens the column; when it ends, the row gets its height back.
 */
public abstract class AbstractComplexCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the value being edited.
	 */
	public static class EditorDelegate {

		private Object value;

		public void setValue(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}

	/** The editing view of the current edit. */
	protected JComponent editorComponent;

	protected final EditorDelegate delegate = new EditorDelegate();

	private JTable table;

	private int row;

	private int oldHeight;

	/** The column widened for the current edit, and its minimum width before. */
	private TableColumn widenedColumn;

	private int oldMinWidth;

	protected AbstractComplexCellEditor() {
	}

	/**
	 * Builds the view editing that value.
	 */
	protected abstract JComponent createEditingView(Object value);

	/**
	 * The edited value, given the value in the delegate.
	 */
	protected abstract Object retrieveValueFromEditor(Object value);

	/**
	 * The row height needed for editing the value: the preferred height of the editing view.
	 */
	protected int determineHeight(Object value) {
		return editorComponent == null ? 0 : editorComponent.getPreferredSize().height;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		delegate.setValue(value);
		editorComponent = createEditingView(value);
		this.table = table;
		this.row = row;
		oldHeight = table.getRowHeight(row);
		int height = determineHeight(value);
		if (oldHeight < height) {
			table.setRowHeight(row, height);
		}
		if (this instanceof ColumnWidthAdjuster) {
			TableColumn c = table.getColumnModel().getColumn(column);
			int width = ((ColumnWidthAdjuster) this).getDesiredWidth();
			if (c.getWidth() < width) {
				widenedColumn = c;
				oldMinWidth = c.getMinWidth();
				c.setMinWidth(width);
				c.setPreferredWidth(width);
				// laid out now, before the edit starts, as a change of the column widths ends an edit
				table.doLayout();
			}
		}
		return editorComponent;
	}

	@Override
	protected void fireEditingStopped() {
		restore();
		super.fireEditingStopped();
	}

	@Override
	protected void fireEditingCanceled() {
		restore();
		super.fireEditingCanceled();
	}

	/**
	 * Gives the row its height and the column its minimum width from before the edit.
	 */
	private void restore() {
		if (widenedColumn != null) {
			widenedColumn.setMinWidth(oldMinWidth);
			widenedColumn = null;
		}
		if (table != null && row < table.getRowCount()) {
			table.setRowHeight(row, oldHeight);
		}
		table = null;
	}

	public Object getCellEditorValue() {
		return retrieveValueFromEditor(delegate.getValue());
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= 2;
	}
}
