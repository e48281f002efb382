// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.LabelProvider;
import org.jdesktop.swingx.renderer.StringValue;

/**
 * A label provider that also shows the label's text as its tooltip.
 */
public class TooltipLabelProvider extends LabelProvider {

	private static final long serialVersionUID = 1L;

	public TooltipLabelProvider() {
	}

	public TooltipLabelProvider(StringValue converter) {
		super(converter);
	}

	public TooltipLabelProvider(StringValue converter, int alignment) {
		super(converter, alignment);
	}

	public TooltipLabelProvider(int alignment) {
		super(alignment);
	}

	@Override
	protected void format(CellContext context) {
		super.format(context);
		String text = rendererComponent.getText();
		rendererComponent.setToolTipText(text == null || text.length() == 0 ? null : text);
	}
}
