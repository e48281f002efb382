// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renders and edits a cell holding an array of actions as a row of small buttons (icon, name as tooltip). In
 * the editor the buttons work: a click ends the editing and performs the action. The value is not changed.
 */
public class ActionsRendererEditor extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

	private static final long serialVersionUID = 1L;

	private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 2));

	private Object value;

	private Component build(JTable table, Object value, boolean isSelected, boolean live) {
		this.value = value;
		panel.removeAll();
		panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		if (value instanceof Action[]) {
			for (final Action action : (Action[]) value) {
				JButton button = new JButton((Icon) action.getValue(Action.SMALL_ICON));
				if (button.getIcon() == null) {
					button.setText((String) action.getValue(Action.NAME));
				}
				button.setToolTipText((String) action.getValue(Action.NAME));
				button.setMargin(new Insets(1, 1, 1, 1));
				button.setEnabled(action.isEnabled());
				if (live) {
					button.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							cancelCellEditing();
							action.actionPerformed(e);
						}
					});
				}
				panel.add(button);
			}
		}
		return panel;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return build(table, value, isSelected, false);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return build(table, value, isSelected, true);
	}

	public Object getCellEditorValue() {
		return value;
	}
}
