/*
 * Immutable value describing one address generation scheme by id, display name and keyword.
 * Equality, hashing, ordering and toString all use the localized name alone, so schemes sort
 * alphabetically for display.
 */
package de.bradevia.config;

import net.jakobmagiera.persistence.Persistent;

/**
 * Available address generation schemes.
 */
public class AddressGenerationScheme implements Comparable<AddressGenerationScheme>, Persistent {
	private final String localizedName;
	private final String id;
	private final String keyWord;

	/**
	 * Package-private, so instances are created only by classes in de.bradevia.config.
	 */
	AddressGenerationScheme(String id, String localizedName, String keyWord) {
		this.id = id;
		this.localizedName = localizedName;
		this.keyWord = keyWord;
	}

	@Override
	public int compareTo(AddressGenerationScheme other) {
		return getLocalizedName().compareTo(other.getLocalizedName());
	}

	public String getLocalizedName() {
		return localizedName;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return getLocalizedName();
	}

	@Override
	public int hashCode() {
		return getLocalizedName().hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AddressGenerationScheme)) {
			return false;
		}

		// The id and keyWord are ignored, so two schemes with the same localized name are equal
		// even if their ids differ.
		return ((AddressGenerationScheme)other).getLocalizedName().equals(getLocalizedName());
	}

	public String getKeyWord() {
		return keyWord;
	}
}
