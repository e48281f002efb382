package de.bradevia.gui;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Displays the values from a {@link TableModel} column as a list, using a
 * proper renderer from a {@link TableCellRenderer}.
 *
 */
@SuppressWarnings("serial")
class ColumnValueList extends JList
{
	/**
	 * ListCellRenderer, that maps the list values to the table cell renderer
	 * interface, so the list can use the table cell renderer directly.
	 *
	 */
	private static class TableColumnListCellRenderer implements ListCellRenderer
	{
		private final JTable dummyTable;
		private final TableCellRenderer delegateRenderer;

		@SuppressWarnings("boxing")
		public TableColumnListCellRenderer(final TableCellRenderer renderer)
		{
			delegateRenderer = renderer;
			// A one-cell table gives the delegate a real JTable at row 0, column 0, for renderers
			// that query the table.
			dummyTable = new JTable( new Object[][] { new Object[1] }, new String[] { "" } );
			dummyTable.setDefaultRenderer( Object.class, renderer );
		}

		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("boxing")
		public Component getListCellRendererComponent(final JList list, final Object value, final int index,
				final boolean isSelected, final boolean cellHasFocus)
		{
			// The value is stored first, so renderers that read the cell from the table model see
			// the current list value.
			dummyTable.setValueAt( value, 0, 0 );
			return delegateRenderer.getTableCellRendererComponent( dummyTable, value, isSelected, cellHasFocus, 0, 0 );
		}
	}

	ColumnValueList(final Object[] listData, final TableCellRenderer renderer)
	{
		super( listData );
		final ListCellRenderer adapterRenderer = new TableColumnListCellRenderer( renderer );
		this.setCellRenderer( adapterRenderer );
	}

}
