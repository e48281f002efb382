package de.bradevia.model;

import de.bradevia.config.EbayUser;

/**
 * Node representing an eBay user.
 */
public class EbayUserNode extends UserNode<EbayUser> {

	/**
	 * Creates a new <code>EbayUserNode</code>
	 * 
	 * @param obj
	 *            user object, null for the root node
	 */
	public EbayUserNode(final EbayUser obj) {
		super(obj);
	}
}
