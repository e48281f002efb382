package de.bradevia.model;

import de.bradevia.config.AgentCustomer;

/**
 * Node representing an agent customer.
 */
public class AgentCustomerNode extends UserNode<AgentCustomer> {

	/**
	 * Creates a new <code>AgentCustomerNode</code>
	 * 
	 * @param obj
	 *            user object
	 */
	public AgentCustomerNode(final AgentCustomer obj) {
		// All behaviour comes from UserNode; this only fixes the user type to AgentCustomer.
		super(obj);
	}
}
