/*
 * Mutable bank account record: the constructor sets bank code, bank name, account number and
 * holder, while BIC and IBAN stay null until their setters are called. Equality is delegated to a
 * reflective helper, and toString renders a German-labelled multi-line block.
 */
package de.bradevia.config;

import de.bradevia.BradeviaConstants;

import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.persistence.Persistent;

/**
 * Contains information about a bank account.
 */
public class BankInformation implements Persistent {

	/**
	 * Bankleitzahl.
	 */
	private String blz;

	/**
	 * Name der Bank.
	 */
	private String bankname;

	/**
	 * Kontonummer.
	 */
	private String accountnumber;

	/**
	 * Kontoinhaber.
	 */
	private String accountholder;

	/**
	 * Bank Identification Code (SWIFT).
	 */
	private String bic;

	/**
	 * International Bank Account Number.
	 */
	private String iban;

	public BankInformation(String blz, String bankname, String accountnumber,
			String accountholder) {
		this.blz = blz;
		this.bankname = bankname;
		this.accountnumber = accountnumber;
		this.accountholder = accountholder;
	}

	public String getBic() {
		return bic;
	}

	public void setBic(String bic) {
		this.bic = bic;
	}

	public String getIban() {
		return iban;
	}

	public void setIban(String iban) {
		this.iban = iban;
	}

	public String getBlz() {
		return blz;
	}

	public String getBankname() {
		return bankname;
	}

	public String getAccountnumber() {
		return accountnumber;
	}

	public String getAccountholder() {
		return accountholder;
	}

	@Override
	public boolean equals(Object other) {
		return ModelHelper.equals(this, other);
	}

	@Override
	public int hashCode() {
		// Constant, so it agrees with the reflective equals whatever fields it compares and stays
		// stable when the mutable fields change.
		return 0;
	}

	@Override
	public String toString() {
		// Each entry is "label: value" followed by BradeviaConstants.NEWLINE; a null field appears
		// as the text "null", because StringBuffer appends it that way.
		StringBuffer bankInfo = new StringBuffer("Kontoinhaber");
		bankInfo.append(": ");
		bankInfo.append(getAccountholder());
		bankInfo.append(BradeviaConstants.NEWLINE);

		bankInfo.append("Name der Bank");
		bankInfo.append(": ");
		bankInfo.append(getBankname());
		bankInfo.append(BradeviaConstants.NEWLINE);

		bankInfo.append("Bankleitzahl");
		bankInfo.append(": ");
		bankInfo.append(getBlz());
		bankInfo.append(BradeviaConstants.NEWLINE);
		// The second newline leaves a blank line between the domestic details and the BIC and IBAN
		// lines.
		bankInfo.append(BradeviaConstants.NEWLINE);

		bankInfo.append("BIC (Bank Identification Code, SWIFT)");
		bankInfo.append(": ");
		bankInfo.append(getBic());
		bankInfo.append(BradeviaConstants.NEWLINE);

		bankInfo.append("IBAN (International Bank Account Number)");
		bankInfo.append(": ");
		// No newline follows the IBAN line, so the text has no trailing line break.
		bankInfo.append(getIban());

		return bankInfo.toString();
	}

	/**
	 * Because hashCode is constant, editing a stored instance through these setters does not
	 * change its hash.
	 */
	public void setBlz(String blz) {
		this.blz = blz;
	}

	public void setBankname(String bankname) {
		this.bankname = bankname;
	}

	public void setAccountnumber(String accountnumber) {
		this.accountnumber = accountnumber;
	}

	public void setAccountholder(String accountholder) {
		this.accountholder = accountholder;
	}
}
