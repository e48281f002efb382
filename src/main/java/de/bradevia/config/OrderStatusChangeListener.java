package de.bradevia.config;

import de.bradevia.model.OrderState;

/**
 * Listener for Status Changes.
 * Implementer of this Interface are able to catch changes in an order's {@link OrderState}s.
 *
 */
public interface OrderStatusChangeListener {

  /**
   * Is called when an {@link OrderState} is added to an order's status list.
   * 
   * @param addedStatus
   *          the OrderState that was added to the order's status list.
   * @param position
   *          the index position where the OrderState was added.
   */
  void addStatus(OrderState addedStatus, int position);

  /**
   * Is called when an {@link OrderState} is removed from an order's status list.
   * 
   * @param removedStatus
   *          the OrderState that was removed from the order's status list.
   */
  void removeStatus(OrderState removedStatus);

  /**
   * Is called when an {@link OrderState} is shifted upward or downward in an order's
   * status list.
   * 
   * @param movedStatus
   *          the OrderState to be shifted.
   * @param theUp
   *          the direction to shift the OrderState - <code>true</code> up, <code>false</code> down.
   */
  void moveStatus(OrderState movedStatus, boolean theUp);
}
