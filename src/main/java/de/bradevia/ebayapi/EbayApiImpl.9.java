package de.bradevia.ebayapi;

import com.ebay.sdk.ApiContext;
import com.ebay.sdk.SdkException;
import com.ebay.sdk.call.CompleteSaleCall;
import com.ebay.soap.eBLBaseComponents.AddressType;
import com.ebay.soap.eBLBaseComponents.CompleteSaleRequestType;
import com.ebay.soap.eBLBaseComponents.InternationalShippingServiceOptionsType;
import com.ebay.soap.eBLBaseComponents.ShipmentType;
import com.ebay.soap.eBLBaseComponents.ShippingDetailsType;
import com.ebay.soap.eBLBaseComponents.ShippingServiceOptionsType;
import com.ebay.soap.eBLBaseComponents.TransactionType;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.Address;
import de.bradevia.model.Buyer;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import net.jakobmagiera.lang.Cloner;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Talks to eBay for one configured seller: marks sales as paid or shipped and brings a local order
 * up to date with an eBay transaction.
 */
public class EbayApiImpl implements EbayApi {
	/* filter passed to getItemTransaction to fetch a transaction including its shipping details */
	private static final String[] GET_ITEM_TRANSACTIONS_CALL_FILTER_SHIPPING;
	
	private final ApplicationController controller;
	
	@Override
	public void setItemSent(final EbayUser user, final String ebayItemId, final String ebayTransactionId, final Date shippedTime) {
		// The shipped time is sent as a UTC calendar, and the shipped flag is set together with
		// it.
		this.completeSale(user, ebayItemId, ebayTransactionId, new BackgroundWorkDisplayer.ResultReceiver<CompleteSaleRequestType>() {
			@Override
			public void receiveResult(final CompleteSaleRequestType request) {
				request.setShipped(true);
				final ShipmentType shipment = new ShipmentType();
				final Calendar shippedTimeCalendar = EbayApiImpl.this.createUTCCalendar(shippedTime);
				shipment.setShippedTime(shippedTimeCalendar);
				request.setShipment(shipment);
			}
		});
	}
	
	@Override
	public void setItemPaid(final EbayUser user, final String ebayItemId, final String ebayTransactionId) {
		this.completeSale(user, ebayItemId, ebayTransactionId, new BackgroundWorkDisplayer.ResultReceiver<CompleteSaleRequestType>() {
			@Override
			public void receiveResult(final CompleteSaleRequestType request) {
				request.setPaid(true);
			}
		});
	}
	
	/**
	 * Runs synchronously: the receiver fills in the request first, then the call runs on the
	 * calling thread.
	 */
	private void completeSale(final EbayUser user, final String ebayItemId, final String ebayTransactionId,
		final BackgroundWorkDisplayer.ResultReceiver<CompleteSaleRequestType> resultReceiver) {
		final CompleteSaleCall call = new CompleteSaleCall(this.prepare(user));
		final CompleteSaleRequestType request = new CompleteSaleRequestType();
		request.setItemID(ebayItemId);
		// A null or empty transaction id leaves TransactionID unset, so only the item id is sent.
		if (!StringUtils.isEmpty(ebayTransactionId)) {
			request.setTransactionID(ebayTransactionId);
		}
		// lets the caller fill in the sale specific data before the call is executed
		resultReceiver.receiveResult(request);
		try {
			this.printResponse(this.executeCall(call, request));
		} catch (final SdkException exception) {
			// Wrapped unchecked so that the EbayApi methods need not declare SdkException.
			throw new RuntimeException(exception);
		}
	}
	
