/*
 * Carries a list of orders, together with the user they belong to, through Swing drag-and-drop or
 * clipboard transfers under a single custom data flavor. The receiver gets this object back from
 * getTransferData and reads the orders and the owner from it.
 */
package de.bradevia.gui;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.AbstractUser;
import de.bradevia.model.Order;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class OrderTransferable implements Transferable {
  private static final DataFlavor[] DATA_FLAVORS = new DataFlavor[] {
    BradeviaConstants.ORDER_DATA_FLAVOR
  };
  private final List<Order> orders = new ArrayList<Order>();
  private final AbstractUser owner; // user for which these orders are listed
  
  OrderTransferable(AbstractUser owner, List<Order> orders) {
    // The entries are copied into a list of its own, so later additions to or removals from the
    // caller's list do not change the transfer.
    this.orders.addAll(orders);
    this.owner = owner;
  }

  public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException {
    if(flavor.equals(BradeviaConstants.ORDER_DATA_FLAVOR)) {
      // The transferable itself is returned, not the list, so the receiver must cast it. Any other
      // flavor yields null instead of an exception.
      return this;
    }
    return null;
  }

  public DataFlavor[] getTransferDataFlavors() {
    return DATA_FLAVORS;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return flavor.equals(BradeviaConstants.ORDER_DATA_FLAVOR);
  }

  public List<Order> getOrders() {
    // The internal list itself is handed out, not a copy.
    return orders;
  }
  
  public AbstractUser getOwner() {
    return owner;
  }

}
