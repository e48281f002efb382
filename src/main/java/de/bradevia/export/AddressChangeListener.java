package de.bradevia.export;

import de.bradevia.model.Address;

/**
 * Interface zum Aktualisieren von 'abgesetzten' Adressformularen
 * 
 */
public interface AddressChangeListener {

    /**
     * Receives the new source address so a dependent form can refill and redraw itself.
     */
    public void sourceAddressChanged(Address a);
}
