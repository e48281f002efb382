/*
 * Collects the orders the transition applies to, merges their articles per buyer, and opens a
 * feedback dialog with one rating collection per buyer. The dialog reports posted ratings to a
 * PostedFeedbackReceiver, which adds them to updateCount, marks fully rated orders processed and
 * shows resultMessage through the separate callback status displayer. execute clears updateCount
 * first so each run counts only its own ratings.
 */
package de.bradevia.gui.action;

import de.bradevia.control.ApplicationController;
import de.bradevia.gui.LeaveFeedbackView;
import de.bradevia.gui.LeaveFeedbackViewFactory;
import de.bradevia.model.Buyer;
import de.bradevia.model.FeedbackRatingCollection;
import de.bradevia.model.Order;
import de.bradevia.model.RatedArticle;
import de.bradevia.model.StatusTransition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.KeyStroke;

final class LeaveFeedbackAction extends SelectiveOrderStateAdvancingAction
{

    /**
     * Takes two status displayers: statusDisplayer goes to the superclass, while
     * callbackStatusDisplayer is kept for the receiver that reports the result after the dialog.
     */
    LeaveFeedbackAction(StatusTransition transition, KeyStroke accelerator, boolean async, de.bradevia.gui.action.StatusBarResultMessageAction.StatusDisplayer statusDisplayer, Callable orderProvider, Runnable displayUpdate, LeaveFeedbackViewFactory leaveFeedbackViewFactory, ApplicationController controller, de.bradevia.gui.action.StatusBarResultMessageAction.StatusDisplayer callbackStatusDisplayer)
    {
        super(transition, accelerator, async, statusDisplayer, orderProvider, displayUpdate);
        updateCount = new ArrayList<RatedArticle>();
        this.leaveFeedbackViewFactory = leaveFeedbackViewFactory;
        this.controller = controller;
        this.statusDisplayer = callbackStatusDisplayer;
    }

    @Override
    public boolean execute()
    {
        updateCount.clear();
        java.util.List ordersToProcess = getOrdersForTransition();
        // With no orders no dialog is opened, and true is returned just as after a normal run.
        if(ordersToProcess.isEmpty())
        {
            return true;
        }
        java.util.List feedbackToLeave = new ArrayList();
        // Keyed by Buyer equality, so two orders from the same buyer yield a single collection
        // holding both orders' articles. Buyers come out in HashMap order, not in the order of the
        // order list.
        Map articlesPerBuyer = new HashMap();
        for(Iterator iterator = ordersToProcess.iterator(); iterator.hasNext();)
        {
            Order order = (Order)iterator.next();
            Buyer buyer = order.getBuyer();
            if(!articlesPerBuyer.containsKey(buyer))
            {
                articlesPerBuyer.put(buyer, new ArrayList());
            }
            ((Collection)articlesPerBuyer.get(buyer)).addAll(order.getArticles());
        }

        for(Iterator buyerIterator = articlesPerBuyer.keySet().iterator(); buyerIterator.hasNext();)
        {
            Buyer buyer = (Buyer)buyerIterator.next();
            feedbackToLeave.add(new FeedbackRatingCollection(buyer, (Collection)articlesPerBuyer.get(buyer)));
        }

        // The receiver gets the original order list so it can later mark each order individually,
        // even though the dialog only sees per-buyer collections.
        PostedFeedbackReceiver callback = new PostedFeedbackReceiver(this, ordersToProcess, statusDisplayer);
        LeaveFeedbackView dialog = leaveFeedbackViewFactory.createLeaveFeedbackView(controller, feedbackToLeave, callback);
        dialog.showView();
        return true;
    }

    @Override
    protected String resultMessage()
    {
        // Counts rated articles, not orders or buyers: three ratings give "3 Bewertung(en)
        // abgegeben".
        if(updateCount.isEmpty())
        {
            return "Keine Bewertungen abgegeben";
        } else
        {
            return (new StringBuilder()).append(updateCount.size()).append(" ").append("Bewertung(en) abgegeben").toString();
        }
    }

    /**
     * Package-visible so PostedFeedbackReceiver can add the ratings it receives.
     */
    final List<RatedArticle> updateCount;
    private final LeaveFeedbackViewFactory leaveFeedbackViewFactory;
    private final ApplicationController controller;
    private final de.bradevia.gui.action.StatusBarResultMessageAction.StatusDisplayer statusDisplayer;

}
