package de.bradevia.ebayapi;

import com.ebay.sdk.ApiAccount;
import com.ebay.sdk.ApiContext;
import com.ebay.sdk.ApiCredential;
import com.ebay.sdk.ApiLogging;
import com.ebay.sdk.SdkException;
import com.ebay.sdk.call.GetFeedbackCall;
import com.ebay.sdk.call.GetSessionIDCall;
import com.ebay.sdk.call.GeteBayOfficialTimeCall;
import com.ebay.sdk.eBayAccount;
import com.ebay.soap.eBLBaseComponents.DetailLevelCodeType;
import com.ebay.soap.eBLBaseComponents.DetailNameCodeType;
import com.ebay.soap.eBLBaseComponents.FeedbackDetailArrayType;
import com.ebay.soap.eBLBaseComponents.FeedbackDetailType;
import com.ebay.soap.eBLBaseComponents.GetFeedbackRequestType;
import com.ebay.soap.eBLBaseComponents.GetFeedbackResponseType;
import com.ebay.soap.eBLBaseComponents.GetSessionIDRequestType;
import com.ebay.soap.eBLBaseComponents.GetSessionIDResponseType;
import com.ebay.soap.eBLBaseComponents.GeteBayOfficialTimeRequestType;
import com.ebay.soap.eBLBaseComponents.GeteBayOfficialTimeResponseType;
import com.ebay.soap.eBLBaseComponents.PaginationType;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.control.Controller;
import de.bradevia.gui.TaskIds;
import de.bradevia.gui.UserAbort;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Feedback;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EbayApiImpl implements EbayApi {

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
		// Timeout is in milliseconds: 10 seconds.
		apiContext.setTimeout(10 * 1000);
		apiContext.setWSDLVersion("615");
		// Every context shares this one logging object, so an override set through setLogger
		// applies to all of them.
		final ApiLogging loggingAdapter = this.logging;
		apiContext.setApiLogging(loggingAdapter);
		apiContext.setApiCredential(cred);
		// The account name is set on the credential's eBay account, so each context is bound to
		// this user.
		final eBayAccount ebayUser = cred.geteBayAccount();
		ebayUser.setUsername(userId);
		return apiContext;
	}

	private final ApiCredentials keyAccess = new ApiCredentials();

	private final ApiLogging logging = new ApiLogging();

	private final ApplicationController controller;

	@Override
	public void setLogger(final Log log) {
		this.logging.setOverrideLog(log);
	}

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
	 * Builds a context for the user, with a valid token set, ready for an API call.
	 */
	protected ApiContext prepare(final EbayUser user) {
		final String ebayUser = user.getUsername();
		final ApiContext context = this.initContext(ebayUser);
		EbayUser.TokenData td = user.getToken();
		// A missing token, or one whose expiration is at or before now, forces a new browser login
		// before any call.
		if (td == null
				|| !Calendar.getInstance().getTime()
						.before(td.getExpirationDate())) {
			final String errorMessageTitle = MessageFormat.format(
					ResourceProvider.instance().getText(
							"TEXT_ebay_authentication_for"), ebayUser);
			String errorMessageText = ResourceProvider.instance().getText(
					"TEXT_You_must_login_to_access_the_ebay_API")
					+ BradeviaConstants.NEWLINE
					+ BradeviaConstants.NEWLINE
					+ ResourceProvider.instance().getText(
							"TEXT_This_is_a_one_time_configuration_task");
			// An existing token means it has expired, so the expiry text replaces the first-time
			// login text.
			if (td != null) {
				errorMessageText = ResourceProvider.instance().getText(
						"TEXT_Your_ebay_API_access_has_expired");
			}
			td = redirectToBrowserEbayLogin(ebayUser, context,
					errorMessageText);

			// A null token after the browser login means the user gave up, so the call is aborted
			// with the title naming the account.
			if (td == null) {
				throw new UserAbort(errorMessageTitle);
			}
		}
		// The context is built before the login because the redirect needs it; the token is set
		// only once a valid one is known.
		context.getApiCredential().seteBayToken(td.getTokenValue());
		// Runs on every prepare, but only starts background work when the stored update date is
		// old enough.
		this.maybeUpdateShippingServiceNameMapping(context);
		return context;
	}

	@Override
	public Date updateEbayTime(final EbayUser ebayUser) {
		final ApiContext apiContext = this.prepare(ebayUser);
		final GeteBayOfficialTimeCall call = new GeteBayOfficialTimeCall(
				apiContext);

		final GeteBayOfficialTimeResponseType response = this.makeApiCall(call,
				new GeteBayOfficialTimeRequestType());
		Calendar thisTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar eBayTime = response.getTimestamp();
		// Positive when the local clock is ahead of eBay: local 10:00:05.000 against eBay
		// 10:00:03.500 gives 1500. Both values are epoch milliseconds, so the UTC calendar does
		// not change the result.
		long difference = thisTime.getTimeInMillis()
				- eBayTime.getTimeInMillis();
		this.controller
				.getConfiguration()
				.getEbayConfiguration()
				.setDiffMillisLaterThanEbayTime(
						(int) Long.valueOf(difference).longValue());
		return eBayTime.getTime();
	}

	private void maybeUpdateShippingServiceNameMapping(
			final ApiContext context) {
		final Date lastUpdateDate = this.controller.getConfiguration()
				.getLastShippingNameMappingUpdate();
		final Calendar sixMonthsAgo = Calendar.getInstance();
		sixMonthsAgo.add(Calendar.MONTH, -6);

		// refresh the eBay details in the background if never done or older than six months
		if (lastUpdateDate == null
				|| lastUpdateDate.before(sixMonthsAgo.getTime())) {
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
							// The update date is stored when the background work delivers its
							// result, not when it starts.
							EbayApiImpl.this.controller.getConfiguration()
									.setLastShippingNameMappingUpdate(
											Calendar.getInstance().getTime());
							LogFactory.getLog(Controller.class).info(
									"Versandoptionen aktualisiert");
						}
					});
		}

	}

	@Override
	public List<Feedback> getFeedback(final EbayUser user) {
		final ApiContext apiContext = this.prepare(user);
		final GetFeedbackCall call = new GetFeedbackCall(apiContext);
		final GetFeedbackRequestType request = new GetFeedbackRequestType();
		request.setUserID(user.getUsername());
		call.setDetailLevel(new DetailLevelCodeType[] { DetailLevelCodeType.RETURN_ALL });
		final PaginationType pagination = new PaginationType();
		// Only the first page of up to 100 entries is requested, so older feedback is not
		// returned.
		pagination.setEntriesPerPage(100);
		pagination.setPageNumber(1);
		request.setPagination(pagination);
		final GetFeedbackResponseType response = this.makeApiCall(call, request);
		List<Feedback> result = new ArrayList<Feedback>();
		final FeedbackDetailArrayType feedbackDetailArray = response
				.getFeedbackDetailArray();
		// With no feedback array, the result is an empty list rather than null.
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
				// Feedback without a transaction ID keeps an empty string; only non-empty IDs are
				// mapped.
				feedback.setTransactionId("");
				if (!StringUtils.isEmpty(feedbackDetail.getTransactionID())) {
					feedback.setTransactionId(this
							.mapTransactionId(feedbackDetail.getTransactionID()));
				}
				result.add(feedback);
			}
		}
		return result;
	}
}
