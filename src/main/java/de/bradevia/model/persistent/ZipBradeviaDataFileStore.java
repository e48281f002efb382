package de.bradevia.model.persistent;

import com.google.inject.Inject;

import net.jakobmagiera.persistence.ZipStore;

/**
 * Zip store over the injected BradeviaDataFileStore.
 */
public class ZipBradeviaDataFileStore extends ZipStore {
	/**
	 * Guice calls this constructor, so the wrapped store is whatever is bound for
	 * BradeviaDataFileStore.
	 */
	@Inject
	public ZipBradeviaDataFileStore(BradeviaDataFileStore dataStore) {
		super(dataStore);
	}
}
