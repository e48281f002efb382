/*
 * Wraps a prevalent system object in Prevayler so that its state survives restarts. The
 * constructor builds a Prevayler over the given directory, with XStream-based snapshots. invoke,
 * shaped like a reflection invocation handler method, sends mutating calls (method names starting
 * with set, create, remove or add) through Prevayler as MethodTransaction journal entries, and
 * sends all other calls straight to the system object. makeDataPersistent takes a snapshot and
 * then prunes the older journal and snapshot files. invoke also logs transaction throughput about
 * once per second.
 */
package de.bradevia.model.persistent;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.jakobmagiera.persistence.AbstractPersistenceHandler;
import net.jakobmagiera.persistence.DataStore;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;
import org.prevayler.foundation.serialization.XStreamSerializer;

public class PrevaylerPersistenceHandler<T extends Serializable> extends AbstractPersistenceHandler<T> {

	private static Log log = LogFactory.getLog(PrevaylerPersistenceHandler.class);

	/**
	 * Start, in System.nanoTime units, of the current one-second logging window; 0 means no
	 * transaction has run yet.
	 */
	private long lastTransactionCall = 0;

	/**
	 * Running total of journaled calls, and that total as of the last log line; their difference
	 * is the count for the latest window.
	 */
	private int transactionCount = 0, lasttransactionCount = 0;

	private Prevayler prevayler;

	private final File prevalenceDirectory;

	public PrevaylerPersistenceHandler(T prevalanceSystem, File prevalenceDir) {
		super(prevalanceSystem);
		prevalenceDirectory = prevalenceDir;
		PrevaylerFactory prevaylerFactory = new PrevaylerFactory();
		prevaylerFactory.configurePrevalenceDirectory(prevalenceDirectory.getAbsolutePath());
		prevaylerFactory.configureSnapshotSerializer(new XStreamSerializer() {
			@Override
			protected XStream createXStream() {
				return new XStream(new DomDriver());
			}
		});
		prevaylerFactory.configurePrevalentSystem(prevalanceSystem);
		prevaylerFactory.configureJournalFileAgeThreshold(10000000);

		// Checked exceptions from create are wrapped in RuntimeException, so a directory that
		// can't be opened or replayed fails the constructor.
		try {
			prevayler = prevaylerFactory.create();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		String methodName = method.getName();
		Object result = null;
		// Matching is by prefix only, so any name beginning with these letters (such as "setup")
		// is journaled as well.
		if (methodName.startsWith("set") || methodName.startsWith("create") || methodName.startsWith("remove")
				|| methodName.startsWith("add")) {

			// The transaction carries the name, arguments and parameter types; the result is
			// whatever Prevayler's execute returns.
			result = prevayler.execute(new MethodTransaction(methodName, args, method.getParameterTypes()));
			transactionCount++;
		} else {
			// Non-mutating calls bypass the journal and the throughput counter entirely.
			return method.invoke(prevayler.prevalentSystem(), args);
		}
		// The first transaction only opens the window; later, once at least 1 second has passed,
		// it logs the delta, e.g. total 120 against 100 at the last log gives 20.
		if (lastTransactionCall == 0)
			lastTransactionCall = System.nanoTime();
		else if (System.nanoTime() - lastTransactionCall >= 1000000000) {
			log.info("1 Second passed, transactions processed:  " + (transactionCount - lasttransactionCount)
					+ " (total:" + transactionCount + ")");
			lastTransactionCall = System.nanoTime();
			lasttransactionCount = transactionCount;
		}

		return result;
	}

	private void removeAllOlderFiles() {
		FilenameFilter filter = new FilenameFilter() {

			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".journal");
			}
		};

		File[] files = prevalenceDirectory.listFiles(filter);

		removeOlderFiles(files);

		FilenameFilter filter2 = new FilenameFilter() {

			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".xstreamsnapshot");
			}
		};
		files = prevalenceDirectory.listFiles(filter2);
		removeOlderFiles(files);

	}

	/**
	 * Sorts newest first by lastModified and deletes every file strictly older than the newest; a
	 * failed delete is only logged.
	 */
	private void removeOlderFiles(File[] files) {
		if (!(files.length > 0)) {
			return;
		}

		List<File> fileList = Arrays.asList(files);
		Collections.sort(fileList, new Comparator<File>() {

			public int compare(File o1, File o2) {
				return Long.valueOf(o2.lastModified()).compareTo(Long.valueOf(o1.lastModified()));
			}
		});

		File latestSnapshot = fileList.get(0);
		log.debug("latest snapshot file " + latestSnapshot);

		for (File file : fileList) {
			long modified = file.lastModified();

			// Files with the same timestamp as the newest are kept, so ties never lose data.
			if (file.equals(latestSnapshot) || modified >= latestSnapshot.lastModified()) {
				log.debug("not deleting file " + file);
			} else {
				if (!file.delete()) {
					log.warn("could not delete file " + file);
				} else {
					log.debug("deleted file " + file);
				}
			}
		}

	}

	@Override
	protected T restorePersistedData() {
		return null;
	}

	@Override
	protected void makeDataPersistent() {
		try {
			prevayler.takeSnapshot();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		log.debug("snapshot taken");
		// Pruning runs only after the snapshot succeeds; a snapshot failure throws before this
		// point.
		removeAllOlderFiles();
	}

	public boolean isPersisted() {
		// Any file at all in the directory counts as persisted, not only journals or snapshots.
		if (prevalenceDirectory.listFiles().length > 0) {
			return true;
		}
		return false;
	}

	public DataStore getDataStore() {
		throw new NotImplementedException(getClass());
	}

}
