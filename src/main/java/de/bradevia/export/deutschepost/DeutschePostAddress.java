/*
 * Converts a generic Address into the fixed fields of a Deutsche Post address and holds them for
 * editing, announcing each setter change through fireChange. fillFrom reads the address lines in
 * order with a running index. It takes an optional extra recipient line, then street and house
 * number, then postal code and city, and finally picks the country from either the address or the
 * home country. A Packstation address is recognised by its second line and switches the address
 * type, which in turn makes getMaxLength tighten two field limits.
 */
package de.bradevia.export.deutschepost;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.export.AbstractExportAddress;
import de.bradevia.export.AddressConversionException;
import de.bradevia.model.Address;
import de.bradevia.model.annotation.MinMaxEditSize;

import java.lang.reflect.Field;

import net.jakobmagiera.lang.reflection.Hidden;
import net.jakobmagiera.lang.reflection.SortOrder;
import net.jakobmagiera.util.Pair;

/**
 * An {@link AbstractExportAddress} with the fields required by Deutsche Post
 */
public class DeutschePostAddress extends AbstractExportAddress {
    public enum AddressType {
        HOUSE, PACKSTATION
    }

    /**
     * Returned by getValidCountries; the export panel turns these codes into its category names.
     */
    private static final CountryCodeType[] COUNTRY_CODES = { CountryCodeType.AD, CountryCodeType.BE, CountryCodeType.DK,
            CountryCodeType.DE, CountryCodeType.EE, CountryCodeType.FI, CountryCodeType.FR, CountryCodeType.GR,
            CountryCodeType.GB, CountryCodeType.IE, CountryCodeType.IT, CountryCodeType.LV, CountryCodeType.LI,
            CountryCodeType.LT, CountryCodeType.LU, CountryCodeType.MT, CountryCodeType.MC, CountryCodeType.NL,
            CountryCodeType.AT, CountryCodeType.PL, CountryCodeType.PT, CountryCodeType.SE, CountryCodeType.SK,
            CountryCodeType.SI, CountryCodeType.ES, CountryCodeType.CZ, CountryCodeType.HU, CountryCodeType.CY };

    @SortOrder(n = 1)
    @MinMaxEditSize(size = 20, max = 50)
    private String name = "";

    @SortOrder(n = 2)
    @MinMaxEditSize(size = 20, max = 50)
    private String additionalRecipientLine = "";

    @SortOrder(n = 3)
    @MinMaxEditSize(size = 20, max = 35)
    private String street = "";

    @SortOrder(n = 4)
    @MinMaxEditSize(size = 10, max = 7)
    private String housenumber = "";

    @SortOrder(n = 5)
    @MinMaxEditSize(size = 5, max = 5)
    private String postalCode = "";

    @SortOrder(n = 6)
    @MinMaxEditSize(size = 20, max = 35)
    private String city = "";

    @SortOrder(n = 7)
    private CountryCodeType country;

    @Hidden
    private AddressType addressType = AddressType.HOUSE;

    @Override
    public DeutschePostAddress fillFrom(Address parseFrom, CountryCodeType countryCode) {
        if (countryCode == null) {
            throw new AddressConversionException(parseFrom, "Heimatland darf nicht leer sein");
        }
        name = parseFrom.getName();
        // Index of the next unread address line; each step that consumes a line advances it, so
        // later parts read whatever line follows.
        int nextAddressLine = 0;
        boolean hasPackstation = isPackStation(parseFrom);
        // Reset here so an instance filled again does not keep PACKSTATION from an earlier fill.
        addressType = AddressType.HOUSE;
        if (hasPackstation) {
            additionalRecipientLine = parseFrom.getAddresslines().get(nextAddressLine++);
        } else if (parseFrom.getAddresslines().size() > 2) {
            additionalRecipientLine = parseFrom.getAddresslines().get(nextAddressLine++);
        } else {
            additionalRecipientLine = "";
        }
        if (parseFrom.getAddresslines().size() > 1) {
            Pair<String, String> streetSplit = parseStreet(parseFrom.getAddresslines().get(nextAddressLine++));
            street = streetSplit.getFirst();
            // For a Packstation the split line is kept only as the house number, and the street
            // stays empty.
            if (hasPackstation) {
                street = "";
                setAddressType(AddressType.PACKSTATION);
            }
            housenumber = streetSplit.getSecond();
        }
        // These checks run after fields were assigned, so a rejected address leaves the name and
        // the lines read so far stored in this object.
        if (hasPackstation && parseFrom.getAddresslines().size() < 3) {
            throw new AddressConversionException(parseFrom, "Packstationadresse braucht 3 Zeilen");
        }
        if (hasPackstation && parseFrom.getCountryCode() != CountryCodeType.DE) {
            throw new AddressConversionException(parseFrom, "Packstationaddresse nur in Deutschland erlaubt");
        }

        // An empty list reaches this point with no line read, because every earlier step needs at
        // least two lines.
        if (parseFrom.getAddresslines().isEmpty()) {
            throw new AddressConversionException(parseFrom, "Adresse braucht mindestens eine Zeile");
        }
        Pair<String, String> postcodeCitySplit = parsePostalCodeAndCity(parseFrom.getAddresslines().get(
                nextAddressLine++));
        postalCode = postcodeCitySplit.getFirst();
        city = postcodeCitySplit.getSecond();

        // When isInternational returns true the address's own country is kept; otherwise the home
        // country passed in by the caller is used.
        if (isInternational(parseFrom.getCountryCode(), countryCode)) {
            country = parseFrom.getCountryCode();
        } else {
            country = countryCode;
        }
        // fireChange runs once, after all fields are set, and only if validate returns without
        // throwing.
        validate(parseFrom);
        fireChange();
        return this;
    }

    private boolean isPackStation(Address parseFrom) {
        if (parseFrom.getAddresslines().size() <= 1) {
            return false;
        }
        if (parseFrom.getAddresslines().get(1).toLowerCase().indexOf("packstation") >= 0) {
            return true;
        }
        return false;
    }

    @Override
    protected int getMaxLength(Field field) {
        // Field names are matched as strings, so renaming either field silently drops its
        // Packstation limit of 20 or 4 characters.
        if (getAddressType() != AddressType.HOUSE) {
            if ("additionalRecipientLine".equals(field.getName())) {
                return 20;
            }
            if ("housenumber".equals(field.getName())) {
                return 4;
            }
        }

        return super.getMaxLength(field);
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        fireChange();
    }

    public String getAdditionalRecipientLine() {
        return additionalRecipientLine;
    }

    public void setAdditionalRecipientLine(String additionalRecipientLine) {
        this.additionalRecipientLine = additionalRecipientLine;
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
    public String getHousenumber() {
        return housenumber;
    }

    @Override
    public void setHousenumber(String housenumber) {
        this.housenumber = housenumber;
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

    public AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
        fireChange();
    }

    @Override
    public CountryCodeType[] getValidCountries() {
        return COUNTRY_CODES;
    }
}
