package de.bradevia.ebayapi;

import com.ebay.sdk.ApiLogging;
import com.ebay.soap.eBLBaseComponents.DetailLevelCodeType;
import com.google.inject.Inject;
import de.bradevia.control.ApplicationController;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each instance owns its credentials and SDK logging settings, which are fixed in the constructor.
 */
public class EbayApiImpl implements EbayApi {

	private static Log log = LogFactory.getLog(EbayApiImpl.class);
	
	private final ApiCredentials keyAccess = new ApiCredentials();

	private final ApiLogging logging = new ApiLogging();

	private final ApplicationController controller;

	/**
	 * GetItemTransactions field paths for shipping: service and costs of domestic and
	 * international options, both buyer addresses, price, status and item ID.
	 */
	private static final String[] GET_ITEM_TRANSACTIONS_CALL_FILTER_SHIPPING = {
		"TransactionArray.Transaction.ShippingDetails.ShippingServiceOptions.ShippingServiceCost",
		"TransactionArray.Transaction.ShippingDetails.ShippingServiceOptions.ShippingServiceAdditionalCost",
		"TransactionArray.Transaction.ShippingDetails.ShippingServiceOptions.ShippingService",
		"TransactionArray.Transaction.ShippingDetails.InternationalShippingServiceOption.ShippingServiceCost",
		"TransactionArray.Transaction.ShippingDetails.InternationalShippingServiceOption.ShippingServiceAdditionalCost",
		"TransactionArray.Transaction.ShippingDetails.InternationalShippingServiceOption.ShippingService",
		"TransactionArray.Transaction.Buyer.BuyerInfo.ShippingAddress.Name",
		"TransactionArray.Transaction.Buyer.BuyerInfo.ShippingAddress.CityName",
		"TransactionArray.Transaction.Buyer.BuyerInfo.ShippingAddress.CountryName",
		"TransactionArray.Transaction.Buyer.BuyerInfo.ShippingAddress.Country",
		"TransactionArray.Transaction.Buyer.BuyerInfo.ShippingAddress.PostalCode",
		"TransactionArray.Transaction.Buyer.BuyerInfo.ShippingAddress.Street",
		"TransactionArray.Transaction.Buyer.BuyerInfo.ShippingAddress.Street1",
		"TransactionArray.Transaction.Buyer.BuyerInfo.ShippingAddress.Street2",
		"TransactionArray.Transaction.Buyer.RegistrationAddress.Name",
		"TransactionArray.Transaction.Buyer.RegistrationAddress.CityName",
		"TransactionArray.Transaction.Buyer.RegistrationAddress.CountryName",
		"TransactionArray.Transaction.Buyer.RegistrationAddress.Country",
		"TransactionArray.Transaction.Buyer.RegistrationAddress.PostalCode",
		"TransactionArray.Transaction.Buyer.RegistrationAddress.Street",
		"TransactionArray.Transaction.Buyer.RegistrationAddress.Street1",
		"TransactionArray.Transaction.Buyer.RegistrationAddress.Street2",
		"TransactionArray.Transaction.TransactionPrice",
		"TransactionArray.Transaction.TransactionID",
		"TransactionArray.Transaction.payPalEmailAddress",
		"TransactionArray.Transaction.Status.eBayPaymentStatus",
		"TransactionArray.Transaction.Status.CheckoutStatus",
		"TransactionArray.Transaction.Status.CompleteStatus",
		"TransactionArray.Transaction.Status.PaymentMethodUsed",
		"Item.ItemID",
		"Item.PaymentMethods"
	};
	
	/**
	 * Every path here also appears in the shipping filter, so this is the narrower selection for
	 * payment status alone; a payment field added here belongs there as well if the shipping list
	 * is to stay a superset.
	 */
	private static final String[] GET_ITEM_TRANSACTIONS_CALL_FILTER_PAYMENT = {
		"TransactionArray.Transaction.Status.eBayPaymentStatus",
		"TransactionArray.Transaction.Status.CheckoutStatus",
		"TransactionArray.Transaction.Status.CompleteStatus",
		"TransactionArray.Transaction.Status.PaymentMethodUsed",
		"TransactionArray.Transaction.TransactionID",
		"TransactionArray.Transaction.payPalEmailAddress",
		"Item.ItemID"
	};
	
	private static final String[] OUTPUTSELECTOR_GETITEMCALL = { "Item.PictureDetails" };

	private static final String[] EMPTY_CALL_FILTER = {};

	/**
	 * These static arrays are shared by every instance and by every call that uses them, so
	 * callers must not write into them.
	 */
	private static final DetailLevelCodeType[] REQUEST_DETAIL_LEVEL_RETURN_SUMMARY = { DetailLevelCodeType.RETURN_SUMMARY };

	private static final DetailLevelCodeType[] REQUEST_DETAIL_LEVEL_RETURN_ALL = { DetailLevelCodeType.RETURN_ALL };

	/**
	 * Guice builds this through the package-private constructor; the controller is the only
	 * injected dependency.
	 */
	@Inject
	EbayApiImpl(ApplicationController controller) {

		this.controller = controller;

		// SDK logging on, but without SOAP messages and exceptions
		logging.setEnableLogging(true);
		logging.setLogSOAPMessages(false);
		logging.setLogExceptions(false);

	}

}
