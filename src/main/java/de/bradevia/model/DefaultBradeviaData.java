/*
 * Keeps all orders in one list per top-level eBay user, and reaches a child user's orders through
 * a filtered view of its parent's list that matches on owner. Adding orders first folds new orders
 * from the same buyer bought within the join window into one order, then merges each result into a
 * stored order of that buyer or appends it. Most changes run under the auctionData lock, recount
 * the sales of the user and its parent, then fire "auctionAdd" or "auctionRemove" events on the
 * event dispatch thread. maybeInitAuctions has to run before findData so that the list exists.
 */
package de.bradevia.model;

import com.google.inject.Inject;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.FilteringCollection;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.DynamicProperties;
import de.bradevia.config.EbayUser;
import de.bradevia.config.OrderOwner;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.persistent.Versioning;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.jakobmagiera.gui.MultilineString;
import net.jakobmagiera.lang.collections.CollectionUtils;
import net.jakobmagiera.persistence.annotation.NonPersistent;

import org.apache.commons.collections.Predicate;
import org.apache.commons.logging.LogFactory;

public class DefaultBradeviaData implements BradeviaData {

	private static final long serialVersionUID = Versioning.getSerialVersionUID();
	
	/**
	 * Keyed by configuration.getEbayUser, so a child's orders sit in its parent's list; the lists
	 * are changed in place through findData.
	 */
	private final Map<EbayUser, List<Order>> auctionData = new HashMap<EbayUser, List<Order>>();
	/**
	 * Transient, so it is null after deserialization until maybeInitChangeSupport recreates it.
	 */
	private transient PropertyChangeSupport changeSupport;
    private transient BradeviaConfiguration configuration;
    
    private final DynamicProperties dynamicProperties = new DynamicProperties();
    
    private String auctoberversion;

    @Inject
    public DefaultBradeviaData(BradeviaConfiguration configuration) {
    	assert (configuration != null);
        // Must exist before setConfiguration, which removes and adds listeners.
        this.changeSupport = new PropertyChangeSupport(this);
        setConfiguration(configuration);
    }
    
    /**
     * Sets each order's owner to target first; if target is a child of source, both share one
     * list, so the new owner alone moves them and the views are only fetched again; otherwise the
     * orders move between lists.
     */
    @Override
    public void moveOrders(AbstractUser source, List<Order> auction, AbstractUser target) {

    	// Both lists must exist before findData looks them up.
    	maybeInitAuctions(source);
    	maybeInitAuctions(target);
    	
    	synchronized (auctionData) {

    		Collection<Order> sourceData = findData(source);
    		Collection<Order> targetData = findData(target);
    		
    		assert sourceData.containsAll(auction);
    		
    		for (Order currentAuction : auction)
    			currentAuction.setOrderOwner(target);
    		
    		
    		if (source.getChildren().contains(target)) {
    			// nothing to move: the child's orders live in the parent's list, only look them up again
    			sourceData = findData(source);
    			targetData = findData(target);

    		}
    		else {
    			sourceData.removeAll(auction);
        		targetData.addAll(auction);
    		}
    		
    		// Counts are recomputed from the whole view, not adjusted by the moved amount.
    		source.setNumberofsales(BradeviaUtil.countArticles(sourceData));
    		target.setNumberofsales(BradeviaUtil.countArticles(targetData));
		}
    	
    	// Runs outside this lock; maybeUpdateParent takes the lock itself.
    	maybeUpdateParent(source);
    	maybeUpdateParent(target);
    	
    	// The same order list is sent as the new value of both events, first as a removal for
    	// source, then as an addition for target.
    	firePropertyChange("auctionRemove", source, null, auction);
    	
    	firePropertyChange("auctionAdd", target, null, auction);

    }

    /**
     * Clones the input before joinOrders strips articles from it, so the event carries the orders
     * as given; newData is a copy so that dropping emptied orders leaves the caller's list alone.
     */
    @Override
    public void addOrders(AbstractUser user, List<Order> orders) {
    	
    	long timeStart = System.currentTimeMillis();
    	
    	maybeInitAuctions(user);
    	
    	List<Order> checkpoint = deepcopy(orders);
    	
    	List<Order> newData = new ArrayList<Order>(orders);
    	
    	joinOrders(newData);
    	    	
    	synchronized (auctionData) {
    		
    		Collection<Order> data = findData(user);
    		
    		// Built once per call; mergeOrder adds each appended order, so a later new order from
    		// the same buyer can join it.
    		Map<String, List<Order>> ordersByEbayName = mapByEbayUser(data);

    		for (Order order : newData) {
    			order.setConfiguration(configuration);
    			order.setOrderOwner(user);    			
    			mergeOrder(order, data, ordersByEbayName);
    		}

    		user.setNumberofsales(BradeviaUtil.countArticles(data));
		}
    
    	maybeUpdateParent(user);
    	
		firePropertyChange("auctionAdd", user, null, checkpoint);
	
		LogFactory.getLog(this.getClass()).debug(
			"time to add "+checkpoint.size()+": "+(System.currentTimeMillis()-timeStart)+" ms");
    }

