package de.bradevia.ebayapi;
import com.ebay.sdk.ApiCall;
import com.ebay.sdk.ApiContext;
import com.ebay.sdk.ApiException;
import com.ebay.sdk.SdkException;
import com.ebay.sdk.SdkSoapException;
import com.ebay.sdk.call.GetItemTransactionsCall;
import com.ebay.soap.eBLBaseComponents.AbstractRequestType;
import com.ebay.soap.eBLBaseComponents.AbstractResponseType;
import com.ebay.soap.eBLBaseComponents.AddressType;
import com.ebay.soap.eBLBaseComponents.AmountType;
import com.ebay.soap.eBLBaseComponents.DetailLevelCodeType;
import com.ebay.soap.eBLBaseComponents.ErrorClassificationCodeType;
import com.ebay.soap.eBLBaseComponents.GetItemTransactionsRequestType;
import com.ebay.soap.eBLBaseComponents.GetItemTransactionsResponseType;
import com.ebay.soap.eBLBaseComponents.ListingDetailsType;
import com.ebay.soap.eBLBaseComponents.ShippingServiceOptionsType;
import com.ebay.soap.eBLBaseComponents.TransactionArrayType;
import com.ebay.soap.eBLBaseComponents.TransactionType;
import com.ebay.soap.eBLBaseComponents.UserType;

import de.bradevia.BradeviaConstants;
import de.bradevia.control.ApplicationController;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Address;
import de.bradevia.model.Buyer;
import de.bradevia.model.CombinedArticle;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.model.ShippingInformation;
import de.bradevia.model.UniqueOrderId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.jakobmagiera.lang.Cloner;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

public class EbayApiImpl implements EbayApi {
    
    private static Log log;
    
    private static final DetailLevelCodeType[] REQUEST_DETAIL_LEVEL_RETURN_SUMMARY;
    
    private static final String[] EMPTY_CALL_FILTER;
    
    private final ApplicationController controller;

    /**
     * An address is incomplete when the postal code, city or name is null, or when street, street1
     * and street2 are all null.
     */
    private boolean addressIsIncomplete(AddressType address) {
        return (address.getPostalCode() == null || address.getCityName() == null || (address.getStreet() == null
                && address.getStreet1() == null && address.getStreet2() == null) || address.getName() == null);
    }

    /**
     * Gets an item transaction, identified by the (eBay) item id and its associated transaction id.
     * 
     * @param context
     *            must not be <code>null</code>
     * @param itemId
     *            must not be <code>null</code>
     * @param transactionId
     *            must not be <code>null</code>
     * @param outputSelector
     *            the output selector, may be <code>null</code>
     * @return the transaction, a new one with the given transaction id if not found
     */
    private TransactionType getItemTransaction(final ApiContext context, final String itemId,
            final String transactionId, final String[] outputSelector) {
        final GetItemTransactionsCall call = new GetItemTransactionsCall(context);
        final GetItemTransactionsRequestType request = new GetItemTransactionsRequestType();
        if (outputSelector != null) {
            call.setOutputSelector(outputSelector);
        }
        request.setItemID(itemId);
        final GetItemTransactionsResponseType response = makeApiCall(call, request);
        // Whether or not a match is found, the result carries the response's item, so callers can
        // rely on getItem().
        TransactionType result = findTransaction(response, itemId, transactionId);
        if (result == null) {
            result = new TransactionType();
            result.setTransactionID(transactionId);
        }
        result.setItem(response.getItem());
        return result;
    }

    /**
     * Finds the transaction with the given <code>transactionId</code>.
     * 
     * @param response
     *            the response, must not be <code>null</code>
     * @param itemId
     *            the items id, must not be <code>null</code>
     * @param transactionId
     *            the transaction id, must not be <code>null</code>
     * @return the transaction, <code>null</code> if not found.
     */
    private TransactionType findTransaction(final GetItemTransactionsResponseType response,
            final String itemId, final String transactionId) {

        final TransactionArrayType transactionArray = response.getTransactionArray();
        // The response must carry an item, otherwise this throws a NullPointerException.
        final String responseItemId = response.getItem().getItemID();
        final List<TransactionType> transactions = new ArrayList<TransactionType>();

        // A missing transaction array leaves the list empty, so find returns null.
        if ((transactionArray != null) && (transactionArray.getTransaction() != null)) {
            transactions.addAll(Arrays.asList(transactionArray.getTransaction()));
        }

        // The match compares concatenated ids, e.g. item "100" with transaction "7" gives "1007".
        // The response's item id is used on the candidate side.
        final String expectedId = itemId + transactionId;

        return (TransactionType)CollectionUtils.find(transactions, new Predicate() {
            public boolean evaluate(Object object) {
                TransactionType type = (TransactionType)object;
                return (responseItemId + type.getTransactionID()).equals(expectedId);
            }
        });

    }

