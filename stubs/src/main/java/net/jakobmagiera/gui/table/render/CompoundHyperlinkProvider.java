// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.StringValue;

/**
 * A hyperlink provider whose link text and tooltip may come from their own string values.
 */
public class CompoundHyperlinkProvider extends ExtendedHyperlinkProvider {

	private static final long serialVersionUID = 1L;

	private final StringValue displayText;

	private final StringValue tooltip;

	public CompoundHyperlinkProvider(ExtendedLinkAction<?> action) {
		this(action, null, null);
	}

	/**
	 * @param displayText gives the link text (null: the action's name)
	 * @param tooltip gives the tooltip (null: the action's description)
	 */
	public CompoundHyperlinkProvider(ExtendedLinkAction<?> action, StringValue displayText, StringValue tooltip) {
		super(action);
		this.displayText = displayText;
		this.tooltip = tooltip;
	}

	@Override
	protected void format(CellContext context) {
		super.format(context);
		Object value = context.getValue();
		if (value != null && displayText != null) {
			rendererComponent.setText(displayText.getString(value));
		}
		if (value != null && tooltip != null) {
			rendererComponent.setToolTipText(tooltip.getString(value));
		}
	}

	@Override
	public String getString(Object value) {
		return value != null && displayText != null ? displayText.getString(value) : super.getString(value);
	}
}
