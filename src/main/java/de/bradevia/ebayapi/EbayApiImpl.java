/*
 * Connects the application's orders, feedback and listings to the eBay Trading API through the
 * eBay SDK. Most public operations first call prepare. It builds a per-user ApiContext from the
 * shared keys and logging, runs the browser login wizard when the stored token is missing or
 * expired, and may schedule a background refresh of shipping service names. Requests then pass
 * through makeApiCall, which fills in default settings and turns SDK failures into
 * EbayApiException or EbaySystemErrorException. Order import chains background tasks on the main
 * view: fetch sold transactions, create orders for unknown ones, then refresh addresses of known
 * ones, all matched by UniqueOrderId.
 */
package de.bradevia.ebayapi;

import com.ebay.sdk.ApiAccount;
import com.ebay.sdk.ApiCall;
import com.ebay.sdk.ApiContext;
import com.ebay.sdk.ApiCredential;
import com.ebay.sdk.ApiException;
import com.ebay.sdk.ApiLogging;
import com.ebay.sdk.SdkException;
import com.ebay.sdk.SdkSoapException;
import com.ebay.sdk.call.AddItemCall;
import com.ebay.sdk.call.CompleteSaleCall;
import com.ebay.sdk.call.FetchTokenCall;
import com.ebay.sdk.call.GetFeedbackCall;
import com.ebay.sdk.call.GetItemCall;
import com.ebay.sdk.call.GetItemTransactionsCall;
import com.ebay.sdk.call.GetMyeBaySellingCall;
import com.ebay.sdk.call.GetSellerListCall;
import com.ebay.sdk.call.GetSessionIDCall;
import com.ebay.sdk.call.GetUserCall;
import com.ebay.sdk.call.GeteBayDetailsCall;
import com.ebay.sdk.call.GeteBayOfficialTimeCall;
import com.ebay.sdk.call.LeaveFeedbackCall;
import com.ebay.sdk.call.ValidateTestUserRegistrationCall;
import com.ebay.sdk.eBayAccount;
import com.ebay.soap.eBLBaseComponents.AbstractRequestType;
import com.ebay.soap.eBLBaseComponents.AbstractResponseType;
import com.ebay.soap.eBLBaseComponents.AddItemRequestType;
import com.ebay.soap.eBLBaseComponents.AddItemResponseType;
import com.ebay.soap.eBLBaseComponents.AddressType;
import com.ebay.soap.eBLBaseComponents.AmountType;
import com.ebay.soap.eBLBaseComponents.BuyerPaymentMethodCodeType;
import com.ebay.soap.eBLBaseComponents.CategoryType;
import com.ebay.soap.eBLBaseComponents.CheckoutStatusCodeType;
import com.ebay.soap.eBLBaseComponents.CompleteSaleRequestType;
import com.ebay.soap.eBLBaseComponents.CountryCodeType;
import com.ebay.soap.eBLBaseComponents.CurrencyCodeType;
import com.ebay.soap.eBLBaseComponents.DetailLevelCodeType;
import com.ebay.soap.eBLBaseComponents.DetailNameCodeType;
import com.ebay.soap.eBLBaseComponents.ErrorClassificationCodeType;
import com.ebay.soap.eBLBaseComponents.FeedbackDetailArrayType;
import com.ebay.soap.eBLBaseComponents.FeedbackDetailType;
import com.ebay.soap.eBLBaseComponents.FetchTokenRequestType;
import com.ebay.soap.eBLBaseComponents.FetchTokenResponseType;
import com.ebay.soap.eBLBaseComponents.GetFeedbackRequestType;
import com.ebay.soap.eBLBaseComponents.GetFeedbackResponseType;
import com.ebay.soap.eBLBaseComponents.GetItemRequestType;
import com.ebay.soap.eBLBaseComponents.GetItemResponseType;
import com.ebay.soap.eBLBaseComponents.GetItemTransactionsRequestType;
import com.ebay.soap.eBLBaseComponents.GetItemTransactionsResponseType;
import com.ebay.soap.eBLBaseComponents.GetMyeBaySellingRequestType;
import com.ebay.soap.eBLBaseComponents.GetMyeBaySellingResponseType;
import com.ebay.soap.eBLBaseComponents.GetSellerListRequestType;
import com.ebay.soap.eBLBaseComponents.GetSellerListResponseType;
import com.ebay.soap.eBLBaseComponents.GetSessionIDRequestType;
import com.ebay.soap.eBLBaseComponents.GetSessionIDResponseType;
import com.ebay.soap.eBLBaseComponents.GetUserRequestType;
import com.ebay.soap.eBLBaseComponents.GetUserResponseType;
import com.ebay.soap.eBLBaseComponents.GeteBayDetailsRequestType;
import com.ebay.soap.eBLBaseComponents.GeteBayDetailsResponseType;
import com.ebay.soap.eBLBaseComponents.GeteBayOfficialTimeRequestType;
import com.ebay.soap.eBLBaseComponents.GeteBayOfficialTimeResponseType;
import com.ebay.soap.eBLBaseComponents.InternationalShippingServiceOptionsType;
import com.ebay.soap.eBLBaseComponents.ItemArrayType;
import com.ebay.soap.eBLBaseComponents.ItemListCustomizationType;
import com.ebay.soap.eBLBaseComponents.ItemType;
import com.ebay.soap.eBLBaseComponents.LeaveFeedbackRequestType;
import com.ebay.soap.eBLBaseComponents.ListingDetailsType;
import com.ebay.soap.eBLBaseComponents.ListingDurationCodeType;
import com.ebay.soap.eBLBaseComponents.ListingTypeCodeType;
import com.ebay.soap.eBLBaseComponents.OrderTransactionType;
import com.ebay.soap.eBLBaseComponents.PaginationType;
import com.ebay.soap.eBLBaseComponents.PaymentStatusCodeType;
import com.ebay.soap.eBLBaseComponents.ReturnPolicyType;
import com.ebay.soap.eBLBaseComponents.ShipmentType;
import com.ebay.soap.eBLBaseComponents.ShippingDetailsType;
import com.ebay.soap.eBLBaseComponents.ShippingServiceCodeType;
import com.ebay.soap.eBLBaseComponents.ShippingServiceDetailsType;
import com.ebay.soap.eBLBaseComponents.ShippingServiceOptionsType;
import com.ebay.soap.eBLBaseComponents.ShippingTypeCodeType;
import com.ebay.soap.eBLBaseComponents.TransactionArrayType;
import com.ebay.soap.eBLBaseComponents.TransactionType;
import com.ebay.soap.eBLBaseComponents.UserType;
import com.ebay.soap.eBLBaseComponents.ValidateTestUserRegistrationRequestType;
import com.ebay.soap.eBLBaseComponents.ValidateTestUserRegistrationResponseType;
import com.google.inject.Inject;
import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.control.Controller;
import de.bradevia.gui.TaskIds;
import de.bradevia.gui.UserAbort;
import de.bradevia.gui.wizard.TextOnlyWizardPage;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Address;
import de.bradevia.model.Buyer;
import de.bradevia.model.CombinedArticle;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.Feedback;
import de.bradevia.model.FeedbackRatingCollection;
import de.bradevia.model.ItemToSell;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.PaymentMethod;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.model.RatedArticle;
import de.bradevia.model.ShippingInformation;
import de.bradevia.model.UniqueOrderId;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import net.jakobmagiera.lang.Cloner;
import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.util.WebToolkit;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;
import net.magiera.jakob.rib.UpdateCallable;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

@SuppressWarnings("unchecked")
public class EbayApiImpl implements EbayApi {

	/**
	 * Class-wide logger: makeApiCall writes call timings here and printResponse dumps responses
	 * here at debug level; the login wizard and listItem also log through it.
	 */
	private static Log log = LogFactory.getLog(EbayApiImpl.class);
	
	/**
	 * Supplies the three application keys for every context built by initContext: the fixed
	 * credential goes in as developer id, the secondary as application id and the primary as
	 * certificate.
	 */
	private final ApiCredentials keyAccess = new ApiCredentials();

	private final ApiLogging logging = new ApiLogging();

	/** Reference to our controller instance. */
	private final ApplicationController controller;

	/**
	 * Output selector for the GetItemTransactions request made by updateOrderDetails; it limits
	 * the response to shipping options and costs, both buyer addresses, price, status, payment
	 * data and item id, which covers what that method and extractPaymentMethods read.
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
	 * Narrower selector used by getItemPaid, which reads only the status fields of the matched
	 * transaction; the item and transaction ids stay in so findTransaction can still match them.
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
	
	/**
	 * Restricts the GetItem response in getItemPictureUrlImpl to the picture details, the only
	 * part that method reads.
	 */
	private static final String[] OUTPUTSELECTOR_GETITEMCALL = { "Item.PictureDetails" };

