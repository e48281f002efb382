/*
 * Holds a sorted set of shipping choices plus the one currently selected. The first option added
 * becomes the selection, and setting a selection also adds it to the set. Equality looks only at
 * the options, while ordering compares the selected options' prices.
 */
package de.bradevia.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

import net.jakobmagiera.persistence.Persistent;

public class ShippingOptions implements Comparable<ShippingOptions>,Persistent {
    /**
     * A TreeSet sorts by ShippingInformation.compareTo, so an option with the same name and price
     * as an existing one is not added twice.
     */
    private Collection<ShippingInformation> options = new TreeSet<ShippingInformation>();
    private ShippingInformation chosenOption;
    
    public void addOption(ShippingInformation option) {
        options.add(option);
        if(chosenOption==null)
            chosenOption = option;
    }
    
    public void removeOption(ShippingInformation option) {
        // Leaves chosenOption unchanged, even when it is the one removed.
        options.remove(option);
    }

    public Collection<ShippingInformation> getOptions() {
        // Returns a read-only snapshot in name-then-price order; later changes to this object are
        // not reflected in it.
        return Collections.unmodifiableList(new ArrayList<ShippingInformation>(options));
    }

    public ShippingInformation getChosenOption() {
        return chosenOption;
    }

    public void setChosenOption(ShippingInformation chosenOption) {
        // Adding first keeps the selection inside the option set.
        addOption(chosenOption);
        this.chosenOption = chosenOption;
    }
    
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof ShippingOptions))
            return false;
        ShippingOptions shippingOptions = (ShippingOptions)o;
        return getOptions().equals(shippingOptions.getOptions());
    }
    
    @Override
    public int hashCode() {
        return getOptions().hashCode();
    }

    public int compareTo(ShippingOptions o) {
        // Compares by the selected option's price, so both objects need a selection.
        return getChosenOption().getPrice().compareTo(o.getChosenOption().getPrice());
    }
    
    public void clearOptions() {
        options.clear();
        chosenOption = null;
    }
}
