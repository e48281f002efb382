/*
 * Handles the ratings posted from the feedback dialog. It records them on the action and marks
 * each order processed whose articles were all rated. It flags the action completed when at least
 * one rating arrived, then puts the action's result message on the status bar.
 */
package de.bradevia.gui.action;

import de.bradevia.model.Order;
import de.bradevia.model.RatedArticle;

import java.util.Iterator;
import java.util.List;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

import org.apache.commons.collections.CollectionUtils;

final class PostedFeedbackReceiver extends BackgroundWorkDisplayer.ResultReceiver<List<RatedArticle>>
{

    @Override
    public void receiveResult(List<RatedArticle> feedbackToPost)
    {
        action.updateCount.addAll(feedbackToPost);
        for(Iterator iterator = orders.iterator(); iterator.hasNext();)
        {
            Order order = (Order)iterator.next();
            if(allFeedbackGiven(order, feedbackToPost))
            {
                action.setProcessed(order);
            }
        }

        action.setCompleted(!feedbackToPost.isEmpty());
        statusDisplayer.setStatusText(action.resultMessage());
    }

    /**
     * Maps each rating to its article and checks the order's articles against that collection by
     * equality. An order with articles A and B stays open if only A was rated, while an order with
     * no articles always counts as done.
     */
    private boolean allFeedbackGiven(Order order, List<RatedArticle> feedbackToPost)
    {
        return CollectionUtils.collect(feedbackToPost, new RatedArticleToArticle(this)).containsAll(order.getArticles());
    }

    final LeaveFeedbackAction action;
    private final List orders;
    private final StatusBarResultMessageAction.StatusDisplayer statusDisplayer;

    PostedFeedbackReceiver(LeaveFeedbackAction action, List orders, StatusBarResultMessageAction.StatusDisplayer statusDisplayer)
    {
        this.action = action;
        this.orders = orders;
        this.statusDisplayer = statusDisplayer;
    }
}
