package de.bradevia.config;

import de.bradevia.model.Address;

/**
 * The bradevia internal equivalent for an ebay user.
 */
public class AgentCustomer extends AbstractUser {

	private final String id;

	private Address address;

	private CommissionModel commissionModel;

	private BankInformation bankInformation;

	/**
	 * For <b>nonexisting</b> users.
	 * @param id The id of the user.
	 */
	AgentCustomer(String id) {
		// The id is also the username, and AbstractUser's equals, hashCode and compareTo
		// dereference it, so null is rejected here. An empty string is still accepted.
		if (id == null) {
			throw new IllegalArgumentException("Verkaufsagentenkunden-ID darf nicht leer sein");
		}
		this.id = id;
	}

	public Address getAddress() {
		// Created lazily, so this never returns null, even after setAddress(null).
		initAddress();
		return address;
	}

	private void initAddress() {
		if (address == null) {
			this.address = new Address();
		}
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	/**
	 * Returns the id of the agent customer.
	 * The id is equivalent to the username.
	 */
	public String getId() {
		return id;
	}

	public void setCommissionModel(CommissionModel commissionModel) {
		this.commissionModel = commissionModel;
	}

	/**
	 * Returs the selected commission model for the customer.
	 *
	 * @return the selected commission model, <b>null</b> if none was set
	 */
	public CommissionModel getCommissionModel() {
		return this.commissionModel;
	}

	public void setBankInformation(BankInformation bankInformation) {
		this.bankInformation = bankInformation;
	}

	public BankInformation getBankInformation() {
		// Returns a default account if none was stored. After setBankInformation(null) the default
		// comes back on the next read, so this never returns null.
		initBankInformation();
		return this.bankInformation;
	}

	private void initBankInformation() {
		if (this.bankInformation == null) {
			this.bankInformation = new BankInformation("0987654", "Auctoberbank", "0099444493", "Karl Kunde");
			this.bankInformation.setBic("ABABCCCC");
			this.bankInformation.setIban("ZTUE490300");
		}
	}

	@Override
	public String getUsername() {
		// Returns the id, not the inherited username field, so the username is fixed at
		// construction and never null.
		return id;
	}
}
