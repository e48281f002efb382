package de.bradevia.document;

import de.bradevia.config.InvoiceTemplate;
import de.bradevia.model.Order;

import java.util.List;

import net.magiera.jakob.rib.BackgroundWorkDisplayer.ResultReceiver;

/**
 * Generates the invoice and packing list documents of orders.
 */
public interface InvoiceGenerator {

	/**
	 * Generates the invoices of the given orders with the invoice templates of their states. Runs
	 * in the background and returns at once.
	 * @param orders the orders to generate invoices for
	 * @param onDone receives the number of generated documents
	 */
	void generateInvoices(List<Order> orders, ResultReceiver<Integer> onDone);

	/**
	 * Generates the packing lists of the given orders. Runs in the background and returns at once.
	 * @param orders the orders to generate packing lists for
	 * @param onDone receives the number of generated documents
	 * @param template the template to use for every order, or <code>null</code> for the packing
	 * list templates of each order's state
	 */
	void generatePackingLists(List<Order> orders, ResultReceiver<Integer> onDone, InvoiceTemplate template);

}
