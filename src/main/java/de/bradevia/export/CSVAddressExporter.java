/*
 * Turns a collection of export addresses into a CSVDocument with one line per address; subclasses
 * supply each line's field values.
 */
package de.bradevia.export;

import de.bradevia.config.BradeviaConfiguration;

import java.util.Collection;

/**
 * Uebersetzt mehrere Adressen in ein CSV-Dokoument
 * 
 */
public abstract class CSVAddressExporter<T extends AbstractExportAddress> {

    protected final BradeviaConfiguration configuration;

    protected CSVAddressExporter(BradeviaConfiguration configuration) {
        this.configuration = configuration;
    }

    public CSVDocument generateCSVAddresses(Collection<T> addresses) {
        // Document creation and the separator are hooks subclasses can override; the default
        // separator is a semicolon.
        CSVDocument doc = createDocument();
        doc.setSeparator(getSeparator());
        // Lines follow the collection's iteration order, and an empty collection adds no lines.
        for (T t : addresses) {
            doc.addLine(getFields(t));
        }
        return doc;
    }

    protected CSVDocument createDocument() {
        return new CSVDocument();
    }

    protected String getSeparator() {
        return ";";
    }

    protected abstract String[] getFields(T abstractExtensibleAddress);

}
