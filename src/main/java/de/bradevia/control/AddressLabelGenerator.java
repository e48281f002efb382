package de.bradevia.control;

import de.bradevia.config.AddressGenerationScheme;
import de.bradevia.model.Order;

import java.util.List;

/**
 * This class handles address label generation pursuant to the user's chosen {@link AddressGenerationScheme}.
 */
public interface AddressLabelGenerator {

    /**
     * Generates Adress labels and exports them with help of the chosen {@link AddressGenerationScheme}.
     * This method use the address generation scheme with {@link AddressGenerationScheme#getId() }
     * <code>addressLabels</code> to generate adress labels. All other address generation schemes specify
     * file generation.
     * @param scheme the chosen address generation scheme
     * @param list the orders to generate addresses for
     * @return <code>false</code>, if the user cancelled the generation. Returns <code>true</code> otherwise.
     */
    boolean generateAddressLabelsForScheme(AddressGenerationScheme scheme, List<Order> list);

}
