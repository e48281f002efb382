// Stand-in for Jeremy Wood's com.bric.swing preference panel (javagraphics), written from its callers in de.bradevia.
package com.bric.swing;

/**
 * The window (or window-like frame) whose title a {@link PreferencePanel} sets to the setting it
 * shows.
 */
public interface TitledWindow {

	void setTitle(String title);
}
