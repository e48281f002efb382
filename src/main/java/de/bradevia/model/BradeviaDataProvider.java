package de.bradevia.model;

import com.google.inject.Inject;
import com.google.inject.Provider;

import net.jakobmagiera.persistence.PersistenceLayer;

/**
 * Provides {@link BradeviaData} from {@link PersistenceLayer}.
 */
class BradeviaDataProvider implements Provider<BradeviaData> {
	/**
	 * The PersistenceLayer to get the data from
	 */
	private final PersistenceLayer persistenceLayer;

	/**
	 * Creates a new DataProvider
	 * 
	 * @param persistenceLayer
	 *            the {@link PersistenceLayer} to get the data from
	 */
	@Inject
	BradeviaDataProvider(final PersistenceLayer persistenceLayer) {
		this.persistenceLayer = persistenceLayer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.inject.Provider#get()
	 */
	public BradeviaData get() {
		// Each call asks the persistence layer again; nothing is cached here. If the stored object
		// is not an BradeviaData, a ClassCastException is thrown.
		return persistenceLayer.getStorable(BradeviaData.class);
	}

}
