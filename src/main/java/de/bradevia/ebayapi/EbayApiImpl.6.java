package de.bradevia.ebayapi;

import com.ebay.sdk.ApiContext;
import com.ebay.sdk.call.AddItemCall;
import com.ebay.soap.eBLBaseComponents.AddItemRequestType;
import com.ebay.soap.eBLBaseComponents.AddItemResponseType;
import com.ebay.soap.eBLBaseComponents.BuyerPaymentMethodCodeType;
import com.ebay.soap.eBLBaseComponents.CategoryType;
import com.ebay.soap.eBLBaseComponents.CountryCodeType;
import com.ebay.soap.eBLBaseComponents.CurrencyCodeType;
import com.ebay.soap.eBLBaseComponents.InternationalShippingServiceOptionsType;
import com.ebay.soap.eBLBaseComponents.ItemType;
import com.ebay.soap.eBLBaseComponents.ListingDurationCodeType;
import com.ebay.soap.eBLBaseComponents.ListingTypeCodeType;
import com.ebay.soap.eBLBaseComponents.ReturnPolicyType;
import com.ebay.soap.eBLBaseComponents.ShippingDetailsType;
import com.ebay.soap.eBLBaseComponents.ShippingServiceCodeType;
import com.ebay.soap.eBLBaseComponents.ShippingServiceOptionsType;
import com.ebay.soap.eBLBaseComponents.ShippingTypeCodeType;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.model.ItemToSell;
import de.bradevia.model.MonetaryValue;
import org.apache.commons.logging.Log;

public class EbayApiImpl implements EbayApi {

	private static Log log;

	private final ApplicationController controller;

