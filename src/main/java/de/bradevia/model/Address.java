package de.bradevia.model;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.BradeviaConstants;
import de.bradevia.export.deutschepost.DeutschePostAddress;
import de.bradevia.export.dpd.DPDAddress;
import de.bradevia.export.hermes.HermesAddress;
import de.bradevia.localization.ResourceProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.jakobmagiera.persistence.Persistent;
import net.jakobmagiera.util.Nulltoolkit;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingx.renderer.StringValue;

/**
 * Address of an buyer or article.
 */
public class Address implements Serializable, Persistent {
	/**
	 * <code>CountryCodeType</code> to <code>String</code> adapter
	 */
	public static final StringValue COUNTRY_CODE_TO_STRING = new StringValue() {

		public String getString(final Object value) {
			return getCountryName((CountryCodeType) value);
		}
	};

	/**
	 * Lower case country display name --> <code>Locale</code> mapping.
	 */
	private static final Map<String, Locale> LOCALE_MAP = new HashMap<String, Locale>();

	/**
	 * Combination of all valid <code>Countries</code> by all export-providers.
	 */
	public static final CountryCodeType[] ALL_COUNTRIES = getAllCountries();

	/**
	 * First line of the address, reserved for name and so on. Also for company.
	 */
	private String name = "";
	/**
	 * All other lines of the address.
	 */
	private List<String> addresslines = new ArrayList<String>();
	/**
	 * Name of the country
	 */
	private String country = "";
	/**
	 * Code for the country
	 */
	private CountryCodeType countryCode;

	/**
	 * Creates a new <code>Address</code> and add a default name, country and
	 * two lines.
	 */
	public Address() {
		// Every new Address starts with a placeholder name, two placeholder lines and Germany.
		// addAddressLine appends after the placeholders unless clearAddressLines is called first.
		setName(ResourceProvider.instance().getText("TEXT_No_Name"));
		addAddressLine(ResourceProvider.instance().getText("TEXT_No_Street"));
		addAddressLine(ResourceProvider.instance().getText("TEXT_No_City"));
		setCountryCode(CountryCodeType.DE);
	}

	/**
	 * Adds the <code>line</code> to the addresslines. Whitespaces at the
	 * beginning and and of <code>line</code> will be removed.
	 * 
	 * @param line
	 */
	public void addAddressLine(final String line) {
		// Trims the line, so a null line throws NullPointerException.
		addresslines.add(line.trim());
	}

	/**
	 * Adds the <code>line</code> to the addresslines at index
	 * <code>index</code>. Whitespaces at the beginning and and of
	 * <code>line</code> will be removed.
	 * 
	 * @param line
	 * @param index
	 */
	public void addAddressLine(final String line, final int index) {
		addresslines.add(index, line.trim());
	}

	/**
	 * Replaces the line of the addresslines at index <code>index</code> with
	 * <code>line</code>.
	 * 
	 * @param line
	 * @param index
	 */
	public void setAddressLine(final int index, final String line) {
		// Unlike addAddressLine, this neither trims nor rejects null.
		addresslines.set(index, line);
	}

	/**
	 * Return the <code>List</code> of <code>addresslines</code>. The
	 * <code>List</code> is unmodifiable.
	 * 
	 * @return unmodifiable <code>List</code>
	 */
	public List<String> getAddresslines() {
		// Read-only view of the live list, so later changes show through.
		return Collections.unmodifiableList(addresslines);
	}

	/**
	 * Returns the name of the country.
	 * 
	 * @return <code>country</code>
	 */
	public String getCountry() {
		// Derived from the country code, not from the country field; null when no code can be
		// found.
		return getCountryName(getCountryCode());
	}

	/**
	 * Returns <code>Address</code> format for letters, packets and other
	 * documents. This is different to <code>toString()</code>, where the focus
	 * lies on short output for GUIs.
	 * 
	 * @return <code>String</code> in letter format.
	 */
	public String getLetterString(final CountryCodeType reference) {
		return toString(reference);
	}

	/**
	 * Formats the address line by line; the country is appended if it differs
	 * from <code>reference</code>.
	 * 
	 * @param reference
	 * @return the formatted address
	 */
	private String toString(final CountryCodeType reference) {
		StringBuffer buffer = new StringBuffer(getName());
		buffer.append(BradeviaConstants.NEWLINE);
		for (final String line : addresslines) {
			buffer.append(line);
			buffer.append(BradeviaConstants.NEWLINE);
		}
		// The country line is left out when the code equals reference, so domestic letters carry
		// no country.
		if (!Nulltoolkit.equals(reference, getCountryCode())) {
			buffer.append(getCountry());
		}
		return buffer.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return toString(null);
	}

	/**
	 * Returns the name of the person or the company.
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the <code>Address</code>.
	 * 
	 * @param name
	 *            person or company
	 */
	public void setName(final String name) {
		this.name = name.trim();
	}

