/*
 * Filter used by CheckPaymentReceivedAction to narrow its orders to those payable via PayPal.
 * Every article is checked, and a single article without PayPal rejects the order.
 */
package de.bradevia.gui.action;

import de.bradevia.model.Order;
import de.bradevia.model.PaymentMethod;
import de.bradevia.model.PurchasedArticle;

import org.apache.commons.collections.Predicate;

/**
 * Accepts only orders whose articles all allow payment via PayPal.
 */
final class PaypalOrderPredicate implements Predicate {

    final CheckPaymentReceivedAction outer;

    PaypalOrderPredicate(final CheckPaymentReceivedAction outer) {
        this.outer = outer;
    }

    @Override
    public boolean evaluate(final Object object) {
        // Starts true, so an order with no articles is accepted.
        boolean allPayPal = true;
        // The cast means any element that is not an Order throws ClassCastException.
        for (final PurchasedArticle purchasedArticle : ((Order) object)
                .getArticles()) {
            if (!purchasedArticle.getPaymentMethods().contains(
                    PaymentMethod.PayPal)) {
                allPayPal = false;
            }
        }
        return allPayPal;
    }
}