	@Override
	public void listItem(EbayUser ebayUser, ItemToSell itemToSell) {
		// the sandbox is forced for this call and the previous setting restored afterwards
		boolean useSandboxBefore = BradeviaConstants.USE_SANDBOX;
		// Set before anything inside the try runs, so the context and the call are built and sent
		// while the flag is true.
		BradeviaConstants.USE_SANDBOX = true;

		try {
			ApiContext context = prepare(ebayUser);
			AddItemCall call = new AddItemCall(context);
			AddItemRequestType request = new AddItemRequestType();
			ItemType item = new ItemType();
			item.setTitle(itemToSell.getArticleName());
			item.setDescription(itemToSell.getArticleDescription());
			item.setStartPrice(createAmountType(itemToSell.getStartPrice()));

			// payment
			BuyerPaymentMethodCodeType[] paymentMethods = { BuyerPaymentMethodCodeType.PAY_PAL,
					BuyerPaymentMethodCodeType.CASH_IN_PERSON, BuyerPaymentMethodCodeType.CASH_ON_PICKUP,
					BuyerPaymentMethodCodeType.MONEY_XFER_ACCEPTED_IN_CHECKOUT };
			item.setPaymentMethods(paymentMethods);
			String paypalAddress = "paypal_seller_biz@shop.example";
			item.setPayPalEmailAddress(paypalAddress);

			// shipping
			ShippingDetailsType shippingDetails = new ShippingDetailsType();
			shippingDetails.setShippingType(ShippingTypeCodeType.FLAT);

			// set pickup option
			ShippingServiceOptionsType shippingService1Options = new ShippingServiceOptionsType();
			shippingService1Options.setShippingServiceCost(createAmountType(MonetaryValue.ZERO));
			String shippingService1 = ShippingServiceCodeType.DE_PICKUP.value();
			shippingService1Options.setShippingService(shippingService1);
			shippingDetails.setShippingServiceOptions(new ShippingServiceOptionsType[] { shippingService1Options });

			// set Hermes Paket option
			ShippingServiceOptionsType shippingService2Options = new ShippingServiceOptionsType();
			shippingService2Options.setShippingServiceCost(createAmountType(itemToSell.getShippingPrice()));
			shippingService2Options.setShippingServiceAdditionalCost(
					createAmountType(itemToSell.getAdditionalShippingPrice()));
			String shippingService2 = ShippingServiceCodeType.DE_HERMES_PAKET.value();
			shippingService2Options.setShippingService(shippingService2);
			shippingDetails.setShippingServiceOptions(new ShippingServiceOptionsType[] { shippingService2Options });

			// international shipping
			InternationalShippingServiceOptionsType internationalShippingOptions = new InternationalShippingServiceOptionsType();
			String internationalShippingService = ShippingServiceCodeType.DE_HERMES_PAKET_VERSICHERT_INTERNATIONAL.value();
			internationalShippingOptions.setShippingService(internationalShippingService);

			// International costs are fixed at 8.0 for the first item and 2.0 for each additional
			// one, whatever the item's own shipping prices.
			internationalShippingOptions.setShippingServiceCost(createAmountType(new MonetaryValue(8.0)));
			internationalShippingOptions.setShippingServiceAdditionalCost(createAmountType(new MonetaryValue(2.0)));

			// set ship-to countries
			internationalShippingOptions.setShipToLocation(new String[] { CountryCodeType.ES.toString(),
					CountryCodeType.FR.toString(), CountryCodeType.IT.toString(), CountryCodeType.AT.toString(),
					CountryCodeType.PL.toString(), CountryCodeType.CH.toString() });

			// add service to all service options
			shippingDetails.setInternationalShippingServiceOption(
					new InternationalShippingServiceOptionsType[] { internationalShippingOptions });

			item.setShippingDetails(shippingDetails);
			int DISPATCH_TIME = 3;
			item.setDispatchTimeMax(DISPATCH_TIME);

			ReturnPolicyType returnPolicy = new ReturnPolicyType();
			returnPolicy.setDescription("Kein R\ufffdckgaberecht, da Privatverkauf");
			returnPolicy.setReturnsAcceptedOption("ReturnsNotAccepted");
			returnPolicy.setReturnsWithin("days_10");
			item.setReturnPolicy(returnPolicy);

			// internal id for later reference
			item.setApplicationData(itemToSell.getInternalId().toString());

			// payment methods, replacing the ones set above
			BuyerPaymentMethodCodeType[] listingTypePayments = { BuyerPaymentMethodCodeType.VISA_MC,
					BuyerPaymentMethodCodeType.PAY_PAL };
			item.setPaymentMethods(listingTypePayments);

			String duration = ListingDurationCodeType.DAYS_10.value();
			item.setListingDuration(duration);

			// buy It Now price
			if (itemToSell.getBuyItNowPrice() != null) {
				item.setBuyItNowPrice(createAmountType(itemToSell.getBuyItNowPrice()));

			}

			// add best offer option
			if (itemToSell.isBestOfferOptionActive()) {
				// When the option is inactive, best offer is left unset rather than set to false.
				item.setBestOfferEnabled(true);
			}

			// category
			CategoryType category = new CategoryType();

			String categoryId;
			// Every item goes into the same category, whatever it is.
			categoryId = "2220";
			category.setCategoryID(categoryId);
			item.setPrimaryCategory(category);

			// The site comes from the configuration, while country and currency are fixed to
			// Germany and euro.
			item.setSite(controller.getConfiguration().getEbaySite());
			item.setQuantity(1);
			// The listing type must be set before the fixed-price check below, which reads the
			// same value from itemToSell.
			item.setListingType(itemToSell.getListingType());

			// fixed price listings get no buy it now price and a different quantity
			if (ListingTypeCodeType.FIXED_PRICE_ITEM.equals(itemToSell.getListingType())) {
				// This must stay after the buy-it-now block above, because it clears any price
				// that block set.
				item.setBuyItNowPrice(null);
				// A fixed-price listing gets a quantity of 3, the value of DISPATCH_TIME, in place
				// of the 1 set above.
				item.setQuantity(DISPATCH_TIME);
			}

			item.setCountry(CountryCodeType.DE);
			item.setCurrency(CurrencyCodeType.EUR);

			// The location is the country code text, the same code as the country set above.
			item.setLocation(CountryCodeType.DE.toString());

			request.setItem(item);

			AddItemResponseType response = (AddItemResponseType) makeApiCall(call, request);
			// The article number is set only after the call returns; if it throws, itemToSell
			// keeps its earlier number.
			itemToSell.setArticleNumber(response.getItemID());
			log.info("added item with auction type " + itemToSell.getListingType() + ", ID:"
					+ itemToSell.getArticleNumber());
		} finally {
			// Restored in finally, so an exception from prepare or the API call still puts the
			// flag back to its earlier value.
			BradeviaConstants.USE_SANDBOX = useSandboxBefore;
		}
	}
}
