package de.bradevia.export.dpd;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.export.AbstractExtendedExportAddress;
import de.bradevia.export.AddressConversionException;
import de.bradevia.model.Address;
import de.bradevia.model.annotation.MinMaxEditSize;

import net.jakobmagiera.lang.reflection.SortOrder;
import net.jakobmagiera.util.Pair;

/**
 * This (extended) address holds all necessary information to write an address
 * to the DPD CSV file. Every modification fires a change.
 * 
 */
public class DPDAddress extends AbstractExtendedExportAddress {

    /**
     * Destination countries offered for DPD; getValidCountries returns this array itself, so
     * callers share one instance.
     */
    private static final CountryCodeType[] COUNTRY_CODES = {
        CountryCodeType.BE, CountryCodeType.BG, CountryCodeType.DK, CountryCodeType.DE, CountryCodeType.EE,
        CountryCodeType.FI, CountryCodeType.FR, CountryCodeType.GR, CountryCodeType.GB, CountryCodeType.IE,
        CountryCodeType.IT, CountryCodeType.LV, CountryCodeType.LT, CountryCodeType.LU, CountryCodeType.NL,
        CountryCodeType.AT, CountryCodeType.PL, CountryCodeType.PT, CountryCodeType.RO, CountryCodeType.SE,
        CountryCodeType.SK, CountryCodeType.SI, CountryCodeType.ES, CountryCodeType.CZ, CountryCodeType.HU };

    @SortOrder(n = 1)
    @MinMaxEditSize(size = 20, max = 35)
    private String firstname = ""; //$NON-NLS-1$

    @SortOrder(n = 2)
    @MinMaxEditSize(size = 20, max = 35)
    private String lastname = ""; //$NON-NLS-1$

    @SortOrder(n = 3)
    @MinMaxEditSize(size = 20, max = 35)
    private String additionalAddressLine = ""; //$NON-NLS-1$

    @SortOrder(n = 4)
    @MinMaxEditSize(size = 20, max = 35)
    private String street = ""; //$NON-NLS-1$

    @SortOrder(n = 5)
    @MinMaxEditSize(size = 10, max = 7)
    private String housenumber = ""; //$NON-NLS-1$

    @SortOrder(n = 6)
    @MinMaxEditSize(size = 5, max = 20)
    private String postalCode = ""; //$NON-NLS-1$

    @SortOrder(n = 7)
    @MinMaxEditSize(size = 20, max = 35)
    private String city = ""; //$NON-NLS-1$

    @SortOrder(n = 8)
    private CountryCodeType country;

    /**
     * Specifies whether DPD should check the address on import.
     */
    @SortOrder(n = 9)
    private boolean checkAddressOnImport = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public DPDAddress fillFrom(final Address address, final CountryCodeType toCountry) {
        final Pair<String, String> names = parseName(address.getName());
        firstname = names.getFirst();
        lastname = names.getSecond();

        // Index into the address lines, consumed front to back. With three or more lines the order
        // is additional line, street, postal code and city; with two, street then postal code and
        // city; with one, only postal code and city. For example ["c/o A", "Main St 5", "12345
        // Town"] uses indexes 0, 1 and 2. An address without lines is refused.
        int addressline = 0;
        if (address.getAddresslines().size() > 2) {
            additionalAddressLine = address.getAddresslines().get(addressline++);
        } else {
            additionalAddressLine = "";
        }
        // Street and the additional line are reset. housenumber keeps its earlier value when the
        // address has too few lines to set it.
        street = ""; //$NON-NLS-1$
        if (address.getAddresslines().size() > 1) {
            final Pair<String, String> streetnames = parseStreet(address.getAddresslines().get(addressline++));
            street = streetnames.getFirst();
            housenumber = streetnames.getSecond();
        }
        if (address.getAddresslines().isEmpty()) {
            throw new AddressConversionException(address, "Adresse braucht mindestens eine Zeile");
        }
        final Pair<String, String> city = parsePostalCodeAndCity(address.getAddresslines().get(addressline++));
        postalCode = city.getFirst();
        this.city = city.getSecond();
        // An international address keeps its own country code; otherwise the target country is
        // used.
        if (isInternational(address.getCountryCode(), toCountry)) {
            country = address.getCountryCode();
        } else {
            country = toCountry;
        }
        // Validation runs only after every field is filled, and a single change is fired at the
        // end, so listeners never see a half-filled address.
        validate(address);

        fireChange();

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CountryCodeType getCountry() {
        return country;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCity() {
        return city;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHousenumber() {
        return housenumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStreet() {
        return street;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCity(final String city) {
        this.city = city;
        // Every setter fires a change after storing the value, so listeners see the new value.
        fireChange();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCountry(final CountryCodeType country) {
        this.country = country;
        fireChange();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHousenumber(final String number) {
        housenumber = number;
        fireChange();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPostalCode(final String postalCode) {
        this.postalCode = postalCode;
        fireChange();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStreet(final String street) {
        this.street = street;
        fireChange();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFirstname() {
        return firstname;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLastname() {
        return lastname;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFirstname(final String firstname) {
        this.firstname = firstname;
        fireChange();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastname(final String lastname) {
        this.lastname = lastname;
        fireChange();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CountryCodeType[] getValidCountries() {
        return COUNTRY_CODES;
    }

    /**
     * @return the additionalAddressLine
     */
    public String getAdditionalAddressLine() {
        return additionalAddressLine;
    }

    /**
     * Specifies whether DPD should check the address on import.
     * 
     * @return the checkAddressOnImport
     */
    public boolean isCheckAddressOnImport() {
        return checkAddressOnImport;
    }

    /**
     * @param additionalAddressLine
     *            the additionalAddressLine to set
     */
    public void setAdditionalAddressLine(final String additionalAddressLine) {
        this.additionalAddressLine = additionalAddressLine;
        fireChange();
    }

    /**
     * Specifies whether DPD should check the address on import.
     * 
     * @param checkAddressOnImport
     *            the checkAddressOnImport to set
     */
    public void setCheckAddressOnImport(final boolean checkAddressOnImport) {
        this.checkAddressOnImport = checkAddressOnImport;
        fireChange();
    }

}