	/**
	 * Remove all lines from this collection.
	 */
	public void clearAddressLines() {
		addresslines.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof Address)) {
			// obj is not an Address here, so the identity check in Object.equals always gives
			// false.
			return super.equals(obj);
		}
		Address other = (Address) obj;

		if (!Nulltoolkit.equals(getName(), other.getName())) {
			return false;
		}

		// Compares display names derived from the codes, not the codes themselves.
		if (!Nulltoolkit.equals(getCountry(), other.getCountry())) {
			return false;
		}

		if (!getAddresslines().equals(other.getAddresslines())) {
			return false;
		}

		return true;
	}

	/**
	 * The number of lines in this <code>Address</code>.
	 * 
	 * @return amount of lines
	 */
	public int getNumberOfLines() {
		// The 2 counts the name line and the country line, e.g. two address lines give 4.
		return getAddresslines().size() + 2;
	}

	/**
	 * Gets this <code>Address</code> as a comma separated oneliner.
	 * 
	 * @return oneliner
	 */
	public String toOnelineString() {
		StringBuffer buffer = new StringBuffer(getName());
		// Comma without a space, e.g. "Name,Street,City,Country".
		char c = ',';
		buffer.append(c);
		for (String line : addresslines) {
			buffer.append(line);
			buffer.append(c);
		}
		buffer.append(getCountry());
		return buffer.toString();
	}

	/**
	 * Removes the line of the addresslines at index <code>index</code>.
	 * 
	 * @param index
	 */
	public void removeAddressLine(final int index) {
		addresslines.remove(index);
	}

	/**
	 * Get the code of the country
	 * 
	 * @return code of the country
	 */
	public CountryCodeType getCountryCode() {
		// Older stored addresses hold only the country name. The code is resolved from it on first
		// access and cached. If it cannot be resolved it stays null, and the lookup runs again on
		// every call.
		if (countryCode == null) {
			// Backwards compatibility
			countryCode = getCountryCode(country);
		}
		return countryCode;
	}

	/**
	 * Set the code of the country
	 * 
	 * @param countryCode
	 *            for the country
	 */
	public void setCountryCode(final CountryCodeType countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Get the name of the country.
	 * 
	 * @param countryCode
	 *            the code for the country
	 * @return the name of the country
	 */
	public static String getCountryName(final CountryCodeType countryCode) {
		if (countryCode == null) {
			return null;
		}

		// The first available locale with a matching country gives the name in the default display
		// language. Codes without a locale fall back to the resource key "Country_" plus the enum
		// name, or to that key itself if it has no translation.
		for (final Locale loc : Locale.getAvailableLocales()) {
			if (loc.getCountry().equals(countryCode.toString())) {
				return loc.getDisplayCountry();
			}
		}
		return ResourceProvider.instance().getText(
				"Country_" + countryCode.name());
	}

	/**
	 * Gathers all known <code>Countries</code> from the providers. There may be
	 * countries without proper locales in it.
	 * 
	 * @return all valid <code>Countries</code> known
	 */
	private static CountryCodeType[] getAllCountries() {
		// A HashSet drops countries that several providers list, so the order of the resulting
		// array is not defined.
		final Collection<CountryCodeType> collection = new HashSet<CountryCodeType>();
		collection.addAll(Arrays.asList(new HermesAddress().getValidCountries()));
		collection.addAll(Arrays.asList(new DeutschePostAddress()
				.getValidCountries()));
		collection.addAll(Arrays.asList(new DPDAddress().getValidCountries()));

		// CH is always included, whether or not a provider lists it.
		collection.add(CountryCodeType.CH);

		return collection.toArray(new CountryCodeType[] {});
	}

	/**
	 * Get the code for the country
	 * 
	 * @param country
	 *            the name of the country
	 * @return the code for the country
	 */
	public static CountryCodeType getCountryCode(final String country) {
		if (StringUtils.isEmpty(country)) {
			return null;
		}
		Locale locale = getLocale(country);
		if (locale != null) {
			return CountryCodeType.fromValue(locale.getCountry());
		}

		return null;

	}

	/**
	 * Gets the iso3 countryname for the given <code>CountryCodeType</code>,
	 * e.g. <code>DEU</code> for <code>CountryCodeType.DE</code>.
	 * 
	 * @param countryCode
	 *            search this
	 * @return the iso3 countryname
	 */
	public static String getISO3Country(CountryCodeType countryCode) {
		if (countryCode == null) {
			return null;
		}

		for (final Locale loc : Locale.getAvailableLocales()) {
			if (loc.getCountry().equals(countryCode.toString())) {
				return loc.getISO3Country();
			}
		}
		return null;
	}

	/**
	 * Retrieves the appropriate <code>Locale</code> for this country
	 * 
	 * @param country
	 * @return the matching <code>Locale</code> or <code>null</code>
	 */
	private static Locale getLocale(final String country) {
		String name = "";

		if (country != null) {
			name = country.toLowerCase();
		}

		// Filled once on the first lookup. Keys are lower-cased country names in every available
		// display language, so a name given in any of them, in any case, finds its locale.
		if (LOCALE_MAP.isEmpty()) {
			for (final Locale loc : Locale.getAvailableLocales()) {
				// Initialize cache, on first run
				// Iterate all available locales
				// .. against the displayname in current localization
				LOCALE_MAP.put(loc.getDisplayCountry().toLowerCase(), loc);

				// .. against the displayname on every localization
				for (final Locale loc2 : Locale.getAvailableLocales()) {
					// Where two locales share a display name, the one put last wins.
					LOCALE_MAP.put(loc.getDisplayCountry(loc2).toLowerCase(),
							loc);
				}
			}
		}
		return LOCALE_MAP.get(name);
	}

	/**
	 * Is the <code>CountryCodeType</code> foreign compared to the countrycode
	 * of this <code>Address</code>?
	 * 
	 * @param country
	 *            to check
	 * @return <code>true</code> if <code>country</code> is foreign,
	 *         <code>false</code> else
	 */
	public boolean isInternational(CountryCodeType country) {
		return isInternational(getCountryCode(), country);
	}

	/**
	 * Is <code>country2</code> different to <code>country1</code>?
	 * 
	 * @param country1
	 * @param country2
	 * @return <code>true</code> iff the <code>CountryCodeType</code>s are
	 *         unequal, <code>false</code> else
	 */
	public static boolean isInternational(final CountryCodeType country1,
			final CountryCodeType country2) {
		// A null code on either side counts as domestic, never as international.
		if (country2 == null || country1 == null || country1.equals(country2)) {
			return false;
		} else {
			return true;
		}
	}
}
