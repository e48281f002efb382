// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A named blob that can be read and written. Readers get the whole content at the time of the call, writers write
 * through to the target.
 */
public interface DataStore {

	void setName(String name);

	String getName();

	/**
	 * The name without any location, for display.
	 */
	String getShortName();

	/**
	 * @throws java.io.UncheckedIOException if the blob cannot be read
	 */
	InputStream getReadableStream();

	/**
	 * @throws java.io.UncheckedIOException if the blob cannot be written
	 */
	OutputStream getWritableStream();

	boolean isPersisted();

	long getLastWriteTime();
}
