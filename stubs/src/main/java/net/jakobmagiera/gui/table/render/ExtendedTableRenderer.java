// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import org.jdesktop.swingx.renderer.ComponentProvider;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;

/**
 * A table renderer over a component provider; formatted texts are shown with themselves as tooltip.
 */
public class ExtendedTableRenderer extends DefaultTableRenderer {

	private static final long serialVersionUID = 1L;

	public ExtendedTableRenderer(ComponentProvider<?> provider) {
		super(provider);
	}

	public ExtendedTableRenderer(StringValue converter, int alignment) {
		super(new TooltipLabelProvider(converter, alignment));
	}
}
