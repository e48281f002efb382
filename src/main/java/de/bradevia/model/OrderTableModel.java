/*
 * Swing table model over the orders of one user, kept in step with a BradeviaData source. The
 * constructor loads the user's orders and subscribes to the source's "auctionAdd" and
 * "auctionRemove" events. Each such event reloads all rows and fires an insert or delete table
 * event carrying the changed orders. Cell edits are reported to ModificationForwarder before they
 * are applied.
 */
package de.bradevia.model;

import de.bradevia.config.AbstractUser;
import de.bradevia.localization.ResourceProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.event.TableModelEvent;

import net.jakobmagiera.gui.table.GenericTableModel;
import net.jakobmagiera.gui.table.GenericTableModelEvent;
import net.jakobmagiera.persistence.ModificationForwarder;
import net.jakobmagiera.persistence.Persistent;

import org.apache.commons.logging.LogFactory;

/**
 * Table model for orders.
 * 
 */
public class OrderTableModel extends GenericTableModel<Order> implements
		PropertyChangeListener, Persistent {

	private final BradeviaData source;

	public OrderTableModel(BradeviaData source, AbstractUser user) {
		super(source.getOrders(user), Order.class, user, ResourceProvider
				.instance());
		this.source = source;
		source.addPropertyChangeListener("auctionAdd", this);
		source.addPropertyChangeListener("auctionRemove", this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Events without a new value are ignored, since that value supplies the rows named in the
		// fired event.
		if (("auctionAdd".equals(evt.getPropertyName()) || "auctionRemove"
				.equals(evt.getPropertyName()))
				&& evt.getNewValue() != null) {

			long paintTime = System.currentTimeMillis();

			// reload all rows from the source
			this.initData(source.getOrders((AbstractUser) this.getDataOwner()));

			// The new value is taken to be the list of added or removed orders.
			@SuppressWarnings("unchecked")
			List<Order> items = (List<Order>) evt.getNewValue();

			GenericTableModelEvent tableModelEvent;
			if ("auctionAdd".equals(evt.getPropertyName())) {
				tableModelEvent = new GenericTableModelEvent(this, items
						.toArray(), TableModelEvent.INSERT);
				this.fireTableChanged(tableModelEvent);
			}

			else if ("auctionRemove".equals(evt.getPropertyName())) {
				tableModelEvent = new GenericTableModelEvent(this, items
						.toArray(), TableModelEvent.DELETE);
				this.fireTableChanged(tableModelEvent);
			}

			LogFactory.getLog(this.getClass()).debug(
					"time to add to table model: "
							+ (System.currentTimeMillis() - paintTime));
		}
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Marks the model class's package as modified before the value is written.
		ModificationForwarder.instance().modificationOccurred(
				getModelClass().getPackage());
		super.setValueAt(aValue, rowIndex, columnIndex);
	}
}
