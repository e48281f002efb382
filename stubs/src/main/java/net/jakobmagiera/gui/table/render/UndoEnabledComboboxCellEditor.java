// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.jakobmagiera.gui.undo.AbstractNamedUndoableEdit;
import net.jakobmagiera.gui.undo.UndoManagerSingleton;

/**
 * A combo box cell editor that posts an undoable edit (named after the column) when it changes a value.
 */
public class UndoEnabledComboboxCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;

	private TableModel model;

	private int modelRow;

	private int modelColumn;

	private Object oldValue;

	private String name;

	public UndoEnabledComboboxCellEditor(JComboBox box) {
		super(box);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// first, as setting the box to the value fires its action, which stops an edit
		Component box = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		model = table.getModel();
		modelRow = table.convertRowIndexToModel(row);
		modelColumn = table.convertColumnIndexToModel(column);
		oldValue = value;
		name = table.getColumnName(column);
		return box;
	}

	@Override
	public boolean stopCellEditing() {
		final Object newValue = getCellEditorValue();
		final TableModel m = model;
		final int r = modelRow, c = modelColumn;
		final Object old = oldValue;
		if (!super.stopCellEditing()) {
			return false;
		}
		if (m != null && (old == null ? newValue != null : !old.equals(newValue))) {
			UndoManagerSingleton.instance().postEdit(new AbstractNamedUndoableEdit(name) {
				private static final long serialVersionUID = 1L;

				@Override
				protected void performUndo() throws CannotUndoException {
					m.setValueAt(old, r, c);
				}

				@Override
				protected void performRedo() throws CannotRedoException {
					m.setValueAt(newValue, r, c);
				}
			});
		}
		model = null;
		return true;
	}
}
