// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Keeps its content compressed, as the single entry of a ZIP archive in the wrapped store.
 */
public class ZipStore implements DataStore {

	private static final String ENTRY = "data";

	private final DataStore wrapped;

	public ZipStore(DataStore wrapped) {
		this.wrapped = wrapped;
	}

	public void setName(String name) {
		wrapped.setName(name);
	}

	public String getName() {
		return wrapped.getName();
	}

	public String getShortName() {
		return wrapped.getShortName();
	}

	public InputStream getReadableStream() {
		try (ZipInputStream in = new ZipInputStream(wrapped.getReadableStream())) {
			if (in.getNextEntry() == null) {
				throw new IOException("no compressed data in " + getName());
			}
			return new ByteArrayInputStream(in.readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The content is complete when the returned stream is closed.
	 */
	public OutputStream getWritableStream() {
		ZipOutputStream out = new ZipOutputStream(wrapped.getWritableStream());
		try {
			out.putNextEntry(new ZipEntry(ENTRY));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out;
	}

	public boolean isPersisted() {
		return wrapped.isPersisted();
	}

	public long getLastWriteTime() {
		return wrapped.getLastWriteTime();
	}
}
