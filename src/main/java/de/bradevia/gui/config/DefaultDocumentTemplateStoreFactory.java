/*
 * Turns a template file path into a FileStore over the global configuration. The store gets only
 * the part from the last '/' onward. For example, "templates/invoice.odt" becomes "/invoice.odt".
 */
package de.bradevia.gui.config;

import com.google.inject.Inject;

import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.model.persistent.TemplateFileStore;

import net.jakobmagiera.persistence.FileStore;

public class DefaultDocumentTemplateStoreFactory implements
        DocumentTemplateStoreFactory {
	
	private final GlobalConfiguration globalConfiguration;
	
	@Inject
	DefaultDocumentTemplateStoreFactory(final GlobalConfiguration theGlobalConfiguration) {
		this.globalConfiguration = theGlobalConfiguration;
	}
	
	@Override
	public FileStore create(final String theFilepath) {
		// The slash is kept in the result. A path with no '/' gives lastIndexOf -1, and
		// substring(-1) then throws StringIndexOutOfBoundsException.
		final String filename = theFilepath.substring(theFilepath.lastIndexOf('/'));
		return new TemplateFileStore(this.globalConfiguration, filename);
	}
}
