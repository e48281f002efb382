/*
 * Base action that runs a subclass's execute() on orders supplied by a Callable and then moves
 * qualifying orders one state forward, registering an undoable edit. An order belongs to the
 * action when its current state enables at least one of the action's transitions, and this also
 * decides isEnabled. A synchronous action advances orders right after execute() returns true,
 * while an asynchronous one waits for setCompleted. MetaActionProcessor uses the package-private
 * execute(hook) and getStates() to chain actions and to advance states that have several
 * transitions.
 */
package de.bradevia.gui.action;

import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.StatusTransition;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import net.jakobmagiera.gui.undo.AbstractNamedUndoableEdit;
import net.jakobmagiera.gui.undo.UndoManagerSingleton;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class OrderStateAdvancingAction extends StatusBarResultMessageAction {

    private final StatusDisplayer statusDisplayer;
    private final Callable<List<Order>> orderProvider;
    private final Runnable displayUpdate;
    /**
     * Set only by execute(hook) and cleared by performAction; it receives the outcome of a run.
     */
    private BackgroundWorkDisplayer.ResultReceiver<Boolean> completionHook;
    private final StatusTransition<?> transition;

    public OrderStateAdvancingAction(StatusTransition<?> transition,
            KeyStroke acceleratorKey, boolean async,
            StatusDisplayer statusDisplayer,
            Callable<List<Order>> orderProvider,
            Runnable displayUpdate) {
        this(transition, acceleratorKey, async, statusDisplayer, orderProvider,
                displayUpdate, null);
    }

    public OrderStateAdvancingAction(StatusTransition<?> transition,
            KeyStroke acceleratorKey, boolean async,
            StatusDisplayer statusDisplayer,
            Callable<List<Order>> orderProvider,
            Runnable displayUpdate, JRootPane rootpane) {
        super(transition.getLocalizedName(), acceleratorKey,
                transition.getLocalizedDescription(), rootpane, async);
        // isEnabled is overridden below and works out its answer from the current orders, not from
        // this stored flag.
        setEnabled(false);

        this.transition = transition;
        this.statusDisplayer = statusDisplayer;
        this.displayUpdate = displayUpdate;
        this.orderProvider = orderProvider;
    }

    /**
     * This is the constructor for an action that does not belong to a single
     * transition; such an action has to provide its transitions by overriding
     * getTransitions().
     */
    public OrderStateAdvancingAction(String name, String shortDescription,
            KeyStroke acceleratorKey, boolean async,
            StatusDisplayer statusDisplayer,
            Callable<List<Order>> orderProvider,
            Runnable displayUpdate, JRootPane rootpane) {
        super(name, acceleratorKey,
                shortDescription, rootpane, async);
        // With no transition, the default getTransitions() would return a list holding null, so
        // subclasses built this way override it.
        this.transition = null;
        this.statusDisplayer = statusDisplayer;
        this.displayUpdate = displayUpdate;
        this.orderProvider = orderProvider;
    }

    @Override
    public void performAction(ActionEvent aEvent) {
        // Clears any hook left over from a MetaActionProcessor run, so a run started by the user
        // notifies no one.
        completionHook = null;
        boolean result = execute();
        // An asynchronous action is never treated as completed here, because its real result
        // arrives later through setCompleted.
        boolean completedFlag = result && !isAsync();
        setCompletedImpl(completedFlag, false);
    }

    /**
     * This method is needed when a different mechanism is used to start the
     * action processing. It is used by the MetaActionProcessor to
     * initiate the processing of a number of order state advancing actions
     * sequentially.
     * 
     * @param completionHook
     */
    void execute(BackgroundWorkDisplayer.ResultReceiver<Boolean> completionHook) {
        this.completionHook = completionHook;
        boolean result = execute();
        boolean completedFlag = result && !isAsync();
        setCompletedImpl(completedFlag, false);
        // Synchronous runs report to the hook here, and asynchronous runs report from
        // setCompleted, so a single run does not reach the hook twice from this method.
        if (completionHook != null && !isAsync()) {
            completionHook.receiveResult(result);
        }
    }

    private void setCompletedImpl(boolean result, boolean async) {
        if (result) {
            autoAdvance(determineOrdersToAdvance());
        }
        // This equals result || async. Called from setCompleted the flag is always true; from a
        // direct run it is the completed flag, so an asynchronous action's start passes false.
        displayResultMessage((result && !async) || async);
        if (completionHook != null && async) {
            completionHook.receiveResult(result);
        }
    }

    /**
     * Meant for asynchronous subclasses to call when their work ends; it advances orders when
     * result is true and passes result on to any hook.
     */
    public void setCompleted(boolean result) {
        setCompletedImpl(result, true);
    }

    @Override
    protected StatusDisplayer getStatusDisplayer() {
        return statusDisplayer;
    }

    protected void autoAdvance(final List<Order> ordersToAdvance) {

        // Returning early posts no empty undo edit and skips the display refresh.
        if (ordersToAdvance.isEmpty()) {
            return;
        }
        final Set<String> stateNames = new HashSet<String>();

        for (Order order : ordersToAdvance) {
            OrderState next = order.getStatus().getNext();
            Log log = LogFactory.getLog(getClass());
            log.debug("setting status from " + order.getStatus() + " to " + next);
            order.setStatus(next);
            // The set removes duplicate state names for the edit's label, so three orders moving
            // into the same state yield a single name.
            stateNames.add(next.getOrderstateName());
        }

        // The edit holds the same list object, so undo steps each of these orders back with
        // getPrevious and redo steps them forward with getNext; both then refresh the display.
        AbstractNamedUndoableEdit edit = new AbstractNamedUndoableEdit(
                "Setze Status auf " + StringUtils.join(stateNames, ", ")) {

            @Override
            protected void performUndo() throws CannotUndoException {
                for (Order ord : ordersToAdvance) {
                    ord.setStatus(ord.getStatus().getPrevious());
                }
                updateDisplay();
            }

            @Override
            protected void performRedo() throws CannotRedoException {
                for (Order ord : ordersToAdvance) {
                    ord.setStatus(ord.getStatus().getNext());
                }
                updateDisplay();
            }
        };
        UndoManagerSingleton.instance().postEdit(edit);
        updateDisplay();
    }

    private List<Order> determineOrdersToAdvance() {
        List<Order> result = new ArrayList<Order>();
        for (Order order : getOrdersForTransition()) {
            boolean autoAdvance = shouldAutoAdvance(order);
            if (autoAdvance) {
                if (filter(order)) {
                    // Orders whose next state equals their current state are skipped, so no edit
                    // records a change that did not happen.
                    if (!order.getStatus().getNext().equals(order.getStatus())) {
                        result.add(order);
                    }
                }
            }
        }
        return result;
    }

    private boolean shouldAutoAdvance(Order order) {
        OrderState status = order.getStatus();
        Collection<StatusTransition<?>> enabledTransitions = StatusTransition
                .getEnabledTransitions(
                        StatusTransition.getAllStatusTransitions(status),
                        status);
        Collection<StatusTransition<?>> selectedTransitions = getEnabledTransitions(status);
        Collection<?> result = CollectionUtils
                .disjunction(enabledTransitions, selectedTransitions);
        return result.isEmpty();
    }

    private Collection<StatusTransition<?>> getEnabledTransitions(final OrderState state) {
        return StatusTransition.getEnabledTransitions(getTransitions(),
                state);
    }

    protected Collection<StatusTransition<?>> getTransitions() {
        // Returns a new mutable list on each call, so changes made by a caller do not affect the
        // action.
        return new ArrayList<StatusTransition<?>>(Collections.<StatusTransition<?>> singleton(transition));
    }

    protected void updateDisplay() {
        displayUpdate.run();
    }

    protected boolean filter(Order order) {
        return true;
    }

    public List<Order> getOrdersForTransition() {
        // Calls the provider on every invocation, and both isEnabled and getStates go through
        // here, so each of them fetches the orders again.
        List<Order> result = new ArrayList<Order>();
        for (Order order : getOrdersUnfiltered()) {
            Collection<StatusTransition<?>> enabledTransitions = getEnabledTransitions(order
                    .getStatus());
            if (!enabledTransitions.isEmpty()) {
                result.add(order);
            }
        }
        return result;
    }

    protected List<Order> getOrdersUnfiltered() {
        try {
            return orderProvider.call();
        } catch (Exception e) {
            // Checked exceptions from the provider are wrapped, so callers of this method need not
            // declare them.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isEnabled() {
        // Enabled exactly when at least one provided order is in a state that enables one of this
        // action's transitions.
        return !getOrdersForTransition().isEmpty();
    }

    protected abstract boolean execute();

    /**
     * Returns the distinct current states of the orders this action applies to;
     * MetaActionProcessor matches these against its multi-transition states.
     */
    Collection<OrderState> getStates() {
        List<Order> ordersForTransition = getOrdersForTransition();
        Collection<OrderState> result = new HashSet<OrderState>(CollectionUtils
                .collect(ordersForTransition, new Transformer() {
                    public Object transform(Object object) {
                        return ((Order) object).getStatus();
                    };
                }));
        return result;
    }

}