	/**
	 * Default output selector that makeApiCall puts on any request that has none; the token fetch
	 * in the login wizard sets it explicitly.
	 */
	private static final String[] EMPTY_CALL_FILTER = {};

	/**
	 * Default detail level for calls made through makeApiCall and for the token fetch; the array
	 * is shared by all calls, so its contents must not be changed.
	 */
	private static final DetailLevelCodeType[] REQUEST_DETAIL_LEVEL_RETURN_SUMMARY = { DetailLevelCodeType.RETURN_SUMMARY };

	/**
	 * Full detail level, used only by getUserDetails.
	 */
	private static final DetailLevelCodeType[] REQUEST_DETAIL_LEVEL_RETURN_ALL = { DetailLevelCodeType.RETURN_ALL };

	/**
	 * Created through dependency injection with the application controller, which gives access to
	 * configuration, model and main view for the lifetime of this instance.
	 */
	@Inject
	EbayApiImpl(ApplicationController controller) {

		this.controller = controller;

		// SDK logging (always on in SDK 981, through slf4j), but without SOAP messages and exceptions
		logging.setLogSOAPMessages(false);
		logging.setLogExceptions(false);

	}

	/**
	 * Builds a fresh ApiContext for one eBay user name with the shared application keys, the
	 * configured site, the API server URL, a 10 second timeout and the shared logging. No token is
	 * set here; prepare adds it. The user name is stored on the eBay account so makeApiCall can
	 * find whose token to drop when eBay rejects it.
	 */
	private ApiContext initContext(final String userId) {
		final ApiCredential cred = new ApiCredential();
		final ApiAccount account = new ApiAccount();
		account.setDeveloper(this.keyAccess.getFixedCredential());
		account.setApplication(this.keyAccess.getSecondaryCredential());
		account.setCertificate(this.keyAccess.getPrimaryCredential());
		cred.setApiAccount(account);
		final ApiContext apiContext = new ApiContext();
		apiContext.setSite(this.controller.getConfiguration().getEbaySite());
		apiContext.setApiServerUrl(BradeviaConstants.getEbayApiUrl());
		apiContext.setTimeout(10 * 1000);
		apiContext.setWSDLVersion("615");
		// Every context shares this one logging object, so the switches set in the constructor
		// apply to all of them.
		apiContext.setApiLogging(this.logging);
		apiContext.setApiCredential(cred);
		final eBayAccount ebayUser = cred.geteBayAccount();
		ebayUser.setUsername(userId);
		return apiContext;
	}

	@Override
	public void setLogger(final Log log) {
		// SDK 981 logs through slf4j only; its ApiLogging cannot take a commons-logging Log. Its
		// lines reach log4j's com.ebay logger through slf4j's reload4j binding, and
		// log4j.properties routes that logger to the eBay API log pane, as it does this log.
	}

	/**
	 * Asks eBay for a login session id tied to the application's RuName; the login wizard puts
	 * this id into the sign-in URL and later trades it for a token. It runs through makeApiCall,
	 * so failures arrive as EbayApiException.
	 */
	private String getSessionId(final ApiContext apiContext)
			throws SdkException {
		final GetSessionIDCall call = new GetSessionIDCall(apiContext);
		final GetSessionIDRequestType request = new GetSessionIDRequestType();
		request.setRuName(BradeviaConstants.getRuName());

		final GetSessionIDResponseType response = this.makeApiCall(call,
				request);
		return response.getSessionID();
	}

	/**
	 * Returns a context ready for authenticated calls for the given user. A token counts as usable
	 * only while the current time lies strictly before its expiration date. Otherwise the login
	 * wizard runs, with a first-login text when no token exists and an expiry text when one does.
	 * A cancelled wizard raises UserAbort, so callers get either a context carrying a token or an
	 * exception.
	 */
	protected ApiContext prepare(final EbayUser user) {
		final String username = user.getUsername();
		final ApiContext context = this.initContext(username);
		EbayUser.TokenData td = user.getToken();
		if (td == null
				|| !Calendar.getInstance().getTime()
						.before(td.getExpirationDate())) {
			final String errorMessageTitle = MessageFormat.format(
					ResourceProvider.instance().getText(
							"TEXT_ebay_authentication_for"), username);
			String errorMessageText = ResourceProvider.instance().getText(
					"TEXT_You_must_login_to_access_the_ebay_API")
					+ BradeviaConstants.NEWLINE
					+ BradeviaConstants.NEWLINE
					+ ResourceProvider.instance().getText(
							"TEXT_This_is_a_one_time_configuration_task");
			if (td != null) {
				errorMessageText = ResourceProvider.instance().getText(
						"TEXT_Your_ebay_API_access_has_expired");
			}
			// The wizard runs on the calling thread and returns null when the user cancels or no
			// token could be fetched.
			td = redirectToBrowserEbayLogin(username, context,
					errorMessageText);

			if (td == null) {
				throw new UserAbort(errorMessageTitle);
			}
		}
		// The token from the wizard is used directly here; the wizard's finish step has already
		// saved it in the configuration for later calls.
		context.getApiCredential().seteBayToken(td.getTokenValue());
		// Runs on every prepare but only schedules work when the stored mapping is stale, so calls
		// with a fresh mapping cost nothing extra.
		this.maybeUpdateShippingServiceNameMapping(context);
		return context;
	}

	/**
	 * Fetches eBay's official time and stores how many milliseconds the local clock runs ahead of
	 * it, a value createUTCCalendar later subtracts. Returns eBay's time.
	 */
	@Override
	public Date updateEbayTime(final EbayUser ebayUser) {
		final ApiContext apiContext = this.prepare(ebayUser);
		final GeteBayOfficialTimeCall call = new GeteBayOfficialTimeCall(
				apiContext);

		final GeteBayOfficialTimeResponseType response = this.makeApiCall(call,
				new GeteBayOfficialTimeRequestType());
		Calendar thisTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar eBayTime = response.getTimestamp();
		// Both values are epoch milliseconds, so the time zone of either calendar does not affect
		// the result; e.g. a local clock at 12:00:05 against eBay at 12:00:00 gives 5000, and a
		// slow local clock gives a negative value.
		long difference = thisTime.getTimeInMillis()
				- eBayTime.getTimeInMillis();
		this.controller
				.getConfiguration()
				.getEbayConfiguration()
				.setDiffMillisLaterThanEbayTime(
						(int) difference);
		return eBayTime.getTime();
	}

	/**
	 * Refreshes the shipping service code-to-name mapping that determineShippingCost reads through
	 * getShippingName.
	 */
	private void maybeUpdateShippingServiceNameMapping(
			final ApiContext context) {
		final Date lastUpdateDate = this.controller.getConfiguration()
				.getLastShippingNameMappingUpdate();
		final Calendar sixMonthsAgo = Calendar.getInstance();
		sixMonthsAgo.add(Calendar.MONTH, -6);

		// refresh the eBay details in the background if never done or older than six months
		if (lastUpdateDate == null
				|| lastUpdateDate.before(sixMonthsAgo.getTime())) {
			// The task reuses the prepared context and asks for every detail name; getEbayDetails
			// then stores each shipping service description in the configuration.
			Callable ebayApiCaller = new Callable() {

				@Override
				public Object call() throws Exception {

					EbayApiImpl.this.getEbayDetails(context,
							DetailNameCodeType.values());
					return null;
				}
			};
			this.controller.getMainView().displayLengthyOperationInBackground(
					TaskIds.UPDATE_SHIPPING_OPTIONS, ebayApiCaller,
					"Versandoptionen aktualisieren",
					"Hole aktuelle Versandoptionen von ebay",
					new BackgroundWorkDisplayer.ResultReceiver<Object>() {

						@Override
						public void receiveResult(final Object result) {
							// The update date is written only from this receiver, after the
							// background call has finished, not when the task is scheduled.
							EbayApiImpl.this.controller.getConfiguration()
									.setLastShippingNameMappingUpdate(
											Calendar.getInstance().getTime());
							LogFactory.getLog(Controller.class).info(
									"Versandoptionen aktualisiert");
						}
					});
		}

	}

