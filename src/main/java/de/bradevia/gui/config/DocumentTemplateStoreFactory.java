/*
 * Creates a FileStore from a file path; DocumentModule selects the implementation.
 */
package de.bradevia.gui.config;

import net.jakobmagiera.persistence.FileStore;

public interface DocumentTemplateStoreFactory {
	public FileStore create(String theFilepath);
}
