// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.LogFactory;

/**
 * Registry of the persistence handlers, keyed by the interface of their object. Modified objects are stored in the
 * background once no modification has been reported for a second. Handlers must derive from
 * {@link AbstractPersistenceHandler}.
 */
public class PersistenceLayer {

	private static final long QUIET_MILLIS = 1000;

	private final Map<Class<?>, AbstractPersistenceHandler<?>> handlers = new ConcurrentHashMap<Class<?>, AbstractPersistenceHandler<?>>();

	private final Map<Class<?>, Object> proxies = new ConcurrentHashMap<Class<?>, Object>();

	private final Object storeLock = new Object();

	private volatile boolean readOnly;

	private volatile long lastModification;

	public PersistenceLayer() {
		ModificationForwarder.instance().addListener(pkg -> modificationOccurred());
		Thread writer = new Thread(this::writeInBackground, "PersistenceLayer writer");
		writer.setDaemon(true);
		writer.start();
	}

	/**
	 * Registers (or, after {@link #reset()}, replaces) the handler of the given key.
	 */
	public <T> void registerPersistenceHandler(Class<T> key, PersistenceHandler<T> handler) {
		handlers.put(key, (AbstractPersistenceHandler<?>) handler);
	}

	/**
	 * A proxy of the key's object that forwards each call to the handler registered at the time of the call. It can
	 * be taken before the handler is registered and stays valid across {@link #reset()}.
	 */
	public <T> T getStorable(Class<T> key) {
		return key.cast(proxies.computeIfAbsent(key,
				k -> Proxy.newProxyInstance(k.getClassLoader(), new Class<?>[] { k }, new StorableProxy(k))));
	}

	/**
	 * Replaces the key's object by the stored one, if stored data exists.
	 */
	public <T> T load(Class<T> key) throws DataIncompatibilityException {
		handler(key).load();
		return getStorable(key);
	}

	public DataStore getStorage(Class<?> key) {
		return handler(key).getDataStore();
	}

	/**
	 * Whether stored data exists for every registered handler.
	 */
	public boolean hasBeenPersisted() {
		for (AbstractPersistenceHandler<?> handler : handlers.values()) {
			if (!handler.isPersisted()) {
				return false;
			}
		}
		return !handlers.isEmpty();
	}

	/**
	 * While read-only nothing is written and reported modifications are dropped.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * Stores now, in the calling thread: with all, every loaded object; otherwise the modified ones. Does nothing
	 * while read-only.
	 */
	public void waitForCommit(boolean all) {
		RuntimeException failure = commit(all);
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Forgets all pending writes. The objects stay readable until their handlers are registered anew, but are not
	 * stored any more.
	 */
	public void reset() {
		synchronized (storeLock) {
			for (AbstractPersistenceHandler<?> handler : handlers.values()) {
				handler.loaded = false;
				handler.dirty = false;
				handler.scheduled = false;
			}
		}
	}

	private AbstractPersistenceHandler<?> handler(Class<?> key) {
		AbstractPersistenceHandler<?> handler = handlers.get(key);
		if (handler == null) {
			throw new IllegalStateException("no persistence handler registered for " + key.getName());
		}
		return handler;
	}

	private void modificationOccurred() {
		if (readOnly) {
			return;
		}
		for (AbstractPersistenceHandler<?> handler : handlers.values()) {
			if (handler.loaded) {
				handler.dirty = true;
			}
		}
		lastModification = System.currentTimeMillis();
	}

	/**
	 * Stores the scheduled handlers and the loaded ones that are modified (with all: every loaded one).
	 *
	 * @return the first failure, or null
	 */
	private RuntimeException commit(boolean all) {
		RuntimeException failure = null;
		synchronized (storeLock) {
			for (AbstractPersistenceHandler<?> handler : handlers.values()) {
				if (!readOnly && (handler.scheduled || handler.loaded && (all || handler.dirty))) {
					try {
						handler.store();
					} catch (RuntimeException e) {
						LogFactory.getLog(AbstractPersistenceHandler.class).error("storing failed", e);
						failure = failure == null ? e : failure;
					}
				}
			}
		}
		return failure;
	}

	private void writeInBackground() {
		while (true) {
			try {
				Thread.sleep(QUIET_MILLIS / 4);
			} catch (InterruptedException e) {
				return;
			}
			if (!readOnly && System.currentTimeMillis() - lastModification >= QUIET_MILLIS
					&& commit(false) != null) {
				lastModification = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Forwards the calls on a storable proxy to the handler registered at the time of the call.
	 */
	private class StorableProxy implements InvocationHandler {

		private final Class<?> key;

		StorableProxy(Class<?> key) {
			this.key = key;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			AbstractPersistenceHandler<?> handler = handlers.get(key);
			boolean isEquals = method.getName().equals("equals") && method.getParameterCount() == 1;
			if (handler == null) {
				if (isEquals) {
					return proxy == args[0];
				} else if (method.getName().equals("hashCode") && method.getParameterCount() == 0) {
					return System.identityHashCode(proxy);
				} else if (method.getName().equals("toString") && method.getParameterCount() == 0) {
					return key.getName() + " (not registered)";
				}
				return handler(key);
			}
			if (isEquals && args[0] != null && Proxy.isProxyClass(args[0].getClass())
					&& Proxy.getInvocationHandler(args[0]) instanceof StorableProxy) {
				AbstractPersistenceHandler<?> other = handlers.get(((StorableProxy) Proxy.getInvocationHandler(args[0])).key);
				args = new Object[] { other == null ? args[0] : other.getStorableObject() };
			}
			return handler.invoke(proxy, method, args);
		}
	}
}
