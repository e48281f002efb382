// Stand-in for the maker's library net.jakobmagiera.gui, written from its callers in de.bradevia.
package net.jakobmagiera.gui.html;

import java.net.URL;

/**
 * HTML snippets for Swing texts.
 */
public final class HTMLConstants {

	private HTMLConstants() {
	}

	/**
	 * An img tag showing the picture at that address.
	 */
	public static String img(URL url) {
		return "<img src=\"" + url + "\">";
	}
}
