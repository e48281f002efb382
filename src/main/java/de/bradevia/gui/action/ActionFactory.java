/*
 * Builds the Swing actions behind the main window's menus and toolbars, and keeps them in
 * collections that the window reads back through getters. createSelectionBasedOrderActions builds
 * a set bound to an OrderTable (delete, duplicate, join, advance, packing list).
 * createOrderStateAdvancingActions builds the order-state actions twice, once over an all-orders
 * provider and once over a selected-orders provider, mostly by delegating to
 * StateTransitionFactory. Both create methods must run before the getters return anything other
 * than null or empty collections. Edits to the order model are posted to UndoManagerSingleton as
 * undoable edits and then applied; the remaining actions open dialogs, dockables, help, a browser
 * or a background import.
 */
package de.bradevia.gui.action;

import bibliothek.gui.dock.common.intern.CDockable;

import com.google.inject.Inject;
import com.google.inject.Provider;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AbstractUser;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.EbayUser;
import de.bradevia.config.InvoiceTemplate;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.control.AddressLabelGenerator;
import de.bradevia.control.ApplicationController;
import de.bradevia.control.Controller;
import de.bradevia.control.EmailSender;
import de.bradevia.document.InvoiceGenerator;
import de.bradevia.gui.DefaultEmailViewFactory;
import de.bradevia.gui.ErrorMessageException;
import de.bradevia.gui.LeaveFeedbackViewFactory;
import de.bradevia.gui.MainView;
import de.bradevia.gui.OrderTable;
import de.bradevia.gui.TaskIds;
import de.bradevia.gui.UserView;
import de.bradevia.gui.action.StatusBarResultMessageAction.StatusDisplayer;
import de.bradevia.gui.help.AboutPanel;
import de.bradevia.importFromOld.ImportData;
import de.bradevia.importFromOld.ImportException;
import de.bradevia.importFromOld.ImportHelper;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.MonetaryValue;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.PurchasedArticle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.jakobmagiera.gui.CheckBoxSelectionPanel;
import net.jakobmagiera.gui.action.ActionWithAccelerator;
import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.gui.undo.AbstractNamedUndoableEdit;
import net.jakobmagiera.gui.undo.UndoManagerSingleton;
import net.jakobmagiera.lang.Cloner;
import net.jakobmagiera.util.Pair;
import net.magiera.jakob.rib.BackgroundWorkDisplayer.ResultReceiver;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.search.SearchFactory;

public class ActionFactory {

  /**
   * Every action whose enabled state follows the table selection: the five table actions from
   * createSelectionBasedOrderActions, every selected-order state action and the selected
   * generate-all action. It is filled in place, never replaced, and getAllSelectionBasedActions
   * hands it out as is.
   */
  private final Collection<Action> allSelectionBasedActions = new ArrayList<>();
  /**
   * Only the state-advancing actions that work on the selected-orders provider.
   * getOrderstateTransitionActions subtracts this from allOrderStateAdvancingActions, so
   * everything here must also be there, which addToOrderStateAdvancingActions ensures.
   */
  private final Collection<OrderStateAdvancingAction> selectionBasedOrderStateAdvancingActions =
      new ArrayList<>();

  /**
   * Generate-all action over every order; it stays null until createOrderStateAdvancingActions has
   * run, and getOrderstateTransitionActions drops it from its result.
   */
  private OrderStateAdvancingAction GENERATE_ALL_ACTION;
  /**
   * Generate-all counterpart over the selected orders; on a first call it runs exactly the nine
   * selected-order actions that exist when it is built.
   */
  private OrderStateAdvancingAction GENERATE_ALL_ACTION_SELECTED;
  /**
   * The table-bound actions stay null until createSelectionBasedOrderActions runs; each one is
   * also put into allSelectionBasedActions.
   */
  private Action deleteOrdersAction;
  private Action createCopyOfOrderAction;
  private Action joinSelectedOrdersAction;
  private Action advanceSelectedOrdersAction;
  private Action generatePackingListAction;
  
  /**
   * Collaborators injected once and shared by every action built here; the actions use them when
   * they fire, not when they are created.
   */
  private final ApplicationController controller;
  private final MainView mainView;
  private final LeaveFeedbackViewFactory leaveFeedbackViewFactory;
  /**
   * Shared by every status-reporting action and by the import result receiver.
   */
  private final StatusDisplayer statusDisplayer;
  /**
   * emailSender and addressLabelGenerator are only handed on to StateTransitionFactory;
   * invoiceGenerator is also called directly by the table packing-list action.
   */
  private final EmailSender emailSender;
  private final AddressLabelGenerator addressLabelGenerator;
  private final InvoiceGenerator invoiceGenerator;
  /**
   * globalConfiguration and orderstateFactory are used only to build the ImportHelper in the
   * import action.
   */
  private final GlobalConfiguration globalConfiguration;
  private final OrderState.Factory orderstateFactory;
  /**
   * Providers instead of instances: userView.get() runs each time an action fires, so whichever
   * user is selected at that moment owns the added or removed orders, and aboutDialogPanel.get()
   * runs each time the about dialog opens.
   */
  private final Provider<UserView> userView;
  private final Provider<AboutPanel> aboutDialogPanel;

  // all the remaining actions (Advance order states, etc.)
  private final Collection<OrderStateAdvancingAction> allOrderStateAdvancingActions =
      new ArrayList<>();

  /**
   * Guice fills every parameter; the constructor only stores them and builds no action, so the
   * create methods must be called afterwards.
   */
  @Inject
  ActionFactory(final ApplicationController controller, final MainView mainView,
      LeaveFeedbackViewFactory leaveFeedbackViewFactory,
      final StatusDisplayer statusDisplayer, final EmailSender emailSender,
      final AddressLabelGenerator addressLabelGenerator,
      final InvoiceGenerator invoiceGenerator,
      final OrderState.Factory orderstateFactory,
      final GlobalConfiguration globalConfiguration,
      final Provider<UserView> userView,
      final Provider<AboutPanel> aboutDialogPanel) {
    this.controller = controller;
    this.mainView = mainView;
    this.leaveFeedbackViewFactory = leaveFeedbackViewFactory;
    this.statusDisplayer = statusDisplayer;
    this.emailSender = emailSender;
    this.addressLabelGenerator = addressLabelGenerator;
    this.invoiceGenerator = invoiceGenerator;
    this.globalConfiguration = globalConfiguration;
    this.orderstateFactory = orderstateFactory;
    this.userView = userView;
    this.aboutDialogPanel = aboutDialogPanel;
  }

