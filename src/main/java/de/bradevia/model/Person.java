/*
 * Buyer or contact record with an email address, an eBay name and main, shipping and billing
 * addresses. Ordering uses the main address name without regard to case. Equality also requires
 * matching eBay names, and hashCode is built from the same two values.
 */
package de.bradevia.model;

import java.io.Serializable;

import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.util.Nulltoolkit;

public class Person implements Comparable<Person>, Serializable, Persistent {

	private EmailAddress email;
	private String ebayName;
	private Address address;
	private Address shippingAddress;
	private Address billingAddress;

	/**
	 * All three addresses start as empty Address objects, so getAddress().getName() in compareTo
	 * and toString does not meet a null address unless one is later set to null.
	 */
	public Person() {
		address = new Address();
		shippingAddress = new Address();
		billingAddress = new Address();
	}

	public Address getShippingAddress() {
		return shippingAddress;
	}

	public void setShippingAddress(Address shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

	public Address getBillingAddress() {
		return address;
	}

	public void setBillingAddress(Address address) {
		this.billingAddress = address;
	}

	public EmailAddress getEmailAddress() {
		return email;
	}

	public void setEmailAddress(EmailAddress email) {
		this.email = email;
	}

	public String getEbayName() {
		return ebayName;
	}

	public void setEbayName(String ebayName) {
		this.ebayName = ebayName;
	}

	/**
	 * E.g. "Meier" and "meier" compare as 0; null names are left to Nulltoolkit.compare.
	 */
	public int compareTo(Person arg0) {
		// names may be null, so toLowerCase() runs only after the null-check
		String name1 = this.getAddress().getName();
		String name2 = arg0.getAddress().getName();
		if (name1 != null)
			name1 = name1.toLowerCase();
		if (name2 != null)
			name2 = name2.toLowerCase();
		return Nulltoolkit.compare(name1,name2);
	}

	/**
	 * Two persons are considered as equal if compareTo returns 0; additionally
	 * if their ebay names compare as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Person))
			return super.equals(obj);

		Person person = (Person) obj;
		if (compareTo(person) != 0)
			return false;
		if (Nulltoolkit.compare(getEbayName(), person.getEbayName()) != 0)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Without an eBay name the object hash is used. Otherwise the eBay name hash is added to
		// the lowercased name hash, so names differing only in case hash alike.
		if (getEbayName() == null) {
			return super.hashCode();
		} else {
			// the name may be null and is compared case-insensitively
			String name = getAddress().getName();
			return getEbayName().hashCode()
					+ (name == null ? 0 : name.toLowerCase().hashCode());
		}
	}

	@Override
	public String toString() {
		return getAddress().getName();
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}
}
