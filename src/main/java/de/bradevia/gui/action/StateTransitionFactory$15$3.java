package de.bradevia.gui.action;

import de.bradevia.model.Order;
import de.bradevia.model.PaymentMethod;
import de.bradevia.model.PurchasedArticle;

import org.apache.commons.collections.Predicate;

/**
 * Accepts only orders whose articles all allow payment via PayPal.
 */
final class StateTransitionFactory$15$3 implements Predicate {

    final StateTransitionFactory$15 outer;

    StateTransitionFactory$15$3(final StateTransitionFactory$15 stateTransitionFactory$15) {
        this.outer = stateTransitionFactory$15;
    }

    @Override
    public boolean evaluate(final Object object) {
        // Starts true, so an order without articles is accepted.
        boolean allPayPal = true;
        for (final PurchasedArticle purchasedArticle : ((Order) object)
                .getArticles()) {
            // The loop does not stop at the first non-PayPal article; the result is the same.
            if (!purchasedArticle.getPaymentMethods().contains(
                    PaymentMethod.PayPal)) {
                allPayPal = false;
            }
        }
        return allPayPal;
    }
}
