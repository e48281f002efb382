// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import net.jakobmagiera.gui.table.GenericTable;

import org.jdesktop.swingx.hyperlink.LinkAction;
import org.jdesktop.swingx.renderer.StringValue;

/**
 * A link action for the cells of a generic table: its name is the target's text, its tooltip comes from the
 * given string value. Renderers of several links in one cell perform it with the clicked element as the event
 * source.
 */
public abstract class ExtendedLinkAction<T> extends LinkAction<T> {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	protected final GenericTable ownerTable;

	private final StringValue tooltip;

	@SuppressWarnings("rawtypes")
	public ExtendedLinkAction(GenericTable table, StringValue linkTextOrTooltip) {
		this.ownerTable = table;
		this.tooltip = linkTextOrTooltip;
		installTarget();
	}

	@Override
	protected void installTarget() {
		putValue(NAME, target == null ? "" : target.toString());
		putValue(SHORT_DESCRIPTION, target == null || tooltip == null ? null : tooltip.getString(target));
	}
}