  /**
   * Initialise the selection based actions.
   */
  public void createSelectionBasedOrderActions(final OrderTable orderTable) {
    // Each action keeps a reference to orderTable and reads its selection when it fires or when
    // isEnabled is asked. A second call builds a fresh set and appends it to
    // allSelectionBasedActions next to the earlier one.
    createCopyOfOrderAction = createCopyOrderAction(orderTable);
    joinSelectedOrdersAction = createJoinOrdersAction(orderTable);
    advanceSelectedOrdersAction = createAdvanceSelectedOrdersAction(orderTable);
    deleteOrdersAction = createDeleteOrdersAction(orderTable);
    generatePackingListAction = createGeneratePackingListAction(orderTable);

    allSelectionBasedActions.add(deleteOrdersAction);
    allSelectionBasedActions.add(advanceSelectedOrdersAction);
    allSelectionBasedActions.add(joinSelectedOrdersAction);
    allSelectionBasedActions.add(createCopyOfOrderAction);
    allSelectionBasedActions.add(generatePackingListAction);
  }

  /**
   * Initialise the order state advancing actions.
   */
  public void createOrderStateAdvancingActions(final Callable<List<Order>> orderProvider,
      final Callable<List<Order>> selectedOrderProvider, final Runnable displayUpdate) {
    // These nine actions read their orders through orderProvider. The same nine kinds are built
    // again below over selectedOrderProvider, so the all-orders and selected-orders variants are
    // separate objects, each with its own state.
    OrderStateAdvancingAction GENERATE_INVOICES_ACTION =
        createGenerateInvoicesAction(orderProvider, displayUpdate);
    OrderStateAdvancingAction GENERATE_PACKING_LIST_ACTION =
        createGeneratePackingListAction(orderProvider, displayUpdate);
    OrderStateAdvancingAction GENERATE_EMAILS_ACTION =
        createGenerateEmailsAction(orderProvider, displayUpdate);
    OrderStateAdvancingAction GENERATE_ADDRESSES_ACTION =
        createGenerateAddressesAction(orderProvider, displayUpdate);
    OrderStateAdvancingAction GET_FEEDBACK_ACTION =
        createGetFeedbackAction(orderProvider, displayUpdate);  
    OrderStateAdvancingAction CHECK_PAYMENT_RECEIVED_ACTION =
        createCheckPaymentReceivedAction(orderProvider, displayUpdate);
    OrderStateAdvancingAction SET_PAID_DATE_ACTION =
        createSetPaidDateAction(orderProvider, displayUpdate);
    OrderStateAdvancingAction SET_SHIPPING_DATE_ACTION =
        createSetShippingDateAction(orderProvider, displayUpdate);
    OrderStateAdvancingAction LEAVE_FEEDBACK_ACTION =
        createLeaveFeedbackAction(orderProvider, displayUpdate);

    // applyOnAll true keeps these nine out of both selection collections, and atEnd true appends
    // them. On a first call, allOrderStateAdvancingActions then holds exactly these nine in this
    // order.
    addToOrderStateAdvancingActions(true, true, GENERATE_INVOICES_ACTION,
        GENERATE_PACKING_LIST_ACTION, GENERATE_EMAILS_ACTION, GENERATE_ADDRESSES_ACTION,
        CHECK_PAYMENT_RECEIVED_ACTION, SET_PAID_DATE_ACTION, GET_FEEDBACK_ACTION, LEAVE_FEEDBACK_ACTION, 
        SET_SHIPPING_DATE_ACTION);

    // On a first call the selection collection holds no state action yet and GENERATE_ALL_ACTION
    // is still null, so the subtraction yields the nine all-order actions and the removal inside
    // changes nothing.
    Collection<OrderStateAdvancingAction> orderstateTransitionActions =
        getOrderstateTransitionActions();
    GENERATE_ALL_ACTION = createGenerateAllAction(orderProvider, orderstateTransitionActions,
        displayUpdate);

    // Put at the front, so it comes before the nine actions it drives.
    addToOrderStateAdvancingActions(true, false, GENERATE_ALL_ACTION);

    // Second set over selectedOrderProvider, built by the same factory methods with the same
    // displayUpdate.
    OrderStateAdvancingAction SELECTED_ORDERS_GENERATE_EMAILS_ACTION =
            createGenerateEmailsAction(selectedOrderProvider, displayUpdate);
    
    OrderStateAdvancingAction SELECTED_ORDERS_GENERATE_ADDRESSES_ACTION =
            createGenerateAddressesAction(selectedOrderProvider, displayUpdate);
    
    OrderStateAdvancingAction SELECTED_ORDERS_GENERATE_INVOICES_ACTION =
            createGenerateInvoicesAction(selectedOrderProvider, displayUpdate);
    
    OrderStateAdvancingAction SELECTED_ORDERS_GENERATE_PACKING_LIST_ACTION =
            createGeneratePackingListAction(selectedOrderProvider, displayUpdate);
    
    OrderStateAdvancingAction SELECTED_ORDERS_GET_FEEDBACK_ACTION =
            createGetFeedbackAction(selectedOrderProvider, displayUpdate);    
    
    OrderStateAdvancingAction SELECTED_ORDERS_CHECK_PAYMENT_RECEIVED_ACTION =
            createCheckPaymentReceivedAction(selectedOrderProvider, displayUpdate);
    
    OrderStateAdvancingAction SELECTED_ORDERS_SET_PAID_DATE_ACTION =
            createSetPaidDateAction(selectedOrderProvider, displayUpdate);  
    
    OrderStateAdvancingAction SELECTED_ORDERS_LEAVE_FEEDBACK_ACTION =
            createLeaveFeedbackAction(selectedOrderProvider, displayUpdate);
    
    OrderStateAdvancingAction SELECTED_ORDERS_SET_SHIPPING_DATE_ACTION =
            createSetShippingDateAction(selectedOrderProvider, displayUpdate);

    // applyOnAll false appends these nine to all three collections: allOrderStateAdvancingActions,
    // allSelectionBasedActions and selectionBasedOrderStateAdvancingActions.
    addToOrderStateAdvancingActions(false, true, 
        SELECTED_ORDERS_GENERATE_INVOICES_ACTION, SELECTED_ORDERS_GENERATE_PACKING_LIST_ACTION,
        SELECTED_ORDERS_GENERATE_EMAILS_ACTION, SELECTED_ORDERS_GENERATE_ADDRESSES_ACTION,
        SELECTED_ORDERS_CHECK_PAYMENT_RECEIVED_ACTION, SELECTED_ORDERS_SET_PAID_DATE_ACTION,  SELECTED_ORDERS_GET_FEEDBACK_ACTION, SELECTED_ORDERS_LEAVE_FEEDBACK_ACTION, SELECTED_ORDERS_SET_SHIPPING_DATE_ACTION);
    
    // don't reference all actions, but only the ones for selected orders:
    GENERATE_ALL_ACTION_SELECTED = createGenerateAllAction(selectedOrderProvider,
            selectionBasedOrderStateAdvancingActions, displayUpdate);
    
    // Added only after it is built: createGenerateAllAction copies the collection to an array, so
    // this action never runs itself. After front insertion, allOrderStateAdvancingActions ends up
    // as selected generate-all, generate-all, the nine all-order actions, then the nine
    // selected-order actions.
    addToOrderStateAdvancingActions(false, false, GENERATE_ALL_ACTION_SELECTED);
  }

