/*
 * Checks that one click on the toolbar's "Erzeugen" button runs the generation steps set on each
 * order's state and moves each order on by one state. The test first strips every state down to
 * packing-list steps for states 1 and 2, and keeps invoice templates only on state 1. It then
 * creates six sales and uses the header popup to move all orders to state 6, where the button must
 * be disabled, and then back to state 1. One order is moved to state 2 before the click, and
 * afterwards each order's state and document IDs are checked.
 */
package de.bradevia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bradevia.ProgramFixture;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.config.InvoiceTemplate;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;

/**
 * "Erzeugen" runs every enabled step of the order states one after another; an order whose state has several
 * steps advances once all of them have run.
 */
public class OrderGenerateAllTest {

	/**
	 * Gives each run a fresh root folder, so files the program writes in one run cannot affect the
	 * next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void generateAllRunsTheStepsOfEveryStateAndAdvancesEachOrderOnce() throws Exception {
		final ProgramFixture program = ProgramFixture.startInTestMode(folder.getRoot());
		final OrderTable table = program.mainWindow().getMainTable();
		final BradeviaConfiguration config = program.get(BradeviaConfiguration.class);
		final EbayUser seller = ProgramFixture.onEdt(() -> config.getEbayUser("seller_one"));
		// The sales created below go to this seller, so the row count checked later only means
		// something once the table shows this seller's orders.
		ProgramFixture.waitFor("the user shown", () -> seller.equals(table.getGenericModel().getDataOwner()));
		final List<OrderState> states = config.getOrderstates();
		// "Artikel gekauft": invoice and packing list; "Warte auf Zahlung": packing list; no other steps
		ProgramFixture.onEdt(() -> {
			// Takes the first configured packing-list template, so the configuration must hold at
			// least one; an empty set makes next() throw NoSuchElementException.
			InvoiceTemplate packingList = config.getInvoiceConfiguration().getPackingListTemplateConfiguration().getTemplates()
					.iterator().next();
			// Switches off every side step (mails, addresses, feedback, dates, payment check), so
			// that the IDs and states asserted at the end come only from the packing-list and
			// invoice steps.
			for (OrderState state : states) {
				state.setEmailTemplatesForGeneration(Collections.emptySet());
				state.setGenerateAddresses(false);
				state.setAutofetchfeedback(false);
				state.setAutoleavefeedback(false);
				state.setSetPaidDate(false);
				state.setSetShippingDate(false);
				state.setCheckPaymentReceived(false);
				// The states are compared by identity with entries of the same list, so only
				// states 1 and 2 get the packing list.
				state.setPackingListTemplatesForGeneration(
						state == states.get(1) || state == states.get(2) ? Collections.singleton(packingList) : Collections.emptySet());
				// Only state 1 keeps its invoice templates; this is why the order sent on from
				// state 2 is expected to have no invoice ID.
				if (state != states.get(1)) {
					state.setInvoiceTemplatesForGeneration(Collections.emptySet());
				}
			}
			program.get(ApplicationController.class).createTestSales(seller, seller, 6);
			return null;
		});
		// Six rows are expected because createTestSales was asked for 6.
		ProgramFixture.waitFor("6 rows", () -> table.getRowCount() == 6);

		// the toolbar follows states set by hand: no step for completed orders
		ProgramFixture.popup(table.getTableHeader(), 5, 5, "Status aller Aufträge setzen auf", states.get(6).getOrderstateName());
		// Finds the toolbar button by its action's NAME value rather than by its label, and
		// returns null if no such button is found.
		final javax.swing.AbstractButton generateAll = ProgramFixture.onEdt(() -> {
			for (javax.swing.AbstractButton button : ProgramFixture.find(program.mainWindow(), javax.swing.AbstractButton.class)) {
				if (button instanceof net.jakobmagiera.gui.button.ToolBarButton && "Erzeugen".equals(button.getAction().getValue(javax.swing.Action.NAME))) {
					return button;
				}
			}
			return null;
		});
		// Seeing the button disabled first shows that its later enabling depends on the orders'
		// states.
		ProgramFixture.waitFor("Erzeugen disabled", () -> !generateAll.isEnabled());
		ProgramFixture.popup(table.getTableHeader(), 5, 5, "Status aller Aufträge setzen auf", states.get(1).getOrderstateName());
		// Row 5 is the last of the six rows; the wait uses it as the sign that the bulk change has
		// reached every order.
		ProgramFixture.waitFor("all orders bought", () -> table.getDataFiltered().get(5).getStatus() == states.get(1));
		// Row 0 becomes the single "Warte auf Zahlung" order, and the other five stay in "Artikel
		// gekauft".
		final Order waiting = table.getDataFiltered().get(0);
		ProgramFixture.onEdt(() -> {
			table.changeOrderStates(Collections.singletonList(net.jakobmagiera.util.Pair.create(waiting, states.get(2))), "Test");
			return null;
		});

		ProgramFixture.waitFor("Erzeugen enabled", () -> generateAll.isEnabled());
		// The click is queued with invokeLater, so this thread stays free to poll while the action
		// runs.
		javax.swing.SwingUtilities.invokeLater(() -> generateAll.doClick());
		ProgramFixture.waitFor("the bought orders advanced", () -> table.getDataFiltered().get(5).getStatus() == states.get(2));
		// Lets pending work finish, so the loop below sees the final state of every order, not
		// only row 5.
		ProgramFixture.idle();
		// The five bought orders end in state 2, not state 3, even though state 2 has a step of
		// its own: one click moves each order on only once. The waiting order goes from 2 to 3
		// without an invoice.
		for (Order order : table.getDataFiltered()) {
			assertNotNull(order.getPackingListId());
			if (order == waiting) {
				assertEquals(states.get(3), order.getStatus());
				assertNull(order.getInvoiceId());
			} else {
				assertEquals(states.get(2), order.getStatus());
				assertNotNull(order.getInvoiceId());
			}
		}
	}
}