	/**
	 * Groups by buyer eBay name; the grouped lists hold the same Order objects as data.
	 */
	private Map<String, List<Order>> mapByEbayUser(Collection<Order> data) {
		Map<String, List<Order>> ordersByEbayName = new HashMap<String, List<Order>>();
		
		for (Order stored : data)
			addToMap(ordersByEbayName, stored);
		return ordersByEbayName;
	}

	private List<Order> deepcopy(List<Order> newAuctions) {
		List<Order> checkpoint = new ArrayList<Order>();
		
		for (Order o : newAuctions) {
			checkpoint.add(o.clone());
		}
		return checkpoint;
	}
	
	/**
	 * A null eBay name is a valid HashMap key, so such orders group together.
	 */
	private void addToMap(Map<String, List<Order>> ordersByEbayName, Order order) {
		if (!ordersByEbayName.containsKey(order.getBuyerEbayName())) {
			ordersByEbayName.put(order.getBuyerEbayName(), new ArrayList<Order>());
		}
		ordersByEbayName.get(order.getBuyerEbayName()).add(order);
	}
	
    /**
     * Sorting a copy by eBay name puts one buyer's orders next to each other. Example with a 2
     * hour limit: A (one article, 10:00) and B (one article, 11:00) from the same buyer; at A, B's
     * article moves into A and B, now empty, is removed; at B, A now has two articles and is
     * skipped.
     */
    private void joinOrders(List<Order> newData) {
    	
    	List<Order> merged = new ArrayList<Order>();
    	List<Order> newClone = new ArrayList<Order>(newData);
    	
    	Collections.sort(newClone, Order.COMPARE_BY_EBAYNAME);
    	
    	for (int i = 0; i < newClone.size(); ++i)
    	{
    		Order current = newClone.get(i);
    		
    		// Articles are gathered first and added to current only after all join candidates are
    		// stripped.
    		List<PurchasedArticle> shiftle = new ArrayList<PurchasedArticle>();

    		List<Order> couldJoin = getJoinOrders(current, i, newClone);
    		
			for (Order join : couldJoin) {
    			
    			// Keeps an order from giving its articles to itself.
    			if (!current.equals(join)) {
	    			
	    			for (UniqueOrderId id : join.getIds())
	    				shiftle.add(join.removeArticle(id));
	    			
	    			if (join.getNumberOfArticles() == 0) {
	
	    				merged.add(join);
	    			}
    			}
			}
			
			for (PurchasedArticle toJoin : shiftle)
				current.addArticle(toJoin);    	
		}
    	// Only orders left with no articles are dropped; partly stripped ones stay.
    	newData.removeAll(merged);
	}

	/**
	 * Scans backward, then forward, from idx and stops at the first order of another buyer. Orders
	 * with more than one article are skipped. A neighbour is taken if any pair of purchase dates
	 * lies within getJoinLimitHours*60 minutes, e.g. limit 3 gives 180, so purchases 150 minutes
	 * apart join.
	 */
	private List<Order> getJoinOrders(Order order, int idx, List<Order> newData) {

		List<Order> joinOrders = new ArrayList<Order>();
		
		for (int i = idx-1; i >= 0; --i) {
			
			Order join = newData.get(i);
			
			if (!join.getBuyer().equals(order.getBuyer()))
				break;
			// The backward scan tests the article count while the forward scan tests the
			// article-name count.
			if (join.getNumberOfArticles() > 1)
				continue;
			
			for (Date d1 : order.getDateOfPurchase())
				for (Date d2 : join.getDateOfPurchase())
					if (BradeviaUtil.dateDiffInMinutes(d1, d2) <= configuration.getJoinLimitHours()*60) {
						joinOrders.add(join);
					}
		}
		
		for (int i = idx+1; i < newData.size(); ++i) {
			
			Order join = newData.get(i);
			
			if (!join.getBuyer().equals(order.getBuyer()))
				break;
			if (join.getArticlename().size() > 1)
				continue;
			
			for (Date d1 : order.getDateOfPurchase())
				for (Date d2 : join.getDateOfPurchase())
					if (BradeviaUtil.dateDiffInMinutes(d1, d2) <= configuration.getJoinLimitHours()*60)
						joinOrders.add(join);
			
		}
		
		return joinOrders;
	}

