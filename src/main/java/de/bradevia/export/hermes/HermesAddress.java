/*
 * Holds one shipping address in the form a parcel export needs: first and last name, an optional
 * extra line, street and house number, postal code, city, an Irish county and a country. fillFrom
 * fills it from a general Address in four steps: it splits the name, the street line and the
 * postal-code line with inherited parsers, picks the country, validates, and then notifies
 * listeners once. Validation goes field by field through validateField, which handles county and
 * postal code here and leaves the other fields to the parent class. Every setter notifies
 * listeners after storing its value.
 */
package de.bradevia.export.hermes;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.export.AbstractExtendedExportAddress;
import de.bradevia.export.AddressConversionException;
import de.bradevia.model.Address;
import de.bradevia.model.annotation.MinMaxEditSize;

import java.lang.reflect.Field;

import net.jakobmagiera.lang.reflection.SortOrder;
import net.jakobmagiera.util.Pair;

public class HermesAddress extends AbstractExtendedExportAddress {
    /**
     * Countries returned by getValidCountries, in this order; getPostalCodeLength gives a specific
     * length for only part of them and falls back to 10 for the rest.
     */
    private static final CountryCodeType[] COUNTRY_CODES = { CountryCodeType.BE, CountryCodeType.DK,
            CountryCodeType.DE, CountryCodeType.EE, CountryCodeType.FI, CountryCodeType.FR, CountryCodeType.IE,
            CountryCodeType.IT, CountryCodeType.LV, CountryCodeType.LT, CountryCodeType.LU, CountryCodeType.MC,
            CountryCodeType.NL, CountryCodeType.AT, CountryCodeType.PL, CountryCodeType.PT, CountryCodeType.SE,
            CountryCodeType.SK, CountryCodeType.SI, CountryCodeType.ES, CountryCodeType.CZ, CountryCodeType.HU,
            CountryCodeType.GB };

    /**
     * The string fields start empty, so getters return empty strings rather than null before
     * fillFrom runs; only country starts as null.
     */
    @SortOrder(n = 1)
    @MinMaxEditSize(max = 20, size = 20)
    private String firstname        = "";

    @SortOrder(n = 2)
    @MinMaxEditSize(max = 25, size = 15)
    private String lastname         = "";

    @SortOrder(n = 3)
    @MinMaxEditSize(max = 15, size = 15)
    private String additionalAddressLine = "";

    @SortOrder(n = 4)
    @MinMaxEditSize(max = 27, size = 15)
    private String street           = "";

    @SortOrder(n = 5)
    @MinMaxEditSize(max = 5, size = 5)
    private String housenumber      = "";

    @SortOrder(n = 6)
    @MinMaxEditSize(max = 5, size = 5)
    private String postalCode       = "";

    @SortOrder(n = 7)
    @MinMaxEditSize(max = 25, size = 20)
    private String city             = "";
    
    /**
     * Filled only for Irish addresses by fillFrom; it gets its own length check and is shown in
     * the panel only when the country is Ireland.
     */
    @SortOrder(n = 8)
    @MinMaxEditSize(max = 25, size = 20)
    private String county = "";
    
    @SortOrder(n = 9)
    private CountryCodeType country;

    @Override
    public HermesAddress fillFrom(Address src,
            CountryCodeType selectedCountry) {
        Pair<String, String> nameSplit = parseName(src.getName());
        firstname = nameSplit.getFirst();
        lastname = nameSplit.getSecond();

        // Address lines are read front to back. With three or more lines, the first is the
        // additional line, the next is street and house number, and the next is postal code and
        // city. Lines after the third are ignored. With two lines there is no additional line, and
        // with one there is only the postal code and city line. An address without lines is
        // refused.
        int idx = 0;
        if (src.getAddresslines().size() > 2) {
            additionalAddressLine = src.getAddresslines().get(idx++);
        } else {
            additionalAddressLine = "";
        }
        // street is cleared before the branch, so an address with a single line leaves it empty.
        street = "";
        if (src.getAddresslines().size() > 1) {
            Pair<String, String> streetSplit = parseStreet(src
                    .getAddresslines().get(idx++));
            street = streetSplit.getFirst();
            housenumber = streetSplit.getSecond();
        }

        // This check comes after both branches: with an empty list both size tests fail and no
        // line has been read, so the exception is raised before get(idx) could fail.
        if (src.getAddresslines().isEmpty()) {
            throw new AddressConversionException(src, "Adresse braucht mindestens eine Zeile");
        }
        // idx now points at the last relevant line: 2 for three or more lines, 1 for two lines, 0
        // for one.
        Pair<String, String> cityPlz = parsePostalCodeAndCity(src
                .getAddresslines().get(idx++));
        // Bei Irland enthält die letzte Zeile Stadt und County statt Postleitzahl und Stadt
        if (CountryCodeType.IE.equals(src.getCountryCode())) {
            city = cityPlz.getFirst();
            county = cityPlz.getSecond();
        } else {
            postalCode = cityPlz.getFirst();
            city = cityPlz.getSecond();
        }
        // The address keeps its own country when isInternational reports it as international
        // against the selected country; otherwise the selected country is used.
        if (isInternational(src.getCountryCode(), selectedCountry)) {
            country = src.getCountryCode();
        } else {
            country = selectedCountry;
        }
        // Validation runs on the finished fields; if it throws, fireChange is not reached and
        // listeners hear nothing.
        validate(src);
        fireChange();
        return this;
    }

