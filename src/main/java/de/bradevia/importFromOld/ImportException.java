package de.bradevia.importFromOld;

import de.bradevia.config.OrderOwner;

/**
 * An error occured during import.
 */
public class ImportException extends Exception {
	/**
	 * Id of the auction
	 */
	private final String auctionID;

	/**
	 * Attribute in error.
	 */
	private final String attributeInError;
	/**
	 * Owner whose data where affected.
	 */
	private final OrderOwner owner;
	/**
	 * Name of the article.
	 */
	private final String articlename;
	/**
	 * Value of the attribute.
	 */
	private final String attributeValue;

	/**
	 * Creates an <code>ImportException</code> describing the affected article,
	 * auction and attribute.
	 * 
	 * @param articleName
	 *            name of the article
	 * @param id
	 *            id of the auction
	 * @param attribute
	 *            attribute in error
	 * @param value
	 *            value of the attribute
	 * @param message
	 *            <code>String</code> describing the error
	 * @param owner
	 *            owner whose data were affected
	 */
	ImportException(final String articleName, final String id,
			final String attribute, final String value, final String message,
			final OrderOwner owner) {
		// The message goes to Exception and is returned by getMessage(); the other fields only add
		// context.
		super(message);
		auctionID = id;
		articlename = articleName;
		attributeInError = attribute;
		attributeValue = value;
		this.owner = owner;
	}

	/**
	 * Creates a simple ImportException.
	 * 
	 * @param id
	 * @param message
	 * @param owner
	 */
	ImportException(final String id, final String message,
			final OrderOwner owner) {
		// The short form leaves article name, attribute and value null, so readers of those
		// getters must handle null.
		this(null, id, null, null, message, owner);
	}

	public String getAuctionID() {
		return auctionID;
	}

	public String getAttributeInError() {
		return attributeInError;
	}

	public String getArticlename() {
		return articlename;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public OrderOwner getOwner() {
		return owner;
	}
}
