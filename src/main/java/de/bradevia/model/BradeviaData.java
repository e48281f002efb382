package de.bradevia.model;

import de.bradevia.config.AbstractUser;
import de.bradevia.config.BradeviaConfiguration;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.persistence.annotation.NonPersistent;

/**
 * Data of bradevia to persist
 */
public interface BradeviaData extends Serializable, Persistent {

	/**
	 * Gets orders whom <code>seller</code> is the seller from. The
	 * implementation <b>has</b> to return <b>only</b> the same physical
	 * instance of orders, no copies. Furthermore, these orders <b>have</b> to
	 * be the first in the <code>List</code>.
	 * <p>
	 * A simple merge job would be <code>this.orders.add(index, order)</code>
	 * and <code>newlist.add(order)</code>.
	 * </p>
	 * <p>
	 * If <code>seller == null</code> all orders are returned.
	 * </p>
	 * 
	 * @param seller
	 * @return a <code>List</code> with the requested orders
	 */
	List<Order> getOrders(AbstractUser seller);

	/**
	 * Gets the orders where <code>seller</code> is seller from. The
	 * implementation <b>has</b> to return <b>only</b> the same physical
	 * instance of orders, no copies. Furthermore, these orders <b>have</b> to
	 * be the first in the <code>List</code>.
	 * <p>
	 * A simple merge job would be <code>this.orders.add(index, order)</code>
	 * and <code>newlist.add(order)</code>.
	 * </p>
	 * <p>
	 * If <code>seller == null</code> all orders are returned.
	 * </p>
	 * 
	 * @param seller
	 *            whose orders will be returned
	 * @param includeSubusers
	 *            of seller
	 * @return <code>List<Order</code> of orders
	 */
	List<Order> getOrders(AbstractUser seller, boolean includeSubusers);

	/**
	 * Implementations <b>have to</b> keep the <code>order</code>'s
	 * <code>seller</code> and the order's id unchanged.
	 * 
	 * @param seller
	 * @param orders
	 */
	void addOrders(AbstractUser seller, List<Order> orders);

	/**
	 * All orders of the given list will be removed, all placements will be kept
	 * unchanged. A <code>auctionRemove</code> <code>PropertyChange</code> must
	 * be fired. One event per call.
	 * 
	 * @param seller
	 * @param orders
	 *            to remove
	 */
	void removeOrders(AbstractUser seller, List<Order> orders);

	/**
	 * All orders of the given seller will be removed, all placements will be
	 * kept unchanged. Furthermore! The <code>seller</code> will be removed from
	 * it's parents <code>subuser</code>-list.
	 * 
	 * @param seller
	 */
	void removeUserAndOrders(AbstractUser seller);

	/**
	 * Registers a listener for the given property.
	 * 
	 * @param property
	 * @param listener
	 */
	void addPropertyChangeListener(String property, PropertyChangeListener listener);

	/**
	 * Unregisters a listener for the given property.
	 * 
	 * @param property
	 * @param listener
	 */
	@NonPersistent
	void removePropertyChangeListener(String property, PropertyChangeListener listener);

	/* Properties for PropertyChanges */

	/**
	 * Order was added.
	 */
	public static final String PROPERTY_ORDER_ADD = "auctionAdd";
	/**
	 * Order was removed.
	 */
	public static final String PROPERTY_ORDER_REMOVE = "auctionRemove";

	/**
	 * Updates the parent configuration, e.g. after deserialization.
	 * 
	 * @param configuration
	 */
	@NonPersistent
	void setConfiguration(BradeviaConfiguration configuration);

	/**
	 * Moves the <code>orders</code> from <code>seller</code> to
	 * <code>target</code>.
	 * 
	 * @param seller
	 * @param orders
	 * @param target
	 */
	void moveOrders(AbstractUser seller, List<Order> orders,
			AbstractUser target);

	/**
	 * Merges <code>order1</code> with <code>order2</code>, <code>order1</code>
	 * gets 'owner'. If <code>order1</code> is <code>null</code>, the
	 * <code>order2</code> is appended as a new <code>Order</code>.
	 * 
	 * @param order1
	 * @param order2
	 */
	void merge(Order order1, Order order2);

	/**
	 * Moves the <code>articles</code> from order <code>order1</code> to
	 * <code>order2</code>. <code>articles</code> may not be <code>null</code>.
	 * 
	 * @param order1
	 * @param articles
	 * @param order2
	 */
	void moveArticles(Order order1, Set<PurchasedArticle> articles, Order order2);
}
