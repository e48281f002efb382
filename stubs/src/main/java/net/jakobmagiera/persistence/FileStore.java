// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * A data store kept in the file of its name below the base directory. The base directory is asked for on every
 * access.
 */
public abstract class FileStore implements DataStore {

	private String name;

	protected FileStore() {
	}

	protected abstract File getBaseDir();

	public File getFile() {
		return new File(getBaseDir(), name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return name;
	}

	public InputStream getReadableStream() {
		try {
			return new ByteArrayInputStream(Files.readAllBytes(getFile().toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public OutputStream getWritableStream() {
		File file = getFile();
		file.getParentFile().mkdirs();
		try {
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public boolean isPersisted() {
		return getFile().exists();
	}

	public long getLastWriteTime() {
		return getFile().lastModified();
	}
}
