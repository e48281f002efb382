package de.bradevia.ebayapi;

import com.ebay.sdk.ApiContext;
import com.ebay.sdk.SdkException;
import com.ebay.sdk.call.GetMyeBaySellingCall;
import com.ebay.soap.eBLBaseComponents.GetMyeBaySellingRequestType;
import com.ebay.soap.eBLBaseComponents.GetMyeBaySellingResponseType;
import com.ebay.soap.eBLBaseComponents.ItemListCustomizationType;
import com.ebay.soap.eBLBaseComponents.OrderTransactionType;
import com.ebay.soap.eBLBaseComponents.PaginationType;
import com.ebay.soap.eBLBaseComponents.TransactionType;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.EbayUser;
import de.bradevia.control.ApplicationController;
import de.bradevia.gui.TaskIds;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;
import de.bradevia.model.PaymentMethod;
import de.bradevia.model.PurchasedArticle;
import de.bradevia.model.UniqueOrderId;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;
import net.magiera.jakob.rib.UpdateCallable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Implementation of Interface {@link EbayApi}.
 */
public class EbayApiImpl implements EbayApi {

  /** Reference to our controller instance. */
  private final ApplicationController controller;

  @Override
  public void getNewOrders(final AbstractUser user, final List<Order> existingOrders, final int daysBack) {
    // This list collects the ids of all articles of all existing orders, not one id per order.
    final List<UniqueOrderId> existingOrderIds = new ArrayList<UniqueOrderId>();

    for (Order order : existingOrders) {
      // an order may consist of multiple articles; remember the ids of all of them
      existingOrderIds.addAll(order.getIds());
    }

    final EbayUser ebayUser = this.controller.getConfiguration().getEbayUser(user);
    // One API context is prepared here and shared by the fetch, import and update tasks.
    final ApiContext context = this.prepare(ebayUser);

    /*
     * This is step 1 - we retrieve all sales information from Ebay. To keep this background
     * operation as light as possible, we do not create any DB objects yet
     */
    final Callable<Collection<TransactionType>> fetchTask = new Callable<Collection<TransactionType>>() {
      @Override
      public Collection<TransactionType> call() throws Exception {
        final Collection<TransactionType> foundTransactions = new ArrayList<TransactionType>();
        final GetMyeBaySellingCall call = new GetMyeBaySellingCall(context);
        final GetMyeBaySellingRequestType request = new GetMyeBaySellingRequestType();
        final ItemListCustomizationType listCustomization = new ItemListCustomizationType();
        // daysBack limits the sold list to sales from that many recent days.
        listCustomization.setDurationInDays(daysBack);
        final PaginationType pagination = new PaginationType();
        // Results are fetched 100 entries per page.
        pagination.setEntriesPerPage(100);
        listCustomization.setPagination(pagination);
        request.setSoldList(listCustomization);
        int pageCount = 1; // will be updated after first API call
        // pageCount starts at 1 so the first page is always requested. It is then replaced by the
        // total page count from each response, so the loop follows the real number of pages. If a
        // response has no sold list, the count is left unchanged.
        for (int currentPage = 1; currentPage <= pageCount; ++currentPage) {
          // The pagination object is attached to the request, so changing its page number here
          // changes what the reused call fetches. No new request is built per page.
          pagination.setPageNumber(currentPage);
          final GetMyeBaySellingResponseType response = makeApiCall(call, request);
          if (response.getSoldList() != null) {
            pageCount = response.getSoldList().getPaginationResult().getTotalNumberOfPages();
            int salesFound = 0;
            // The transaction array is only read when the total entry count is positive.
            if (response.getSoldList().getPaginationResult().getTotalNumberOfEntries() > 0) {
              OrderTransactionType[] orderTransactionTypes = response.getSoldList().getOrderTransactionArray().getOrderTransaction();
              if (orderTransactionTypes != null) {
                for (OrderTransactionType oType : orderTransactionTypes) {
                  // Cancellation is checked once per sold entry, so a page can be stopped partway
                  // through.
                  BradeviaUtil.maybeCancel(ResourceProvider.instance().getText("TEXT_Menu_synchronize_orders_with_ebay"));
                  TransactionType[] transactions;
                  // A sold entry holds either one transaction directly or an order that groups
                  // several transactions. Both cases are flattened into one list of transactions.
                  if (oType.getTransaction() == null) {
                    transactions = oType.getOrder().getTransactionArray().getTransaction();
                  } else {
                    transactions = new TransactionType[1];
                    transactions[0] = oType.getTransaction();
                  }
                  salesFound += transactions.length;
                  for (TransactionType t : transactions) {
                    foundTransactions.add(t);
                  }
                }
              }
            }
          }
        } // for pageCount
        return foundTransactions;
      }
    };

    /*
     * remove all previously known sales (i.e. those which we already imported)
     *
     * The second list will only contain previously known sales with the intention to get
     * updated data (e.g. shipping address).
     */
    @SuppressWarnings("serial")
    final BackgroundWorkDisplayer.ResultReceiver<Collection<TransactionType>> fetchReceiver = new BackgroundWorkDisplayer.ResultReceiver<Collection<TransactionType>>() {
      @SuppressWarnings("unchecked")
      @Override
      public void receiveResult(final Collection<TransactionType> foundTransactions) {
        // remove all "old" TransactionTypes and keep those which we do not know
        final Collection<TransactionType> newTransactions = CollectionUtils.select(foundTransactions, new Predicate() {
          @Override
          public boolean evaluate(final Object object) {
            final TransactionType t = (TransactionType) object;
            final UniqueOrderId tempId = extractUniqueOrderId(t);
            // Known and new transactions are told apart only by UniqueOrderId equality against the
            // ids of every article of every existing order.
            return !existingOrderIds.contains(tempId);
          }
        });

        // compute set of known TransactionTypes -> these can be added with updated shipping info
        final Collection<TransactionType> knownTransactions = CollectionUtils.disjunction(foundTransactions, newTransactions);

        /*
         * step 2 for new sales: create all pending Order instances. This includes creating corresponding customer
         * instances. From this step on, all changes will be written into the DB directly
         */
        final UpdateCallable<NewSalesResult, String> importTask = new UpdateCallable<NewSalesResult, String>() {
          public int getNumberOfSteps() {
            return foundTransactions.size();
          }

          @Override
          public NewSalesResult call() throws Exception {
            // The result counts all fetched transactions as sales found, and separately the new
            // ones that get imported.
            final NewSalesResult result = new NewSalesResult(foundTransactions.size(), newTransactions.size(), foundTransactions);
            try {
              for (TransactionType t : newTransactions) {
                // Cancellation is checked before each new order is created.
                BradeviaUtil.maybeCancel(ResourceProvider.instance().getText("TEXT_Menu_synchronize_orders_with_ebay"));
                final Order o = createOrder(t, existingOrderIds, context);
                updateOrderDetails(context, t, o, true);
                // Each order goes into the model as soon as it is created. A cancel or error
                // partway through keeps the orders already added.
                final List<Order> list = Collections.singletonList(o);
                this.update(new AuctionListDisplay(list).toString());
                // adds the finalized order to the model
                EbayApiImpl.this.controller.getModel().addOrders(user, list);
              }
            } catch (final SdkException e) {
              // SDK failures leave this task as EbayApiException. Orders added before the failure
              // stay in the model.
              throw new EbayApiException(e);
            }
            return result;
          } // call
        };

        // display background work
        final BackgroundWorkDisplayer.ResultReceiver<NewSalesResult> importReceiver = new BackgroundWorkDisplayer.ResultReceiver<NewSalesResult>() {
          @Override
          public void receiveResult(final NewSalesResult foundSales) {
            String txt = "";
            try {
              if (foundSales.getSalesFound() > 0) {
                txt = MessageFormat.format(ResourceProvider.instance().getText("TEXT_Sales_found_new_sales"), foundSales.getSalesFound(),
                    foundSales.getNewTransactionCount());
              } else {
                txt = MessageFormat.format(ResourceProvider.instance().getText("TEXT_Sales_found"), foundSales.getSalesFound());
              }
            } catch (final Exception e) {
              throw new RuntimeException(e);
            } finally {
              // The status text is set even when formatting fails, using whatever txt holds at
              // that point.
              EbayApiImpl.this.controller.getMainView().setStatusText(txt);
            }
          }
        };

        /*
         * if there are known sales, also update their shipping address - this must
         * not be considered on the success or failure of the other background
         * operation.
         */
        final Map<TransactionType, Order> ordersToUpdate = findOrdersForAddressUpdate(existingOrders, knownTransactions);
        // The address update runs as its own background task, so its outcome does not depend on
        // the import's success or failure.
        final UpdateCallable<Integer, String> updateTask = new UpdateCallable<Integer, String>() {
          public int getNumberOfSteps() {
            return ordersToUpdate.size();
          }

          @Override
          public Integer call() throws Exception {
            int updateCount = 0;
            for (Map.Entry<TransactionType, Order> e : ordersToUpdate.entrySet()) {
              BradeviaUtil.maybeCancel(ResourceProvider.instance().getText("TEXT_Menu_synchronize_orders_with_ebay"));
              final TransactionType t = e.getKey();
              final Order o = e.getValue();
              // Only orders whose details actually changed are counted. The others only report
              // that no updated information was found.
              if (updateOrderDetails(context, t, o, false)) {
                this.update(MessageFormat.format(ResourceProvider.instance().getText("TEXT_updated_order_x"), o.getBuyerEbayName()));
                ++updateCount;
              } else {
                this.update(MessageFormat.format(ResourceProvider.instance().getText("TEXT_no_updated_information_for_order_x"), o
                    .getBuyerEbayName()));
              }
            } // end for items in update list
            return updateCount;
          } // call
        };

        final BackgroundWorkDisplayer.ResultReceiver<Integer> updateReceiver =
            new BackgroundWorkDisplayer.ResultReceiver<Integer>() {
              @Override
              public void receiveResult(final Integer updated) {
                EbayApiImpl.this.controller.getMainView().setStatusText(updated + " Bestellungen aktualisiert");
              }
            };

        /*
         * schedule this for display...
         */
        EbayApiImpl.this.controller.getMainView().displayLengthyOperation(
            TaskIds.GET_NEW_AUCTIONS,
            importTask,
            ResourceProvider.instance().getText("TEXT_Menu_synchronize_orders_with_ebay"),
            MessageFormat.format(ResourceProvider.instance().getText("TEXT_synchronize_orders_with_ebay_for_user"), ebayUser),
            importReceiver
        );

        // The update task is only scheduled when at least one known, still-updatable order
        // matched.
        if (!ordersToUpdate.isEmpty()) {
          EbayApiImpl.this.controller.getMainView().displayLengthyOperationInBackground(
              TaskIds.UPDATE_SHIPPING_ADDRESSES,
              updateTask,
              ResourceProvider.instance().getText("TEXT_Menu_synchronize_orders_with_ebay"),
              MessageFormat.format(ResourceProvider.instance().getText("TEXT_Existing_auctions_for_user"), ebayUser),
              updateReceiver
          );
        }
      } // receiveResult
    }; // fetchReceiver
    // Fetching runs first. Import and address update are only scheduled from its result receiver,
    // once all pages have been read.
    this.controller.getMainView().displayLengthyOperation(
      TaskIds.SEARCH_FOR_NEW_AUCTIONS,
      fetchTask,
      ResourceProvider.instance().getText("TEXT_Searching_for_new_auctions"),
      MessageFormat.format(ResourceProvider.instance().getText("TEXT_Searching_for_new_auctions_for_user"), ebayUser),
      fetchReceiver
     );
  } // getNewOrders

