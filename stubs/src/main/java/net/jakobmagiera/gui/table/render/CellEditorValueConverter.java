// Stand-in for the maker's library net.jakobmagiera.gui.table.render, written from its callers in de.bradevia.
package net.jakobmagiera.gui.table.render;

import java.text.ParseException;

import org.jdesktop.swingx.renderer.FormatStringValue;

/**
 * Converts between a cell value and the text a cell editor shows; with a format it formats and parses, without
 * one it shows toString() and gives back the text. Subclasses override {@link #fromString(String)}.
 */
public class CellEditorValueConverter {

	private final FormatStringValue format;

	private boolean allowEmptyInput;

	public CellEditorValueConverter() {
		this(null);
	}

	public CellEditorValueConverter(FormatStringValue format) {
		this.format = format;
	}

	/**
	 * The value for a text; throws a RuntimeException if the text is invalid.
	 */
	public Object fromString(String s) {
		if (format == null) {
			return s;
		}
		try {
			return format.getFormat().parseObject(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Whether empty (blank) input gives null instead of being converted.
	 */
	public void setAllowEmptyInput(boolean allowEmptyInput) {
		this.allowEmptyInput = allowEmptyInput;
	}

	/**
	 * The text shown for a value ("" for null).
	 */
	public String toText(Object value) {
		if (value == null) {
			return "";
		}
		return format == null ? value.toString() : format.getString(value);
	}

	/**
	 * The value for an edited text, honouring {@link #setAllowEmptyInput(boolean)}.
	 */
	public Object convert(String text) {
		return allowEmptyInput && text.trim().length() == 0 ? null : fromString(text);
	}
}
