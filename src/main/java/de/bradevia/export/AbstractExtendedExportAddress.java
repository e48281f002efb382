package de.bradevia.export;

import net.jakobmagiera.util.Pair;

/**
 * Invariante Methoden fuer expandierte Ausgabeformate.
 * 
 */
@SuppressWarnings("serial")
public abstract class AbstractExtendedExportAddress extends AbstractExportAddress {

    public abstract String getFirstname();

    public abstract String getLastname();

    public abstract void setFirstname(String firstname);

    public abstract void setLastname(String lastname);

    /**
     * Methode zum Parsen von text in Vor- und Nachname.
     * 
     * @return Ein {@link Pair} mit ({@link #getFirstname()}, {@link #getLastname()})
     */
    protected Pair<String, String> parseName(String field) {
        // The first token is the first name. The rest, joined by single spaces, is the last name,
        // so "A B C" gives ("A", "B C"). A single token becomes the last name with an empty first
        // name.
        String minimalParts[] = field.split("\\s+");
        String firstName;
        String lastName = minimalParts[0];
        firstName = "";
        if (minimalParts.length > 1) {
            firstName = minimalParts[0];
            lastName = "";
            for (int i = 1; i < minimalParts.length; i++) {
                lastName += minimalParts[i];
                if (i < minimalParts.length - 1) {
                    lastName += " ";
                }
            }
        }
        return Pair.create(firstName, lastName);
    }

}
