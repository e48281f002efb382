/*
 * Turns requests for invoices and packing lists into background operations. Each public method
 * asks the document generator for a job over the given orders, built from a compiled and a source
 * report template, and passes it to the main view with a task id, a title and a progress text. The
 * job yields a list of store and print pairs, and countReceiver reduces it to its size, so callers
 * only learn how many documents were made.
 */
package de.bradevia.document;

import com.google.inject.Inject;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.InvoiceTemplate;
import de.bradevia.gui.MainView;
import de.bradevia.gui.TaskIds;
import de.bradevia.model.Order;

import java.util.List;

import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.util.Pair;
import net.magiera.jakob.rib.BackgroundWorkDisplayer.ResultReceiver;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Runs the document jobs of {@link DocumentGenerator} as lengthy operations of the main view. The
 * jobs themselves attach the generated documents to their orders.
 */
public class DefaultInvoiceGenerator implements InvoiceGenerator {

	private final MainView mainView;
	private final DocumentGenerator documentGenerator;

	@Inject
	DefaultInvoiceGenerator(MainView mainView, DocumentGenerator documentGenerator) {
		this.mainView = mainView;
		this.documentGenerator = documentGenerator;
	}

	@Override
	public void generateInvoices(List<Order> orders, ResultReceiver<Integer> onDone) {
		// The progress text counts orders rather than documents: with 3 orders it reads "3
		// Rechnung(en) erzeugen", while onDone later gets the size of the job's result list.
		mainView.displayLengthyOperation(TaskIds.GENERATE_INVOICES,
				documentGenerator.generateInvoices(BradeviaConstants.INVOICE_JASPER, BradeviaConstants.INVOICE_JRXML, orders),
				"Rechnungen erzeugen", orders.size() + " Rechnung(en) erzeugen", countReceiver(onDone));
	}

	@Override
	public void generatePackingLists(List<Order> orders, ResultReceiver<Integer> onDone, InvoiceTemplate template) {
		mainView.displayLengthyOperation(TaskIds.GENERATE_PACKINGLISTS,
				documentGenerator.generatePackingList(BradeviaConstants.PACKINGLIST_JASPER, BradeviaConstants.PACKINGLIST_JRXML, orders, template),
				"Lieferscheine erzeugen", orders.size() + " Lieferschein(e) erzeugen", countReceiver(onDone));
	}

	/**
	 * Hands the number of generated documents on to the given receiver.
	 */
	private static ResultReceiver<List<Pair<DataStore, JasperPrint>>> countReceiver(final ResultReceiver<Integer> onDone) {
		return new ResultReceiver<List<Pair<DataStore, JasperPrint>>>() {
			@Override
			public void receiveResult(List<Pair<DataStore, JasperPrint>> documents) {
				// A null result list makes this size call throw.
				onDone.receiveResult(documents.size());
			}
		};
	}

}
