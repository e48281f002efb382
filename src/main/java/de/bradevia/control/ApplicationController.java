/*
 * Declares the application's central operations: access to the configuration, main view, data
 * model and the eBay and PayPal API clients, plus user, order, backup and feedback actions.
 * ControlModule binds it to Controller as an eager singleton, so one instance exists as soon as
 * the injector is built.
 */
package de.bradevia.control;

import de.bradevia.config.AbstractUser;
import de.bradevia.config.AgentCustomer;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.gui.MainView;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.FeedbackRatingCollection;
import de.bradevia.model.Order;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.model.RatedArticle;
import de.bradevia.paypalapi.PayPalTransaction;
import de.bradevia.paypalapi.PaypalApi;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

public interface ApplicationController {

    BradeviaConfiguration getConfiguration();

    MainView getMainView();

    /**
     * Returns nothing; the rated articles are handed to resultReceiver instead.
     */
    void leaveFeedback(EbayUser impersonatedUser, List<FeedbackRatingCollection> pendingFeedbackRatings, BackgroundWorkDisplayer.ResultReceiver<List<RatedArticle>> resultReceiver);
    
    EbayApi getApiAccess();
    
    PaypalApi getPaypalApiAccess();
    
    BradeviaData getModel();

    void getNewAuctionsApiCall(List<? extends AbstractUser> actualUserList, int daysBack);

    void createTestSales(AbstractUser actualUser, EbayUser impersonatedUser, int number);

    void removeUserWithUndo(AbstractUser actualUser);

    void moveAgentCustomer(AgentCustomer movedUser, EbayUser toUser);

    /**
     * The final modifiers here have no effect on implementations, because parameter modifiers are
     * not part of an interface method's contract.
     */
    void moveOrders(final AbstractUser fromUser, final List<Order> ordersOfOldUser, final AbstractUser toUser);

    void exit();

    void loadData();

    void updateItemPictureUrl(EbayUser ebayUser, PurchasedArticle article);

    void makeBackup();

    void restoreBackup(File selectedFile);

    void runConfigWizard();

    /**
     * Payment is decided against the given transactions rather than from the order alone.
     */
    boolean isOrderPaid(Order order, Collection<PayPalTransaction> transactions);

    void setArticleShipped(EbayUser user, PurchasedArticle article, Date value);

    void openMainView(File source);

    void syncEbayTime(EbayUser value);

    void setArticlePaid(EbayUser user, PurchasedArticle article);
    
}