    @SuppressWarnings("unchecked")
    protected <RETURNTYPE extends AbstractResponseType> RETURNTYPE makeApiCall(ApiCall call,
            AbstractRequestType request) {

        // The duration is logged in the finally block, so failed calls are timed as well.
        long before = System.currentTimeMillis();

        // we always want to use summary mode
        if (call.getDetailLevel() == null) {
            // The summary level is applied only when the call has no detail level yet, so a level
            // set by the caller is kept.
            call.setDetailLevel(REQUEST_DETAIL_LEVEL_RETURN_SUMMARY);
        }

        // we dont want a call filter
        if (request.getOutputSelector() == null) {
            // The empty selector is applied only when the request has none, so a selector set by
            // the caller is kept.
            request.setOutputSelector(EMPTY_CALL_FILTER);
        }

        // error language should be the default locale
        request.setErrorLanguage(Locale.getDefault().toString());

        AbstractResponseType response;
        try {
            response = executeCall(call, request);

            printResponse(response);
        } catch (SdkSoapException sdkSoapException) {

            // This assumes the exception always carries an error type.
            ErrorClassificationCodeType errorClassification = sdkSoapException.getErrorType()
                    .getErrorClassification();

            String errorCode = null;

            if (sdkSoapException.getErrorType().getErrorCode() != null) {
                errorCode = sdkSoapException.getErrorType().getErrorCode().toString();
            }

            // this is likely to be a system outage
            if (errorClassification != null
                    && errorClassification.equals(ErrorClassificationCodeType.SYSTEM_ERROR)) {
                
                // System errors get their own exception type so callers can tell an outage apart
                // from other API errors.
                throw new EbaySystemErrorException(sdkSoapException);
                
            } else if ("16110".equals(errorCode)) {

                // the token is no longer valid: drop it and let the user log in again
                final String username = call.getApiContext().getApiCredential().geteBayAccount()
                        .getUsername();
                
                // Error code 16110 removes the stored token for this account and opens the browser
                // login. Control still falls through to the EbayApiException below, so the caller
                // gets an exception in this case too.
                controller.getConfiguration().removeToken(
                        controller.getConfiguration().getEbayUser(username));
                
                String errormessage = sdkSoapException.getLocalizedMessage() + BradeviaConstants.NEWLINE
                        + "Bitte generieren Sie ein neues Token.";
                
                redirectToBrowserEbayLogin(username, call.getApiContext(), errormessage);

            }

            // Every SOAP error except a system error ends here, including the token case above.
            throw new EbayApiException(sdkSoapException);
        } catch (SdkException sdkException) {
            throw new EbayApiException(sdkException);
        } finally {
            long after = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("Time to make Api call " + request.getClass().getSimpleName() + ":"
                        + (after - before) + " ms");
            }
        }

