// Stand-in for the maker's library net.magiera.jakob.rib, written from its callers in de.bradevia.
package net.magiera.jakob.rib;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * A task that reports its progress step by step while it runs in a {@link BackgroundWorkDisplayer}.
 *
 * @param <T> the type of the result
 * @param <U> the type of the intermediate values
 */
public abstract class UpdateCallable<T, U> implements Callable<T> {

	private volatile Consumer<? super U> progressListener;

	/**
	 * The number of {@link #update(Object)} calls expected; asked again on every update.
	 */
	public abstract int getNumberOfSteps();

	/**
	 * Advances the progress by one step and shows the value as the current message. Does nothing when the task is
	 * not run by a displayer.
	 */
	public void update(U intermediate) {
		Consumer<? super U> listener = progressListener;
		if (listener != null) {
			listener.accept(intermediate);
		}
	}

	void setProgressListener(Consumer<? super U> listener) {
		progressListener = listener;
	}
}
