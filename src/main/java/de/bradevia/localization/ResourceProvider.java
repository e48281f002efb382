package de.bradevia.localization;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import net.jakobmagiera.gui.table.GenericTableModel;

/**
 * {@link ResourceBundle}-Provider, returns {@link String}s
 */
public class ResourceProvider implements GenericTableModel.ColumnNameLocalizer {
	/** Singleton instance */
	private static ResourceProvider instance = new ResourceProvider();

	/**
	 * List of all registered {@link ResourceBundle}s.
	 */
	private final List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();

	/**
	 * Hidden constructor.
	 */
	private ResourceProvider() {
		// Empty, for visibility
	}

	/**
	 * Returns the instance of this singleton
	 * 
	 * @return ResourceProvider
	 */
	public static ResourceProvider instance() {
		return instance;
	}

	/**
	 * Add a new {@link ResourceBundle}. Bundles registered earlier take
	 * precedence over later ones.
	 * 
	 * @param bundle
	 *            bundle to register
	 */
	public synchronized void addBundle(final ResourceBundle bundle) {
		// Synchronized like getText, so a lookup never walks the list while a bundle is being
		// added.
		bundles.add(bundle);
	}

	/**
	 * Returns the text for the translation of <code>key</code>. If it can not
	 * find a translation, this method returns <code>key</code>.
	 * 
	 * @param key
	 *            Master-key to search for
	 * @return Localized version of <code>key</code>
	 */
	public synchronized String getText(final String key) {
		// Iterate all registered ResourceBundles
		for (final ResourceBundle bundle : bundles) {
			// The first bundle that holds the key wins, so registration order decides which
			// translation is used. A bundle without the key falls through to the next one.
			try {
				return bundle.getString(key);
			} catch (MissingResourceException mre) {
				// Ignored, this resources can be found in another bundle
			}
		}

		// Fall back to the key itself
		return key;
	}

}
