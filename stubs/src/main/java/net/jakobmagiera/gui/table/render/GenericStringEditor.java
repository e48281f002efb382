// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

/**
 * A text cell editor converting through a {@link CellEditorValueConverter}. Invalid input keeps the editor open
 * and marks it red. Editing starts with a double click; a multi-line editor (not a text field) is put into a
 * scroll pane and grows the row while editing.
 */
public class GenericStringEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	private final JTextComponent field;

	private final JComponent view;

	private final Border border;

	private final CellEditorValueConverter converter;

	private final Callable<String> defaultText;

	private Object value;

	private JTable table;

	private int row;

	private int oldHeight;

	protected GenericStringEditor(JTextComponent field, CellEditorValueConverter converter, Callable<String> defaultText) {
		this.field = field;
		this.converter = converter;
		this.defaultText = defaultText;
		if (field instanceof JTextField) {
			((JTextField) field).addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopCellEditing();
				}
			});
			view = field;
		} else {
			view = new JScrollPane(field);
		}
		border = view.getBorder();
	}

	/**
	 * An editor for the text of a value, giving back the text.
	 */
	public static TableCellEditor create() {
		return create(new CellEditorValueConverter());
	}

	public static TableCellEditor create(CellEditorValueConverter converter) {
		return new GenericStringEditor(new JTextField(), converter, null);
	}

	public static TableCellEditor create(JTextComponent editorComponent, CellEditorValueConverter converter) {
		return new GenericStringEditor(editorComponent, converter, null);
	}

	/**
	 * @param defaultText gives the text shown for a null value
	 */
	public static TableCellEditor create(CellEditorValueConverter converter, Callable<String> defaultText) {
		return new GenericStringEditor(new JTextField(), converter, defaultText);
	}

	/**
	 * The text shown for a value.
	 */
	protected String toText(Object value) {
		return converter.toText(value);
	}

	/**
	 * The value for an edited text; throws a RuntimeException if the text is invalid.
	 */
	protected Object fromText(String text) {
		return converter.convert(text);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		String text = toText(value);
		if (value == null && defaultText != null) {
			try {
				text = defaultText.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		field.setText(text);
		view.setBorder(border);
		view.setToolTipText(null);
		this.table = null;
		if (view != field) {
			this.table = table;
			this.row = row;
			oldHeight = table.getRowHeight(row);
			int height = view.getPreferredSize().height;
			if (oldHeight < height) {
				table.setRowHeight(row, height);
			}
		}
		return view;
	}

	public Object getCellEditorValue() {
		return value;
	}

	@Override
	public boolean stopCellEditing() {
		try {
			value = fromText(field.getText());
		} catch (RuntimeException e) {
			view.setBorder(BorderFactory.createLineBorder(Color.RED));
			view.setToolTipText(ResourceBundle.getBundle("net.jakobmagiera.gui.text.texts").getString("invalid_input")
					+ (e.getMessage() == null ? "" : ": " + e.getMessage()));
			return false;
		}
		restoreRowHeight();
		return super.stopCellEditing();
	}

	@Override
	public void cancelCellEditing() {
		restoreRowHeight();
		super.cancelCellEditing();
	}

	private void restoreRowHeight() {
		if (table != null && row < table.getRowCount()) {
			table.setRowHeight(row, oldHeight);
		}
		table = null;
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= 2;
	}
}
