package de.bradevia.model;

import java.io.Serializable;
import java.net.URL;

import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.util.Nulltoolkit;

/**
 * represents one article
 */
public class ArticleInformation implements Serializable,
		Comparable<ArticleInformation>, Persistent {

	/**
	 * name of the article
	 */
	private String name;

	/**
	 * article number
	 */
	private String number;

	/**
	 * URL for the picture
	 */
	private URL pictureURL;

	/**
	 * Is PictureURL already set? May not be <code>null</code>
	 */
	private Boolean picUrlLoaded = false;

	/**
	 * constructor
	 * 
	 * @param n
	 *            name
	 * @param nr
	 *            article number
	 */
	ArticleInformation(final String n, final String nr) {
		name = n;
		number = nr;
	}

	/**
	 * Getter for number
	 * 
	 * @return the number
	 */
	public String getNumber() {
		// A null number is replaced by "" and stored, so this never returns null and equals and
		// hashCode can concatenate without null checks.
		if (number == null) {
			number = "";
		}

		return number;
	}

	/**
	 * Getter for name
	 * 
	 * @return the name
	 */
	public String getName() {
		if (name == null) {
			name = "";
		}

		return name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return getName();
	}

	/**
	 * compares two {@link ArticleInformation} on base of their names
	 * 
	 * @param other
	 *            other article information.
	 * @return a positive value if this is bigger than other, 0 if equal, a
	 *         negative value if other is bigger than this
	 */
	public int compareTo(final ArticleInformation other) {
		Integer nullComparison = Nulltoolkit.compareNull(this, other);
		if (nullComparison != null) {
			return nullComparison;
		}

		String name1 = other.getName();
		nullComparison = Nulltoolkit.compareNull(getName(), name1);
		if (nullComparison != null) {
			return nullComparison;
		}

		// Orders by name only, so articles that share a name compare as 0 even when their numbers
		// differ and equals is false.
		return getName().compareTo(name1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ArticleInformation)) {
			return false;
		}
		ArticleInformation other = (ArticleInformation) obj;
		// equals and hashCode use the same joined string of name and number, which keeps them
		// consistent.
		return (getName() + getNumber())
				.equals(other.getName() + other.getNumber());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return (getName() + getNumber()).hashCode();
	}

	/**
	 * set the new article number
	 * 
	 * @param n
	 *            new article number
	 */
	public void setNumber(final String n) {
		number = n;
	}

	/**
	 * set the new name of the article
	 * 
	 * @param n
	 *            new article name
	 */
	public void setName(final String n) {
		name = n;
	}

	/**
	 * get the picture URL
	 * 
	 * @return the picture URL
	 */
	public URL getPictureURL() {
		return pictureURL;
	}

	/**
	 * Sets the picture URL
	 * 
	 * @param pictureURL
	 *            picture URL
	 */
	public void setPictureURL(final URL pictureURL) {
		// The flag is set even for a null URL, so "set to nothing" can be told apart from "never
		// set".
		picUrlLoaded = true;
		this.pictureURL = pictureURL;
	}

	/**
	 * Returns <code>true</code> if the picture URL has already set
	 * 
	 * @return <code>true</code> iff the picture URL has already set,
	 *         <code>false</code> else
	 */
	public boolean isPicUrlLoaded() {
		// For backwards compatibility
		if (picUrlLoaded == null) {
			// Instances read from data stored without this field have it null; they count as not
			// loaded, and the flag is stored as false.
			picUrlLoaded = false;
		}
		return picUrlLoaded;
	}

}
