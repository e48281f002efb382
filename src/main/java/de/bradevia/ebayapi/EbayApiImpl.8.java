package de.bradevia.ebayapi;

import com.ebay.sdk.ApiContext;
import com.ebay.sdk.call.FetchTokenCall;
import com.ebay.sdk.call.LeaveFeedbackCall;
import com.ebay.soap.eBLBaseComponents.AbstractResponseType;
import com.ebay.soap.eBLBaseComponents.DetailLevelCodeType;
import com.ebay.soap.eBLBaseComponents.FetchTokenRequestType;
import com.ebay.soap.eBLBaseComponents.FetchTokenResponseType;
import com.ebay.soap.eBLBaseComponents.LeaveFeedbackRequestType;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.gui.wizard.TextOnlyWizardPage;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.FeedbackRatingCollection;
import de.bradevia.model.RatedArticle;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.util.WebToolkit;
import net.magiera.jakob.rib.UpdateCallable;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * Implementation of the ebay API for bradevia
 * 
 */
@SuppressWarnings("unchecked")
public class EbayApiImpl implements EbayApi {
	private static Log log;

	private static final String[] EMPTY_CALL_FILTER;
	private static final DetailLevelCodeType[] REQUEST_DETAIL_LEVEL_RETURN_SUMMARY;
	private final ApplicationController controller;

	/**
	 * Shows a two-page wizard: the first page opens the eBay sign-in in the browser, and finishing
	 * fetches the token. Returns the stored TokenData, or null if the wizard is cancelled or
	 * yields no token.
	 */
	private EbayUser.TokenData redirectToBrowserEbayLogin(final String username, final ApiContext context,
			final String introText) {
		TextOnlyWizardPage panelIntro = new TextOnlyWizardPage("intro", "Einloggen vorbereiten", introText) {
			public WizardPanelNavResult allowNext(String stepName, Map wizardData, Wizard wizard) {
				return new WizardPanelNavResult() {
					private void fail(ResultProgressHandle aResultProgressHandle, Exception aPossibleException) {
						// Passing true lets the user navigate back and retry the step after a
						// failure.
						aResultProgressHandle.failed(aPossibleException.getLocalizedMessage(), true);
						log.error("Es ist ein Fehler aufgetreten", aPossibleException);
					}

					public void start(Map data, ResultProgressHandle progress) {
						progress.setBusy("Generiere Session ID");
						try {
							String sessionID = EbayApiImpl.this.getSessionId(context);
							// The session ID is kept under "intro" so that finish() can read it
							// back at the end of the wizard.
							data.put("intro", sessionID);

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
					        // No session ID means the browser step never succeeded, so there is no
					        // token to fetch.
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

					        FetchTokenResponseType response = (FetchTokenResponseType) fc.execute(fetchTokenRequest);

					        String token = response.getEBayAuthToken();
					        Calendar hardExpirationTime = response.getHardExpirationTime();
					        // Any failure here, including a response without an expiration time,
					        // is rethrown as EbayApiExceptionToDisplay.
					        EbayUser.TokenData tokenData = new EbayUser.TokenData(token, hardExpirationTime.getTime());
					        // The token is persisted for this user before it is handed back.
					        controller.getConfiguration().setToken(username, tokenData);
					        return tokenData;
				        } catch (Exception e) {
					        throw new EbayApiExceptionToDisplay(e);
				        }
			        }
		        });

		Object resultFromWizard = WizardDisplayer.showWizard(wizard);
		EbayUser.TokenData finalValue = null;
		// A cancelled wizard yields no TokenData, so null is returned.
		if (resultFromWizard instanceof EbayUser.TokenData) {
			finalValue = (EbayUser.TokenData) resultFromWizard;
		}

		return finalValue;
	}

	private void printResponse(final AbstractResponseType aResponse) {
		// This skips the reflective walk entirely when debug logging is off.
		if (!log.isDebugEnabled())
			return;
		printResponseInternal("response", aResponse, 0);
	}

	private void printResponseInternal(final String aName, final Object aObject, int depth) {
		if (aObject == null)
			return;

		// Four spaces per level, so depth 2 gives eight spaces of indent.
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
					// Only fields that have a bean property of the same name with a getter are
					// printed. The first match ends the search.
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
			log.warn("Error while printing response", aException);
		}
	}

	@Override
	public UpdateCallable<List<RatedArticle>, String> leaveFeedback(final EbayUser ebayUser,
	        final List<FeedbackRatingCollection> feedbackToLeave) {
		return new UpdateCallable<List<RatedArticle>, String>() {
			// This counts only articles with a rating. That matches the update() calls made in
			// call(), which skips unrated ones.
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
						// The cancel check runs for every article, including unrated ones.
						BradeviaUtil.maybeCancel("Bewertungsabgabe abgebrochen");

						if (ratedArticle.getRating() == null)
							continue;

						String lastMessage = ratedArticle.getArticle().getArticleInformation().getName() + ": "
						        + ratedArticle.getCommentText();

						// Debug mode makes no API call; it only pauses, then reports and records
						// the article as if it had been sent.
						if (BradeviaConstants.DEBUG_MODE) {
							Thread.sleep(200L);
						} else {
							ApiContext context = EbayApiImpl.this.prepare(ebayUser);
							LeaveFeedbackCall fc = new LeaveFeedbackCall(context);
							LeaveFeedbackRequestType feedbackRequest = new LeaveFeedbackRequestType();
							feedbackRequest.setTargetUser(collection.getBuyer().getEbayName());
							feedbackRequest.setCommentText(ratedArticle.getCommentText());
							feedbackRequest.setCommentType(ratedArticle.getRating());
							feedbackRequest.setItemID(ratedArticle.getArticle().getArticlenumber());
							// The transaction ID is sent only when it is non-empty.
							if (!StringUtils.isEmpty(ratedArticle.getArticle().getTransactionId())) {
								feedbackRequest.setTransactionID(ratedArticle.getArticle().getTransactionId());
							}
							try {
								EbayApiImpl.this.makeApiCall(fc, feedbackRequest);

							} catch (EbayApiException aException) {
								String[] errorcodes = aException.getErrorcodes();
								// binarySearch gives a dependable answer only if errorcodes is
								// sorted ascending. An already-rated article is treated as done
								// and is still added to the result.
								if (Arrays.binarySearch(errorcodes, "55") >= 0) {
									// Transaction already rated
									lastMessage = MessageFormat.format(
									        ResourceProvider.instance().getText("TEXT_transaction_rated_already"),
									        ratedArticle.getArticle().getArticleInformation().getName() + " ("
									                + ratedArticle.getArticle().getArticlenumber() + ")");
								} else {
									// Any other error aborts the whole run, and articles processed
									// before it are not returned.
									throw aException;
								}
							}
						}

						update(lastMessage);

						// The result holds only rated articles that were either sent or already
						// rated, in input order.
						ratedArticles.add(ratedArticle);

					}
				}
				return ratedArticles;
			}
		};
	}
}
