// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import javax.swing.Action;

import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.HyperlinkProvider;

/**
 * Renders cells as hyperlinks performing an {@link ExtendedLinkAction} on the cell value.
 */
public class ExtendedHyperlinkProvider extends HyperlinkProvider {

	private static final long serialVersionUID = 1L;

	private final ExtendedLinkAction<?> action;

	public ExtendedHyperlinkProvider(ExtendedLinkAction<?> action) {
		super(action);
		this.action = action;
	}

	public ExtendedLinkAction<?> getLinkAction() {
		return action;
	}

	/**
	 * Also shows the action's description as tooltip (the cell visuals clear it for every cell).
	 */
	@Override
	protected void format(CellContext context) {
		super.format(context);
		rendererComponent.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
	}
}
