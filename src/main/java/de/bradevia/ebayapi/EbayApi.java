package de.bradevia.ebayapi;

import com.ebay.sdk.ApiContext;
import com.ebay.soap.eBLBaseComponents.DetailNameCodeType;
import com.ebay.soap.eBLBaseComponents.UserType;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.EbayUser;
import de.bradevia.model.Feedback;
import de.bradevia.model.FeedbackRatingCollection;
import de.bradevia.model.ItemToSell;
import de.bradevia.model.Order;
import de.bradevia.model.RatedArticle;
import de.bradevia.model.UniqueOrderId;
import java.net.URL;
import java.util.Date;
import java.util.List;
import net.magiera.jakob.rib.UpdateCallable;
import org.apache.commons.logging.Log;

/**
 * The eBay calls of Bradevia. The controller reaches them through a proxy around
 * {@link ApiAccessInvocationHandler}, so this must stay an interface. Failures are unchecked
 * {@link EbayApiException}s.
 */
public interface EbayApi {

	void setLogger(Log log);

	/**
	 * Stores the offset of the local clock against eBay time and returns eBay's time.
	 */
	Date updateEbayTime(EbayUser ebayUser);

	List<Feedback> getFeedback(EbayUser user);

	/**
	 * Fetches the sales of the last daysBack days in the background and adds the unknown ones to
	 * the model; known ones get their addresses updated.
	 */
	void getNewOrders(AbstractUser user, List<Order> existingOrders, int daysBack);

	URL getItemPictureUrl(EbayUser user, String itemId);

	UserType getUserDetails(EbayUser user);

	void getEbayDetails(ApiContext apiContext, DetailNameCodeType... details);

	boolean getItemPaid(EbayUser user, UniqueOrderId uniqueOrderId);

	void listItem(EbayUser ebayUser, ItemToSell itemToSell);

	List<ItemToSell> getListedItems(EbayUser user);

	UpdateCallable<List<RatedArticle>, String> leaveFeedback(EbayUser ebayUser, List<FeedbackRatingCollection> feedbackToLeave);

	void setItemSent(EbayUser user, String ebayItemId, String ebayTransactionId, Date shippedTime);

	void setItemPaid(EbayUser user, String ebayItemId, String ebayTransactionId);
}
