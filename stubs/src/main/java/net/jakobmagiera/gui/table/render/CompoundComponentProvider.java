// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.ComponentProvider;

/**
 * Renders a cell as a panel that subclasses fill with several components for every cell. The children take the
 * panel's foreground, and the panel shows the first tooltip of its children.
 */
public abstract class CompoundComponentProvider extends ComponentProvider<JPanel> {

	private static final long serialVersionUID = 1L;

	/**
	 * Fills the (emptied) panel for the cell.
	 */
	protected abstract void buildPanel(JPanel panel, CellContext context);

	/**
	 * A transparent label for use in the panel.
	 */
	protected JLabel createLabel() {
		JLabel label = new JLabel();
		label.setOpaque(false);
		return label;
	}

	@Override
	protected void configureContent(CellContext context) {
		rendererComponent.removeAll();
		buildPanel(rendererComponent, context);
		String tooltip = null;
		for (Component c : rendererComponent.getComponents()) {
			c.setForeground(rendererComponent.getForeground());
			if (tooltip == null && c instanceof JComponent) {
				tooltip = ((JComponent) c).getToolTipText();
			}
		}
		rendererComponent.setToolTipText(tooltip);
		super.configureContent(context);
	}

	@Override
	protected JPanel createRendererComponent() {
		return new JPanel();
	}

	@Override
	protected void format(CellContext context) {
	}

	@Override
	protected void configureState(CellContext context) {
	}
}