	/**
	 * Returns feedback received by the user, reading only the first page of at most 100 entries;
	 * no further pages are requested. A response without a feedback array yields an empty list.
	 */
	@Override
	public List<Feedback> getFeedback(final EbayUser user) {
		final ApiContext apiContext = this.prepare(user);
		final GetFeedbackCall call = new GetFeedbackCall(apiContext);
		final GetFeedbackRequestType request = new GetFeedbackRequestType();
		request.setUserID(user.getUsername());
		call.setDetailLevel(new DetailLevelCodeType[] { DetailLevelCodeType.RETURN_ALL });
		final PaginationType pagination = new PaginationType();
		pagination.setEntriesPerPage(100);
		pagination.setPageNumber(1);
		request.setPagination(pagination);
		final GetFeedbackResponseType response = this.makeApiCall(call, request);
		List<Feedback> result = new ArrayList<Feedback>();
		final FeedbackDetailArrayType feedbackDetailArray = response
				.getFeedbackDetailArray();
		if (feedbackDetailArray != null) {
			final FeedbackDetailType[] feedbackDetails = feedbackDetailArray
					.getFeedbackDetail();
			for (int i = 0; i < feedbackDetails.length; i++) {
				final FeedbackDetailType feedbackDetail = feedbackDetails[i];
				Feedback feedback = new Feedback();
				feedback.setArticlename(feedbackDetail.getItemTitle());
				feedback.setCommentingUser(feedbackDetail.getCommentingUser());
				feedback.setFeedbackComment(feedbackDetail.getCommentText());
				feedback.setFeedbackType(feedbackDetail.getCommentType());
				feedback.setArticlenumber(feedbackDetail.getItemID());
				feedback.setTransactionId("");
				// Feedback without a transaction id keeps the empty string set above, the same
				// form mapTransactionId gives eBay's "0", so these ids compare equal to those
				// stored on articles.
				if (!StringUtils.isEmpty(feedbackDetail.getTransactionID())) {
					feedback.setTransactionId(this
							.mapTransactionId(feedbackDetail.getTransactionID()));
				}
				result.add(feedback);
			}
		}
		return result;
	}

  /**
   * Synchronizes sales with eBay in chained background operations. The fetch task collects sold
   * transactions of the last daysBack days. Its receiver splits them into new and known ones and
   * schedules an import task for the new ones. When any known order may still change, it also
   * schedules an address refresh. The method returns right after scheduling the fetch; prepare
   * runs first on the caller's thread, so a login wizard appears before any task starts.
   */
  @Override
  public void getNewOrders(final AbstractUser user, final List<Order> existingOrders, final int daysBack) {
    // Holds every article id of every existing order; both the split into new and known
    // transactions and createOrder's duplicate check compare against it.
    final List<UniqueOrderId> existingOrderIds = new ArrayList<UniqueOrderId>();

    for (Order order : existingOrders) {
      // an order may consist of multiple articles; remember the ids of all of them
      existingOrderIds.addAll(order.getIds());
    }

    final EbayUser ebayUser = this.controller.getConfiguration().getEbayUser(user);
    final ApiContext context = this.prepare(ebayUser);

    /*
     * This is step 1 - we retrieve all sales information from Ebay. To keep this background
     * operation as light as possible, we do not create any DB objects yet
     */
    final Callable<Collection<TransactionType>> fetchTask = new Callable<Collection<TransactionType>>() {
      @Override
      public Collection<TransactionType> call() throws Exception {
        final Collection<TransactionType> foundTransactions = new ArrayList<TransactionType>();
        final GetMyeBaySellingCall call = new GetMyeBaySellingCall(context);
        final GetMyeBaySellingRequestType request = new GetMyeBaySellingRequestType();
        final ItemListCustomizationType listCustomization = new ItemListCustomizationType();
        listCustomization.setDurationInDays(daysBack);
        final PaginationType pagination = new PaginationType();
        pagination.setEntriesPerPage(100);
        listCustomization.setPagination(pagination);
        request.setSoldList(listCustomization);
        // Paging example: 250 sold entries at 100 per page give 3 total pages, so after page 1 the
        // bound becomes 3 and pages 2 and 3 follow; if the sold list is missing, the bound stays 1
        // and the loop ends.
        int pageCount = 1; // will be updated after first API call
        for (int currentPage = 1; currentPage <= pageCount; ++currentPage) {
          // The same request is resent with only the page number changed, because this pagination
          // object is the one attached to the sold list customization.
          pagination.setPageNumber(currentPage);
          final GetMyeBaySellingResponseType response = makeApiCall(call, request);
          if (response.getSoldList() != null) {
            pageCount = response.getSoldList().getPaginationResult().getTotalNumberOfPages();
            int salesFound = 0;
            if (response.getSoldList().getPaginationResult().getTotalNumberOfEntries() > 0) {
              OrderTransactionType[] orderTransactionTypes = response.getSoldList().getOrderTransactionArray().getOrderTransaction();
              if (orderTransactionTypes != null) {
                for (OrderTransactionType oType : orderTransactionTypes) {
                  BradeviaUtil.maybeCancel(ResourceProvider.instance().getText("TEXT_Menu_synchronize_orders_with_ebay"));
                  TransactionType[] transactions;
                  // A sold entry carries either one transaction or an order holding several; both
                  // are flattened into single transactions, so an order of three items contributes
                  // three entries.
                  if (oType.getTransaction() == null) {
                    transactions = oType.getOrder().getTransactionArray().getTransaction();
                  } else {
                    transactions = new TransactionType[1];
                    transactions[0] = oType.getTransaction();
                  }
                  salesFound += transactions.length;
                  for (TransactionType t : transactions) {
                    foundTransactions.add(t);
                  }
                }
              }
            }
          }
        } // for pageCount
        return foundTransactions;
      }
    };

    /*
     * remove all previously known sales (i.e. those which we already imported)
     *
     * The second list will only contain previously known sales with the intention to get
     * updated data (e.g. shipping address).
     */
    @SuppressWarnings("serial")
    final BackgroundWorkDisplayer.ResultReceiver<Collection<TransactionType>> fetchReceiver = new BackgroundWorkDisplayer.ResultReceiver<Collection<TransactionType>>() {
      @SuppressWarnings("unchecked")
      @Override
      public void receiveResult(final Collection<TransactionType> foundTransactions) {
        // remove all "old" TransactionTypes and keep those which we do not know
        final Collection<TransactionType> newTransactions = CollectionUtils.select(foundTransactions, new Predicate() {
          @Override
          public boolean evaluate(final Object object) {
            final TransactionType t = (TransactionType) object;
            // A transaction is new when no article of any existing order has the same item id,
            // buyer id and mapped transaction id; every fetched transaction that is not new is
            // then treated as known.
            final UniqueOrderId tempId = extractUniqueOrderId(t);
            return !existingOrderIds.contains(tempId);
          }
        });

        // compute set of known TransactionTypes -> these can be added with updated shipping info
        final Collection<TransactionType> knownTransactions = CollectionUtils.disjunction(foundTransactions, newTransactions);

        /*
         * step 2 for new sales: create all pending Order instances. This includes creating corresponding customer
         * instances. From this step on, all changes will be written into the DB directly
         */
        final UpdateCallable<NewSalesResult, String> importTask = new UpdateCallable<NewSalesResult, String>() {
          public int getNumberOfSteps() {
            return foundTransactions.size();
          }

          @Override
          public NewSalesResult call() throws Exception {
            // The result reports the number of fetched transactions and the number of new ones,
            // for the summary text in importReceiver.
            final NewSalesResult result = new NewSalesResult(foundTransactions.size(), newTransactions.size(), foundTransactions);
            try {
              for (TransactionType t : newTransactions) {
                BradeviaUtil.maybeCancel(ResourceProvider.instance().getText("TEXT_Menu_synchronize_orders_with_ebay"));
                // createOrder sets article, start price, buyer name, email and picture URL.
                // updateOrderDetails, with shipping enabled, then adds the sold price, payment
                // methods, addresses and the cheapest shipping option from a further
                // GetItemTransactions call.
                final Order o = createOrder(t, existingOrderIds, context);
                updateOrderDetails(context, t, o, true);
                final List<Order> list = Collections.singletonList(o);
                this.update(new AuctionListDisplay(list).toString());
                // adds the finalized order to the model
                EbayApiImpl.this.controller.getModel().addOrders(user, list);
              }
            } catch (final SdkException e) {
              // SDK failures from order creation surface as EbayApiException; exceptions already
              // thrown by makeApiCall pass through unchanged.
              throw new EbayApiException(e);
            }
            return result;
          } // call
        };

        // display background work
        final BackgroundWorkDisplayer.ResultReceiver<NewSalesResult> importReceiver = new BackgroundWorkDisplayer.ResultReceiver<NewSalesResult>() {
          @Override
          public void receiveResult(final NewSalesResult foundSales) {
            String txt = "";
            try {
              // With a positive sales count the status text also includes the count of new
              // transactions; otherwise it shows only the count found.
              if (foundSales.getSalesFound() > 0) {
                txt = MessageFormat.format(ResourceProvider.instance().getText("TEXT_Sales_found_new_sales"), foundSales.getSalesFound(),
                    foundSales.getNewTransactionCount());
              } else {
                txt = MessageFormat.format(ResourceProvider.instance().getText("TEXT_Sales_found"), foundSales.getSalesFound());
              }
            } catch (final Exception e) {
              throw new RuntimeException(e);
            } finally {
              // Set in finally, so even when formatting fails the status line is updated, then
              // with the empty text, before the RuntimeException propagates.
              EbayApiImpl.this.controller.getMainView().setStatusText(txt);
            }
          }
        };

        /*
         * if there are known sales, also update their shipping address - this must
         * not be considered on the success or failure of the other background
         * operation.
         */
        final Map<TransactionType, Order> ordersToUpdate = findOrdersForAddressUpdate(existingOrders, knownTransactions);
        // Refreshes payment methods and addresses of known orders without touching shipping cost,
        // because updateOrderDetails gets false here; an order counts as updated only when that
        // call reports a change.
        final UpdateCallable<Integer, String> updateTask = new UpdateCallable<Integer, String>() {
          public int getNumberOfSteps() {
            return ordersToUpdate.size();
          }

          @Override
          public Integer call() throws Exception {
            int updateCount = 0;
            for (Map.Entry<TransactionType, Order> e : ordersToUpdate.entrySet()) {
              BradeviaUtil.maybeCancel(ResourceProvider.instance().getText("TEXT_Menu_synchronize_orders_with_ebay"));
              final TransactionType t = e.getKey();
              final Order o = e.getValue();
              if (updateOrderDetails(context, t, o, false)) {
                this.update(MessageFormat.format(ResourceProvider.instance().getText("TEXT_updated_order_x"), o.getBuyerEbayName()));
                ++updateCount;
              } else {
                this.update(MessageFormat.format(ResourceProvider.instance().getText("TEXT_no_updated_information_for_order_x"), o
                    .getBuyerEbayName()));
              }
            } // end for items in update list
            return updateCount;
          } // call
        };

        final BackgroundWorkDisplayer.ResultReceiver<Integer> updateReceiver =
            new BackgroundWorkDisplayer.ResultReceiver<Integer>() {
              @Override
              public void receiveResult(final Integer updated) {
                EbayApiImpl.this.controller.getMainView().setStatusText(updated + " Bestellungen aktualisiert");
              }
            };

        /*
         * schedule this for display...
         */
        EbayApiImpl.this.controller.getMainView().displayLengthyOperation(
            TaskIds.GET_NEW_AUCTIONS,
            importTask,
            ResourceProvider.instance().getText("TEXT_Menu_synchronize_orders_with_ebay"),
            MessageFormat.format(ResourceProvider.instance().getText("TEXT_synchronize_orders_with_ebay_for_user"), ebayUser),
            importReceiver
        );

        // The address refresh is scheduled only when some known order qualifies, and regardless of
        // how the import turns out.
        if (!ordersToUpdate.isEmpty()) {
          EbayApiImpl.this.controller.getMainView().displayLengthyOperationInBackground(
              TaskIds.UPDATE_SHIPPING_ADDRESSES,
              updateTask,
              ResourceProvider.instance().getText("TEXT_Menu_synchronize_orders_with_ebay"),
              MessageFormat.format(ResourceProvider.instance().getText("TEXT_Existing_auctions_for_user"), ebayUser),
              updateReceiver
          );
        }
      } // receiveResult
    }; // fetchReceiver
    // Starts step 1; everything in fetchReceiver runs only when this operation delivers its
    // result.
    this.controller.getMainView().displayLengthyOperation(
      TaskIds.SEARCH_FOR_NEW_AUCTIONS,
      fetchTask,
      ResourceProvider.instance().getText("TEXT_Searching_for_new_auctions"),
      MessageFormat.format(ResourceProvider.instance().getText("TEXT_Searching_for_new_auctions_for_user"), ebayUser),
      fetchReceiver
     );
  } // getNewOrders

