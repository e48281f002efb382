/*
 * Runs a fixed sequence of order-state-advancing actions one at a time, starting each action only
 * after the previous one reports its result through a callback. start() first records, for each
 * configured order state with more than one enabled transition, whether each of those transitions
 * has fired. An action that covers only some of a state's transitions does not auto-advance that
 * state's orders by itself. This class therefore marks transitions as fired after each successful
 * action, and once all of a state's transitions have fired it advances the orders that every
 * involved action's filter accepts. The currentAction index is never reset, so an instance walks
 * through its actions only once.
 */
package de.bradevia.gui.action;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.model.Order;
import de.bradevia.model.OrderState;
import de.bradevia.model.StatusTransition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.magiera.jakob.rib.BackgroundWorkDisplayer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class MetaActionProcessor {

    private final OrderStateAdvancingAction[] actions;
    /**
     * Index of the next action to run; it is advanced before each run, including runs skipped
     * because the action is disabled.
     */
    private int currentAction = 0;
    private final BradeviaConfiguration configuration;

    public MetaActionProcessor(BradeviaConfiguration configuration,
            OrderStateAdvancingAction... actions) {
        this.actions = actions;
        this.configuration = configuration;
    }

    private void startImpl(
            final Map<OrderState, Map<StatusTransition<?>, Boolean>> multiTransitions) {
        if (currentAction >= actions.length) {
            return;
        }
        final OrderStateAdvancingAction action = actions[currentAction++];
        if (action.isEnabled()) {
            // A synchronous action calls this receiver before execute returns, and an asynchronous
            // one calls it when setCompleted is called, so the next action waits until then.
            action.execute(new BackgroundWorkDisplayer.ResultReceiver<Boolean>() {
                @Override
                public void receiveResult(Boolean result) {
                    if (result) {
                        for (OrderState state : action.getStates()) {
                            if (multiTransitions.containsKey(state)) {
                                Map<StatusTransition<?>, Boolean> transitionMap = multiTransitions
                                        .get(state);
                                for (StatusTransition<?> t : action.getTransitions()) {
                                    transitionMap.put(t, true);
                                }
                                // Example: state S enables T1 and T2. After T1's action succeeds
                                // the map is {T1=true, T2=false}. Only after T2's action also
                                // succeeds do S's orders advance, through the later action.
                                if (allTransitionsFired(transitionMap)) {
                                    List<Order> ordersForTransition = action.getOrdersForTransition();
                                    for (final OrderStateAdvancingAction a : findActions(transitionMap
                                            .keySet())) {
                                        // Each pass keeps only the orders that the given action's
                                        // filter accepts, so an order survives only if every
                                        // action owning a fired transition accepts it.
                                        ordersForTransition = (List<Order>) CollectionUtils.select(
                                                ordersForTransition, new Predicate() {
                                                    @Override
                                                    public boolean evaluate(Object object) {
                                                        return a.filter((Order) object);
                                                    }
                                                });
                                    }
                                    action.autoAdvance(ordersForTransition);
                                }
                            }
                        }
                    }
                    // The chain continues whether the action succeeded or failed, and the
                    // recursion ends once the index passes the last action.
                    startImpl(multiTransitions);
                }
            });
        } else {
            startImpl(multiTransitions);
        }
    }

    private Collection<OrderStateAdvancingAction> findActions(Set<StatusTransition<?>> transitions) {
        Collection<OrderStateAdvancingAction> result = new ArrayList<OrderStateAdvancingAction>();
        for (StatusTransition<?> transition : transitions) {
            OrderStateAdvancingAction action = findAction(transition);
            assert action != null : "found no action for transition " + transition;
            result.add(action);
        }
        return result;
    }

    private OrderStateAdvancingAction findAction(StatusTransition<?> transition) {
        for (OrderStateAdvancingAction a : actions) {
            // Only the first transition of each action is compared, and the first action that
            // matches is returned.
            if (a.getTransitions().iterator().next().equals(transition)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Searches for a false value, and finding none means every transition fired; this also holds
     * for an empty map.
     */
    private boolean allTransitionsFired(Map<StatusTransition<?>, Boolean> transitionMap) {
        return CollectionUtils.find(transitionMap.values(), new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                return (Boolean) object ? false : true;
            }
        }) == null;
    }

    public void start() {
        Map<OrderState, Map<StatusTransition<?>, Boolean>> multiTransitions = new HashMap<OrderState, Map<StatusTransition<?>, Boolean>>();

        for (OrderState state : configuration.getOrderstates()) {
            Collection<StatusTransition<?>> enabledTransitions = StatusTransition
                    .getEnabledTransitions(StatusTransition.getAllStatusTransitions(state), state);
            // States with a single enabled transition are left out because the action for that
            // transition advances their orders itself.
            if (enabledTransitions.size() > 1) {
                multiTransitions.put(state, new HashMap<StatusTransition<?>, Boolean>());
                for (StatusTransition<?> t : enabledTransitions) {
                    multiTransitions.get(state).put(t, false);
                }
            }
        }
        startImpl(multiTransitions);
    }

}