	/**
	 * Either folds newOrder into a matching stored order, or appends it to both data and the name
	 * index.
	 */
	private void mergeOrder(Order newOrder, Collection<Order> data, Map<String, List<Order>> ordersByEbayName) {
		
		Order joinWith = null;
		
		if (ordersByEbayName.containsKey(newOrder.getBuyerEbayName()))
			joinWith = findOrderToJoinWith(newOrder, ordersByEbayName.get(newOrder.getBuyerEbayName()));
		
		if (joinWith != null)
			mergeImpl(joinWith, newOrder, data);
		else {
			addToMap(ordersByEbayName, newOrder);
			data.add(newOrder);
		}
	}

	/**
	 * Returns the first stored order of the same buyer that is below the configured state limit
	 * and has any purchase date within the join window, else null.
	 */
	private Order findOrderToJoinWith(Order newOrder, List<Order> stored) {
		for (Order order : stored) {
			// do not join with orders that already reached the configured state limit
			if (order.getStatus().greaterOrEqual(configuration.getJoinOrderStateLimit()))
				continue;
			if (order.getBuyer().equals(newOrder.getBuyer()))
				for (Date newDate : newOrder.getDateOfPurchase())
					for (Date oldDate : order.getDateOfPurchase())
						if (BradeviaUtil.dateDiffInMinutes(newDate, oldDate) <= configuration.getJoinLimitHours()*60)
							return order;
		}
		return null;
	}
	
	@Override
	public List<Order> getOrders(AbstractUser user) {
		return getOrders(user, true);
	}
	
	@Override
	public List<Order> getOrders(AbstractUser user, boolean restrictToThisEbayName) {

		maybeInitAuctions(user);

		synchronized (auctionData) {

			Collection<Order> data = findData(user, restrictToThisEbayName);

			// A snapshot: later changes to the store are not reflected, and callers cannot change
			// it.
			return Collections.unmodifiableList(new ArrayList<Order>(data));
		}
	}

	private Collection<Order> findData(final AbstractUser user) {
		return findData(user, true);
	}
	
	/**
	 * 
	 * @param user
	 * @param restrictToThisEbayName only used for an actual ebay user: true returns all orders stored for it,
	 *        false only the orders owned by the user itself.
	 * @return
	 */
	private Collection<Order> findData(final AbstractUser user, boolean restrictToThisEbayName) {
		
		Predicate uniqueOwner = new Predicate() {
			public boolean evaluate(Object object) {
				// Compares owners by identity, not equals.
				if (((Order)object).getOrderOwner() == user)
					return true;
				return false;
			}
		};
		
		Collection<EbayUser> ebayUsers = configuration.getEbayConfiguration().getEbayUsers();
		
		// For an eBay user with restrictToThisEbayName false, the view drops orders owned by its
		// children.
		if (ebayUsers.contains(user) || user instanceof EbayUser) {
			if (restrictToThisEbayName)
				return auctionData.get(user);
			else
				return new FilteringCollection(auctionData.get(user), uniqueOwner);
		}
		
		// A child user resolves to a filtered view of the first eBay user whose children contain
		// it.
		for (EbayUser ebayUser : ebayUsers)
		{
			for (OrderOwner possibleUser : ebayUser.getChildren())
				if (possibleUser.equals(user)) {
					return new FilteringCollection(auctionData.get(ebayUser), uniqueOwner);
				}
		}
		// Reached when the user is neither an eBay user nor a child of one.
		throw new IllegalStateException(MessageFormat.format(
				ResourceProvider.instance().getText("TEXT_user_does_not_belong_to_an_ebay_user"),
				user));
	}

	private void maybeInitAuctions(AbstractUser user) {
		synchronized (auctionData) {
			
			// Resolving to the eBay user means initialising a child creates its parent's list.
			EbayUser ebayUser = configuration.getEbayUser(user);
			
			if ( ! auctionData.containsKey(ebayUser)) {
				ArrayList<Order> userData = new ArrayList<Order>();
				auctionData.put(ebayUser, userData);		
			}
		}
	}

