package de.bradevia.ebayapi;

import com.ebay.sdk.ApiContext;
import com.ebay.sdk.call.GetItemCall;
import com.ebay.sdk.call.GetUserCall;
import com.ebay.sdk.call.GeteBayDetailsCall;
import com.ebay.soap.eBLBaseComponents.BuyerPaymentMethodCodeType;
import com.ebay.soap.eBLBaseComponents.CheckoutStatusCodeType;
import com.ebay.soap.eBLBaseComponents.DetailLevelCodeType;
import com.ebay.soap.eBLBaseComponents.DetailNameCodeType;
import com.ebay.soap.eBLBaseComponents.GetItemRequestType;
import com.ebay.soap.eBLBaseComponents.GetItemResponseType;
import com.ebay.soap.eBLBaseComponents.GetUserRequestType;
import com.ebay.soap.eBLBaseComponents.GetUserResponseType;
import com.ebay.soap.eBLBaseComponents.GeteBayDetailsRequestType;
import com.ebay.soap.eBLBaseComponents.GeteBayDetailsResponseType;
import com.ebay.soap.eBLBaseComponents.ItemType;
import com.ebay.soap.eBLBaseComponents.PaymentStatusCodeType;
import com.ebay.soap.eBLBaseComponents.ShippingServiceDetailsType;
import com.ebay.soap.eBLBaseComponents.TransactionType;
import com.ebay.soap.eBLBaseComponents.UserType;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.PaymentMethod;
import de.bradevia.model.UniqueOrderId;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;

public class EbayApiImpl implements EbayApi {

	/** Filters for the multiple transactions query */
	private static final String[] GET_ITEM_TRANSACTIONS_CALL_FILTER_PAYMENT;

	private static final String[] OUTPUTSELECTOR_GETITEMCALL;

	
	/** The detail level for a summary request */
	private static final DetailLevelCodeType[] REQUEST_DETAIL_LEVEL_RETURN_SUMMARY;

	private static final DetailLevelCodeType[] REQUEST_DETAIL_LEVEL_RETURN_ALL;

	private final ApplicationController controller;
	
	
	/**
	 * From a eBay transaction object, build a collection of payment methods.
	 * 
	 * @param transaction the transaction whose item lists the accepted payment methods
	 * @return the accepted payment methods, empty if the item lists none
	 */
	private Collection<PaymentMethod> extractPaymentMethods(final TransactionType transaction) {
		// A set, so codes that map to the same method, such as both money transfer codes, give one
		// entry. The order of the result carries no meaning.
		Collection<PaymentMethod> result = new HashSet<PaymentMethod>();
		ItemType item = transaction.getItem();
		if (item != null && item.getPaymentMethods() != null) {
			for (BuyerPaymentMethodCodeType paymentMethod : item.getPaymentMethods()) {
				if (paymentMethod == BuyerPaymentMethodCodeType.PAY_PAL) {
					result.add(PaymentMethod.PayPal);
				} else if (paymentMethod == BuyerPaymentMethodCodeType.MONEY_XFER_ACCEPTED || 
						paymentMethod == BuyerPaymentMethodCodeType.MONEY_XFER_ACCEPTED_IN_CHECKOUT) {
					result.add(PaymentMethod.BankTransfer);
				} else if (paymentMethod == BuyerPaymentMethodCodeType.CC_ACCEPTED) {
					result.add(PaymentMethod.CreditCard);
				} else if (paymentMethod == BuyerPaymentMethodCodeType.CASH_IN_PERSON || 
						paymentMethod == BuyerPaymentMethodCodeType.CASH_ON_PICKUP) {
					result.add(PaymentMethod.Cash);
				} else {
					// Every code not listed above becomes Other. Several unlisted codes still give
					// a single Other entry.
					result.add(PaymentMethod.Other);
				}
			}
		}
		return result;
	}
	
	
	private URL getItemPictureUrlImpl(String itemId, ApiContext apiContext) {
		GetItemCall call = new GetItemCall(apiContext);
		GetItemRequestType request = new GetItemRequestType();
		request.setItemID(itemId);

		// Lets make this call fast.
		request.setDetailLevel(REQUEST_DETAIL_LEVEL_RETURN_SUMMARY);
		call.setOutputSelector(OUTPUTSELECTOR_GETITEMCALL);

		GetItemResponseType response = (GetItemResponseType) makeApiCall(call, request);

		String urlString = null;
		// Prefer the first full picture URL and fall back to the gallery URL. If neither is
		// present, the result is null rather than an exception.
		if (response.getItem().getPictureDetails().getPictureURLLength() > 0) {
			urlString = response.getItem().getPictureDetails().getPictureURL()[0];
		} else if (response.getItem().getPictureDetails().getGalleryURL() != null) {
			urlString = response.getItem().getPictureDetails().getGalleryURL();
		}

		URL result;
		try {
			if (urlString == null) {
				result = null;
			} else {
				result = new URL(urlString);
			}
		} catch (MalformedURLException e) {
			// A malformed URL from eBay is rethrown unchecked, so callers of getItemPictureUrl
			// have no checked exception to handle.
			throw new RuntimeException(e);
		}
		
		return result;

	}
	

	
	@Override
	public URL getItemPictureUrl(EbayUser user, String itemId) {
		// A fresh API context is built from the user on every call.
		ApiContext apiContext = prepare(user);
		URL result = getItemPictureUrlImpl(itemId, apiContext);
		return result;
	}


