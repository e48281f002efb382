// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.jakobmagiera.gui.table.GenericTable;

import org.jdesktop.swingx.renderer.ComponentProvider;
import org.jdesktop.swingx.renderer.StringValue;
import org.jdesktop.swingx.renderer.TableCellContext;
import org.jdesktop.swingx.rollover.RolloverRenderer;

/**
 * Renders a collection one element per line, each with the provider for its class (or the nearest superclass or
 * interface; a label otherwise), and grows the row to fit. A click on an element rendered as a link performs the
 * link's action with that element as the event source.
 */
public class MultiLineCellRenderer implements TableCellRenderer, RolloverRenderer, StringValue {

	private static final long serialVersionUID = 1L;

	private final Map<Class<?>, ComponentProvider<?>> providers;

	private final ComponentProvider<?> defaultProvider = new TooltipLabelProvider();

	private final TableCellContext context = new TableCellContext();

	private final List<Object> items = new ArrayList<Object>();

	private final View view = new View();

	private JTable table;

	private int row;

	private int column;

	private boolean selected;

	private boolean focused;

	public MultiLineCellRenderer(Map<Class<?>, ComponentProvider<?>> providersByElementClass) {
		this.providers = providersByElementClass;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		this.table = table;
		this.row = row;
		this.column = column;
		this.selected = isSelected;
		this.focused = hasFocus;
		items.clear();
		if (value instanceof Collection) {
			items.addAll((Collection<?>) value);
		} else if (value != null) {
			items.add(value);
		}
		view.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		int height = 0;
		for (int i = 0; i < items.size(); i++) {
			height += component(i).getPreferredSize().height;
		}
		if (table.getRowHeight(row) < height) {
			table.setRowHeight(row, height);
		}
		return view;
	}

	private ComponentProvider<?> provider(Object item) {
		for (Class<?> c = item == null ? null : item.getClass(); c != null; c = c.getSuperclass()) {
			if (providers.containsKey(c)) {
				return providers.get(c);
			}
			for (Class<?> i : c.getInterfaces()) {
				if (providers.containsKey(i)) {
					return providers.get(i);
				}
			}
		}
		return defaultProvider;
	}

	/**
	 * The configured component for the element at that index.
	 */
	private JComponent component(int index) {
		Object item = items.get(index);
		context.installContext(table, item, row, column, selected, focused, true, true);
		return provider(item).getRendererComponent(context);
	}

	/**
	 * The index of the element at that height in the cell, or -1.
	 */
	private int indexAt(int y) {
		int bottom = 0;
		for (int i = 0; i < items.size(); i++) {
			bottom += component(i).getPreferredSize().height;
			if (y < bottom) {
				return y < 0 ? -1 : i;
			}
		}
		return -1;
	}

	public boolean isEnabled() {
		for (Object item : items) {
			if (provider(item) instanceof RolloverRenderer) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void doClick() {
		if (!(table instanceof GenericTable)) {
			return;
		}
		Point p = ((GenericTable<?>) table).getLastPressedPoint();
		int index = indexAt(p.y - table.getCellRect(row, column, false).y);
		if (index < 0) {
			return;
		}
		Object item = items.get(index);
		ComponentProvider<?> provider = provider(item);
		if (provider instanceof ExtendedHyperlinkProvider) {
			ExtendedLinkAction action = ((ExtendedHyperlinkProvider) provider).getLinkAction();
			action.setTarget(item);
			action.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, null));
		} else if (provider instanceof RolloverRenderer) {
			component(index);
			((RolloverRenderer) provider).doClick();
		}
	}

	/**
	 * The elements' texts, one per line.
	 */
	public String getString(Object value) {
		StringBuilder text = new StringBuilder();
		for (Object item : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
			text.append(provider(item).getString(item)).append('\n');
		}
		return text.toString().trim();
	}

	/**
	 * Paints the elements one below the other.
	 */
	private class View extends JComponent {

		private static final long serialVersionUID = 1L;

		private final CellRendererPane pane = new CellRendererPane();

		View() {
			setOpaque(true);
			add(pane);
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			int y = 0;
			for (int i = 0; i < items.size(); i++) {
				JComponent c = component(i);
				int height = c.getPreferredSize().height;
				boolean opaque = c.isOpaque();
				c.setOpaque(false);
				pane.paintComponent(g, c, this, 0, y, getWidth(), height, true);
				c.setOpaque(opaque);
				y += height;
			}
		}

		@Override
		public String getToolTipText(MouseEvent e) {
			int index = indexAt(e.getY());
			return index < 0 ? null : component(index).getToolTipText();
		}
	}
}
