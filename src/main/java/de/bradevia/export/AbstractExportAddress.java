/*
 * Base for converting a model Address into a shipping-export format. Subclasses fill their own
 * fields from an Address via fillFrom, using the parse helpers here to split combined street text
 * and combined postal code and city text. validate checks each field marked with MinMaxEditSize
 * against its max length, reading the value through the bean getter. It also checks the country
 * against the subclass's valid countries, throwing AddressConversionException with a localized
 * message. Listeners registered here get one generic property change event per fireChange call,
 * carrying the whole object as the new value.
 */
package de.bradevia.export;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Address;
import de.bradevia.model.annotation.MinMaxEditSize;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import net.jakobmagiera.lang.reflection.ModelHelper;
import net.jakobmagiera.util.Pair;

/**
 * Basis fuer Exportadapter
 * 
 */
@SuppressWarnings("serial")
public abstract class AbstractExportAddress {

    /**
     * Every change event uses this one property name, so listeners cannot tell which field
     * changed.
     */
    private final static String PROPERTY_ANY = "anyExportAddressProperty";

    private final PropertyChangeSupport changesupport = new PropertyChangeSupport(
            this);

    public abstract <T extends AbstractExportAddress> T fillFrom(
            Address address, CountryCodeType homeCoutnry);

    public abstract void setCountry(CountryCodeType country);

    public abstract String getStreet();

    public abstract void setStreet(String street);

    public abstract String getHousenumber();

    public abstract void setHousenumber(String hnr);

    public abstract String getPostalCode();

    public abstract void setPostalCode(String plz);

    public abstract String getCity();

    public abstract void setCity(String city);

    public abstract CountryCodeType getCountry();

    /**
     * Splits street text into (street, number). With whitespace the last token is the number: "Am
     * Markt 5" gives ("Am Markt", "5"). A single token is cut after its last dot, so "Hauptstr.12"
     * gives ("Hauptstr.", "12"). Without a dot it is cut at its first digit, and every following
     * character goes to the number: "Musterweg7b" gives ("Musterweg", "7b").
     */
    protected Pair<String, String> parseStreet(String streetString) {
        StringBuilder street = new StringBuilder();
        StringBuilder nr = new StringBuilder();
        String parts[] = streetString.split("\\s+");
        if (parts.length > 1) {
            for (int i = 0; i < parts.length - 1; i++) {
                street.append(parts[i]);
                if (i < parts.length - 2) {
                    street.append(" ");
                }
            }
            nr.append(parts[parts.length - 1]);
        } else {
            int lastdot = streetString.lastIndexOf('.');
            if (lastdot < 0) {
                boolean nrmode = false;
                for (char c : streetString.toCharArray()) {
                    if (Character.isDigit(c)) {
                        nrmode = true;
                    }
                    if (!nrmode) {
                        street.append(c);
                    } else {
                        nr.append(c);
                    }

                }
            } else {
                street.append(streetString.substring(0, lastdot + 1));
                nr.append(streetString.substring(lastdot + 1));
            }
        }
        return Pair.create(street.toString(), nr.toString());
    }

    /**
     * Splits "12345 Berlin" into ("12345", "Berlin"), and a single token such as "Berlin" becomes
     * the city with an empty postal code; only the first two tokens are used.
     */
    protected Pair<String, String> parsePostalCodeAndCity(String pcac) {
        String parts[] = pcac.split("\\s+");
        String postalcode = "";
        String city = "";
        city = parts[0];
        if (parts.length > 1) {
            postalcode = parts[0];
            city = parts[1];
        }
        return Pair.create(postalcode, city);
    }

    /**
     * Sets a new ChangeListener.
     * 
     * @see PropertyChangeSupport
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changesupport.addPropertyChangeListener(listener);
    }

    /**
     * Informs all Listeners of a Change.
     */
    protected void fireChange() {
        // With a null old value, PropertyChangeSupport fires even though the new value is always
        // this same object.
        changesupport.firePropertyChange(AbstractExportAddress.PROPERTY_ANY,
                null, this);
    }

    protected boolean isInternational(CountryCodeType hc, CountryCodeType country) {
        return Address.isInternational(hc, country);
    }

    /**
     * Passes this address's own country as the first argument of Address.isInternational and the
     * given country as the second.
     */
    public boolean isInternational(CountryCodeType country) {
        return isInternational(getCountry(), country);
    }

    protected void assertWithMessage(Address address,
            String string, String name, int maxlength) {
        // Checks length only; the message gets the localized field name, the limit and the
        // offending value as arguments 0, 1 and 2.
        if (string.length() > maxlength) {
            throw new AddressConversionException(
                    address,
                    MessageFormat
                            .format(ResourceProvider
                                    .instance()
                                    .getText(
                                            "TEXT_field_may_not_be_longer_than_chars"),
                                    name, maxlength, string));
        }
    }

    protected void validate(Address address) {
        // Fields are checked in ModelHelper's sorted order, so the first too-long field in that
        // order raises the exception.
        for (Field f : ModelHelper.getSortedFields(getClass())) {
            if (f.isAnnotationPresent(MinMaxEditSize.class)) {
                validateField(address, f);
            }
        }
        // Without a country the valid-country check is skipped; a country outside
        // getValidCountries fails with a message naming a fixed service name and the country.
        if (getCountry() != null) {
            List<CountryCodeType> validCountries = Arrays
                    .asList(getValidCountries());
            if (!validCountries.contains(getCountry())) {
                throw new AddressConversionException(address, MessageFormat.format(ResourceProvider.instance().getText("TEXT_country_not_valid_for_shipping_service"), "Hermes", Address.getCountryName(getCountry())));
            }
        }
    }

    /**
     * Countries this format accepts; the panel also uses them to fill its country box.
     */
    protected abstract CountryCodeType[] getValidCountries();

    protected void validateField(Address address,
            Field f) {
        try {
            // Reads the value through the bean getter of the same-named property rather than the
            // field itself, so any getter logic applies; each reflection failure becomes an
            // unchecked RuntimeException.
            PropertyDescriptor descriptor = ModelHelper.findPropertyDescriptor(
                    f.getName(), getClass());
            Method reader = descriptor.getReadMethod();
            Object getvalue = reader.invoke(this);
            // String.valueOf turns a null value into "null", which is then checked as four
            // characters.
            String value = String.valueOf(getvalue);

            assertWithMessage(address, value, getLocalizedNameForField(f),
                    getMaxLength(f));

        } catch (IntrospectionException e1) {
            throw new RuntimeException(e1);
        } catch (IllegalArgumentException e2) {
            throw new RuntimeException(e2);
        } catch (IllegalAccessException e3) {
            throw new RuntimeException(e3);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Called only for fields carrying MinMaxEditSize, whose max is the limit.
     */
    protected int getMaxLength(Field f) {
        MinMaxEditSize mmes = f.getAnnotation(MinMaxEditSize.class);
        return mmes.max();
    }

    /**
     * The resource key is TEXT_label_ plus the field name, for example TEXT_label_city for a field
     * named city.
     */
    protected String getLocalizedNameForField(Field f) {
        return ResourceProvider.instance().getText(
                "TEXT_label_" + f.getName());
    }

}
