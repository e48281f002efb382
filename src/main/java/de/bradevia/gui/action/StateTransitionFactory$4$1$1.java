package de.bradevia.gui.action;

import de.bradevia.model.RatedArticle;

import org.apache.commons.collections.Transformer;

/**
 * Maps each RatedArticle to its article, so ratings can be matched against an order's articles.
 */
final class StateTransitionFactory$4$1$1
    implements Transformer
{

    public Object transform(Object o)
    {
        return ((RatedArticle)o).getArticle();
    }

    final StateTransitionFactory$4$1 action;

    StateTransitionFactory$4$1$1(StateTransitionFactory$4$1 receiver)
    {
        action = receiver;
    }
}
