// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.jakobmagiera.persistence.annotation.NonPersistent;

/**
 * Base of the persistence handlers: holds the object, loads and stores it, and forwards the calls made on its
 * proxy (see {@link PersistenceLayer#getStorable(Class)}). Calls of set/add/create/remove/move methods that are
 * not marked {@link NonPersistent} are reported to the {@link ModificationForwarder}.
 */
public abstract class AbstractPersistenceHandler<T> implements PersistenceHandler<T>, InvocationHandler {

	private volatile T storableObject;

	/** The object was loaded (or its load was tried), so it may be stored. */
	volatile boolean loaded;

	/** The object was modified since it was last stored. */
	volatile boolean dirty;

	/** Storing was requested explicitly. */
	volatile boolean scheduled;

	protected AbstractPersistenceHandler(T storableObject) {
		this.storableObject = storableObject;
	}

	/**
	 * Reads the stored object; null keeps the current object.
	 */
	protected abstract T restorePersistedData() throws DataIncompatibilityException;

	/**
	 * Writes the current object to the store.
	 */
	protected abstract void makeDataPersistent();

	public T getStorableObject() {
		return storableObject;
	}

	public void scheduleStoring() {
		scheduled = true;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object result;
		try {
			result = method.invoke(storableObject, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		if (isModification(method)) {
			ModificationForwarder.instance().modificationOccurred(method.getDeclaringClass().getPackage());
		}
		return result;
	}

	private boolean isModification(Method method) {
		String name = method.getName();
		if (!name.matches("(set|add|create|remove|move).*") || method.isAnnotationPresent(NonPersistent.class)) {
			return false;
		}
		try {
			return !storableObject.getClass().getMethod(name, method.getParameterTypes())
					.isAnnotationPresent(NonPersistent.class);
		} catch (NoSuchMethodException e) {
			return true;
		}
	}

	/**
	 * Replaces the object by the stored one, if there is one.
	 */
	void load() throws DataIncompatibilityException {
		try {
			if (isPersisted()) {
				T restored = restorePersistedData();
				if (restored != null) {
					storableObject = restored;
				}
			}
		} finally {
			loaded = true;
		}
	}

	synchronized void store() {
		dirty = false;
		scheduled = false;
		try {
			makeDataPersistent();
		} catch (RuntimeException e) {
			dirty = true;
			throw e;
		}
	}
}
