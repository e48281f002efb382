/*
 * Address-export failure whose message adds, after a blank line, a German heading and the text
 * form of the offending address to the given message.
 */
package de.bradevia.export;

import de.bradevia.BradeviaConstants;
import de.bradevia.gui.ErrorMessageException;
import de.bradevia.model.Address;

import net.jakobmagiera.util.Nulltoolkit;

/**
 * Fehlerfall bei Adressuebertragung
 * 
 */
@SuppressWarnings("serial")
public class AddressConversionException extends ErrorMessageException {

    public AddressConversionException(Address address, String msg) {
        super(msg + BradeviaConstants.NEWLINE + BradeviaConstants.NEWLINE
                + "Fehlerhafte Adresse" + ":" + BradeviaConstants.NEWLINE
                + Nulltoolkit.toString(address));
    }
}