  /**
   * Maps each known transaction to the existing order it belongs to, as long as that order's
   * shipping address may still be updated.
   *
   * @param existingOrders orders already known
   * @param knownTransactions transactions that belong to already known orders
   * @return the matching orders keyed by transaction
   */
  private Map<TransactionType, Order> findOrdersForAddressUpdate(final List<Order> existingOrders, final Collection<TransactionType> knownTransactions) {
    final Map<TransactionType, Order> ret = new HashMap<TransactionType, Order>();
    // Every known transaction is checked against every existing order. An order qualifies when its
    // status is below the configured address-update limit and is not the invalid state. It must
    // also hold an article whose item id, the order's buyer name and the transaction id equal the
    // transaction's key.
    for (TransactionType transaction : knownTransactions) {
      final UniqueOrderId tempId = extractUniqueOrderId(transaction);
      for (final Order o : existingOrders) {
        // skip orders at or beyond the configured state limit and invalid orders
        if (!o.getStatus().greaterOrEqual(this.controller.getConfiguration().getUpdateShippingAddressOrderStateLimit())
            && !o.getStatus().equals(this.controller.getConfiguration().getOrderInvalidState())
            && CollectionUtils.find(o.getArticles(), new Predicate() {
                @Override
                public boolean evaluate(final Object object) {
                  final PurchasedArticle a = (PurchasedArticle) object;
                  final UniqueOrderId tempO =
                      new UniqueOrderId(a.getArticlenumber(), o.getBuyerEbayName(), a.getTransactionId());
                  return tempId.equals(tempO);
                }
              }) != null) {
          // article matches orderId
          transaction.getStatus().getPaymentMethodUsed();
          // If several orders qualify for one transaction, the last one scanned replaces the
          // earlier ones in the map.
          ret.put(transaction, o);
        }
      }
    }
    return ret;
  }

  /**
   * Builds the key that matches eBay transactions to stored articles: item id, buyer user id and
   * the transaction id with "0" turned into an empty string, the form articles store.
   */
  private UniqueOrderId extractUniqueOrderId(final TransactionType t) {
    return new UniqueOrderId(t.getItem().getItemID(), t.getBuyer().getUserID(),
        mapTransactionId(t.getTransactionID()));
  }

  /**
   * Only adds methods; methods already on the article that eBay no longer lists are not removed by
   * this code.
   */
  private void addPaymentMethods(final PurchasedArticle a, final Collection<PaymentMethod> methods) {
    for (PaymentMethod p : methods) {
      a.addPaymentMethod(p);
    }
  }

    /**
     * An address is incomplete when postal code, city or name is missing, or when all three street
     * fields are null; e.g. an address with only Street2 among the street fields, plus name,
     * postal code and city, is complete.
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
        TransactionType result = findTransaction(response, itemId, transactionId);
        // When the transaction is not in the response, a bare transaction carrying only the
        // requested id is returned, so callers get a non-null result whose status, buyer and price
        // may be null.
        if (result == null) {
            result = new TransactionType();
            result.setTransactionID(transactionId);
        }
        // The response item is attached in both cases, which is how extractPaymentMethods and
        // updateOrderDetails get item data such as payment methods and shipping details from this
        // result.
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

        // A missing transaction array, or one without transactions, leads to a null result; the
        // response must contain an item, since its id is read unconditionally.
        final TransactionArrayType transactionArray = response.getTransactionArray();
        final String responseItemId = response.getItem().getItemID();
        final List<TransactionType> transactions = new ArrayList<TransactionType>();

        if ((transactionArray != null) && (transactionArray.getTransaction() != null)) {
            transactions.addAll(Arrays.asList(transactionArray.getTransaction()));
        }

        // The match compares concatenated ids, e.g. item "100" with transaction "7" gives "1007".
        // The response's item id is used on the candidate side. eBay's "0" and the stored "" match.
        final String expectedId = itemId + mapTransactionId(transactionId);

        return (TransactionType)CollectionUtils.find(transactions, new Predicate() {
            public boolean evaluate(Object object) {
                TransactionType type = (TransactionType)object;
                return (responseItemId + mapTransactionId(type.getTransactionID())).equals(expectedId);
            }
        });

    }

    /**
     * Central wrapper for SDK calls: fills in defaults the caller left unset, executes through
     * executeCall, dumps the response at debug level and converts failures. A SOAP error classed
     * as a system error becomes EbaySystemErrorException. Error code 16110 also removes the stored
     * token and opens the login wizard, then still fails with EbayApiException; the call is not
     * retried. Every other SDK failure becomes EbayApiException.
     */
    @SuppressWarnings("unchecked")
    protected <RETURNTYPE extends AbstractResponseType> RETURNTYPE makeApiCall(ApiCall call,
            AbstractRequestType request) {

        long before = System.currentTimeMillis();

        // we always want to use summary mode
        if (call.getDetailLevel() == null) {
            // Only set when the caller chose none, so an explicit level, such as RETURN_ALL set on
            // the call in getFeedback, stays in place.
            call.setDetailLevel(REQUEST_DETAIL_LEVEL_RETURN_SUMMARY);
        }

        // we dont want a call filter
        if (request.getOutputSelector() == null) {
            // Only the request-level selector is checked; a selector the caller already put on the
            // request, such as the one in the token fetch, is kept.
            request.setOutputSelector(EMPTY_CALL_FILTER);
        }

        // error language should be the default locale
        request.setErrorLanguage(Locale.getDefault().toString());

        AbstractResponseType response;
        try {
            response = executeCall(call, request);

            printResponse(response);
        } catch (SdkSoapException sdkSoapException) {

            ErrorClassificationCodeType errorClassification = sdkSoapException.getErrorType()
                    .getErrorClassification();

            String errorCode = null;

            if (sdkSoapException.getErrorType().getErrorCode() != null) {
                errorCode = sdkSoapException.getErrorType().getErrorCode().toString();
            }

            // this is likely to be a system outage
            if (errorClassification != null
                    && errorClassification.equals(ErrorClassificationCodeType.SYSTEM_ERROR)) {
                
                throw new EbaySystemErrorException(sdkSoapException);
                
            } else if ("16110".equals(errorCode)) {

                // the token is no longer valid: drop it and let the user log in again
                final String username = call.getApiContext().getApiCredential().geteBayAccount()
                        .getUsername();
                
                controller.getConfiguration().removeToken(
                        controller.getConfiguration().getEbayUser(username));
                
                String errormessage = sdkSoapException.getLocalizedMessage() + BradeviaConstants.NEWLINE
                        + "Bitte generieren Sie ein neues Token.";
                
                // Opens the login wizard on the current thread with eBay's message plus a prompt.
                // A successful login stores the new token for later prepare calls, but the
                // exception below still ends this call.
                redirectToBrowserEbayLogin(username, call.getApiContext(), errormessage);

            }

            throw new EbayApiException(sdkSoapException);
        } catch (SdkException sdkException) {
            throw new EbayApiException(sdkException);
        } finally {
            // Timing is taken in finally so failed calls are logged as well, and only at debug
            // level.
            long after = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("Time to make Api call " + request.getClass().getSimpleName() + ":"
                        + (after - before) + " ms");
            }
        }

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