  /**
   * Maps each known transaction to the existing order it belongs to, as long as that order's
   * shipping address may still be updated.
   *
   * @param existingOrders orders already known
   * @param knownTransactions transactions that belong to already known orders
   * @return the matching orders keyed by transaction
   */
  private Map<TransactionType, Order> findOrdersForAddressUpdate(final List<Order> existingOrders, final Collection<TransactionType> knownTransactions) {
    final Map<TransactionType, Order> ret = new HashMap<TransactionType, Order>();
    for (TransactionType transaction : knownTransactions) {
      final UniqueOrderId tempId = extractUniqueOrderId(transaction);
      // Each known transaction is compared against every existing order. If more than one order
      // matches, the last one put into the map wins.
      for (final Order o : existingOrders) {
        // skip orders at or beyond the configured state limit and invalid orders
        if (!o.getStatus().greaterOrEqual(this.controller.getConfiguration().getUpdateShippingAddressOrderStateLimit())
            && !o.getStatus().equals(this.controller.getConfiguration().getOrderInvalidState())
            && CollectionUtils.find(o.getArticles(), new Predicate() {
                @Override
                public boolean evaluate(final Object object) {
                  final PurchasedArticle a = (PurchasedArticle) object;
                  final UniqueOrderId tempO =
                      new UniqueOrderId(a.getArticlenumber(), o.getBuyerEbayName(), a.getTransactionId());
                  return tempId.equals(tempO);
                }
              }) != null) {
          // article matches orderId
          transaction.getStatus().getPaymentMethodUsed();
          ret.put(transaction, o);
        }
      }
    }
    return ret;
  }

  /**
   * The id is built from item id, buyer user id and mapped transaction id. It must equal the id
   * built from an article at the matching site, or known sales would be treated as new.
   */
  private UniqueOrderId extractUniqueOrderId(final TransactionType t) {
    final UniqueOrderId tempId = new UniqueOrderId(t.getItem().getItemID(), t.getBuyer().getUserID(),
        mapTransactionId(t.getTransactionID()));
    return tempId;
  }

  private void addPaymentMethods(final PurchasedArticle a, final Collection<PaymentMethod> methods) {
    for (PaymentMethod p : methods) {
      a.addPaymentMethod(p);
    }
  }

}