  /**
   * Returns all actions that are only active when the orders are selected.
   * 
   * @return The actions.
   */
  public Collection<OrderStateAdvancingAction> getSelectionBasedOrderStateAdvancingActions() {
    // Returns the live collection, not a copy, so callers see later additions, and any change they
    // make alters what getOrderstateTransitionActions subtracts.
    return selectionBasedOrderStateAdvancingActions;
  }

  /**
   * Live collection holding the table actions and the selected-order state actions, in the order
   * given by front and end insertions.
   */
  public Collection<? extends Action> getAllSelectionBasedActions() {
    return allSelectionBasedActions;
  }

  /**
   * Live collection of every state-advancing action from both provider sets plus both generate-all
   * actions.
   */
  public Collection<OrderStateAdvancingAction> getAllOrderStateAdvancingActions() {
    return allOrderStateAdvancingActions;
  }

  /**
   * Returns the orderstate transitions (contained in allOrderStateAdvancingActions, but not contained in 
   * the selection based actions), without the generate all action.
   */
  public Collection<OrderStateAdvancingAction> getOrderstateTransitionActions() {
    // CollectionUtils.subtract returns a new list, so removing from the result leaves the fields
    // untouched. Example after createOrderStateAdvancingActions: twenty entries minus the ten
    // selection-based ones leaves generate-all plus nine, and the removal below leaves the nine
    // all-order actions.
    final Collection<OrderStateAdvancingAction> orderstateTransitionActions =
            CollectionUtils.subtract(allOrderStateAdvancingActions, selectionBasedOrderStateAdvancingActions);
    orderstateTransitionActions.remove(GENERATE_ALL_ACTION);
    return orderstateTransitionActions;
  }
  
  public OrderStateAdvancingAction getGenerateAllAction() {
    return GENERATE_ALL_ACTION;
  }  

  public Action getDeleteOrdersAction() {
    return deleteOrdersAction;
  }

  public Action getCreateCopyOfOrderAction() {
    return createCopyOfOrderAction;
  }

  public Action getJoinSelectedOrdersAction() {
    return joinSelectedOrdersAction;
  }

  public Action getAdvanceSelectedOrdersAction() {
    return advanceSelectedOrdersAction;
  }

  /**
   * applyOnAll decides whether the actions also join the two selection collections; atEnd chooses
   * append or prepend. Every action always goes into allOrderStateAdvancingActions, which keeps
   * the selection-based ones a subset for the subtraction in getOrderstateTransitionActions.
   */
  private void addToOrderStateAdvancingActions(boolean applyOnAll, boolean atEnd,
      final OrderStateAdvancingAction... actions) {
    if (atEnd) {
      allOrderStateAdvancingActions.addAll(Arrays.asList(actions));
    } else {
      addAllToFront(allOrderStateAdvancingActions, actions);
    }
    if (!applyOnAll) {
      if (atEnd) {
        allSelectionBasedActions.addAll(Arrays.asList(actions));
        selectionBasedOrderStateAdvancingActions.addAll(Arrays.asList(actions));
      } else {
        addAllToFront(allSelectionBasedActions, actions);
        addAllToFront(selectionBasedOrderStateAdvancingActions, actions);
      }
    }
  }

  /**
   * Prepends by rebuilding: first the values, then the old contents, then the target is cleared
   * and refilled. Example: target [c, d] with values a, b becomes [a, b, c, d]; the values keep
   * their relative order, which repeated insertion at the front would reverse.
   */
  private <T> void addAllToFront(final Collection<T> target, final T... values) {
    Collection<T> tmp = new ArrayList<T>(Arrays.asList(values));
    tmp.addAll(target);
    target.clear();
    target.addAll(tmp);
  }