        // Every request reaches the SDK here; makeApiCall and completeSale both execute through
        // it, so a subclass can override this one method to change how calls run.
        return (RETURNTYPE)call.execute(request);

    }

    /**
     * Turns a sold transaction into a new pending order, or returns null when its item id, buyer
     * and transaction id are already in the given id list. The article date is the transaction's
     * creation date when present, otherwise the listing end time, otherwise null.
     */
    private Order createOrder(TransactionType transaction, List<UniqueOrderId> orders,
            ApiContext context) throws ApiException, SdkSoapException, SdkException {
        final ListingDetailsType listingDetailsType = transaction.getItem().getListingDetails();
        AmountType startPrice = transaction.getItem().getStartPrice();
        Date endTime = null;

        if (listingDetailsType != null) {
            endTime = listingDetailsType.getEndTime().getTime();
        }

        // the creation date of the transaction takes precedence over the listing end time
        if (transaction.getCreatedDate() != null) {
            endTime = transaction.getCreatedDate().getTime();
        }

        UserType buyer = transaction.getBuyer();

        Order order = createOrderWithArticle(startPrice, endTime, transaction, context);

        // The key uses the first article of the built order, which is the one
        // createOrderWithArticle added.
        UniqueOrderId uid = new UniqueOrderId(order.getArticlenumber().get(0), buyer.getUserID(), order
                .getArticles().iterator().next().getTransactionId());
        if (orders.contains(uid)) {
            // the order has probably already been imported!
            return null;
        }

        Buyer orderBuyer = order.getBuyer();

        // Email and eBay name are set again from the raw buyer data. An invalid email leaves the
        // value createOrderWithArticle chose, while the user id is copied even when it is invalid.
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
        // Picks the cheapest option by its base cost and stores it as the order's shipping
        // information, with a total for the ordered quantity; every option seen is also registered
        // as a shipping type in the configuration. A null or empty option array leaves the order
        // unchanged.
        double shippingCost = 0;
        double shippingAdditionalCost = 0;
        ShippingInformation minimumShippingInformation = null;
        double minimum = Double.MAX_VALUE;

        if (options != null) {
            for (ShippingServiceOptionsType option : options) {
                shippingCost = option.getShippingServiceCost().getValue();
                shippingAdditionalCost = 0;
                AmountType shippingServiceAdditionalCost = option.getShippingServiceAdditionalCost();
                if (shippingServiceAdditionalCost != null) {
                    shippingAdditionalCost = shippingServiceAdditionalCost.getValue();
                }
                MonetaryValue mv = new MonetaryValue(shippingCost);
                // Total is the base cost plus the additional cost for each unit beyond the first,
                // using the order's first amount; e.g. quantity 3, cost 4.00 and additional 1.50
                // give 4.00 + 1.50 + 1.50 = 7.00. A quantity of 0 or 1 gives the base cost alone.
                for (int i = 0; i < order.getAmount().get(0) - 1; i++) {
                    mv = MonetaryValue.add(mv, new MonetaryValue(shippingAdditionalCost));
                }
                String serviceCode = StringUtils.EMPTY;
                // Without a service code the option is named as standard shipping; with one, the
                // name comes from the mapping that getEbayDetails fills.
                String serviceMode = ResourceProvider.instance().getText("SHIPPINGTYPE_Standard");
                if (option.getShippingService() != null) {
                    serviceCode = option.getShippingService();
                    serviceMode = controller.getConfiguration().getShippingName(serviceCode);
                }

                ShippingInformation si = new ShippingInformation(mv, serviceMode);
                // a pickup option is only taken as the cheapest one when it is the only option
                if (shippingCost < minimum
                        && (serviceCode.toLowerCase().indexOf("pickup") < 0 || options.length == 1)) { 
                    // Only the base cost is compared, not the quantity total, and a tie keeps the
                    // earlier option; e.g. two options at 4.90 keep the first.
                    minimum = shippingCost;
                    minimumShippingInformation = si;
                }
                controller.getConfiguration().addShippingType(si);
            }
        }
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
        // Null also counts as invalid, since StringUtils.isEmpty is true for null; the text
        // comparison ignores case.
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
        // Builds a pending order in the configured initial state with one combined article for the
        // transaction's item and purchased quantity, priced from the start price or zero when none
        // is given. The buyer gets a placeholder address marked as having no name, in the seller's
        // own country, which updateOrderDetails replaces once eBay supplies a complete address.
        Order order = new Order(controller.getConfiguration());
        order.setStatus(controller.getConfiguration().getInitialState());

        CombinedArticle comb = new CombinedArticle();
        MonetaryValue mv = MonetaryValue.ZERO;

        if (startPrice != null) {
            mv = new MonetaryValue(startPrice.getValue());
        }

        PurchasedArticle article = new PurchasedArticle(transaction.getItem().getTitle(), transaction.getItem().getItemID(),
                MonetaryValue.ZERO, mv, minimumEndTime, mapTransactionId(transaction.getTransactionID()));
        article.setAmount(transaction.getQuantityPurchased());

        // One extra GetItem call is made per new order, with the same context.
        article.getArticleInformation().setPictureURL(getItemPictureUrlImpl(transaction.getItem().getItemID(), context));

        comb.addArticle(article);
        order.setArticle(comb);

        Buyer buyer = new Buyer();

        Address adr = new Address();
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

        // The shipping address starts from the same placeholder, so it too is replaced only by a
        // complete eBay address.
        buyer.setShippingAddress(Cloner.clone(adr));

        order.setBuyer(buyer);
        return order;
    }

	
	
	/**
	 * From a eBay transaction object, build a collection of payment methods.
	 * 
	 * @param transaction the transaction whose item lists the accepted payment methods
	 * @return the accepted payment methods, empty if the item lists none
	 */
	private Collection<PaymentMethod> extractPaymentMethods(final TransactionType transaction) {
		// A set, so codes that map to the same method collapse: an item listing both bank transfer
		// codes yields one BankTransfer entry. Any code not handled here becomes Other.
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
					result.add(PaymentMethod.Other);
				}
			}
		}
		return result;
	}

	
	
	/**
	 * Prefers the first picture URL, then the gallery URL; no picture details, or neither URL,
	 * gives null. A string that is not a valid URL raises a RuntimeException that propagates to
	 * the caller.
	 */
	private URL getItemPictureUrlImpl(String itemId, ApiContext apiContext) {
		GetItemCall call = new GetItemCall(apiContext);
		GetItemRequestType request = new GetItemRequestType();
		request.setItemID(itemId);

		// Lets make this call fast.
		request.setDetailLevel(REQUEST_DETAIL_LEVEL_RETURN_SUMMARY);
		call.setOutputSelector(OUTPUTSELECTOR_GETITEMCALL);

		GetItemResponseType response = makeApiCall(call, request);

		String urlString = null;
		if (response.getItem().getPictureDetails() == null) {
			urlString = null;
		} else if (response.getItem().getPictureDetails().getPictureURLLength() > 0) {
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
			throw new RuntimeException(e);
		}
		
		return result;

	}

	

	
	/**
	 * Public variant that prepares the user's context first, which may open the login wizard.
	 */
	@Override
	public URL getItemPictureUrl(EbayUser user, String itemId) {
		ApiContext apiContext = prepare(user);
		return getItemPictureUrlImpl(itemId, apiContext);
	}

	@Override
	public UserType getUserDetails(EbayUser user) {
		String userId = user.getUsername();

		ApiContext apiContext = prepare(user);
		
		GetUserCall call = new GetUserCall(apiContext);
		GetUserRequestType request = new GetUserRequestType();
		// Set on the request; makeApiCall still puts its summary default on the call object,
		// because that one is unset here.
		request.setDetailLevel(REQUEST_DETAIL_LEVEL_RETURN_ALL);
		request.setUserID(userId);
		GetUserResponseType response = makeApiCall(call, request);
		
		return response.getUser();
	}

	

	/**
	 * Requests the given eBay detail sets and stores each returned shipping service code with its
	 * description in the configuration; other returned detail sets are ignored. Takes a ready
	 * context, so it does not call prepare.
	 */
	@Override
	public void getEbayDetails(ApiContext apiContext, DetailNameCodeType... details) {
		GeteBayDetailsCall call = new GeteBayDetailsCall(apiContext);
		GeteBayDetailsRequestType request = new GeteBayDetailsRequestType();
		request.setDetailName(details);

		GeteBayDetailsResponseType response = makeApiCall(call, request);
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

		TransactionType transaction = getItemTransaction(apiContext, uniqueOrderId.getArticleId(), uniqueOrderId.getTransactionId(), GET_ITEM_TRANSACTIONS_CALL_FILTER_PAYMENT);

		// No status, as on the placeholder getItemTransaction returns when the transaction is
		// missing, yields false.
		if (transaction.getStatus() != null) {
			if (transaction.getStatus().getEBayPaymentStatus() == PaymentStatusCodeType.NO_PAYMENT_FAILURE &&
				transaction.getStatus().getCheckoutStatus() == CheckoutStatusCodeType.CHECKOUT_COMPLETE &&
				transaction.getStatus().getPaymentMethodUsed() == BuyerPaymentMethodCodeType.PAY_PAL) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Creates an eBay listing from the item and stores eBay's new item id on it. The listing gets
	 * fixed shipping options, a ten-day duration, German country and location, and euro currency.
	 * It carries the internal id as application data so getListedItems can map it back.
	 */
	@Override
	public void listItem(EbayUser ebayUser, ItemToSell itemToSell) {
		// the sandbox is forced for this call and the previous setting restored afterwards
		boolean useSandboxBefore = BradeviaConstants.USE_SANDBOX;
		// Static flag shared by the whole application; it is set before prepare, so anything built
		// from it there sees true, and the finally block restores the old value even when the call
		// fails.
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
			// This array is replaced a few lines down by one holding both the pickup and the
			// parcel option.
			shippingDetails.setShippingServiceOptions(new ShippingServiceOptionsType[] { shippingService1Options });

			// set Hermes Paket option
			ShippingServiceOptionsType shippingService2Options = new ShippingServiceOptionsType();
			shippingService2Options.setShippingServiceCost(createAmountType(itemToSell.getShippingPrice()));
			shippingService2Options.setShippingServiceAdditionalCost(
					createAmountType(itemToSell.getAdditionalShippingPrice()));
			String shippingService2 = ShippingServiceCodeType.DE_HERMES_PAKET.value();
			shippingService2Options.setShippingService(shippingService2);
			shippingDetails.setShippingServiceOptions(new ShippingServiceOptionsType[] { shippingService1Options, shippingService2Options });

			// international shipping
			InternationalShippingServiceOptionsType internationalShippingOptions = new InternationalShippingServiceOptionsType();
			String internationalShippingService = ShippingServiceCodeType.DE_HERMES_PAKET_VERSICHERT_INTERNATIONAL.value();
			internationalShippingOptions.setShippingService(internationalShippingService);

			// International shipping uses fixed amounts of 8.00 plus 2.00 per additional unit,
			// independent of the item's own shipping prices.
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
				item.setBestOfferEnabled(true);
			}

			// category
			CategoryType category = new CategoryType();

			String categoryId;
			categoryId = "2220";
			category.setCategoryID(categoryId);
			item.setPrimaryCategory(category);

			// The site comes from the same configuration value initContext uses for the context.
			item.setSite(controller.getConfiguration().getEbaySite());
			item.setQuantity(1);
			item.setListingType(itemToSell.getListingType());

			// fixed price listings get no buy it now price and a different quantity
			if (ListingTypeCodeType.FIXED_PRICE_ITEM.equals(itemToSell.getListingType())) {
				item.setBuyItNowPrice(null);
				item.setQuantity(DISPATCH_TIME);
			}

			item.setCountry(CountryCodeType.DE);
			item.setCurrency(CurrencyCodeType.EUR);

			item.setLocation(CountryCodeType.DE.toString());

			request.setItem(item);

			AddItemResponseType response = makeApiCall(call, request);
			// The item id eBay assigned becomes the article number, the same value getListedItems
			// later reads back as the item id.
			itemToSell.setArticleNumber(response.getItemID());
			log.info("added item with auction type " + itemToSell.getListingType() + ", ID:"
					+ itemToSell.getArticleNumber());
		} finally {
			BradeviaConstants.USE_SANDBOX = useSandboxBefore;
		}
	}

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    private AmountType createAmountType(MonetaryValue value) {
        // Only the value is set; no currency is attached here.
        AmountType amountType = new AmountType();
        amountType.setValue(value.doubleValue());
        return amountType;
    }

    /**
     * Validates eBay test user against the sandbox. The previous sandbox setting is restored afterwards.
     */
    private void validateTestUser(EbayUser user) {
        // Validates the user's sandbox registration, with the flag on while prepare and the call
        // run; the response is read but not acted on.
        boolean previousSandbox = BradeviaConstants.USE_SANDBOX;
        BradeviaConstants.USE_SANDBOX = true;
        ApiContext apiContext = prepare(user);
        ValidateTestUserRegistrationCall validateCall = new ValidateTestUserRegistrationCall(apiContext);
        ValidateTestUserRegistrationRequestType request = new ValidateTestUserRegistrationRequestType();
        ValidateTestUserRegistrationResponseType response;
        try {
            response = makeApiCall(validateCall, request);
            response.getAck();
        } finally {
            BradeviaConstants.USE_SANDBOX = previousSandbox;
        }
    }

    /**
     * Gets all items listed by the given user.
     * 
     * Most units in list items will be completely unknown, except the title and description.
     * 
     * @param user
     *            the user whose listed items are requested
     * @return List of items from eBay. Return value is never null.
     */
    @Override
    public List<ItemToSell> getListedItems(EbayUser user) {
        // Reads listings whose start time lies in a window around the eBay-adjusted current time.
        // Each becomes an ItemToSell with title, description, zero prices, the eBay item id and
        // the internal id from the application data. An empty or missing item array gives an empty
        // list.
        List<ItemToSell> result = new ArrayList<ItemToSell>();
        ApiContext apiContext = prepare(user);
        GetSellerListCall getSellerListCall = new GetSellerListCall(apiContext);

        GetSellerListRequestType getSellerListRequest = new GetSellerListRequestType();

        // get all items listed from 14 days ago up to one day ahead.
        Calendar now = createUTCCalendar(null);

        now.add(Calendar.DAY_OF_MONTH, -14);
        getSellerListRequest.setStartTimeFrom((Calendar) now.clone());
        // Window example: for an adjusted now on day 20, start-from is day 6, cloned before this
        // second shift, and start-to is day 21.
        now.add(Calendar.DAY_OF_MONTH, 15);
        getSellerListRequest.setStartTimeTo(now);

        GetSellerListResponseType getSellerListResponse = makeApiCall(getSellerListCall, getSellerListRequest);
        ItemArrayType itemArray = getSellerListResponse.getItemArray();
        if (itemArray == null || itemArray.getItem() == null) {
            return result;
        }
        for (ItemType item : itemArray.getItem()) {
            String appData = item.getApplicationData();
            // Listings without application data get internal id -1; a non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            if (appData == null) {
                appData = "-1";
            }
            ItemToSell itemToSell = new ItemToSell(item.getTitle(), item.getDescription(), MonetaryValue.ZERO, MonetaryValue.ZERO, MonetaryValue.ZERO, Integer.valueOf(appData));
            String articleNo = item.getItemID();
            itemToSell.setArticleNumber(articleNo);
            result.add(itemToSell);
        }
        return result;
    }

    /**
     * Helper method, getting eBay conform calendar for requests directly.
     */
    private Calendar createUTCCalendar(Date refDate) {
        // Returns a UTC calendar for refDate, or for now when refDate is null, moved back by the
        // stored clock offset and two more minutes. E.g. with the local clock 5000 ms ahead,
        // 12:00:05 local minus 5 s gives 12:00:00, and minus 2 minutes gives 11:58:00.
        Calendar result = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (refDate != null) {
            result.setTime(refDate);
        }
        result.add(Calendar.MILLISECOND, -controller.getConfiguration().getEbayConfiguration().getDiffMillisLaterThanEbayTime());
        result.add(Calendar.MINUTE, -2);
        log.debug("time is now " + result.getTime());
        return result;
    }

    /**
     * Converts an eBay address into the model form: capitalized name, country code, each distinct
     * non-empty street field as its own line, then postal code and city as the last line. E.g.
     * Street "S", Street1 "S" and Street2 "T" give the lines "S" and "T", followed by postal code
     * and city.
     */
    private Address extractAddress(AddressType addressType) {
        Address result = new Address();
        if (!StringUtils.isEmpty(addressType.getName())) {
            result.setName(BradeviaUtil.capitalizeName(addressType.getName()));
        }
        if (addressType.getCountry() != null) {
            result.setCountryCode(addressType.getCountry());
        }
        List<String> allAddressStrings = new ArrayList<String>();
        if (!StringUtils.isEmpty(addressType.getStreet()) && !allAddressStrings.contains(addressType.getStreet())) {
            allAddressStrings.add(addressType.getStreet());
        }
        if (!StringUtils.isEmpty(addressType.getStreet1()) && !allAddressStrings.contains(addressType.getStreet1())) {
            allAddressStrings.add(addressType.getStreet1());
        }
        if (!StringUtils.isEmpty(addressType.getStreet2()) && !allAddressStrings.contains(addressType.getStreet2())) {
            allAddressStrings.add(addressType.getStreet2());
        }
        // Lines are cleared first so only the lines gathered here end up in the address. A null
        // postal code or city would print as "null", but getAddressToUpdate uses the result only
        // when both are present.
        result.clearAddressLines();
        for (String addressLine : allAddressStrings) {
            result.addAddressLine(addressLine);
        }
        // Attach zip code and city as last address line.
        // CHECKME: check state?
        result.addAddressLine(addressType.getPostalCode() + " " + addressType.getCityName());
        return result;
    }

	/**
	 * Runs a two-page login wizard and returns the new token, or null when the user cancels or no
	 * token was fetched. Moving past the first page gets a session id, stores it in the wizard
	 * data under "intro" and opens eBay's sign-in page in the browser. Finishing trades that
	 * session id for a token, saves it in the configuration and returns it.
	 */
	private EbayUser.TokenData redirectToBrowserEbayLogin(final String username, final ApiContext context,
			final String introText) {
		TextOnlyWizardPage panelIntro = new TextOnlyWizardPage("intro", "Einloggen vorbereiten", introText) {
			public WizardPanelNavResult allowNext(String stepName, Map wizardData, Wizard wizard) {
				return new WizardPanelNavResult() {
					private void fail(ResultProgressHandle aResultProgressHandle, Exception aPossibleException) {
						aResultProgressHandle.failed(aPossibleException.getLocalizedMessage(), true);
						log.error("Es ist ein Fehler aufgetreten", aPossibleException);
					}

					// On any exception the progress handle is marked failed with the error message
					// and the error is logged, so no session id is stored.
					public void start(Map data, ResultProgressHandle progress) {
						progress.setBusy("Generiere Session ID");
						try {
							String sessionID = EbayApiImpl.this.getSessionId(context);
							data.put("intro", sessionID);

							// Session id and user name are URL-encoded before being appended as
							// parameters to the configured sign-in URL.
							String url = BradeviaUtil.getEbaySigninUrl(controller.getConfiguration()) + "&runame="
									+ BradeviaConstants.getRuName() + "&SessID=" + WebToolkit.makeSafe(sessionID, "ISO-8859-1") + "&pUserId="
									+ WebToolkit.makeSafe(username, "ISO-8859-1");
							BradeviaUtil.openInBrowser(url);

							progress.finished(sessionID);

						} catch (Exception ex) {
							fail(progress, ex);
						}
					}
				};
			}
		};

		WizardPage panelLogin = new TextOnlyWizardPage("intro", "Einloggen",
		        ResourceProvider.instance().getText("TEXT_Wizard_login_to_ebay"));

		WizardPage[] pages = { panelIntro, panelLogin };
		Wizard wizard = WizardPage.createWizard(
		        MessageFormat.format(ResourceProvider.instance().getText("TEXT_ebay_authentication_for"), username), pages,
		        new WizardPage.WizardResultProducer() {
			        public boolean cancel(Map settings) {
				        return true;
			        }

			        public Object finish(Map wizardData) throws WizardException {
				        try {
					        Object sessionIDObj = wizardData.get("intro");
					        // Without a session id, e.g. when the first step failed, finish
					        // returns null; the wizard result is then not a TokenData and the
					        // caller gets null.
					        if (sessionIDObj == null)
						        return null;
					        String sessionID = sessionIDObj.toString();
					        FetchTokenCall fc = new FetchTokenCall(context);

					        fc.setSessionID(sessionID);
					        fc.setDetailLevel(REQUEST_DETAIL_LEVEL_RETURN_SUMMARY);

					        FetchTokenRequestType fetchTokenRequest = new FetchTokenRequestType();

					        fetchTokenRequest.setSessionID(sessionID);
					        fetchTokenRequest.setDetailLevel(REQUEST_DETAIL_LEVEL_RETURN_SUMMARY);
					        fetchTokenRequest.setOutputSelector(EMPTY_CALL_FILTER);

					        // Executed directly instead of through makeApiCall, so a failure here
					        // does not trigger the token-removal handling.
					        FetchTokenResponseType response = (FetchTokenResponseType) fc.execute(fetchTokenRequest);

					        String token = response.getEBayAuthToken();
					        Calendar hardExpirationTime = response.getHardExpirationTime();
					        // The hard expiration time becomes the token's expiration date, which
					        // prepare checks before every call.
					        EbayUser.TokenData tokenData = new EbayUser.TokenData(token, hardExpirationTime.getTime());
					        controller.getConfiguration().setToken(username, tokenData);
					        return tokenData;
				        } catch (Exception e) {
					        // Any failure while fetching or storing the token is wrapped in an
					        // exception meant for display to the user.
					        throw new EbayApiExceptionToDisplay(e);
				        }
			        }
		        });

		Object resultFromWizard = WizardDisplayer.showWizard(wizard);
		EbayUser.TokenData finalValue = null;
		if (resultFromWizard instanceof EbayUser.TokenData) {
			finalValue = (EbayUser.TokenData) resultFromWizard;
		}

		return finalValue;
	}

	private void printResponse(final AbstractResponseType aResponse) {
		if (!log.isDebugEnabled())
			return;
		printResponseInternal("response", aResponse, 0);
	}

	/**
	 * Logs the object, then walks its bean properties in the field order ModelHelper gives, one
	 * indent level deeper per level. Array properties are logged as a whole and then element by
	 * element, each labelled with the parent name and index. Null values end the recursion.
	 */
	private void printResponseInternal(final String aName, final Object aObject, int depth) {
		if (aObject == null)
			return;

		StringBuffer indentString = new StringBuffer();
		for (int i = 0; i < depth; i++) {
			indentString.append("    ");
		}
		log.debug(indentString + aName + ":" + aObject.toString());

		try {
			Class<? extends Object> objectClass = aObject.getClass();
			BeanInfo beanInfo = Introspector.getBeanInfo(objectClass);

			List<Field> fields = ModelHelper.getSortedFields(objectClass);
			for (Field field : fields) {
				PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
				for (PropertyDescriptor propertyDescriptor : properties) {
					// A field is printed only when a bean property of the same name has a getter;
					// the break ends the search after the first property with that name.
					if (propertyDescriptor.getName().equals(field.getName())) {
						Method readMethod = propertyDescriptor.getReadMethod();
						if (readMethod != null) {
							Object value = readMethod.invoke(aObject);
							printResponseInternal(field.getName(), value, depth + 1);

							if (value instanceof Object[]) {
								Object[] arrayValue = (Object[]) value;
								for (int i = 0; i < arrayValue.length; i++) {
									printResponseInternal(aName + "[" + i + "]", arrayValue[i], depth + 1);

								}
							}
						}
						break;
					}
				}
			}
		} catch (Exception aException) {
			// A reflection failure ends the dump of this object with a warning; the API call
			// itself is unaffected.
			log.warn("Error while printing response", aException);
		}
	}

	/**
	 * Returns a task that, when run, leaves each pending rating on eBay and reports progress per
	 * article; building the task makes no call. Articles without a rating are skipped and not
	 * counted as steps. The task returns every article it handled, including those eBay reports as
	 * already rated.
	 */
	@Override
	public UpdateCallable<List<RatedArticle>, String> leaveFeedback(final EbayUser ebayUser,
	        final List<FeedbackRatingCollection> feedbackToLeave) {
		return new UpdateCallable<List<RatedArticle>, String>() {
			public int getNumberOfSteps() {
				int result = 0;
				for (FeedbackRatingCollection collection : feedbackToLeave) {
					for (RatedArticle ratedArticle : collection.getRatedArticles()) {
						if (ratedArticle.getRating() != null)
							result++;
					}
				}
				return result;
			}

			@Override
			public List<RatedArticle> call() throws Exception {
				List<RatedArticle> ratedArticles = new ArrayList<RatedArticle>();
				for (FeedbackRatingCollection collection : feedbackToLeave) {
					for (RatedArticle ratedArticle : collection.getRatedArticles()) {
						BradeviaUtil.maybeCancel("Bewertungsabgabe abgebrochen");

						if (ratedArticle.getRating() == null)
							continue;

						String lastMessage = ratedArticle.getArticle().getArticleInformation().getName() + ": "
						        + ratedArticle.getCommentText();

						// In debug mode the eBay call is skipped and the loop only pauses 200 ms
						// per article.
						if (BradeviaConstants.DEBUG_MODE) {
							Thread.sleep(200L);
						} else {
							// A context is prepared per article, so an expired token can open the
							// login wizard in the middle of the run.
							ApiContext context = EbayApiImpl.this.prepare(ebayUser);
							LeaveFeedbackCall fc = new LeaveFeedbackCall(context);
							LeaveFeedbackRequestType feedbackRequest = new LeaveFeedbackRequestType();
							feedbackRequest.setTargetUser(collection.getBuyer().getEbayName());
							feedbackRequest.setCommentText(ratedArticle.getCommentText());
							feedbackRequest.setCommentType(ratedArticle.getRating());
							feedbackRequest.setItemID(ratedArticle.getArticle().getArticlenumber());
							if (!StringUtils.isEmpty(ratedArticle.getArticle().getTransactionId())) {
								feedbackRequest.setTransactionID(ratedArticle.getArticle().getTransactionId());
							}
							try {
								EbayApiImpl.this.makeApiCall(fc, feedbackRequest);

							} catch (EbayApiException aException) {
								String[] errorcodes = aException.getErrorcodes();
								// Error code 55 only replaces the progress message; any other
								// error ends the whole run, and ratings sent before it remain on
								// eBay.
								if (Arrays.binarySearch(errorcodes, "55") >= 0) {
									// Transaction already rated
									lastMessage = MessageFormat.format(
									        ResourceProvider.instance().getText("TEXT_transaction_rated_already"),
									        ratedArticle.getArticle().getArticleInformation().getName() + " ("
									                + ratedArticle.getArticle().getArticlenumber() + ")");
								} else {
									throw aException;
								}
							}
						}

						// The message is reported and the article returned whether its rating was
						// sent now or had been given before.
						update(lastMessage);

						ratedArticles.add(ratedArticle);

					}
				}
				return ratedArticles;
			}
		};
	}

	
	/**
	 * Marks the sale as shipped, with the shipping time shifted by createUTCCalendar by the stored
	 * clock offset and two minutes.
	 */
	@Override
	public void setItemSent(final EbayUser user, final String ebayItemId, final String ebayTransactionId, final Date shippedTime) {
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
	 * Shared body of setItemSent and setItemPaid. It builds a CompleteSale request for the item,
	 * adds the transaction id only when it is non-empty, lets the receiver set the specific flags,
	 * then executes it. It bypasses makeApiCall, so no defaults are filled in and SDK failures
	 * surface as a plain RuntimeException without the token handling.
	 */
	private void completeSale(final EbayUser user, final String ebayItemId, final String ebayTransactionId,
		final BackgroundWorkDisplayer.ResultReceiver<CompleteSaleRequestType> resultReceiver) {
		final CompleteSaleCall call = new CompleteSaleCall(this.prepare(user));
		final CompleteSaleRequestType request = new CompleteSaleRequestType();
		request.setItemID(ebayItemId);
		if (!StringUtils.isEmpty(ebayTransactionId)) {
			request.setTransactionID(ebayTransactionId);
		}
		// lets the caller fill in the sale specific data before the call is executed
		resultReceiver.receiveResult(request);
		try {
			this.printResponse(this.executeCall(call, request));
		} catch (final SdkException exception) {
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
		// Refreshes an order from eBay and returns true when anything changed. The sold price is
		// the current price, replaced by the transaction price when the item transaction has one.
		// Payment methods are added when they differ. The main and billing address come from the
		// registration address, falling back to the one in the item transaction and then to the
		// shipping address. With pWithShipping, shipping cost is determined again and the result
		// is true whenever shipping details exist.
		boolean result = false;
		AddressType registeredAddress = pTransaction.getBuyer().getRegistrationAddress();
		AddressType initialShippingAddress = pTransaction.getBuyer().getBuyerInfo().getShippingAddress();
		// The article is found by the same key used to match transactions, so it must carry the
		// ids that extractUniqueOrderId gives for this transaction.
		final PurchasedArticle purchasedArticle = pOrder.getArticleById(this.extractUniqueOrderId(pTransaction));
		MonetaryValue price = new MonetaryValue(pTransaction.getItem().getSellingStatus().getCurrentPrice().getValue());
		final TransactionType itemTransaction = this.getItemTransaction(pApiContext, pTransaction.getItem().getItemID(), //
			pTransaction.getTransactionID(), GET_ITEM_TRANSACTIONS_CALL_FILTER_SHIPPING);
		if (itemTransaction.getTransactionPrice() != null) {
			price = new MonetaryValue(itemTransaction.getTransactionPrice().getValue());
		}
		purchasedArticle.setSoldPrice(price);
		{ // payment methods handling
			final Collection paymentMethods = this.extractPaymentMethods(itemTransaction);
			// The comparison ignores order; e.g. an article with {PayPal} against eBay's {PayPal,
			// Cash} differs, so Cash is added and the order counts as changed.
			if (!CollectionUtils.isEqualCollection(purchasedArticle.getPaymentMethods(), paymentMethods)) {
				this.addPaymentMethods(purchasedArticle, paymentMethods);
				result = true;
			}
		}
		final Buyer buyer = pOrder.getBuyer();
		// The item transaction's shipping address replaces the incoming one, while its
		// registration address is used only when the incoming transaction had none.
		if (itemTransaction.getBuyer() != null) {
			initialShippingAddress = itemTransaction.getBuyer().getBuyerInfo().getShippingAddress();
			if (registeredAddress == null) {
				registeredAddress = itemTransaction.getBuyer().getRegistrationAddress();
			}
		}
		if (registeredAddress == null) {
			registeredAddress = initialShippingAddress;
		}
		{ // address handling: if no registered address, the shipping address will be the billing address instead (else some
			// data is missing)
			final Address newAddress;
			if (registeredAddress != null) {
				if ((newAddress = this.getAddressToUpdate(buyer.getAddress(), registeredAddress)) != null) {
					buyer.setAddress(newAddress);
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
			// The shipping address is compared separately from the main address, so one can change
			// while the other stays.
			if ((newAddress = this.getAddressToUpdate(buyer.getShippingAddress(), initialShippingAddress)) != null) {
				buyer.setShippingAddress(newAddress);
				result = true;
			}
		}
		if (pWithShipping) {
			ShippingDetailsType newShippingDetails = itemTransaction.getShippingDetails();
			if ((newShippingDetails == null) && (pTransaction.getItem() != null)) {
				newShippingDetails = pTransaction.getItem().getShippingDetails();
			}
			if (newShippingDetails != null) {
				/* domestic shipping options first; for a buyer abroad the international shipping options are converted
				 * and evaluated as well */
				this.determineShippingCost(newShippingDetails.getShippingServiceOptions(), pOrder);
				// Domestic costs are set first. For a buyer whose shipping address is abroad
				// relative to the seller's country, the international options are converted to the
				// domestic type and evaluated again. That second pass overrides the domestic
				// choice only when one of its options qualifies.
				if (buyer.getShippingAddress()
					.isInternational(this.controller.getConfiguration().getUserConfiguration().getAddress().getCountryCode())) {
					final Collection<ShippingServiceOptionsType> shippingOptions = new ArrayList<ShippingServiceOptionsType>();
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
				result = true;
			}
		}
		return result;
	}

	
	/**
	 * Returns the converted address only when eBay supplied one that is complete per
	 * addressIsIncomplete and differs from the stored address; otherwise it returns null, which
	 * callers read as no change.
	 */
	private Address getAddressToUpdate(final Address pOldAddress, final AddressType pNewAddress) {
		Address result = null;
		if (pNewAddress == null) {
			return result;
		}
		final Address newAddress = this.extractAddress(pNewAddress);
		if (!this.addressIsIncomplete(pNewAddress)) {
			if (!pOldAddress.equals(newAddress)) {
				result = newAddress;
			}
		}
		return result;
	}
}