        // Unchecked cast: the type the caller assigns to must match the response class the call
        // returns. Otherwise a ClassCastException occurs at the caller.
        return (RETURNTYPE)response;

    }

    /**
     * Executes the call.
     * 
     * @param call
     *            the call to execute
     * @param request
     *            the request to send
     */
    @SuppressWarnings("unchecked")
    protected <RETURNTYPE extends AbstractResponseType> RETURNTYPE executeCall(ApiCall call,
            AbstractRequestType request) throws ApiException, SdkSoapException, SdkException {

        // A subclass can override this to replace the network call, while makeApiCall's timing and
        // error mapping still apply.
        return (RETURNTYPE)call.execute(request);

    }
    private Order createOrder(TransactionType transaction, List<UniqueOrderId> orders,
            ApiContext context) throws ApiException, SdkSoapException, SdkException {
        final ListingDetailsType listingDetailsType = transaction.getItem().getListingDetails();
        AmountType startPrice = transaction.getItem().getStartPrice();
        Date endTime = null;

        if (listingDetailsType != null) {
            // When listing details are present, their end time must not be null.
            endTime = listingDetailsType.getEndTime().getTime();
        }

        // the creation date of the transaction takes precedence over the listing end time
        if (transaction.getCreatedDate() != null) {
            endTime = transaction.getCreatedDate().getTime();
        }

        UserType buyer = transaction.getBuyer();

        Order order = createOrderWithArticle(startPrice, endTime, transaction, context);

        // An order is identified by its first article number, the buyer's user id and the first
        // article's transaction id. Null is returned for a known order, so callers must handle
        // null.
        UniqueOrderId uid = new UniqueOrderId(order.getArticlenumber().get(0), buyer.getUserID(), order
                .getArticles().iterator().next().getTransactionId());
        if (orders.contains(uid)) {
            // the order has probably already been imported!
            return null;
        }

        Buyer orderBuyer = order.getBuyer();

        // Only a valid address replaces the placeholder email set in createOrderWithArticle.
        if (isValidValue(buyer.getEmail())) {
            orderBuyer.setEmailAddress(new EmailAddress(buyer.getEmail()));
        }

        orderBuyer.setEbayName(buyer.getUserID());

        order.setBuyer(orderBuyer);
        return order;
    }

    /**
     * Determines the shipping cost as given in the shipping service options.
     * 
     * @param options
     *            the options to analyse
     * @param order
     *            the order to apply the shipping cost to
     */

    private void determineShippingCost(final ShippingServiceOptionsType[] options, final Order order) {
        double shippingCost = 0;
        double shippingAdditionalCost = 0;
        ShippingInformation minimumShippingInformation = null;
        double minimum = Double.MAX_VALUE;

        if (options != null) {
            for (ShippingServiceOptionsType option : options) {
                shippingCost = option.getShippingServiceCost().getValue();
                AmountType shippingServiceAdditionalCost = option.getShippingServiceAdditionalCost();
                if (shippingServiceAdditionalCost != null) {
                    shippingAdditionalCost = shippingServiceAdditionalCost.getValue();
                }
                MonetaryValue mv = new MonetaryValue(shippingCost);
                // The total is the base cost plus the additional cost for each unit after the
                // first. For example, 4.90 base, 1.00 additional and quantity 3 give 6.90. A
                // quantity of 0 or 1 gives the base cost alone.
                for (int i = 0; i < order.getAmount().get(0) - 1; i++) {
                    mv = MonetaryValue.add(mv, new MonetaryValue(shippingAdditionalCost));
                }
                String serviceCode = StringUtils.EMPTY;
                String serviceMode = ResourceProvider.instance().getText("SHIPPINGTYPE_Standard");
                if (option.getShippingService() != null) {
                    serviceCode = option.getShippingService();
                    serviceMode = controller.getConfiguration().getShippingName(serviceCode);
                }

                ShippingInformation si = new ShippingInformation(mv, serviceMode);
                // a pickup option is only taken as the cheapest one when it is the only option
                if (shippingCost < minimum
                        && (serviceCode.toLowerCase().indexOf("pickup") < 0 || options.length == 1)) { 
                    minimum = shippingCost;
                    minimumShippingInformation = si;
                }
                // Every option is registered with the configuration, not only the chosen one.
                controller.getConfiguration().addShippingType(si);
            }
        }
        // With no options, or only pickup options among several, any shipping information already
        // on the order is kept.
        if (minimumShippingInformation != null) {
            order.setShippingInformation(minimumShippingInformation);
        }

    }

    /**
     * Maps a transaction id of 0, as sent by ebay, to an empty string.
     * 
     * @param inId
     *            the transaction id from ebay
     * @return the id to use
     */
    private String mapTransactionId(String inId) {
        // Any other value, including null, is returned unchanged.
        if ("0".equals(inId)) {
            return "";
        }

        return inId;
    }

    /**
     * Checks if an address value is valid. Valid means neither empty nor "invalid request"
     * returned from ebay
     * 
     * @param value
     *            the value in question
     * @return <code>true</code> if not empty and not <code>invalid request</code>
     */

    private boolean isValidValue(final String value) {
        // The "invalid request" check ignores case. Null and "" are invalid.
        return !StringUtils.isEmpty(value) && !"invalid request".equalsIgnoreCase(value);
    }

    /**
     * Creates an order with one article
     * 
     * @param context
     *            api call context
     * @return created order
     */
    private Order createOrderWithArticle(final AmountType startPrice, final Date minimumEndTime,
            final TransactionType transaction, final ApiContext context) {
        Order order = new Order(controller.getConfiguration());
        order.setStatus(controller.getConfiguration().getInitialState());

        CombinedArticle comb = new CombinedArticle();
        // A missing start price is taken as zero.
        MonetaryValue mv = MonetaryValue.ZERO;

        if (startPrice != null) {
            mv = new MonetaryValue(startPrice.getValue());
        }

        PurchasedArticle article = new PurchasedArticle(transaction.getItem().getTitle(), transaction.getItem().getItemID(),
                MonetaryValue.ZERO, mv, minimumEndTime, mapTransactionId(transaction.getTransactionID()));
        article.setAmount(transaction.getQuantityPurchased());

        article.getArticleInformation().setPictureURL(getItemPictureUrlImpl(transaction.getItem().getItemID(), context));

        comb.addArticle(article);
        order.setArticle(comb);

        Buyer buyer = new Buyer();

        Address adr = new Address();
        // The buyer starts with placeholder name, email and username texts. The country code is
        // taken from the user's own configured address.
        adr.setName(ResourceProvider.instance().getText("TEXT_No_Name"));
        adr.setCountryCode(controller.getConfiguration().getUserConfiguration().getAddress()
                .getCountryCode());
        buyer.setAddress(adr);

        if (isValidValue(transaction.getBuyer().getEmail())) {
            buyer.setEmailAddress(new EmailAddress(transaction.getBuyer().getEmail()));
        } else {
            buyer.setEmailAddress(new EmailAddress(ResourceProvider.instance().getText("TEXT_No_Email")));
        }

        if (isValidValue(transaction.getBuyer().getUserID())) {
            buyer.setEbayName(transaction.getBuyer().getUserID());
        } else {
            buyer.setEbayName(ResourceProvider.instance().getText("TEXT_No_Username"));
        }

        // The shipping address starts from the same placeholder values as the billing address.
        buyer.setShippingAddress((Address)Cloner.clone(adr));

        order.setBuyer(buyer);
        return order;
    }
}