  /**
   * Moves each selected order one step, to the status returned by getNext, and hands all pairs to
   * the table in one changeOrderStates call labelled with this action's name.
   */
  protected Action createAdvanceSelectedOrdersAction(final OrderTable orderTable) {
    assert orderTable != null;
    return new AbstractAction(ResourceProvider.instance().getText("TEXT_advance_selected_orders")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        List<Pair<Order, OrderState>> orderStates = new ArrayList<>();
        for (final Order order : orderTable.getSelectedOrders()) {
          orderStates.add(Pair.create(order, order.getStatus().getNext()));
        }
        orderTable.changeOrderStates(orderStates, getValue(Action.NAME).toString());
      }

      @Override
      public boolean isEnabled() {
        if (orderTable.getModel().getRowCount() == 0) {
          return false;
        }
        for (Order order : orderTable.getSelectedOrders()) {
          if (!order.getStatus().equals(controller.getConfiguration().getOrderInvalidState())) {
            return true;
          }
        }
        return false;
      }
    };
  }

  /**
   * Builds one packing list for all selected orders together. The articles of every selected order
   * are collected into one synthetic order, which is passed to the generator as a single-element
   * list.
   */
  private Action createGeneratePackingListAction(final OrderTable orderTable) {
    Action action =
        new ActionWithWaitCursor(ResourceProvider.instance().getText(
            "TEXT_Menu_GeneratePackingList"), null,
            ResourceProvider.instance().getText("TEXT_Tooltip_GeneratePackingList"),
            getRootPane(), new ImageIcon(ImageHelper
                .loadImageAsResource(BradeviaConstants.TOOLBAR_PACKINGLIST_IMG))) {
          // Count reported by the generator; execute resets it and resultMessage reads it.
          private int count = 0;

          @Override
          protected void execute() {
            count = 0;
            // The generator reports its count through this receiver, which stores the count before
            // asking for the status message, so the message shows the reported number rather than
            // zero.
            final ResultReceiver<Integer> resultReceiver = new ResultReceiver<Integer>() {
              @Override
              public void receiveResult(Integer result) {
                count = result;
                displayResultMessage(true);
              }
            };

            Collection<InvoiceTemplate> templates =
                controller.getConfiguration().getInvoiceConfiguration()
                    .getPackingListTemplateConfiguration().getTemplates();
            // With no packing-list template configured, the action stops with an
            // ErrorMessageException instead of opening an empty chooser.
            if (templates.isEmpty()) {
              throw new ErrorMessageException(ResourceProvider.instance().getText(
                  "TEXT_no_packinglist_templates_exist"));
            } else {
              // Single selection with the first template preselected, so pressing OK without a
              // click picks the first template.
              JList templateList = new JList(templates.toArray());
              templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
              templateList.setSelectedIndex(0);
              JPanel panel = new JPanel(new BorderLayout(7, 7));
              panel.add(new JLabel(ResourceProvider.instance().getText("TEXT_choose_a_template")),
                  BorderLayout.NORTH);
              panel.add(templateList, BorderLayout.CENTER);
              int option =
                  JOptionPane.showConfirmDialog(ActionFactory.this.getRootPane(), panel, getValue(Action.NAME)
                      .toString(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

              // The synthetic order gets a placeholder buyer name and email address and is not
              // added to the model; articles are collected order by order in selection order.
              Order dummyOrder = new Order(controller.getConfiguration());
              dummyOrder.setBuyerEbayName("dummy");
              dummyOrder.setEmail(new EmailAddress("nobody@nowhere.com"));
              List<Order> selectedOrders = orderTable.getSelectedOrders();
              for (Order o : selectedOrders) {
                for (PurchasedArticle pa : o.getArticles()) {
                  dummyOrder.addArticle(pa);
                }
              }

              InvoiceTemplate selectedTemplate = (InvoiceTemplate) templateList.getSelectedValue();
              // Generation runs only when the dialog was confirmed with OK and a template is
              // selected; on cancel nothing is generated and the count stays zero.
              if (option == JOptionPane.OK_OPTION && selectedTemplate != null) {
                invoiceGenerator.generatePackingLists(Collections.singletonList(dummyOrder),
                    resultReceiver, selectedTemplate);
              }
            }
          }

          @Override
          protected String resultMessage() {
            return MessageFormat.format(ResourceProvider.instance().getText(
                "TEXT_x_packinglists_generated"), count);
          }

          @Override
          protected StatusDisplayer getStatusDisplayer() {

            return statusDisplayer;
          }

          // Enabled while at least one table row is selected.
          @Override
          public boolean isEnabled() {
            if (orderTable.getSelectedRows().length > 0) {
              return true;
            } else {
              return false;
            }
          }
        };
    return action;
  }

  /**
   * Deletes the selected orders from the currently selected user as one undoable edit, then
   * selects the row that followed the deleted rows and scrolls to it.
   */
  protected Action createDeleteOrdersAction(final OrderTable orderTable) {
    assert orderTable != null;
    ActionWithWaitCursor action =
        new ActionWithWaitCursor(ResourceProvider.instance().getText("TEXT_Menu_delete_orders"),
            KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), ResourceProvider.instance().getText(
                "TEXT_Tooltip_delete_orders"), getRootPane(), new ImageIcon(
                ImageHelper.loadImageAsResource(BradeviaConstants.TOOLBAR_DELETE_IMG))) {
          // Message pattern chosen at the end of execute: singular for exactly one deleted order,
          // plural otherwise, including zero.
          private String deleteText =
              ResourceProvider.instance().getText("TEXT_Orders_deleted");
          private int orderCount = 0;

          @Override
          public void execute() {
            orderCount = 0;
            // Selected indices are view positions, which differ from model positions when the
            // table is sorted or filtered, so each one is converted before the Order is looked up
            // in the generic model.
            int[] selectedTableRows = orderTable.getSelectedRows();
            int[] rowsToDelete = new int[selectedTableRows.length];
            for (int i = 0; i < selectedTableRows.length; i++) {
              rowsToDelete[i] = orderTable.convertRowIndexToModel(selectedTableRows[i]);
            }
            // JTable returns selected rows in ascending order, so every selected row lies at or
            // before the last one, and the row after the last moves up by the number of rows
            // deleted. Example: selected view rows 1 and 5 give 5 - 2 + 1 = 4, the index the
            // former row 6 has after deletion; rows 2, 3 and 4 give 4 - 3 + 1 = 2.
            if (rowsToDelete.length > 0) {
              // also remember the next row so we can select that one
              final int lowestRow =
                  selectedTableRows[selectedTableRows.length - 1] - selectedTableRows.length +1;
              final List<Order> ordersToRemove = new ArrayList<>();
              for (int selectedRow : rowsToDelete) {
                final Order currentOrder = orderTable.getGenericModel().getItemAt(selectedRow);
                orderCount++;
                ordersToRemove.add(currentOrder);
              }
              // The user is read once and captured here, so undo and redo act on the same user
              // even if another user is selected later.
              final AbstractUser selectedUser = userView.get().getSelectedUser();
              // Undo re-adds the same Order objects and redo removes them again; the edit is
              // posted before the first removal runs.
              AbstractNamedUndoableEdit undo =
                  new AbstractNamedUndoableEdit(this) {
                    @Override
                    protected void performUndo() throws CannotUndoException {
                      controller.getModel().addOrders(selectedUser, ordersToRemove);
                    }

                    @Override
                    protected void performRedo() throws CannotRedoException {
                      controller.getModel().removeOrders(selectedUser, ordersToRemove);
                    }
                  };
              UndoManagerSingleton.instance().postEdit(undo);
              controller.getModel().removeOrders(selectedUser, ordersToRemove);
              
              // Read after the removal, so the count is the table without the deleted orders; with
              // no rows left, nothing is selected.
              final int orderRows = orderTable.getRowCount();
              if (orderRows > 0) { 
            	  
            	  // Clamps into the remaining rows. Example: ten rows with rows 8 and 9 deleted
            	  // gives lowestRow 8, eight rows remain, and the loop steps back to 7, the new
            	  // last row. The zero check only matters if lowestRow came out negative.
            	  int rowToSelect = lowestRow;
            	  
            	  // exceeding one past max (after deletion)?
            	  while (rowToSelect >= orderRows ) {
            		rowToSelect -= 1;  
            	  }
            	  
            	  if (rowToSelect < 0) {
            		  rowToSelect = 0;
            	  }
            	  
                  // Keeps the current column and replaces the row selection, since both toggle and
                  // extend are false.
                  orderTable.changeSelection(rowToSelect, orderTable.getSelectedColumn(), false, false);
                  final Rectangle rect = orderTable.getCellRect(rowToSelect, 0, true);
                  if (rect != null) {
                    orderTable.scrollRectToVisible(rect);
                  }
              }
              
            }
            // Runs even when nothing was selected, so an orderCount of 0 picks the plural text.
            if (orderCount == 1) {
              deleteText =
                  ResourceProvider.instance().getText("TEXT_Order_deleted");
            } else {
              deleteText =
                  ResourceProvider.instance().getText("TEXT_Orders_deleted");
            }
          }

          @Override
          protected String resultMessage() {
            return MessageFormat.format(deleteText, orderCount);
          }

          @Override
          public boolean isEnabled() {
            if (orderTable.getSelectedRows().length > 0) {
              return true;
            } else {
              return false;
            }
          }

          @Override
          protected StatusDisplayer getStatusDisplayer() {
            return statusDisplayer;
          }
        };
    return action;
  }

  /**
   * No text label, only icon and tooltip. The shortcut is Z with the platform menu modifier; redo
   * below uses Y.
   */
  public Action createUndoAction() {
    ActionWithAccelerator undo =
        new ActionWithAccelerator("", KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()), ResourceProvider.instance().getText("TEXT_Tooltip_Undo"),
            new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.TOOLBAR_UNDO_IMG))) {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Undo goes through the shared UndoManagerSingleton, the manager every edit in this
            // class is posted to, so it reverts the most recent edit posted there, whichever
            // action made it.
            UndoManagerSingleton instance = UndoManagerSingleton.instance();
            instance.undo();
          }
        };
    return undo;
  }

  public Action createConfigWizardAction() {
    ActionWithAccelerator configWizard =
        new ActionWithAccelerator(ResourceProvider.instance().getText("TEXT_Menu_configuration_wizard"),
              null, ResourceProvider.instance().getText("TEXT_Tooltip_configuration_wizard")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            controller.runConfigWizard();
          }
        };
    return configWizard;
  }

  public Action createRedoAction() {
    ActionWithAccelerator redo =
        new ActionWithAccelerator("", KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()), ResourceProvider.instance().getText("TEXT_Tooltip_Redo"),
            new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.TOOLBAR_REDO_IMG))) {
          @Override
          public void actionPerformed(ActionEvent e) {
            UndoManagerSingleton instance = UndoManagerSingleton.instance();
            instance.redo();
          }
        };
    return redo;
  }

  /**
   * Uses the search accelerator defined by SwingX's SearchFactory and shows its find input bound
   * to the given table's searchable.
   */
  public Action createSearchAction(final JXTable table) {
    assert table != null;
    ActionWithAccelerator search =
        new ActionWithAccelerator(ResourceProvider.instance().getText("TEXT_Menu_search_for_orders"),
            SearchFactory.getInstance().getSearchAccelerator(),
            ResourceProvider.instance().getText("TEXT_Tooltip_search_for_orders"), new ImageIcon(
                ImageHelper.loadImageAsResource(BradeviaConstants.TOOLBAR_SEARCH_IMG))) {
          @Override
          public void actionPerformed(ActionEvent e) {
            // The find input is shown through BradeviaUtil.invokeOnEDT.
            BradeviaUtil.invokeOnEDT(new Runnable() {
              @Override
              public void run() {
                SearchFactory.getInstance().showFindInput(table, table.getSearchable());
              }
            });
          }
        };
    return search;
  }

  /**
   * Merges the second selected order into the first and records an edit that can split them again.
   */
  protected Action createJoinOrdersAction(final OrderTable orderTable) {
    assert orderTable != null;

    ActionWithAccelerator act =
        new ActionWithAccelerator(ResourceProvider.instance().getText("TEXT_Menu_join_selected_orders"),
              null, ResourceProvider.instance().getText("TEXT_Tooltip_join_selected_orders")) {
          @Override
          public void actionPerformed(ActionEvent e) {
              List<Order> selectedOrders = orderTable.getSelectedOrders();
              // actionPerformed does not rely on isEnabled: with fewer or more than two selected
              // orders it shows an error dialog and changes nothing.
              if (selectedOrders.size() != 2) {
                  JOptionPane.showMessageDialog(mainView.getFrame(), ResourceProvider.instance().getText("TEXT_select_exactly_two_orders"),
                          getValue(Action.NAME).toString(), JOptionPane.ERROR_MESSAGE);
                  return;
              }

              // Selection order decides the roles: the first selected order remains and receives
              // the articles, and the second is merged into it.
              final Order orderToMergeWith = selectedOrders.get(0);
              final Order orderToMerge = selectedOrders.get(1);
              // Snapshot of the second order's articles, taken before the merge; undo moves
              // exactly these articles back from the remaining order to the second one.
              final Set<PurchasedArticle> mergedArticles = new HashSet<>(orderToMerge.getArticles());

              AbstractNamedUndoableEdit undo =
                  new AbstractNamedUndoableEdit(this) {
                    @Override
                    protected void performUndo() throws CannotUndoException {
                      controller.getModel().moveArticles(orderToMergeWith, mergedArticles, orderToMerge);
                    }

                    @Override
                    protected void performRedo() throws CannotRedoException {
                      controller.getModel().merge(orderToMergeWith, orderToMerge);
                    }
                  };
              // The edit is posted before the merge is applied; redo repeats the same merge call.
              UndoManagerSingleton.instance().postEdit(undo);
              controller.getModel().merge(orderToMergeWith, orderToMerge);

          }

          @Override
          public boolean isEnabled() {
              List<Order> selectedOrders = orderTable.getSelectedOrders();
              // Enabled only for exactly two selected orders whose buyers are equal by equals.
              if (selectedOrders.size() == 2 && selectedOrders.get(0).getBuyer().equals(selectedOrders.get(1).getBuyer())) {
                  return true;
              } else {
                  return false;
              }
          }
        };
    return act;
  }

  /**
   * Adds a clone of the single selected order to the currently selected user, in the configured
   * invalid state.
   */
  protected Action createCopyOrderAction(final OrderTable orderTable) {
    assert orderTable != null;

    ActionWithAccelerator act =
            new ActionWithAccelerator(ResourceProvider.instance().getText("TEXT_Menu_duplicate_order"), null,
                    ResourceProvider.instance().getText("TEXT_Tooltip_duplicate_order")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    List<Order> selectedOrders = orderTable.getSelectedOrders();
                    if (selectedOrders.size() != 1) {
                        JOptionPane.showMessageDialog(mainView.getFrame(), ResourceProvider.instance()
                                .getText("TEXT_select_exactly_one_order"), getValue(Action.NAME).toString(), JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    final Order original = selectedOrders.get(0);
                    // The copy starts in the invalid state, the same state that the advance
                    // action's isEnabled treats as not advanceable.
                    final Order copy = original.clone();
                    copy.setStatus(controller.getConfiguration().getOrderInvalidState());
                    // A fixed placeholder buyer name is set on the copy before addOrders runs, and
                    // the original order's buyer name is put on the copy's buyer right after; redo
                    // repeats these three steps in the same order.
                    copy.setBuyerEbayName("030dummy-bradevia-clone");
                    final AbstractUser user = userView.get().getSelectedUser();
                    AbstractNamedUndoableEdit undo =
                        new AbstractNamedUndoableEdit(this) {
                          @Override
                          protected void performUndo() throws CannotUndoException {
                            controller.getModel().removeOrders(user, Collections.singletonList(copy));
                          }

                          @Override
                          protected void performRedo() throws CannotRedoException {

                              copy.setBuyerEbayName("030dummy-bradevia-clone");
                              controller.getModel().addOrders(user, Collections.singletonList(copy));
                              copy.getBuyer().setEbayName(original.getBuyerEbayName());
                          }
                        };
                    UndoManagerSingleton.instance().postEdit(undo);
                    controller.getModel().addOrders(user, Collections.singletonList(copy));
                    copy.getBuyer().setEbayName(original.getBuyerEbayName());

                }

                @Override
                public boolean isEnabled() {
                    List<Order> selectedOrders = orderTable.getSelectedOrders();
                    // Enabled for exactly one selected order.
                    if (selectedOrders.size() == 1) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
    return act;
  }

  /**
   * Creates one order through Controller.createOneOrder, resets its prices, amount and status,
   * gives it a random buyer name, adds it to the selected user as an undoable edit, then runs
   * displayUpdate.
   */
  public Action createAddManualOrderAction(final Runnable displayUpdate) {
    ActionWithAccelerator act =
            new ActionWithAccelerator(ResourceProvider.instance().getText("TEXT_Menu_add_manual_order"), null,
                    ResourceProvider.instance().getText("TEXT_Tooltip_add_manual_order")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                  // Runs before any configuration lookup below; what happens when no user exists
                  // is decided inside BradeviaUtil.
                  BradeviaUtil.checkUsersEmpty(controller.getConfiguration(), mainView);

                  Random rand = new Random();
                  final Order oneOrder = Controller.createOneOrder(rand, controller.getConfiguration(), 1, Calendar.getInstance(), 1);
                  oneOrder.setStatus(controller.getConfiguration().getOrderInvalidState());
                  oneOrder.setPackagingPrice(MonetaryValue.ZERO);
                  oneOrder.setAmount(Collections.singletonList(1));
                  // The random suffix ranges from 0 to 999999, so two manual orders can end up
                  // with the same buyer name.
                  oneOrder.getBuyer().setEbayName("user" + rand.nextInt(1000000));
                  oneOrder.setStartPrice(Collections.singletonList(MonetaryValue.ZERO));
                  oneOrder.setSoldPrice(Collections.singletonList(MonetaryValue.ZERO));
                  // A copy of the first configured shipping type is used, at price zero and configured as a type of its
                  // own, so the first type keeps its price. iterator().next() throws NoSuchElementException if there is none.
                  oneOrder.setShippingInformation(Cloner.clone(controller.getConfiguration().getShippingTypes().iterator().next()));
                  oneOrder.getShippingInformation().setPrice(MonetaryValue.ZERO);
                  controller.getConfiguration().addShippingType(oneOrder.getShippingInformation());

                  // Undo removes and redo re-adds this same Order object, for the user captured
                  // here.
                  final AbstractUser user = userView.get().getSelectedUser();
                  AbstractNamedUndoableEdit undo =
                      new AbstractNamedUndoableEdit(this) {
                        @Override
                        protected void performUndo() throws CannotUndoException {
                          controller.getModel().removeOrders(user, Collections.singletonList(oneOrder));
                        }

                        @Override
                        protected void performRedo() throws CannotRedoException {
                          controller.getModel().addOrders(user, Collections.singletonList(oneOrder));
                        }
                      };
                  UndoManagerSingleton.instance().postEdit(undo);
                  controller.getModel().addOrders(user, Collections.singletonList(oneOrder));
                  // displayUpdate runs only after this first add, not after undo or redo.
                  displayUpdate.run();
                }
            };
    return act;
  }

  public Action createShowConfigAction(final CDockable configDockable) {
    assert configDockable != null;
    ActionWithAccelerator action =
        new ActionWithAccelerator(ResourceProvider.instance().getText("TEXT_Menu_configuration"), null,
            ResourceProvider.instance().getText("TEXT_Tooltip_configuration"), new ImageIcon(
                ImageHelper.loadImageAsResource(BradeviaConstants.TOOLBAR_CONFIGURATION_IMG))) {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Hack to enforce that the config panel is always in the foreground
            configDockable.setVisible(false);
            // Toggling visibility off and then on, rather than setting it once, makes the call
            // take effect even when the dockable is already visible.
            configDockable.setVisible(true);
          }
        };
    return action;
  }

  /**
   * Same visibility toggle as the config action, but wrapped in StatusBarResultMessageAction, so a
   * fixed status text is shown afterwards through the injected status displayer.
   */
  public Action createShowSalesChartAction(final CDockable chartDockable) {
    assert chartDockable != null;
    StatusBarResultMessageAction action =
        new StatusBarResultMessageAction(ResourceProvider.instance().getText("TEXT_Menu_revenue_chart"), null,
            ResourceProvider.instance().getText("TEXT_Tooltip_revenue_chart"), new ImageIcon(
                ImageHelper.loadImageAsResource(BradeviaConstants.TOOLBAR_STATISTICS_IMG))) {
          @Override
          public void performAction(ActionEvent e) {
            // Hack to enforce that the chart panel is always in the foreground
            chartDockable.setVisible(false);
            chartDockable.setVisible(true);
          }

          @Override
          protected String resultMessage() {
            return "Statistik wurde generiert.";
          }

          @Override
          protected StatusDisplayer getStatusDisplayer() {
            return statusDisplayer;
          }
        };
    return action;
  }

  /**
   * Fetches new auctions for the chosen users over the configured number of past days; the
   * shortcut is N with the platform menu modifier.
   */
  public Action createSyncOrdersWithEbayAction() {
    ActionWithAccelerator act =
        new ActionWithAccelerator(ResourceProvider.instance().getText("TEXT_Menu_synchronize_orders_with_ebay"),
            KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()), ResourceProvider.instance().getText(
                "TEXT_Tooltip_synchronize_orders_with_ebay"), new ImageIcon(
                ImageHelper.loadImageAsResource(BradeviaConstants.TOOLBAR_FETCH_AUCTIONS_IMG))) {
          @Override
          public void actionPerformed(ActionEvent e) {
              final List<EbayUser> usersToSyncWith = new ArrayList<>();

              // Without an eBay user the name is asked for first, so this sync takes the user just named.
              BradeviaUtil.checkUsersEmpty(controller.getConfiguration(), mainView);
              // Read after the user check, so a user created there is included.
              List<EbayUser> ebayUsers = controller.getConfiguration().getEbayConfiguration().getEbayUsers();
              // With two or more users, a checkbox dialog asks which to sync and preselects the
              // users saved from the last sync; with one user or none, every configured user is
              // taken without asking.
              if (ebayUsers.size() > 1) {
                  final CheckBoxSelectionPanel selectionPanel =
                      new CheckBoxSelectionPanel(controller.getConfiguration().getEbayConfiguration().getEbayUsers(),
                          controller.getConfiguration().getEbayConfiguration().getSelectedUsersForSynchronization(),
                          ResourceProvider.instance().getText("TEXT_Please_choose_users_to_synchronize_orders"));
                  final JOptionPane pane =
                      new JOptionPane(selectionPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
                  final JDialog dialog =
                      pane.createDialog(mainView.getFrame(), ResourceProvider.instance().getText(
                          "TEXT_Menu_synchronize_orders_with_ebay"));
                  // Resizable, with a minimum of 450 by 320 pixels; pack() sizes the dialog from
                  // the panel but not below that minimum.
                  pane.setInitialValue(JOptionPane.OK_OPTION);
                  dialog.setResizable(true);
                  dialog.setMinimumSize(new Dimension(450, 320));
                  dialog.pack();
                  dialog.setVisible(true);
                  // getValue is null when the dialog is closed without a button and an Integer
                  // otherwise; comparing from the Integer side makes closing behave like cancel,
                  // and nothing is synced.
                  if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
                      return;
                  }
                  @SuppressWarnings("unchecked")
                  Collection<EbayUser> selectedUsers =  selectionPanel.getSelectedValues();
                  usersToSyncWith.addAll(selectedUsers);
                  // The choice is saved back so it is preselected next time; an empty choice is
                  // saved and passed on as an empty list.
                  controller.getConfiguration().getEbayConfiguration().setSelectedUsersForSynchronization(usersToSyncWith);
              } else {
                  usersToSyncWith.addAll(ebayUsers);
              }

            // Called with whatever list resulted, including an empty one.
            controller.getNewAuctionsApiCall(usersToSyncWith, controller.getConfiguration().getSearchForAuctionsPastDays());
          }

        };
    return act;
  }

  public Action createExitAction() {
    ActionWithAccelerator act =
        new ActionWithAccelerator(ResourceProvider.instance().getText("Text_Menu_close_application"), null,
            ResourceProvider.instance().getText("TEXT_Tooltip_close_application")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            controller.exit();
          }
        };
    return act;
  }

  /**
   * The panel comes from the provider on every click.
   */
  public Action createAboutAction() {
    ActionWithAccelerator act =
            new ActionWithAccelerator("Bradevia Info", null, ResourceProvider.instance().getText("TEXT_Information_about_Bradevia_version")) {
              @Override
              public void actionPerformed(ActionEvent e) {
                  JOptionPane.showMessageDialog(mainView.getFrame(),
                          aboutDialogPanel.get(),
                          ResourceProvider.instance().getText("TEXT_Information_about_Bradevia_version"), JOptionPane.PLAIN_MESSAGE);
              }
            };
    return act;
  }

  /**
   * Creates an action that displays the help of the provided helpbroker
   * for the source of the event.
   */
  public Action createShowDocumentationAction(final HelpBroker helpbroker) {
    // F1 with no modifier. CSH.DisplayHelpFromSource looks up the help ID of the event's source
    // component in the given broker and shows that help.
    ActionWithAccelerator act =
            new ActionWithAccelerator(ResourceProvider.instance().getText("TEXT_Documentation"),
                    KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), ResourceProvider.instance().getText("TEXT_Documentation_tooltip")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    (new CSH.DisplayHelpFromSource(helpbroker)).actionPerformed(e);
            }
    };
    return act;
  }

  /**
   * The user name goes into both the label and the tooltip; BradeviaUtil builds the feedback URL
   * from the user and the configuration when the action fires.
   */
  public Action createShowFeedbackAction(final EbayUser ebayUser) {
    ActionWithAccelerator act =
        new ActionWithAccelerator(MessageFormat.format(ResourceProvider.instance().getText(
            "TEXT_Menu_show_feedback_for"), ebayUser.getUsername()), null, MessageFormat.format(
            ResourceProvider.instance().getText("TEXT_Tooltip_show_feedback_for"), ebayUser.getUsername())) {
          @Override
          public void actionPerformed(ActionEvent e) {
            BradeviaUtil.openInBrowser(BradeviaUtil.getFeedbackUrl(ebayUser, controller.getConfiguration()));
          }
        };
    return act;
  }

  /**
   * These factory methods only pass this class's collaborators to StateTransitionFactory; because
   * they are protected, a subclass can replace any single action. The returned action calls
   * orderProvider itself, so one method serves both the all-orders and the selected-orders
   * variant.
   */
  protected OrderStateAdvancingAction createGetFeedbackAction(final Callable<List<Order>> orderProvider, final Runnable displayUpdate) {
    return StateTransitionFactory.createGetFeedbackAction(controller, orderProvider, displayUpdate, statusDisplayer, controller.getApiAccess());
  }

  protected OrderStateAdvancingAction createCheckPaymentReceivedAction(final Callable<List<Order>> orderProvider, final Runnable displayUpdate) {
    return StateTransitionFactory.createCheckPaymentReceivedAction(controller, orderProvider, displayUpdate, statusDisplayer, 
            controller.getApiAccess(), controller.getPaypalApiAccess());
  }

  protected OrderStateAdvancingAction createGenerateEmailsAction(final Callable<List<Order>> orderProvider, final Runnable displayUpdate) {
    return StateTransitionFactory.createGenerateEmailsAction(controller, orderProvider, displayUpdate, statusDisplayer, emailSender,
            new DefaultEmailViewFactory(), getRootPane());
  }

  protected OrderStateAdvancingAction createSetShippingDateAction(final Callable<List<Order>> orderProvider, final Runnable displayUpdate) {
    return StateTransitionFactory.createSetShippingDateAction(controller, orderProvider, displayUpdate, statusDisplayer);
  }

  protected OrderStateAdvancingAction createSetPaidDateAction(final Callable<List<Order>> orderProvider, final Runnable displayUpdate) {
      return StateTransitionFactory.createSetPaidDateAction(controller, orderProvider, displayUpdate, statusDisplayer);
  }

  protected OrderStateAdvancingAction createLeaveFeedbackAction(final Callable<List<Order>> orderProvider, final Runnable displayUpdate) {
      return StateTransitionFactory.createLeaveFeedbackAction(controller, orderProvider, displayUpdate, statusDisplayer, leaveFeedbackViewFactory);
  }

  /**
   * toArray copies the actions at creation time, so actions added to the collection later are not
   * run by the returned action.
   */
  protected OrderStateAdvancingAction createGenerateAllAction(final Callable<List<Order>> orderProvider, 
          final Collection<OrderStateAdvancingAction> actions, 
          final Runnable displayUpdate) {
    return StateTransitionFactory.createGenerateAllAction(controller, orderProvider, statusDisplayer, displayUpdate, getRootPane(),
            actions.toArray(new OrderStateAdvancingAction[0]));
  }

  protected OrderStateAdvancingAction createGenerateAddressesAction(
          final Callable<List<Order>> orderProvider, 
          final Runnable displayUpdate) {
    return StateTransitionFactory.createGenerateAddressesAction(controller, orderProvider, displayUpdate, statusDisplayer, addressLabelGenerator);
  }

  protected OrderStateAdvancingAction createGenerateInvoicesAction(
          final Callable<List<Order>> orderProvider, 
          final Runnable displayUpdate) {
    return StateTransitionFactory.createGenerateInvoicesAction(controller, orderProvider, displayUpdate, statusDisplayer, invoiceGenerator);
  }

  protected OrderStateAdvancingAction createGeneratePackingListAction(
          final Callable<List<Order>> orderProvider, 
          final Runnable displayUpdate) {
    return StateTransitionFactory.createGeneratePackingListAction(controller, orderProvider, displayUpdate, statusDisplayer, invoiceGenerator);
  }

  /**
   * Asks for confirmation, then for a directory, and runs the import in the background; the result
   * refills the configuration and adds the imported orders to the matching users.
   */
  public Action createImportAction() {
    ActionWithAccelerator act =
        new ActionWithAccelerator(ResourceProvider.instance().getText("TEXT_Menu_import"), KeyStroke.getKeyStroke(
            KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), ResourceProvider.instance()
            .getText("TEXT_Tooltip_import")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            final BradeviaConfiguration config = controller.getConfiguration();
            JPanel dirSelPanel = new JPanel(new BorderLayout());
            dirSelPanel.add(new JLabel(ResourceProvider.instance().getText("TEXT_Choose_dir_of_old_bradevia_install")),
                BorderLayout.NORTH);

            JPanel temp = new JPanel();
            final JTextField dirField = new JTextField(25);
            dirField.setText(config.getOldBradeviaInstallDir());
            JButton openFileDialog = new JButton(ResourceProvider.instance().getText("TEXT_Button_browse"));
            temp.add(dirField);
            temp.add(openFileDialog);
            dirSelPanel.add(temp);

            // Browse starts in the directory saved in the configuration, not in the text typed
            // into the field, and passes null as the start when that directory does not exist.
            openFileDialog.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                File currentDir = new File(config.getOldBradeviaInstallDir());
                if (!currentDir.exists()) {
                  currentDir = null;
                }
                BradeviaUtil.chooseDirectory(dirField, currentDir, mainView.getFrame());
              }
            });
            // The overwrite warning comes first; anything but Yes stops before the directory
            // dialog opens.
            int showConfirmDialog =
                JOptionPane.showConfirmDialog(mainView.getFrame(), ResourceProvider.instance().getText(
                    "TEXT_Import_will_overwrite_config_data"), ResourceProvider.instance().getText(
                    "TEXT_Menu_import"), JOptionPane.YES_NO_OPTION);
            if (showConfirmDialog != JOptionPane.YES_OPTION) {
              return;
            }
            int result =
                JOptionPane.showConfirmDialog(mainView.getFrame(), dirSelPanel, ResourceProvider.instance()
                    .getText("TEXT_Choose_directory"), JOptionPane.OK_CANCEL_OPTION);
            // Cancel or an empty field ends silently. isEmpty tests the untrimmed text, and the
            // trim happens only when the File is built.
            if (result == JOptionPane.OK_OPTION && !StringUtils.isEmpty(dirField.getText())) {
              File dir = new File(dirField.getText().trim());
              if (!dir.exists()) {
                throw new ErrorMessageException(MessageFormat.format(ResourceProvider
                    .instance().getText("TEXT_directory_x_does_not_exist"), dir.getAbsolutePath()));
              }
              // Saved before the import starts, so the next Browse opens in this directory.
              config.setOldBradeviaInstallDir(dir.getAbsolutePath());
              ResultReceiver<ImportData> receiver = new ResultReceiver<ImportData>() {
                @Override
                public void receiveResult(ImportData result) {
                  // showMessageDialog is modal, so the error table is closed before any imported
                  // data is applied.
                  if (!result.getImporterrors().isEmpty()) {
                    displayImportError(result.getImporterrors());
                  }
                  // The configuration is filled first, so the findUserByUsername calls below
                  // search the updated configuration.
                  config.fillFromConfiguration(result.getConfiguration());
                  for (EbayUser imEbayUser : result.getConfiguration().getEbayConfiguration().getEbayUsers()) {
                      final List<Order> importedOrders = result.getImportedData().getOrders(imEbayUser);
                      final AbstractUser user = config.findUserByUsername(imEbayUser.getUsername());
                      // A user without children gets its imported orders added. A user with
                      // children only has its sales count set from its own imported list, while
                      // each child's orders go to the child and the child's count is taken from
                      // the model after adding.
                      if (importedOrders != null) {
                          user.setNumberofsales(BradeviaUtil.countArticles(importedOrders));
                          if (imEbayUser.getChildren().isEmpty()) {
                              controller.getModel().addOrders(user, importedOrders);
                          }
                      }
                      for (AbstractUser child : imEbayUser.getChildren()) {
                          final List<Order> childImportedOrders = result.getImportedData().getOrders(child);
                          if (childImportedOrders != null) {
                              final AbstractUser childUser = config.findUserByUsername(child.getUsername());
                              controller.getModel().addOrders(childUser, childImportedOrders);
                              // refresh numbers of child user
                              childUser.setNumberofsales(BradeviaUtil.countArticles(controller.getModel().getOrders(childUser)));
                          }
                      }
                  }
                  // Ends by selecting the primary user and showing a fixed status text.
                  mainView.setSelectedUser(config.getPrimaryEbayUser());
                  statusDisplayer.setStatusText("Import abgeschlossen.");
                }
              };
              // The import runs as a Callable under TaskIds.IMPORT_FROM_OLD_BRADEVIA through
              // mainView.displayLengthyOperation, which hands the resulting ImportData to the
              // receiver above.
              ImportHelper helper = new ImportHelper(config.getOldBradeviaInstallDir(), globalConfiguration, orderstateFactory);
              mainView.displayLengthyOperation(
                  TaskIds.IMPORT_FROM_OLD_BRADEVIA, helper.createImportCallable(), ResourceProvider
                      .instance().getText("TEXT_Tooltip_import"), ResourceProvider.instance().getText(
                      "TEXT_Menu_import"), receiver);
            }
          }
        };
    return act;
  }

  /**
   * Shows one row per ImportException in a five-column table inside an information dialog with
   * fixed column headers and title.
   */
  private void displayImportError(final List<ImportException> errors) {

    Vector<String> header = new Vector<String>();
    header.add("Auktion");
    header.add("Fehlerhaftes Feld");
    header.add("Fehlerhafter Wert");
    header.add("Bemerkung");
    header.add("Kunde");
    Vector<Vector<String>> values = new Vector<>();
    for (ImportException e : errors) {
      Vector<String> errorLine = new Vector<String>();
      String articlename = e.getArticlename();
      // A null article name or auction ID is replaced, so the first cell never contains the text
      // null that string concatenation would produce.
      if (articlename == null) {
        articlename = "";
      }
      String auctionID = e.getAuctionID();
      if (auctionID == null) {
        auctionID = "";
      }
      errorLine.add(articlename + " (" + auctionID + ")");
      errorLine.add(e.getAttributeInError());
      errorLine.add(e.getAttributeValue());
      errorLine.add(e.getMessage());
      errorLine.add(e.getOwner().getUsername());
      values.add(errorLine);
    }
    // packAll sizes the columns to their content, and the scroll pane gets a preferred size of 800
    // by 400 pixels.
    JXTable tab = new JXTable(values, header);
    tab.packAll();
    JPanel panel = new JPanel(new BorderLayout(10, 10));
    panel.add(new JLabel(ResourceProvider.instance()
        .getText("TEXT_Some_auctions_were_not_imported")), BorderLayout.NORTH);
    JScrollPane pane = new JScrollPane(tab);
    pane.setPreferredSize(new Dimension(800, 400));
    panel.add(pane, BorderLayout.CENTER);
    JOptionPane.showMessageDialog(mainView.getFrame(), panel, "Fehler beim Import",
        JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Looked up on every call. The packing-list, delete, email and generate-all builders call it
   * while being built, and the table packing-list dialog calls it again when it opens.
   */
  private JRootPane getRootPane() {
    return SwingUtilities.getRootPane(mainView.getFrame());
  }

  /**
   * Null until createSelectionBasedOrderActions has run.
   */
  public Action getGeneratePackingListAction() {
    return this.generatePackingListAction;
  }
}
