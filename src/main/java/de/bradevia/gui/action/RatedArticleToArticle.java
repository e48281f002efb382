/*
 * Turns a RatedArticle into its article for CollectionUtils.collect; any other input fails with a
 * ClassCastException.
 */
package de.bradevia.gui.action;

import de.bradevia.model.RatedArticle;

import org.apache.commons.collections.Transformer;

final class RatedArticleToArticle
    implements Transformer
{

    public Object transform(Object o)
    {
        return ((RatedArticle)o).getArticle();
    }

    final PostedFeedbackReceiver action;

    RatedArticleToArticle(PostedFeedbackReceiver receiver)
    {
        action = receiver;
    }
}
