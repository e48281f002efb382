package de.bradevia.importFromOld;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.model.BradeviaData;
import de.bradevia.model.DefaultBradeviaData;

import java.util.ArrayList;
import java.util.List;

/**
 * The result from the import.
 */
public class ImportData {
	/**
	 * The successfully imported data
	 */
	private final BradeviaData importedData;

	/**
	 * Errors that occured during the import process.
	 */
	private List<ImportException> importerrors = new ArrayList<ImportException>();

	/**
	 * The configuration responsible for these import data.
	 */
	private final BradeviaConfiguration configuration;

	/**
	 * The ImportData are linked to the given configuration.
	 * 
	 * @param configuration
	 *            matching configuration
	 */
	ImportData(final BradeviaConfiguration configuration) {
		// The imported data are built on the same configuration that is kept below, so both always
		// refer to one configuration.
		importedData = new DefaultBradeviaData(configuration);
		this.configuration = configuration;
	}

	/**
	 * Adds an <code>ImportException</code> to the list.
	 * 
	 * @param error
	 *            the <code>ImportException</code> to add
	 */
	void addImportError(final ImportException error) {
		importerrors.add(error);
	}

	public BradeviaData getImportedData() {
		return importedData;
	}

	/**
	 * Returns the live list, not a copy, so callers see errors added later and can change it.
	 */
	public List<ImportException> getImporterrors() {
		return importerrors;
	}

	public BradeviaConfiguration getConfiguration() {
		return configuration;
	}
}
