package de.bradevia.config;

import de.bradevia.model.annotation.PreferredColumnWidth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jakobmagiera.lang.reflection.Hidden;
import net.jakobmagiera.lang.reflection.SortOrder;
import net.jakobmagiera.persistence.Persistent;

import org.apache.commons.logging.LogFactory;

/**
 * Models an bradevia user.
 * An abstract user is the superclass for ebay users and agent customers. It
 * contains attributes and logic common to both user types.
 * Bradevia differentiates between an Ebay user (and his bradevia users), which
 * list products on ebay, and agent customers that have things sold by bradevia.
 */
public abstract class AbstractUser implements OrderOwner, Comparable<AbstractUser>, Persistent {

	/** The username of the user. */
	@SortOrder(n=1)
	@PreferredColumnWidth(width=130)
	protected String username;

	/**
	 * Starts at 0 for a new user. The setter only stores and logs the count; it does not check for
	 * negative values.
	 */
	@SortOrder(n=2)
	@PreferredColumnWidth(width=80)
	private int numberofsales = 0;

	/**
	 * addChild keeps this list free of duplicates. Duplicates are judged by equals, which compares
	 * usernames ignoring case.
	 */
	@Hidden
	private final List<AbstractUser> children = new ArrayList<AbstractUser>();

	@Override
	public int getNumberofsales() {
		return this.numberofsales;
	}

	public void setNumberofsales(int numberofsales) {
		this.numberofsales = numberofsales;
		LogFactory.getLog(getClass()).debug("setNumberofsales=" + numberofsales + " for user " + getUsername());
	}

	/**
	 * Add a subordinate user.
	 * @param child
	 * @return <b>true</b> if the user was added, <b>false</b> if it was already added
	 */
	boolean addChild(AbstractUser child) {
		// contains uses equals, so a child whose username differs from an existing one only in
		// case is rejected.
		if (!children.contains(child)) {
			return children.add(child);
		} else {
			return false;
		}
	}

	/**
	 * Remove a subordinate user.
	 * @param child
	 * @return <b>true</b> if the user was removed, <b>false</b> if it was not removed
	 */
	boolean removeChild(AbstractUser child) {
		return children.remove(child);
	}

	public List<AbstractUser> getChildren() {
		// Read-only view. The list changes only through the package-private addChild and
		// removeChild.
		return Collections.unmodifiableList(children);
	}

	@Override
	public String getUsername() {
		return this.username;
	}

	@Override
	public String toString() {
		return getUsername();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AbstractUser)) {
			// Object.equals compares identity, and other cannot be this here, so the result is
			// always false.
			return super.equals(other);
		}

		// Both usernames must be non-null. An EbayUser and an AgentCustomer whose usernames match
		// ignoring case count as equal.
		return getUsername().equalsIgnoreCase( ( (AbstractUser)other ).getUsername() );
	}

	/**
	 * Lowercasing matches equalsIgnoreCase, so "Anna" and "ANNA" get the same hash.
	 */
	@Override
	public int hashCode() {
		// usernames are compared case insensitively
		return getUsername().toLowerCase().hashCode();
	}

	@Override
	public int compareTo(AbstractUser other) {
		// Lowercasing gives a case-insensitive order: "bob" sorts before "Carl", where plain
		// compareTo would put "Carl" first.
		return getUsername().toLowerCase().compareTo(other.getUsername().toLowerCase());
	}
}
