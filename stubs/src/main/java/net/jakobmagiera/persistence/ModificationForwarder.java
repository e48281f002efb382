// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.commons.logging.LogFactory;

/**
 * Passes reports of modified persistent objects on to the persistence layer. Cheap and callable from any thread.
 */
public class ModificationForwarder {

	private static final ModificationForwarder INSTANCE = new ModificationForwarder();

	private final List<Consumer<Package>> listeners = new CopyOnWriteArrayList<Consumer<Package>>();

	public static ModificationForwarder instance() {
		return INSTANCE;
	}

	/**
	 * @param pkg the package of the modified class
	 */
	public void modificationOccurred(Package pkg) {
		for (Consumer<Package> listener : listeners) {
			try {
				listener.accept(pkg);
			} catch (RuntimeException e) {
				LogFactory.getLog(AbstractPersistenceHandler.class).error("modification listener failed", e);
			}
		}
	}

	void addListener(Consumer<Package> listener) {
		listeners.add(listener);
	}
}
