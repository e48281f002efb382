/*
 * Generates packing lists for the orders the transition applies to. execute gives each order still
 * lacking a packing-list id the next id from the configuration, then passes the whole list to the
 * invoice generator along with a count receiver. resultMessage formats the value in
 * packingListcount into a localized text.
 */
package de.bradevia.gui.action;

import de.bradevia.control.ApplicationController;
import de.bradevia.document.InvoiceGenerator;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;
import de.bradevia.model.StatusTransition;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.KeyStroke;

final class GeneratePackingListAction extends OrderStateAdvancingAction
{

    GeneratePackingListAction(
        			StatusTransition transition,
        			KeyStroke accelerator,
        			boolean async,
        			StatusBarResultMessageAction.StatusDisplayer statusDisplayer,
        			Callable orderProvider,
        			Runnable displayUpdate,
        			final ApplicationController controller,
        			InvoiceGenerator invoiceGenerator)
    {
        super(transition, accelerator, async, statusDisplayer, orderProvider, displayUpdate);
        this.controller = controller;
        this.invoiceGenerator = invoiceGenerator;
    }

    @Override
    protected boolean execute()
    {
        // Reset at the start of each run so the message never carries a count left over from an
        // earlier run.
        packingListcount.set(0);
        PackingListCountReceiver callback = new PackingListCountReceiver(this);
        List ordersToProcess = getOrdersForTransition();
        for(Iterator iterator = ordersToProcess.iterator(); iterator.hasNext();)
        {
            Order order = (Order)iterator.next();
            // Orders that already have an id keep it, so generating again reuses their numbers.
            // The others get ids drawn one after another in list order, before the generator sees
            // them.
            if(order.getPackingListId() == null)
            {
                order.setPackingListId(controller.getConfiguration().getNextPackingListId());
            }
        }

        // Ids must be assigned before this call so the generated lists carry them; execute returns
        // false whatever the generator does.
        invoiceGenerator.generatePackingLists(ordersToProcess, callback, null);
        return false;
    }

    @Override
    protected String resultMessage()
    {
        String text = ResourceProvider.instance().getText("TEXT_x_packinglists_generated");
        return MessageFormat.format(text, new Object[] {
            Integer.valueOf(packingListcount.get())
        });
    }

    /**
     * Package-visible so PackingListCountReceiver, which is given this action, can reach it.
     */
    final AtomicInteger packingListcount = new AtomicInteger(0);
    private final ApplicationController controller;
    private final InvoiceGenerator invoiceGenerator;

}
