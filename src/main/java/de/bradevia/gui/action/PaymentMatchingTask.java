/*
 * Update-reporting task that decides, order by order, which orders of the action are paid. Under
 * the policy that also checks eBay checkout, every item id of an order must be reported paid by
 * eBay, or the order is skipped with a warning. Each order that remains is passed to
 * controller.isOrderPaid with the fetched PayPal transactions. Paid orders are marked processed on
 * the action and counted, and the count is the task's result. update posts one progress text per
 * checked item, and getNumberOfSteps gives the total as the sum of article counts.
 */
package de.bradevia.gui.action;

import de.bradevia.config.PaypalConfiguration;
import de.bradevia.control.ApplicationController;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;
import de.bradevia.model.UniqueOrderId;
import de.bradevia.paypalapi.PayPalTransaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import net.magiera.jakob.rib.UpdateCallable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.LogFactory;

final class PaymentMatchingTask extends UpdateCallable<Integer, String> {

    final TransactionDetailsReceiver outer;

    private final ApplicationController controller;
    private final EbayApi ebayApiAccess;
    private final Collection<PayPalTransaction> transactions;

    PaymentMatchingTask(final TransactionDetailsReceiver outer,
            final ApplicationController controller,
            final EbayApi ebayApiAccess,
            final Collection<PayPalTransaction> transactions) {
        this.outer = outer;
        this.controller = controller;
        this.ebayApiAccess = ebayApiAccess;
        this.transactions = transactions;
    }

    @Override
    public Integer call() throws Exception {

        int processedOrders = 0;
        // Asks the action for its orders again, so the same PayPal filter as in execute applies
        // here.
        for (final Order order : outer.outer.outer.getOrdersForTransition()) {
            // The policy is read for each order; under any other policy the eBay check is skipped
            // and only isOrderPaid decides.
            if (controller.getConfiguration().getPaypalConfiguration().getCheckPaymentPolicy() == PaypalConfiguration.CheckPaymentPolicy.CHECK_PAYPAL_AMOUNT_AND_EBAY_CHECKOUT_STATUS) {
                final Collection<UniqueOrderId> paidOrderIds = new ArrayList<UniqueOrderId>();
                for (final UniqueOrderId orderId : order
                        .getIds()) {
                    update(MessageFormat
                            .format(ResourceProvider
                                    .instance()
                                    .getText(
                                            "TEXT_check_payment_received_status"),
                                    order.getBuyerEbayName(),
                                    order.getArticleById(orderId)));
                    // Queried per item id, as the eBay user configured for the current user.
                    if (ebayApiAccess
                            .getItemPaid(
                                    controller
                                            .getConfiguration()
                                            .getEbayUser(
                                                    controller
                                                            .getConfiguration()
                                                            .getCurrentUser()),
                                    orderId)) {
                        paidOrderIds.add(orderId);
                    }
                }
                // skip orders whose eBay checkout is not completed for every item
                if (!CollectionUtils.isEqualCollection(
                        order.getIds(), paidOrderIds)) {
                    LogFactory.getLog(getClass())
                            .warn(ResourceProvider
                                    .instance()
                                    .getText(
                                            "TEXT_ebay_payment_status_not_completed"));
                    continue;
                }
            }

            // Only orders that pass isOrderPaid are counted and marked; the others stay untouched.
            if (controller.isOrderPaid(order,
                    transactions)) {
                ++processedOrders;
                outer.outer.outer.setProcessed(order);
            }
        }
        return processedOrders;
    }

    /**
     * Progress total: e.g. two orders with 3 and 2 articles give 5.
     */
    public int getNumberOfSteps() {
        int numberOfArticles = 0;
        for (final Order order : outer.outer.outer.getOrdersForTransition()) {
            numberOfArticles += order
                    .getNumberOfArticles();
        }
        return numberOfArticles;
    }

}