	@Override
	public UserType getUserDetails(EbayUser user) {
		String userId = user.getUsername();

		ApiContext apiContext = prepare(user);
		
		GetUserCall call = new GetUserCall(apiContext);
		GetUserRequestType request = new GetUserRequestType();
		// Full detail level, unlike the summary level used for the picture lookup.
		request.setDetailLevel(REQUEST_DETAIL_LEVEL_RETURN_ALL);
		request.setUserID(userId);
		GetUserResponseType response = (GetUserResponseType) makeApiCall(call, request);
		
		return response.getUser();
	}
	

	@Override
	public void getEbayDetails(ApiContext apiContext, DetailNameCodeType... details) {
		GeteBayDetailsCall call = new GeteBayDetailsCall(apiContext);
		GeteBayDetailsRequestType request = new GeteBayDetailsRequestType();
		request.setDetailName(details);

		GeteBayDetailsResponseType response = (GeteBayDetailsResponseType) makeApiCall(call, request);
		// Each returned shipping service code is registered in the configuration with its eBay
		// description.
		for (ShippingServiceDetailsType sType : response.getShippingServiceDetails()) {
			controller.getConfiguration().addShippingNameMapping(sType.getShippingService(), sType.getDescription());
		}
	}


	/**
	 * Ask eBay whether the item has been paid.
	 * 
	 * Returns true if all of:
	 * 	1. there is no payment failure for the article
	 *  2. the checkout is complete
	 *  3. the payment method used is PayPal
	 * 
	 */
	@Override
	public boolean getItemPaid(EbayUser user, UniqueOrderId uniqueOrderId) {

		ApiContext apiContext = prepare(user);

		// Fetches only the one transaction named by article and transaction id, limited to the
		// payment fields.
		TransactionType transaction = getItemTransaction(apiContext, uniqueOrderId.getArticleId(), uniqueOrderId.getTransactionId(), GET_ITEM_TRANSACTIONS_CALL_FILTER_PAYMENT);

		// A transaction without status counts as not paid.
		if (transaction.getStatus() != null) {
			// All three conditions must hold. A completed checkout paid by bank transfer or any
			// method other than PayPal returns false.
			if (transaction.getStatus().getEBayPaymentStatus() == PaymentStatusCodeType.NO_PAYMENT_FAILURE &&
				transaction.getStatus().getCheckoutStatus() == CheckoutStatusCodeType.CHECKOUT_COMPLETE &&
				transaction.getStatus().getPaymentMethodUsed() == BuyerPaymentMethodCodeType.PAY_PAL) {
				return true;
			}
		}

		return false;
	}

	   

}
