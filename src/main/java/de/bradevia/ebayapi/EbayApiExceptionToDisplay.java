package de.bradevia.ebayapi;

import de.bradevia.gui.ErrorMessageException;

/**
 * A failure of the eBay sign-in that is shown to the user with the cause's message.
 */
public class EbayApiExceptionToDisplay extends ErrorMessageException {

	public EbayApiExceptionToDisplay(Exception cause) {
		super(cause.getLocalizedMessage(), cause);
	}
}
