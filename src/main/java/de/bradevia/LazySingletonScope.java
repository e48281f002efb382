package de.bradevia;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;

/**
 * Scope for {@link LazySingleton}: one instance per binding, created on the first get() and not,
 * like Scopes.SINGLETON in Stage.PRODUCTION, when the injector is built.
 */
public class LazySingletonScope implements Scope {

	@Override
	public <T> Provider<T> scope(final Key<T> key, final Provider<T> unscoped) {
		return new Provider<T>() {

			private volatile T instance;

			@Override
			public T get() {
				if (instance == null) {
					synchronized (this) {
						if (instance == null) {
							instance = unscoped.get();
						}
					}
				}
				return instance;
			}

			@Override
			public String toString() {
				return unscoped + "[LazySingleton]";
			}
		};
	}

	@Override
	public String toString() {
		return "LazySingleton";
	}
}
