// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui;

import java.io.Serializable;

/**
 * A text that may span several lines; compared by its text.
 */
public class MultilineString implements Serializable {

	private static final long serialVersionUID = 1L;

	private String text;

	public MultilineString(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * The text as HTML, line breaks as &lt;br&gt;.
	 */
	public String toHTML() {
		String t = String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<html>" + t.replace("\r\n", "<br>").replace("\n", "<br>") + "</html>";
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MultilineString && String.valueOf(text).equals(String.valueOf(((MultilineString) o).text));
	}

	@Override
	public int hashCode() {
		return String.valueOf(text).hashCode();
	}
}