	@Override
	public void removeOrders(AbstractUser user, List<Order> auction) {
		
		long timeStart = System.currentTimeMillis();
		
		maybeInitAuctions(user);
		
		synchronized (auctionData) {

			Collection<Order> data = findData(user);
			
			// Returns early with no recount, parent update or event.
			if (data.isEmpty())
				return;

			CollectionUtils.fastRemove(data, auction);
			user.setNumberofsales(BradeviaUtil.countArticles(data));
		}
		
		maybeUpdateParent(user);
		
		LogFactory.getLog(this.getClass()).debug(
				"time to remove: "+(System.currentTimeMillis()-timeStart));
		
		firePropertyChange("auctionRemove", user, null, auction);
	}

	private void maybeUpdateParent(AbstractUser user) {
		// Only users for which getParent returns an eBay user trigger a recount of that parent's
		// total.
		EbayUser parent = BradeviaUtil.getParent(user, configuration);
		
		if (parent != null) {
			synchronized (auctionData) {
				parent.setNumberofsales(BradeviaUtil.countArticles(findData(parent)));
			}
		}
	}

	@Override
	public void removeUserAndOrders(AbstractUser user) {
		// Used only in the non-eBay-user branch.
		List<Order> auction = new ArrayList<Order>(getOrders(user));
		
		if (user instanceof EbayUser) {
			// Copies the children so the list can change while looping.
			Collection<AbstractUser> children = new ArrayList<AbstractUser>(user.getChildren());
			
			for (AbstractUser child : children) {
				removeOrders(child, new ArrayList<Order>(getOrders(child)));
			}
			
			// Removes orders left after the children's orders are gone, then drops the whole list
			// from the map.
			removeOrders(user, new ArrayList<Order>(getOrders(user)));

			synchronized (auctionData) {
				auctionData.remove(user);
			}
		}
		else {
			removeOrders(user, auction);
		}
		configuration.removeUser(user);
		
		maybeUpdateParent(user);
	}
	
