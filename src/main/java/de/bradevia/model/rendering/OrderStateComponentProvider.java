/*
 * Renders an OrderState table cell as the icon that the state itself supplies.
 */
package de.bradevia.model.rendering;

import de.bradevia.model.OrderState;

import javax.swing.Icon;

import net.jakobmagiera.gui.table.render.TooltipLabelProvider;

import org.jdesktop.swingx.renderer.CellContext;

/**
 * Provides the component for the {@link de.bradevia.model.OrderState}.
 */
public class OrderStateComponentProvider extends TooltipLabelProvider {

  /**
   * {@inheritDoc}
   */
  @Override
  protected Icon getValueAsIcon(final CellContext context) {
    // The cast below relies on the column holding only OrderState values.
    assert context.getValue() instanceof OrderState;
    final OrderState orderState = (OrderState) context.getValue();
    return orderState.getImageIcon();
  }

}