    @Override
    protected void validateField(Address address, Field field) {
    	// county is checked against a limit of 25 only for Irish addresses; for other countries it
    	// falls through to the parent's check like any other field. postalCode is always checked
    	// here, with a limit that depends on the country.
    	if ("county".equals(field.getName()) && CountryCodeType.IE.equals(getCountry())) {
    		assertWithMessage(address, county, 
    				getLocalizedNameForField(field), 25);
    	} else if ("postalCode".equals(field.getName())) {
    		assertWithMessage(address, postalCode, 
    				getLocalizedNameForField(field), getPostalCodeLength(getCountry()));
    	} else {
    	   super.validateField(address, field);
    	}
    }
    
    /**
     * Maps a country to the postal-code limit used in validation: 5 for the first group, 4 for the
     * second, and 10 for any other country or for null. Example: AT gives 4, while GB matches
     * neither group and gets 10.
     */
    private static int getPostalCodeLength(CountryCodeType countryCode) {
        if (CountryCodeType.DE == countryCode
                || CountryCodeType.FI == countryCode
                || CountryCodeType.FR == countryCode
                || CountryCodeType.ES == countryCode
                || CountryCodeType.MC == countryCode
                || CountryCodeType.IT == countryCode
                || CountryCodeType.EE == countryCode) {
            return 5;
        } else if (CountryCodeType.AT == countryCode
                || CountryCodeType.DK == countryCode
                || CountryCodeType.CH == countryCode
                || CountryCodeType.LU == countryCode
                || CountryCodeType.HU == countryCode
                || CountryCodeType.BE == countryCode) {
            return 4;
        } else {
            return 10;
        }
    }
    
    @Override
    public String getFirstname() {
        return firstname;
    }

    /**
     * Each setter stores the value first and then calls fireChange, so listeners see the new
     * value.
     */
    @Override
    public void setFirstname(String firstname) {
        this.firstname = firstname;
        fireChange();
    }

    @Override
    public String getLastname() {
        return lastname;
    }

    @Override
    public void setLastname(String lastname) {
        this.lastname = lastname;
        fireChange();
    }

    public String getAdditionalAddressLine() {
        return additionalAddressLine;
    }

    public void setAdditionalAddressLine(String addressline1) {
        this.additionalAddressLine = addressline1;
        fireChange();
    }

    @Override
    public String getStreet() {
        return street;
    }

    @Override
    public void setStreet(String street) {
        this.street = street;
        fireChange();
    }

    @Override
    public String getPostalCode() {
        return postalCode;
    }

    @Override
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        fireChange();
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public void setCity(String city) {
        this.city = city;
        fireChange();
    }

    public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
        fireChange();
	}

	/**
	 * Three-letter form of the current country, the same form the CSV export writes.
	 */
	public String getISO3Country() {
        return Address.getISO3Country(getCountry());
    }

    @Override
    public CountryCodeType getCountry() {
        return country;
    }

    @Override
    public void setCountry(CountryCodeType country) {
        this.country = country;
        fireChange();
    }

    @Override
    public String getHousenumber() {
        return housenumber;
    }

    @Override
    public void setHousenumber(String housenumber) {
        this.housenumber = housenumber;
        fireChange();
    }

    @Override
    public CountryCodeType[] getValidCountries() {
        return COUNTRY_CODES;
    }
}