	@Override
	@NonPersistent
	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		maybeInitChangeSupport();
		changeSupport.addPropertyChangeListener(name, listener);
	}

	/**
	 * Lazily recreates the transient support after deserialization.
	 */
	private void maybeInitChangeSupport() {
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
	}
	
	/**
	 * The event source is the user, not this store, and delivery runs through invokeOnEDT.
	 */
	private void firePropertyChange(final String name,
									final AbstractUser user,
									final List<Order> oldValue,
									final List<Order> newValue) {

		maybeInitChangeSupport();
		BradeviaUtil.invokeOnEDT(new Runnable() {
			public void run() {
				changeSupport.firePropertyChange(new PropertyChangeEvent(user, name, oldValue, newValue));
			}
		});	
	}


    @Override
    @NonPersistent
	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		maybeInitChangeSupport();
		changeSupport.removePropertyChangeListener(name, listener);
	}

	@Override
	@NonPersistent
	public void setConfiguration(BradeviaConfiguration configuration) {
		assert (configuration != null);
		
		// On the constructor's call the old configuration is null; PropertyChangeSupport ignores a
		// null listener.
		removePropertyChangeListener("auctionAdd", this.configuration);
		removePropertyChangeListener("auctionRemove", this.configuration);
		
		this.configuration = configuration;
		
		for (AbstractUser user : configuration.getEbayConfiguration().getEbayUsers()) {
			
			maybeInitAuctions(user);
			
			synchronized (auctionData) {
				
				// Guarded by the version check and the conversion flag; the flag is set after the
				// first pass, so later users in the loop skip it.
				if ("1.5.6".equals(Versioning.getBradeviaVersion()) && !this.configuration.conversion155Done()) {
					
					// one-time conversion: clear the invoice ids stored on the orders
					
					Set<Integer> invoiceIds = new TreeSet<Integer>();
					
					// Clears the invoice id on every stored order in all lists, collecting the ids
					// that were set.
					for (List<Order> userAuctions : auctionData.values())
						for (Order order : userAuctions) {
							if (order.getInvoiceId() != null) {
								invoiceIds.add(new Integer(order.getInvoiceId()));
								order.setInvoiceId(null);
							}
						}
					
					if (!invoiceIds.isEmpty()) {
						// The invoice counter is reset to 1 only if at least one id was cleared;
						// every order then gets the configuration again.
						this.configuration.setCurrentInvoiceId(1);
						
						for (List<Order> userAuctions : auctionData.values())
							for (Order order : userAuctions) {
								order.setConfiguration(configuration);
							}
					}
					
					this.configuration.setConversion155Done();
				}
				
				
				// For an eBay user this is the full list, so the children's orders get the
				// configuration too.
				Collection<Order> orders = findData(user);
				for (Order order : orders) {
					order.setConfiguration(configuration);
				}
			}
		}
		
		// The configuration listens to both events fired by this store.
		addPropertyChangeListener("auctionAdd", configuration);
		addPropertyChangeListener("auctionRemove", configuration);
		
		this.auctoberversion = Versioning.getBradeviaVersion();
		
		this.auctoberversion.toString();
		this.dynamicProperties.toString();
	}
	
	/**
	 * toUnify takes toMaintain's owner and loses all its articles to it unless the two are equal.
	 * The higher shipping price wins, e.g. 4.90 against 6.90 keeps 6.90; on a tie toUnify's is
	 * kept. Notes are joined with a newline, and the status becomes the configured join state if
	 * one is set.
	 */
	private void mergeImpl(Order toMaintain, Order toUnify, Collection<Order> data) {
		
		toUnify.setOrderOwner(toMaintain.getOrderOwner());
		
		ShippingInformation shippingCost1 = toMaintain.getShippingInformation();
		ShippingInformation shippingCost2 = toUnify.getShippingInformation();
		
		ShippingInformation max = shippingCost2; 
		
		if (shippingCost2.getPrice().lessThan(shippingCost1.getPrice()))
			max = shippingCost1;
		
		if (!toUnify.equals(toMaintain)) {
			moveArticlesImpl(toUnify, toUnify.getArticles(), toMaintain);
		}
		
		toMaintain.setShippingInformation(max);
		
		if (toUnify.getNotes() != null) {
			if (toMaintain.getNotes() == null)
				toMaintain.setNotes(toUnify.getNotes());
			else
				toMaintain.setNotes(new MultilineString(toMaintain.getNotes().getText()+BradeviaConstants.NEWLINE+toUnify.getNotes().getText()));
		}
		
		if (configuration.getJoinState() != null) {
			toMaintain.setStatus(configuration.getJoinState());
		}
		
		// In addOrders toUnify was never added to data, so this removal only matters for stored
		// orders.
		if (toUnify.getNumberOfArticles() == 0)
			data.remove(toUnify);
	}
	
	/**
	 * Fires only a removal event when toUnify ends up empty; sales counts are not recomputed here.
	 */
	@Override
	public void merge(Order toMaintain, Order toUnify) {
		
		assert(toUnify.getOrderOwner() == toMaintain.getOrderOwner()) : "auctions must belong to same user";
		assert(toUnify.getBuyerEbayName().equals(toMaintain.getBuyerEbayName())) : "auctions must belong to same buyer";

		AbstractUser user = (AbstractUser) toMaintain.getOrderOwner();

		Collection<Order> data;
		
		synchronized (auctionData) {
			data = findData(user);
			mergeImpl(toMaintain, toUnify, data);
		}
		
		if (toUnify.getNumberOfArticles() == 0) {
			firePropertyChange("auctionRemove", user, null, Collections.singletonList(toUnify));
		}
	}

	@Override
	public void moveArticles(Order source, Set<PurchasedArticle> articles, Order target) {
		
		moveArticlesImpl(source, articles, target);
		
		// The source's owner is used for both orders' lists and events.
		AbstractUser user = (AbstractUser) source.getOrderOwner();
		
		if (target.getNumberOfArticles() > 0) {
			
			synchronized (auctionData) {
				
				Collection<Order> data = findData(user);
				
				// A target that is new to the store is added once it holds articles.
				if (!data.contains(target))
					data.add(target);
			}
			
			firePropertyChange("auctionAdd", user, null, Collections.singletonList(target));
		}
		
		if (source.getNumberOfArticles() == 0) {
			synchronized (auctionData) {
				
				Collection<Order> data = findData(user);
				
				data.remove(source);
			}
			
			firePropertyChange("auctionRemove", user, null, Collections.singletonList(source));
		}
	}

	private void moveArticlesImpl(Order source, Set<PurchasedArticle> articles, Order target) {
		
		// Iterates over an array copy because removeArticle changes the source's articles during
		// the loop; each article's id is built from its article number, the source's buyer eBay
		// name and its transaction id.
		for (PurchasedArticle current : source.getArticles().toArray(new PurchasedArticle[] {})) {
			if (articles.contains(current)) {
				UniqueOrderId uniqueOrderId = new UniqueOrderId(current.getArticlenumber(), source.getBuyerEbayName(), current.getTransactionId());
				target.addArticle(source.removeArticle(uniqueOrderId));
			}
		}
	}
	
}
