/*
 * Keeps rows of string values in memory, reads them from and writes them to streams as lines of
 * joined text, and merges or compares documents row by row. Each row is an inner Line whose text
 * is its values joined with the owning document's current separator. So the separator in effect
 * when a row is rendered decides the output, not the one in effect when the row was added.
 * importDocument and exportDocument both call getEncoding, so on one machine both use the same
 * charset.
 */
package de.bradevia.export;

import de.bradevia.BradeviaConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.io.IOUtils;
import org.jdesktop.swingx.util.OS;

/**
 * Holds a CSV file and can import/export it; can also write to it one record at a time
 */
public class CSVDocument {
    /**
     * Turns a Line into its joined text; getLinesFlat uses it for both export and equals.
     */
    private final Transformer LINE_TO_FLAT_TRANSFORMER = new Transformer() {
        @Override
        public Object transform(Object obj) {
            return ((Line) obj).toString();
        }
    };

    private String separator = ",";
    private List<Line> lines = new ArrayList<Line>();

    /**
     * With no arguments the document starts empty, which importDocument and clone rely on.
     */
    public CSVDocument(String[]... lines) {
        for (String[] lineValues : lines) {
            addLine(lineValues);
        }
    }

    /**
     * Adds a line
     */
    public void addLine(String[] csvline) {
        lines.add(new Line(csvline));
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public void exportDocument(OutputStream targetStream) {
        String encoding = getEncoding();
        try {
            IOUtils.writeLines(getLinesFlat(), BradeviaConstants.NEWLINE, targetStream, encoding);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns ISO-8859-1 on Linux and null elsewhere; commons-io treats a null encoding as the
     * platform default.
     */
    private static String getEncoding() {
        String encoding = null;

        if (OS.isLinux()) {
            encoding = "ISO-8859-1";
        }
        return encoding;
    }

    public static CSVDocument importDocument(InputStream inputStream, String separator) {
        try {
            CSVDocument result = new CSVDocument();
            result.setSeparator(separator);
            List<String> lines = IOUtils.readLines(inputStream, getEncoding());
            for (String lineValues : lines) {
                // String.split takes the separator as a regular expression and drops trailing
                // empty values, so "a,b," gives ["a","b"].
                String[] values = lineValues.split(result.getSeparator());
                result.addLine(values);
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void mergeWith(CSVDocument toMerge) {
        // subtract removes one equal entry of toMerge for each line already held here, so only
        // rows missing here are appended. Lines compare by joined text, which includes the
        // separator of the document each line belongs to.
        Collection<Line> newLines = CollectionUtils.subtract(toMerge.lines, new ArrayList<Line>(lines));
        lines.addAll(newLines);
    }

    private Collection<String> getLinesFlat() {
        return CollectionUtils.collect(lines, LINE_TO_FLAT_TRANSFORMER);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CSVDocument)) {
            return false;
        }
        CSVDocument other = (CSVDocument) obj;

        // Sizes are checked first; the collection comparison then ignores order but still counts
        // duplicates.
        if (lines.size() != other.lines.size()) {
            return false;
        }

        return CollectionUtils.isEqualCollection(getLinesFlat(), other.getLinesFlat());
    }

    @Override
    public CSVDocument clone() {
        // The copy gets the same Line objects, which still render with this document's separator,
        // while the copy's own separator starts as a comma.
        CSVDocument result = new CSVDocument();
        result.lines.addAll(lines);
        return result;
    }

    private class Line {
        private final String[] elements;

        Line(String[] elements) {
            this.elements = elements;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Line)) {
                return false;
            }
            Line other = (Line) obj;

            return getLineString().equals(other.getLineString());
        }

        private String getLineString() {
            StringBuffer buf = new StringBuffer();
            for (String element : elements) {
                buf.append(element);
                // The separator follows every value including the last, so ["a","b"] with ","
                // renders as "a,b,".
                buf.append(getSeparator());
            }
            return buf.toString();
        }

        @Override
        public String toString() {
            return getLineString();
        }
    }
}
