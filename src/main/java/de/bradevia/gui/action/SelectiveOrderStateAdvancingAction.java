package de.bradevia.gui.action;

import de.bradevia.model.Order;
import de.bradevia.model.StatusTransition;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * An action to advance the state of orders which keeps track of the orders
 * already processed.
 */
public abstract class SelectiveOrderStateAdvancingAction
		extends OrderStateAdvancingAction
{
	
	/** A list of all processed orders. */
	private List< Order > processedOrders = new ArrayList< Order >();
	
	
	/**
	 * Creates a new action.
	 * 
	 * @param transition
	 *            the status transition to be executed
	 * @param accelerator
	 *            a keyboard accelerator
	 * @param async
	 *            whether the action completes asynchronously
	 * @param statusDisplayer
	 *            a display for the action result
	 * @param orderProvider
	 *            supplier of a list of orders
	 * @param displayUpdate
	 *            run to update the display
	 */
	public SelectiveOrderStateAdvancingAction(
			StatusTransition< ? > transition,
			KeyStroke accelerator, boolean async,
			StatusBarResultMessageAction.StatusDisplayer statusDisplayer,
			Callable< List< Order > > orderProvider,
			Runnable displayUpdate )
	{
		// Delegates with a null dialog parent.
		this( transition, accelerator, async,
				statusDisplayer, orderProvider, displayUpdate, null );
	}
	
	
	/**
	 * Creates a new action.
	 * 
	 * @param transition
	 *            the status transition to be executed
	 * @param accelerator
	 *            a keyboard accelerator
	 * @param async
	 *            whether the action completes asynchronously
	 * @param statusDisplayer
	 *            a display for the action result
	 * @param orderProvider
	 *            supplier of a list of orders
	 * @param displayUpdate
	 *            run to update the display
	 * @param parent
	 *            the associated dialog parent element
	 */
	public SelectiveOrderStateAdvancingAction(
			StatusTransition< ? > transition,
			KeyStroke accelerator, boolean async,
			StatusBarResultMessageAction.StatusDisplayer statusDisplayer,
			Callable< List< Order > > orderProvider,
			Runnable displayUpdate, JRootPane parent )
	{
		super( transition, accelerator, async,
				statusDisplayer, orderProvider, displayUpdate, parent );
	}
	
	
	/** {@inheritDoc} */
	@Override
	public void performAction( ActionEvent event )
	{
		// Cleared first so that orders marked in an earlier run do not affect filter() during this
		// one.
		processedOrders.clear();
		super.performAction( event );
	}
	
	
	/**
	 * Adds the specified <code>order</code> as 'processed' to the list.
	 * 
	 * @param order
	 *            the order to be added
	 */
	protected void setProcessed( Order order )
	{
		// Duplicates are kept. Nothing here checks for null, so the list can grow by one entry per
		// call.
		processedOrders.add( order );
	}
	
	
	/** {@inheritDoc} */
	@Override
	protected boolean filter( Order order )
	{
		// True only for orders passed to setProcessed since the current performAction began. The
		// match uses Order.equals, so an equal but distinct order also counts.
		return processedOrders.contains( order );
	}
	
}