	/**
	 * @param pApiContext     ApiContext or the context used to fetch the item transaction
	 * @param pTransaction    TransactionType or the transaction to adapt
	 * @param pOrder          Order or the order to adapt to the transaction
	 * @param pWithShipping   boolean or true if the shipping costs are to be updated as well
	 * @return boolean or true if an adaption took place
	 */
	private boolean updateOrderDetails(final ApiContext pApiContext, final TransactionType pTransaction, final Order pOrder,
		final boolean pWithShipping) {
		boolean result = false;
		AddressType registeredAddress = pTransaction.getBuyer().getRegistrationAddress();
		AddressType initialShippingAddress = pTransaction.getBuyer().getBuyerInfo().getShippingAddress();
		final PurchasedArticle purchasedArticle = pOrder.getArticleById(this.extractUniqueOrderId(pTransaction));
		// The item's current price is the default; a transaction price from the fetched
		// transaction replaces it.
		MonetaryValue price = new MonetaryValue(pTransaction.getItem().getSellingStatus().getCurrentPrice().getValue());
		final TransactionType itemTransaction = this.getItemTransaction(pApiContext, pTransaction.getItem().getItemID(), //
			pTransaction.getTransactionID(), GET_ITEM_TRANSACTIONS_CALL_FILTER_SHIPPING);
		if (itemTransaction.getTransactionPrice() != null) {
			final MonetaryValue maybeNewPrice = new MonetaryValue(itemTransaction.getTransactionPrice().getValue());
			price = maybeNewPrice;
		}
		// The sold price is always written, but this alone never makes the method return true.
		purchasedArticle.setSoldPrice(price);
		{ // payment methods handling
			final Collection paymentMethods = this.extractPaymentMethods(itemTransaction);
			// The comparison ignores order but counts duplicates, so [A, A] differs from [A].
			if (!CollectionUtils.isEqualCollection(purchasedArticle.getPaymentMethods(), paymentMethods)) {
				this.addPaymentMethods(purchasedArticle, paymentMethods);
				result = true;
			}
		}
		final Buyer buyer = pOrder.getBuyer();
		if (itemTransaction.getBuyer() != null) {
			// The fetched transaction's shipping address always replaces the one from pTransaction
			// once a buyer is present.
			initialShippingAddress = itemTransaction.getBuyer().getBuyerInfo().getShippingAddress();
			if (registeredAddress == null) {
				registeredAddress = itemTransaction.getBuyer().getRegistrationAddress();
			}
		}
		// Registered address sources, in order: pTransaction, the fetched transaction, then the
		// shipping address.
		if (registeredAddress == null) {
			registeredAddress = initialShippingAddress;
		}
		{ // address handling: if no registered address, the shipping address will be the billing address instead (else some
			// data is missing)
			final Address newAddress;
			if (registeredAddress != null) {
				if ((newAddress = this.getAddressToUpdate(buyer.getAddress(), registeredAddress)) != null) {
					buyer.setAddress(newAddress);
					// The billing address is a clone, so later changes to one address do not alter
					// the other.
					buyer.setBillingAddress(Cloner.clone(newAddress));
					result = true;
				}
			} else {
				if ((newAddress = this.getAddressToUpdate(buyer.getAddress(), initialShippingAddress)) != null) {
					buyer.setAddress(newAddress);
					buyer.setBillingAddress(Cloner.clone(newAddress));
					result = true;
				}
			}
		}
		{ // shipping address handling
			final Address newAddress;
			if ((newAddress = this.getAddressToUpdate(buyer.getShippingAddress(), initialShippingAddress)) != null) {
				buyer.setShippingAddress(newAddress);
				result = true;
			}
		}
		if (pWithShipping) {
			ShippingDetailsType newShippingDetails = itemTransaction.getShippingDetails();
			// Falls back to the item's shipping details when the fetched transaction has none.
			if ((newShippingDetails == null) && (pTransaction.getItem() != null)) {
				newShippingDetails = pTransaction.getItem().getShippingDetails();
			}
			if (newShippingDetails != null) {
				/* domestic shipping options first; for a buyer abroad the international shipping options are converted
				 * and evaluated as well */
				this.determineShippingCost(newShippingDetails.getShippingServiceOptions(), pOrder);
				// A shipping address counts as international when its country differs from the
				// seller's configured country code.
				if (buyer.getShippingAddress()
					.isInternational(this.controller.getConfiguration().getUserConfiguration().getAddress().getCountryCode())) {
					final Collection<ShippingServiceOptionsType> shippingOptions = new ArrayList<ShippingServiceOptionsType>();
					// International options are copied into the domestic type so the same cost
					// logic can evaluate them. Only cost, additional cost and service are carried
					// over.
					for (final InternationalShippingServiceOptionsType internationalOption : newShippingDetails
						.getInternationalShippingServiceOption()) {
						final ShippingServiceOptionsType shippingOption = new ShippingServiceOptionsType();
						shippingOption.setShippingServiceCost(internationalOption.getShippingServiceCost());
						shippingOption.setShippingServiceAdditionalCost(internationalOption.getShippingServiceAdditionalCost());
						shippingOption.setShippingService(internationalOption.getShippingService());
						shippingOptions.add(shippingOption);
					}
					this.determineShippingCost(shippingOptions.toArray(new ShippingServiceOptionsType[0]), pOrder);
				}
				// Counts as an adaptation whenever shipping details exist, even if the costs did
				// not change.
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns null when the new address is incomplete or equals the old one. pOldAddress must not
	 * be null.
	 */
	private Address getAddressToUpdate(final Address pOldAddress, final AddressType pNewAddress) {
		Address result = null;
		final Address newAddress = this.extractAddress(pNewAddress);
		if (!this.addressIsIncomplete(pNewAddress)) {
			if (!pOldAddress.equals(newAddress)) {
				result = newAddress;
			}
		}
		return result;
	}
}
