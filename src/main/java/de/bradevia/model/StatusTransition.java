/*
 * Models a named per-order-state switch whose value type is generic. Identity, hashing and
 * ordering depend only on the name. The static helpers gather the nine transitions exposed by an
 * OrderState and filter them by value type, by whether the state reports them active, or by name.
 * The name is also the key suffix for the localized menu label and tooltip.
 */
package de.bradevia.model;

import de.bradevia.localization.ResourceProvider;

import java.util.ArrayList;
import java.util.Collection;

import net.jakobmagiera.persistence.Persistent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class StatusTransition<T> implements Persistent,Comparable<StatusTransition<T>> {

    private final String name;
    private T transitionValue;
    /**
     * Transient, so the owner is lost on serialization and must be restored with setOwner.
     */
    private transient OrderState owner;

    public StatusTransition(T transitionValue, String name, OrderState owner) {
        this.name = name;
        this.transitionValue = transitionValue;
        this.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StatusTransition)) {
            return super.equals(o);
        }
        // Only names are compared; two transitions with the same name but different values are
        // equal.
        return ((StatusTransition) o).getName().equals(getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    public int compareTo(StatusTransition<T> o) {
        return getName().compareTo(o.getName());
    }

    public T getTransitionValue() {
        return transitionValue;
    }

    public void setTransitionValue(T transitionToEnable) {
        this.transitionValue = transitionToEnable;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }

    public static Collection<StatusTransition<?>> getAllStatusTransitions(OrderState owner) {
        // The list holds the owner's nine transitions in this fixed order, which is also the order
        // of the filtered results.
        Collection<StatusTransition<?>> _return = new ArrayList<StatusTransition<?>>();
        _return.add(owner.getEmailTemplatesForGenerationST());
        _return.add(owner.getInvoiceTemplatesForGenerationST());
        _return.add(owner.getPackingListTemplatesForGenerationST());
        _return.add(owner.getAutoleavefeedbackST());
        _return.add(owner.getAutofetchfeedbackST());
        _return.add(owner.getGenerateAddressesST());
        _return.add(owner.getSetShippingDateST());
        _return.add(owner.getSetPaidDateST());
        _return.add(owner.getCheckPaymentReceivedST());
        return _return;
    }

    public static Collection<StatusTransition<Boolean>> getBooleanStatusTransitions(OrderState owner) {
        return CollectionUtils.select(getAllStatusTransitions(owner), new Predicate() {

            public boolean evaluate(Object o) {
                // A null value fails the instanceof test, so transitions without a value are
                // excluded.
                return ((StatusTransition<?>) o).getTransitionValue() instanceof Boolean;
            }
        });
    }

    public static Collection<StatusTransition<?>> getEnabledTransitions(Collection<StatusTransition<?>> allStatusTransitions, final OrderState status) {
        return CollectionUtils.select(allStatusTransitions, new Predicate() {

            public boolean evaluate(Object o) {
                // Keeps only the transitions that the given state reports as active.
                return status.isActive((StatusTransition<?>)o);
            }
        });
    }

    public String getLocalizedName() {
        // The label key is "TEXT_Menu_" plus the name, e.g. "TEXT_Menu_X" for a transition named
        // X.
        return ResourceProvider.instance().getText("TEXT_Menu_" + getName());
    }

    public String getLocalizedDescription() {
        return ResourceProvider.instance().getText("TEXT_Tooltip_" + getName());
    }

    public static <T> StatusTransition<T> findByName(OrderState owner, final String name) {
        // CollectionUtils.find returns the first transition whose name matches, or null when none
        // does. The cast to the caller's type parameter is unchecked.
        return (StatusTransition<T>) CollectionUtils.find(getAllStatusTransitions(owner), new Predicate() {
            public boolean evaluate(Object o) {
                return ((StatusTransition) o).getName().equals(name);
            }
        });
    }

    public void setOwner(OrderState owner) {
        this.owner = owner;
    }

    public OrderState getOwner() {
        return owner;
    }
}
