// Stand-in for the maker's library net.jakobmagiera.persistence, written from its callers in de.bradevia.
package net.jakobmagiera.persistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.LogFactory;

import com.thoughtworks.xstream.XStream;

/**
 * Creates handlers that keep their object as XStream XML (UTF-8) in a store from the given factory.
 */
public class DefaultPersistenceHandlerFactory implements PersistenceHandlerFactory {

	private static final XStream XSTREAM = new XStream();

	static {
		XSTREAM.allowTypesByWildcard(new String[] { "de.bradevia.**", "net.jakobmagiera.**", "net.magiera.**",
				"java.**", "javax.**", "com.ebay.**", "org.jdesktop.**" });
		XSTREAM.ignoreUnknownElements();
	}

	public DefaultPersistenceHandlerFactory() {
	}

	public <T> PersistenceHandler<T> create(T storable, DataStoreFactory storeFactory) {
		return new XStreamPersistenceHandler<T>(storable, storeFactory.create());
	}

	private static class XStreamPersistenceHandler<T> extends AbstractPersistenceHandler<T> {

		private final DataStore store;

		XStreamPersistenceHandler(T storable, DataStore store) {
			super(storable);
			this.store = store;
		}

		public DataStore getDataStore() {
			return store;
		}

		public boolean isPersisted() {
			return store.isPersisted();
		}

		@Override
		@SuppressWarnings("unchecked")
		protected T restorePersistedData() throws DataIncompatibilityException {
			try (Reader in = new InputStreamReader(store.getReadableStream(), StandardCharsets.UTF_8)) {
				Object restored = XSTREAM.fromXML(in);
				if (!getStorableObject().getClass().isInstance(restored)) {
					throw new ClassCastException(String.valueOf(restored));
				}
				return (T) restored;
			} catch (IOException | RuntimeException e) {
				throw new DataIncompatibilityException("Cannot read " + store.getName(), e);
			}
		}

		@Override
		protected void makeDataPersistent() {
			long start = System.currentTimeMillis();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				Writer writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
				XSTREAM.toXML(getStorableObject(), writer);
				writer.close();
				try (OutputStream out = store.getWritableStream()) {
					bytes.writeTo(out);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			LogFactory.getLog(AbstractPersistenceHandler.class).debug(
					"stored " + store.getShortName() + " in " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
